/*
 * Asserts nothing beyond AppHost's waits. It brings the app to live playback, waits until a song
 * title shows, then prints the toolbar title, the drawer items, the tag of each visible fragment,
 * and a now-playing line with stream mode, song, artist and times.
 */
package com.privivik.player;

import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host here (see README) and prints what the screen shows. Not part of the suite. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launchLive();
        // Waiting for a non-empty song_title keeps the now-playing line from printing blank.
        AppHost.waitFor(() -> ((TextView) activity.findViewById(R.id.song_title)).getText().length() > 0);
        System.out.println("Toolbar: " + activity.toolbar.getTitle());
        Menu menu = activity.navigationView.getMenu();
        StringBuilder items = new StringBuilder();
        // Titles are joined with ", ", with no separator before the first.
        for (int i = 0; i < menu.size(); i++) items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        System.out.println("Drawer: " + items);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only visible fragments are printed, each by the tag it was added with.
            if (fragment.isVisible()) System.out.println("Screen: " + fragment.getTag());
        }
        System.out.println("Playing (" + activity.appConfig.currentStreamMode + "): "
                + ((TextView) activity.findViewById(R.id.song_title)).getText() + " - "
                + ((TextView) activity.findViewById(R.id.song_artist)).getText() + " ("
                + ((TextView) activity.findViewById(R.id.current_time)).getText() + " of "
                + ((TextView) activity.findViewById(R.id.total_time)).getText() + ")");
    }
}
