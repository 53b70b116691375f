package com.privivik.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    @Test
    public void podcastsPlayOnDemandWithRollOverSeekAndPause() throws Exception {
        MainActivity a = AppHost.launchLive();
        AudioPlayerService s = AppHost.service.get();
        a.navigationView.getMenu().performIdentifierAction(912, 0);
        AppHost.waitFor(() -> a.findViewById(R.id.list_podcasts) != null);
        ListView list = a.findViewById(R.id.list_podcasts);
        assertEquals(7, list.getCount());
        list.performItemClick(null, 6, 6); // 1_0_1, the very last file
        TextView title = a.findViewById(R.id.song_title);
        AppHost.waitFor(() -> s.isPlaying() && title.getText().toString().equals("Artist talk 2"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_next).getVisibility());
        // next/prev: last <-> 0_0_0, a show's first <-> the previous show's last
        String[] titles = {"Monday part 1", "Artist talk 2", "Artist talk 1", "Tuesday part 3",
                "Tuesday part 2", "Tuesday part 1", "Monday part 2", "Tuesday part 1"};
        for (int i = 0; i < titles.length; i++) {
            a.findViewById("nppppppn".charAt(i) == 'n' ? R.id.btn_next : R.id.btn_prev).performClick();
            String ti = titles[i];
            AppHost.waitFor(() -> s.isPlaying() && title.getText().toString().equals(ti));
        }
        // Play pauses; the seek bar at 50% seeks to 20 s of the 40 s file; Play resumes there
        AppHost.waitFor(() -> ((TextView) a.findViewById(R.id.total_time)).getText().toString().equals("0:40"));
        SeekBar bar = a.findViewById(R.id.song_progress);
        AppHost.waitFor(() -> bar.getProgress() > 0); // the position of this file has come
        View play = a.findViewById(R.id.btn_play);
        play.performClick();
        assertFalse(s.isPlaying());
        var l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(50);
        l.onStopTrackingTouch(bar);
        Field f = s.getClass().getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) f.get(s);
        AppHost.waitFor(() -> mp.getCurrentPosition() == 20000);
        play.performClick();
        AppHost.waitFor(() -> s.isPlaying() && mp.getCurrentPosition() > 20000);
        assertTrue(mp.getCurrentPosition() < 21000);
    }
}
