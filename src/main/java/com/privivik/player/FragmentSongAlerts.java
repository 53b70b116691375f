/*
 * Lists the song alerts returned by util.getSongAlerts as two-line rows, with "title - artist"
 * above the album. A separate empty view shows when there are none. The list reloads each time the
 * fragment is shown again.
 */
package com.privivik.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentSongAlerts extends Fragment {
    private Util util;
    private ListView listView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_song_alerts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        util = new Util(getContext());

        listView = view.findViewById(R.id.list_song_alerts);
        // The ListView shows this view instead whenever the adapter has zero rows.
        listView.setEmptyView(view.findViewById(R.id.empty_song_alerts));
        loadSongAlerts();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The null check covers onHiddenChanged arriving before onViewCreated has set up the list.
        if (!hidden && listView != null) loadSongAlerts();
    }

    private void loadSongAlerts() {
        JSONArray alerts = util.getSongAlerts();
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            // Array entries that are not JSON objects are skipped instead of producing blank rows.
            if (alert == null) continue;
            Map<String, String> row = new HashMap<>();
            // optString returns an empty string for a missing key, so an alert without an artist
            // shows as "Title - ".
            row.put("line1", alert.optString("title") + " - " + alert.optString("artist"));
            row.put("line2", alert.optString("album"));
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"line1", "line2"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
