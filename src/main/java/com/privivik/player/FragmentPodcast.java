/*
 * Flattens the podcast → show → file tree in appConfig into one two-line list, with the file title
 * on the first line and "podcast - show" on the second. A parallel list of "c_s_f" index strings
 * maps each row back to its file, and a tap sends that string to MainActivity.playFile. The list
 * is rebuilt whenever the fragment is shown again.
 */
package com.privivik.player;

import android.os.Bundle;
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

public class FragmentPodcast extends Fragment {
    private GlobalAppClass appConfig;
    private ListView podcastList;
    // "c_s_f" index strings for playFile, parallel to the rows of the list
    private final List<String> fileIndexes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_podcast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        podcastList = view.findViewById(R.id.list_podcasts);
        // The row position is used directly as an index into fileIndexes, which only holds while
        // both lists come from the same fillList run.
        podcastList.setOnItemClickListener((parent, v, position, id) -> ((MainActivity) getActivity()).playFile(fileIndexes.get(position)));
        fillList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // attachFragment reuses this instance, and another station's config may have replaced
        // the podcasts since the list was built.
        if (!hidden) fillList();
    }

    private void fillList() {
        List<Map<String, String>> rows = new ArrayList<>();
        // fileIndexes is cleared before refilling, so it stays aligned with the new rows instead
        // of appending to the old ones.
        fileIndexes.clear();
        for (int c = 0; c < appConfig.podcasts.size(); c++) {
            GlobalAppClass.Podcast channel = appConfig.podcasts.get(c);
            for (int s = 0; s < channel.channelShows.size(); s++) {
                GlobalAppClass.Show show = channel.channelShows.get(s);
                for (int f = 0; f < show.showFiles.size(); f++) {
                    Map<String, String> row = new HashMap<>();
                    row.put("title", show.showFiles.get(f).title);
                    row.put("subtitle", channel.title + " - " + show.title);
                    rows.add(row);
                    // Example: the third file of the first show of the second podcast gives
                    // "1_0_2", the format that sendOnDemandMetadata splits on "_".
                    fileIndexes.add(c + "_" + s + "_" + f);
                }
            }
        }
        // SimpleAdapter maps the "title" key to text1 and "subtitle" to text2 of the built-in
        // two-line row.
        podcastList.setAdapter(new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "subtitle"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
