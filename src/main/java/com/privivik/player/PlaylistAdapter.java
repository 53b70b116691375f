/*
 * Shows PlaylistItem rows in a list. getView fills a playlist_item row, reusing one when the list
 * hands it back, with the item's title, artist and played text. It tints those three texts with
 * the config's main color when one is set, and loads the cover image with Glide.
 */
package com.privivik.player;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
    private final GlobalAppClass appConfig;

    public PlaylistAdapter(Activity context, ArrayList<PlaylistItem> items) {
        super(context, R.layout.playlist_item, items);
        // The application object is read for its colors on every row, so the app must run with
        // GlobalAppClass as its Application class.
        appConfig = (GlobalAppClass) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.playlist_item, parent, false);
        PlaylistItem item = getItem(position);
        TextView title = view.findViewById(R.id.playlist_title);
        TextView artist = view.findViewById(R.id.playlist_artist);
        TextView played = view.findViewById(R.id.playlist_played);
        title.setText(item.title);
        artist.setText(item.artist);
        played.setText(item.played);
        if (appConfig.colors.main != null) {
            // The config value is taken without a leading #, so "FF8800" is parsed as "#FF8800".
            int color = Color.parseColor("#" + appConfig.colors.main);
            title.setTextColor(color);
            artist.setTextColor(color);
            played.setTextColor(color);
        }
        Glide.with(getContext()).load(item.cover).into((ImageView) view.findViewById(R.id.playlist_cover));
        return view;
    }
}
