/*
 * Shows one RSS feed as a list of item titles with publication dates, and opens an item's link in
 * an external viewer when tapped. The feed URL is fixed when the fragment is created. The feed is
 * fetched and parsed when the view is built, and the rows come from the item elements' title, link
 * and pubDate children.
 */
package com.privivik.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FragmentRssReader extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    // the feed of this instance: MainActivity sets currentRss just before attaching a new one
    private String rssUrl;
    private final List<Map<String, String>> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
        // Reading the URL once here keeps this instance on its own feed even after currentRss is
        // changed for another RSS screen.
        rssUrl = appConfig.urls.currentRss;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_rss_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(R.id.list_rss);
        // The feed is loaded before the adapter is set, so the list first appears already filled,
        // or empty if loading failed.
        loadFeed();
        listView.setAdapter(new SimpleAdapter(getContext(), items, android.R.layout.simple_list_item_2,
                new String[]{"title", "pubDate"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            try {
                // An item without a link gives an empty Uri. If no app can handle it, the
                // exception is logged and the tap does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).get("link"))));
            } catch (ActivityNotFoundException e) {
                Log.d("PLAYERDEBUG", "no activity for RSS link: " + e.getMessage());
            }
        });
    }

    private void loadFeed() {
        // Clearing first avoids duplicate rows when the view is recreated on the same instance.
        items.clear();
        try {
            Document doc = util.getXml(rssUrl);
            NodeList nodeList = doc.getElementsByTagName("item");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element e = (Element) nodeList.item(i);
                Map<String, String> item = new HashMap<>();
                item.put("title", Util.text(e, "title"));
                item.put("link", Util.text(e, "link"));
                item.put("pubDate", Util.text(e, "pubDate"));
                items.add(item);
            }
        } catch (Exception e) {
            Log.d("PLAYERDEBUG", "RSS load failed for " + rssUrl + ": " + e.getMessage());
        }
    }
}
