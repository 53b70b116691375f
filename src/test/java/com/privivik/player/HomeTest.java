package com.privivik.player;

import static com.privivik.player.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void splashPrerollsThenLiveAndBanner() throws Exception {
        MainActivity a = AppHost.launch();
        View v = a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME").getView();
        WebView ad = v.findViewById(R.id.adview);
        Button close = v.findViewById(R.id.adview_close);
        AudioPlayerService s = AppHost.service.get();
        assertEquals(View.VISIBLE, v.findViewById(R.id.splash_layout).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.main_container).getVisibility());

        // after the splash: the prb banner, skip counting down
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        long shown = SystemClock.uptimeMillis();
        assertTrue(shown >= a.appConfig.splashDisplayTime);
        assertTrue(shadowOf(ad).getLastLoadData().data.contains("ad-wprv-prb.png"));
        waitFor(() -> !close.isEnabled());
        String t = close.getText().toString();
        int n = Integer.parseInt(t.replaceAll("\\D", ""));
        assertEquals(a.getString(R.string.skip_in, n), t);
        waitFor(() -> !close.getText().toString().equals(t));

        // closed by itself after prbDisplayFor; audio preroll and its banner
        waitFor(() -> "preroll".equals(a.appConfig.currentStreamMode));
        assertEquals(a.appConfig.ads.prbDisplayFor * 1000, SystemClock.uptimeMillis() - shown, 500);
        assertTrue(shadowOf(ad).getLastLoadData().data.contains("ad-wprv-pra-companion.png"));
        waitFor(s::isPlaying);
        waitFor(() -> close.isEnabled() && close.getText().equals(a.getString(R.string.skip_ad)));

        // its end: live, then the banner
        waitFor(() -> "live".equals(a.appConfig.currentStreamMode));
        waitFor(s::isPlaying);
        waitFor(() -> ad.getVisibility() == View.VISIBLE && shadowOf(ad).getLastLoadData().data.contains("ad-wprv-bnr.png"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());

        // jsAdWillRender shows the close button; it closes the banner
        ((AdWebViewJSInterface) shadowOf(ad).getJavascriptInterface("JSInterface")).jsAdWillRender();
        waitFor(() -> close.getVisibility() == View.VISIBLE);
        close.performClick();
        assertEquals(View.INVISIBLE, ad.getVisibility());

        // a station without ads (SEQ): the ADN banner
        a.navigationView.getMenu().performIdentifierAction(905, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) a.findViewById(R.id.list_stations)).performItemClick(null, 4, 4);
        waitFor(() -> a.appConfig.urls.adnAdRequest.equals(shadowOf(ad).getLastLoadedUrl()));
    }

    @Test
    public void aVideoPrerollShowsAndEachStepGoesOnWithoutAds() throws Exception {
        MainActivity a = AppHost.launchLive();
        a.appConfig.callSign = "KDEM"; // the ad service answers it a video preroll and nothing else
        View v = newHome(a);
        waitFor(() -> v.findViewById(R.id.video_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, v.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.adview).getVisibility());
        waitFor(() -> v.findViewById(R.id.btn_play).isEnabled()); // it would not play: closed
        assertEquals(View.VISIBLE, v.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.video_layout).getVisibility());
        a.appConfig.callSign = "KSIS"; // no ads at all
        View w = newHome(a);
        waitFor(() -> w.findViewById(R.id.btn_play).isEnabled());
        assertEquals(View.INVISIBLE, w.findViewById(R.id.video_layout).getVisibility());
        assertTrue(AppHost.service.get().isPlaying());
    }

    @Test
    public void anAdServerThatNeverAnswersGivesNoAd() throws Exception {
        MainActivity a = AppHost.launch();
        try (ServerSocket silent = new ServerSocket(0)) {
            a.appConfig.urls.adRequest = "http://localhost:" + silent.getLocalPort() + "/ads";
            String[] ad = {"waiting"};
            Thread t = new Thread(() -> ad[0] = a.appConfig.ads.getAdJson(a.appConfig, "bnr"));
            t.start();
            t.join(15000);
            assertNull(ad[0]);
        }
    }

    /** Home created anew, as at a start, for the station now in the config. */
    private static View newHome(MainActivity a) throws InterruptedException {
        AppHost.service.get().mediaStop(); // no more now-playing news for the Home that goes
        Thread.sleep(1500); // a poll under way ends
        shadowOf(Looper.getMainLooper()).idle();
        a.getSupportFragmentManager().beginTransaction().remove(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME")).commitNow();
        a.navigationView.getMenu().performIdentifierAction(900, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME").getView();
    }
}
