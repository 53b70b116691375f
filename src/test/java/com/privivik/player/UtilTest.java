package com.privivik.player;

import static org.junit.Assert.*;
import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    GlobalAppClass app = (GlobalAppClass) RuntimeEnvironment.getApplication();
    Util util = new Util(app);

    static Location loc(String provider, long t, float acc) {
        Location l = new Location(provider);
        l.setTime(t);
        l.setAccuracy(acc);
        return l;
    }

    @Test
    public void isBetterLocation() {
        Location prev = loc("gps", 1000000, 50);
        assertTrue(util.isBetterLocation(prev, null));
        assertTrue(util.isBetterLocation(loc("gps", 1121000, 900), prev));
        assertFalse(util.isBetterLocation(loc("gps", 879000, 1), prev));
        assertTrue(util.isBetterLocation(loc("network", 999000, 40), prev));
        assertTrue(util.isBetterLocation(loc("network", 1001000, 50), prev));
        assertFalse(util.isBetterLocation(loc("gps", 999000, 50), prev));
        assertTrue(util.isBetterLocation(loc("gps", 1001000, 250), prev));
        assertFalse(util.isBetterLocation(loc("gps", 1001000, 251), prev));
        assertFalse(util.isBetterLocation(loc("network", 1001000, 60), prev));
    }

    @Test
    public void isGeoLocAllowed() {
        app.curLat = 46.0; // 55 km from the centre
        app.curLon = -73.57;
        assertTrue(util.isGeoLocAllowed());
        app.geoFence = new GlobalAppClass.GeoFence();
        app.geoFence.lat = 45.50;
        app.geoFence.lon = -73.57;
        app.geoFence.radiusKm = 50;
        assertFalse(util.isGeoLocAllowed());
        app.curLat = 45.9;
        assertTrue(util.isGeoLocAllowed());
        app.curLat = null;
        assertTrue(util.isGeoLocAllowed());
    }

    @Test
    public void failedBlackoutRequestIsNotActiveAndRetries() {
        app.urls.api = "http://localhost:1";
        String[] arr = util.checkForBlackout();
        assertEquals("false", arr[0]);
        assertTrue(Long.parseLong(arr[1]) > 0);
    }

    @Test
    public void secondsToHmsString() {
        assertEquals("59:59", util.secondsToHmsString(3599));
        assertEquals("1:01:05", util.secondsToHmsString(3665));
    }
}
