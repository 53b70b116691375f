package com.privivik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheDefaultStationAndOpensHome() throws Exception {
        MainActivity activity = AppHost.launch();
        assertEquals("WPRV - The Hits, All Day", activity.toolbar.getTitle().toString());
        assertEquals(0xFF1B3A5C, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
        assertEquals(900, activity.navigationView.getMenu().getItem(0).getItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME") != null);
    }
}
