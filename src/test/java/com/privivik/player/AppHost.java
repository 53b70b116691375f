package com.privivik.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device gives it: the station server stub (stubs/) running on this machine,
 * media sources the player can open, the playback service bound, then MainActivity launched.
 */
final class AppHost {
    static ServiceController<AudioPlayerService> service;
    static ActivityController<MainActivity> activity;

    static void startStationServer() throws Exception {
        try {
            Class.forName("StationServer").getMethod("start", int.class).invoke(null, 8089);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof BindException)) throw e; // already running
        }
    }

    static MainActivity launch() throws Exception {
        startStationServer();
        if (service != null) service.destroy(); // the last test's player polls no more
        Application app = RuntimeEnvironment.getApplication();
        // A live stream plays on; ads, beds and podcast files last 40 s, so that an audio preroll
        // outlasts the skip button's countdown, which runs on the real clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ReflectionHelpers.<String>getField(source, "dataSource").contains("-live") ? 3600000 : 40000, 100));
        service = Robolectric.buildService(AudioPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = activity.get();
        waitFor(() -> main.navigationView.getMenu().size() > 0);
        return main;
    }

    /** Launches the app and lets it play: the splash, the prerolls, then the live stream. */
    static MainActivity launchLive() throws Exception {
        MainActivity main = launch();
        waitFor(() -> "live".equals(main.appConfig.currentStreamMode) && service.get().isPlaying());
        return main;
    }

    /** Lets the app run (its looper and its worker threads) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
