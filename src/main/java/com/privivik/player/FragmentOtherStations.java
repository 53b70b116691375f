/*
 * Lists the configured stations by name and passes the tapped row's position to
 * MainActivity.selectNewStation. The list is rebuilt from appConfig.stations on creation and each
 * time the fragment is shown again.
 */
package com.privivik.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentOtherStations extends Fragment {
    private GlobalAppClass appConfig;
    private ListView stationList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_stations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        stationList = view.findViewById(R.id.list_stations);
        // The position equals the index into appConfig.stations, because fillList adds the names
        // in list order.
        stationList.setOnItemClickListener((parent, v, position, id) -> ((MainActivity) getActivity()).selectNewStation(position));
        fillList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // attachFragment reuses this instance, and a newly selected station's config may have
        // replaced the list since it was built.
        if (!hidden) fillList();
    }

    /**
     * Builds a fresh adapter from a snapshot of the names. Later changes to stations show up only
     * on the next fillList.
     */
    private void fillList() {
        List<String> names = new ArrayList<>();
        for (GlobalAppClass.Station station : appConfig.stations) {
            names.add(station.name);
        }
        stationList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }
}
