package com.privivik.player;

import static org.junit.Assert.*;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoteAlertTest {
    static final int TEXT = 0xFFFFFFFF, TRANSPORT = 0xFFF5A623;
    MainActivity a;

    View song() throws Exception {
        a = AppHost.launchLive();
        View b = a.findViewById(R.id.btn_alert_add);
        BooleanSupplier shown = () -> b.getVisibility() == View.VISIBLE && text(R.id.song_title).length() > 0;
        try {
            AppHost.waitFor(shown);
        } catch (AssertionError e) { // hidden in a song's last 10 s
            AppHost.waitFor(shown);
        }
        return b;
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String press(View b) {
        b.performClick();
        return GeoBlackoutTest.alert();
    }

    void meta(String title, String artist, String album) {
        a.sendBroadcast(new Intent("updateMetadata").putExtra("title", title).putExtra("artist", artist).putExtra("album", album));
    }

    static int tint(View b) { // the GradientDrawable's tint
        return ReflectionHelpers.<ColorStateList>getField(ReflectionHelpers.getField(b.getBackground(), "mGradientState"), "mTint").getDefaultColor();
    }

    @Test
    public void votesCountCancelAndFailWhenServerIsDown() throws Exception {
        song();
        View up = a.findViewById(R.id.btn_vote_up), down = a.findViewById(R.id.btn_vote_down);
        String counted = a.getString(R.string.vote_success), cancelled = a.getString(R.string.vote_cancelled);
        assertEquals(counted, press(up));
        assertEquals(TEXT, tint(up));
        assertEquals(cancelled, press(up));
        assertEquals(TRANSPORT, tint(up));
        assertEquals(counted, press(down));
        assertEquals(TEXT, tint(down));
        assertEquals(cancelled, press(down));
        a.appConfig.urls.api = "http://localhost:1";
        assertEquals(a.getString(R.string.sorry_error), press(up));
    }

    @Test
    public void songAlertIsSetOnceListedAndShownWhenTheSongReturns() throws Exception {
        View b = song();
        String title = text(R.id.song_title), artist = text(R.id.song_artist), album = text(R.id.song_album);
        a.findViewById(R.id.btn_play).performClick(); // pause: no stream metadata now
        assertEquals(a.getString(R.string.song_alert_added), press(b));
        assertEquals(a.getString(R.string.song_alert_already), press(b));
        meta("Other", artist, album);
        AppHost.waitFor(() -> tint(b) == TRANSPORT);
        meta(title, artist, album);
        AppHost.waitFor(() -> tint(b) == TEXT);
        a.navigationView.getMenu().performIdentifierAction(903, 0);
        AppHost.waitFor(() -> a.findViewById(R.id.list_song_alerts) != null);
        ListView list = a.findViewById(R.id.list_song_alerts);
        String row = list.getItemAtPosition(0).toString();
        assertTrue(list.getCount() == 1 && row.contains(title + " - " + artist) && row.contains(album));
    }
}
