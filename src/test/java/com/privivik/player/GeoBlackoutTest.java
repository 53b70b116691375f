package com.privivik.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeoBlackoutTest {
    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void fix(MainActivity a, String provider, double lat, double lon, float acc, long t) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(acc);
        l.setTime(t);
        l.setElapsedRealtimeNanos(t * 1000000);
        shadowOf(a.locationManager).simulateLocation(l);
    }

    @Test
    public void outsideTheFenceLiveStopsAndIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        MainActivity a = AppHost.launchLive();
        AudioPlayerService s = AppHost.service.get();
        fix(a, "gps", 48.85, 2.35, 10, 1000000);
        AppHost.waitFor(() -> !s.isPlaying());
        String geo = a.getString(R.string.geo_restriction_message);
        assertEquals(geo, alert());
        ShadowAlertDialog.reset();
        a.findViewById(R.id.btn_play).performClick();
        assertEquals(geo, alert());
        assertFalse(s.isPlaying());
        fix(a, "gps", 45.51, -73.56, 10, 2000000);
        AppHost.waitFor(a.util::isGeoLocAllowed);
        a.findViewById(R.id.btn_play).performClick();
        AppHost.waitFor(s::isPlaying);
        // a worse fix is ignored
        fix(a, "network", 48.85, 2.35, 5000, 2061000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.util.isGeoLocAllowed() && s.isPlaying());
        AppHost.activity.pause().stop().destroy();
        assertTrue(shadowOf(a.locationManager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationGrantedInTheDialogIsFollowed() throws Exception {
        MainActivity a = AppHost.launch();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(456, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        fix(a, "gps", 48.85, 2.35, 10, 1000000);
        AppHost.waitFor(() -> !a.util.isGeoLocAllowed());
    }

    @Test
    public void blackoutPlaysTheBed() throws Exception {
        MainActivity a = AppHost.launchLive();
        a.navigationView.getMenu().performIdentifierAction(905, 0);
        AppHost.waitFor(() -> a.findViewById(R.id.list_stations) != null);
        ((ListView) a.findViewById(R.id.list_stations)).performItemClick(null, 4, 4);
        AppHost.waitFor(() -> a.toolbar.getTitle().toString().startsWith("KBLK"));
        a.findViewById(R.id.btn_play).performClick();
        assertEquals(a.getString(R.string.blackout_message), alert());
        assertEquals("blackout_rec", a.appConfig.currentStreamMode);
        AppHost.waitFor(AppHost.service.get()::isPlaying);
    }
}
