package com.privivik.player;

import static com.privivik.player.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    MainActivity a;
    View v;

    String text(int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    int bg(Button b) { return shadowOf(b.getBackground()).getCreatedFromResId(); }

    static String tag(String xml, String t) { return xml.split("<" + t + ">")[1].split("</")[0].replace("&amp;", "&"); }

    /** Home shows the stub's song (the next one in its last 10 s), then the earlier ones. */
    boolean showsStub() {
        GlobalAppClass c = a.appConfig;
        String st = a.util.httpRequest("GET", c.urls.status, null), s = st.contains("<preload>") ? st.split("<preload>")[1] : st;
        String[] pl = a.util.httpRequest("GET", c.urls.playlist.toString(), null).split("<song>");
        if (!text(R.id.song_title).equals(s == st ? tag(s, "title") : a.getString(R.string.coming_up, tag(s, "title")))
                || !text(R.id.song_artist).equals(tag(s, "artist")) || !text(R.id.song_album).equals(tag(s, "album"))
                || !text(R.id.total_time).equals(a.util.secondsToHmsString(Integer.parseInt(tag(st, "duration")) / 1000))) return false;
        ListView list = v.findViewById(R.id.list_playlist);
        if (list.getCount() != pl.length - 2) return false;
        for (int i = 2; i < pl.length; i++) {
            PlaylistItem it = (PlaylistItem) list.getItemAtPosition(i - 2);
            String cover = tag(pl[i], "cover");
            if (!it.title.equals(tag(pl[i], "title")) || !it.cover.equals(cover.isEmpty() ? c.urls.albumArtDefault : cover)) return false;
        }
        return true;
    }

    @Test
    public void playShowsNowPlayingHistoryAndNotification() throws Exception {
        a = AppHost.launch();
        v = a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME").getView();
        Button play = v.findViewById(R.id.btn_play), skip = v.findViewById(R.id.adview_close);
        AudioPlayerService s = AppHost.service.get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        waitFor(() -> "preroll".equals(a.appConfig.currentStreamMode));
        waitFor(skip::isEnabled);
        skip.performClick();
        waitFor(() -> s.isPlaying() && "live".equals(a.appConfig.currentStreamMode));
        assertEquals(R.drawable.ic_pause_circle, bg(play));
        waitFor(this::showsStub);
        String e = text(R.id.current_time);
        waitFor(() -> !text(R.id.current_time).equals(e));

        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());
        AppHost.service.startCommand(0, 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(a.appConfig.stationSlogan, n.extras.getString(Notification.EXTRA_TITLE));

        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.isPlaying());
        assertEquals(R.drawable.ic_play_circle, bg(play));
        ShadowChoreographer.setPaused(true); // frames would move the clock on
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_waveform_circle, bg(play));
        waitFor(s::isPlaying);
        assertEquals(R.drawable.ic_pause_circle, bg(play));
        s.removeNotification();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void songHistoryListsEachSongOnceAndAStationWithoutPlaylistKeepsPlaying() throws Exception {
        a = AppHost.launchLive();
        Intent m = new Intent("updateMetadata").putExtra("title", "T").putExtra("artist", "A").putExtra("album", "B");
        a.sendBroadcast(m);
        a.sendBroadcast(m); // a second fetch while the first is under way
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ListView) a.findViewById(R.id.list_playlist)).getCount());
        a.appConfig.urls.playlist = null;
        a.getSupportFragmentManager().beginTransaction().remove(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME")).commitNow();
        a.goToHome();
        a.sendBroadcast(m);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.list_playlist).getVisibility());
    }
}
