package com.privivik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startAppliesTheDefaultStationsConfig() throws Exception {
        MainActivity activity = AppHost.launch();
        assertEquals("WPRV - The Hits, All Day", activity.toolbar.getTitle().toString());
        assertEquals(0xFF1B3A5C, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
        assertEquals(230, activity.navigationView.getBackground().getAlpha());
        Menu menu = activity.navigationView.getMenu();
        assertEquals(19, menu.size());
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals(1001, menu.getItem(17).getItemId());
        assertEquals(999, menu.getItem(18).getItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME").isVisible());
    }

    @Test
    public void drawerLinksOpenTheirPagesAndACustomItemCanPause() throws Exception {
        MainActivity activity = AppHost.launchLive();
        assertEquals("https://www.facebook.com/WPRV", openedBy(activity, 906).getDataString());
        assertEquals("https://www.youtube.com/@WPRV", openedBy(activity, 908).getDataString());
        assertEquals("https://example.com/", openedBy(activity, 1001).getDataString());
        assertTrue(AppHost.service.get().isPlaying());
        assertEquals("https://example.com/contest", openedBy(activity, 1000).getDataString());
        assertFalse(AppHost.service.get().isPlaying());
        Intent share = openedBy(activity, 914);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Station Player: market://details?id=com.privivik.player"));
        assertEquals(Intent.ACTION_VIEW, openedBy(activity, 915).getAction());
    }

    @Test
    public void rotationIsSentWithTheNextAdRequest() throws Exception {
        MainActivity activity = AppHost.launchLive();
        RuntimeEnvironment.setQualifiers("+land");
        AppHost.activity.configurationChange();
        assertEquals("l", activity.appConfig.deviceOrientation);
        ShadowLog.clear();
        activity.navigationView.getMenu().performIdentifierAction(901, 0);
        activity.navigationView.getMenu().performIdentifierAction(900, 0);
        AppHost.waitFor(() -> ShadowLog.getLogsForTag("CIRRUSDEBUG").stream()
                .anyMatch(log -> log.msg.contains("ctype=bnr") && log.msg.contains("deviceOrientation=l")));
    }

    private static Intent openedBy(MainActivity activity, int menuId) {
        activity.navigationView.getMenu().performIdentifierAction(menuId, 0);
        return shadowOf(activity).getNextStartedActivity();
    }
}
