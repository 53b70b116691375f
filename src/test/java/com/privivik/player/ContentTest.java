/*
 * Robolectric tests of screens opened from the drawer. The three RSS fragments each keep their own
 * feed and open an item's link in a browser. The info page loads a URL derived from the config
 * URL. The song request and shoutout forms answer with a sent or failed dialog depending on their
 * required fields.
 */
package com.privivik.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Set by each test before open, send or title is used.
     */
    MainActivity a;

    View open(int id, String tag) throws Exception {
        // Triggers the drawer entry, waits until a fragment with the given tag exists, then
        // returns that fragment's root view.
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        AppHost.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    Object title(View feed) {
        // Rows are maps, and the first row's title identifies which feed a list shows.
        return ((Map<?, ?>) ((ListView) feed.findViewById(R.id.list_rss)).getItemAtPosition(0)).get("title");
    }

    @Test
    public void eachFeedKeepsItsOwnListAndOpensLinks() throws Exception {
        a = AppHost.launch();
        String news1 = "City council approves new bike lanes";
        assertEquals(news1, title(open(909, "FRAGMENT_RSS_READER_NEWS")));
        assertEquals("Home team wins in overtime", title(open(910, "FRAGMENT_RSS_READER_SPORTS")));
        assertEquals("Jazz festival announces line-up", title(open(911, "FRAGMENT_RSS_READER_ENTERTAINMENT")));
        // Back on news after the other two feeds, the first title is still news1, so each fragment
        // keeps its own list.
        ListView news = open(909, "FRAGMENT_RSS_READER_NEWS").findViewById(R.id.list_rss);
        assertEquals(news1, title(news));
        // Clicking position 1 opens the second item's link in a browser through ACTION_VIEW.
        news.performItemClick(null, 1, 1);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news/2", browser.getDataString());
    }

    @Test
    public void infoContactLoadsTheStationsPage() throws Exception {
        a = AppHost.launch();
        WebView web = open(901, "FRAGMENT_INFO_CONTACT").findViewById(R.id.webview_info);
        // The expected URL is config_url with "config" replaced by "info?callSign=WPRV", so
        // ".../config" becomes ".../info?callSign=WPRV".
        assertEquals(a.getString(R.string.config_url).replace("config", "info?callSign=WPRV"), shadowOf(web).getLastLoadedUrl());
    }

    // fills the last of song, artist, name, message; Send
    void send(View form, int message, String... values) {
        int[] ids = {R.id.input_song, R.id.input_artist, R.id.input_name, R.id.input_message};
        for (int i = 0; i < values.length; i++)
            ((EditText) form.findViewById(ids[4 - values.length + i])).setText(values[i]);
        form.findViewById(R.id.btn_send).performClick();
        // Each send must end in an alert whose message is the expected string.
        assertEquals(a.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void songRequestAndShoutoutNeedTheirRequiredFields() throws Exception {
        a = AppHost.launch();
        View request = open(902, "FRAGMENT_SONG_REQUEST");
        send(request, R.string.song_request_sent, "Grey Streets", "Mira Stone", "Ann", "Please!");
        // An empty song must fail even with the other fields filled; an empty message does the
        // same for the shoutout below.
        send(request, R.string.song_request_failed, "", "Mira Stone", "Ann", "Please!");
        View shoutout = open(904, "FRAGMENT_SHOUTOUT");
        send(shoutout, R.string.shoutout_sent, "Ann", "Hi all");
        send(shoutout, R.string.shoutout_failed, "Ann", "");
    }
}
