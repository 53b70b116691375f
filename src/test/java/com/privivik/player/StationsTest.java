package com.privivik.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    MainActivity a;

    View pickStation(int pos, String tag) throws Exception {
        a.navigationView.getMenu().performIdentifierAction(905, 0);
        AppHost.waitFor(() -> shown("FRAGMENT_OTHER_STATIONS") != null);
        ((ListView) shown("FRAGMENT_OTHER_STATIONS").getView().findViewById(R.id.list_stations)).performItemClick(null, pos, pos);
        AppHost.waitFor(() -> shown(tag) != null);
        return shown(tag).getView();
    }

    Fragment shown(String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && !f.isHidden() ? f : null;
    }

    void submit(View form, int button, int message, Object... f) throws Exception {
        for (int i = 0; i < f.length; i += 2)
            ((EditText) form.findViewById((int) f[i])).setText((String) f[i + 1]);
        ShadowAlertDialog.reset();
        form.findViewById(button).performClick();
        if (message == 0) return;
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pickingAStationWithAccessControlStopsTheStreamAndAsksForLogin() throws Exception {
        a = AppHost.launchLive();
        AudioPlayerService s = AppHost.service.get();
        View login = pickStation(1, "FRAGMENT_LOGIN");
        assertFalse(s.isPlaying());
        assertEquals("KSIS - Your Sister Station", a.toolbar.getTitle().toString());
        assertEquals(0xFF7A1F5C, ((ColorDrawable) a.toolbar.getBackground()).getColor());
        assertEquals(5, a.navigationView.getMenu().size());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, a.drawerLayout.getDrawerLockMode(a.navigationView));
        submit(login, R.id.btn_login, R.string.user_pass_incorrect, R.id.input_login_name, "listener", R.id.input_login_password, "wrong");
        submit(login, R.id.btn_login, 0, R.id.input_login_password, "secret");
        AppHost.waitFor(() -> shown("FRAGMENT_HOME") != null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, a.drawerLayout.getDrawerLockMode(a.navigationView));
        AppHost.activity.pause().saveInstanceState(new Bundle()).stop(); // the answer comes in the background
        submit(login, R.id.btn_login, R.string.user_pass_incorrect, R.id.input_login_password, "wrong");
    }

    @Test
    public void demographicsAreAskedOnceUntilFilled() throws Exception {
        a = AppHost.launch();
        View form = pickStation(2, "FRAGMENT_DEMOGRAPHICS");
        submit(form, R.id.btn_submit_demographics, R.string.sorry_error, R.id.input_birth_year, "1990", R.id.input_gender, "f");
        assertNotNull(shown("FRAGMENT_DEMOGRAPHICS"));
        submit(form, R.id.btn_submit_demographics, 0, R.id.input_postcode, "H2X 1Y4");
        AppHost.waitFor(() -> shown("FRAGMENT_HOME") != null);
        pickStation(2, "FRAGMENT_HOME"); // again: straight to Home
    }
}
