/*
 * Holds the app-wide state in the Application object, which every screen and the player service
 * reach by casting getApplicationContext. The state covers station URLs, colours, menu entries,
 * the station list, the podcast tree and playback flags. The fields are public and mutable with no
 * locking, so the latest writer wins.
 */
package com.privivik.player;

import android.app.Application;
import android.graphics.drawable.Drawable;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's global state: the station's configuration, filled by Util.createAppConfig, and what the
 * screens share while the app runs.
 */
public class GlobalAppClass extends Application {
    /**
     * These URLs are read by other classes, for example liveStream by the alarm clock, status by
     * the live poller and infoContact by the info screen.
     */
    public static class Urls {
        public String liveStream;
        public String status;
        public URL playlist;
        public String albumArtDefault;
        public String logo;
        public String backgroundImage;
        public String blackoutBed;
        public String facebook;
        public String twitter;
        public String youtube;
        public String newsRss;
        public String sportsRss;
        public String entertainmentRss;
        /**
         * This field is read by each RSS fragment in onCreate, so it must hold the wanted feed
         * before that fragment is created.
         */
        public String currentRss;
        public String adRequest;
        public String adnAdRequest;
        public String infoContact;
        public String api;
    }

    public static class Colors {
        public String background;
        public String text;
        public String titleBar;
        public String menu;
        /**
         * menuAlpha defaults to 255, unlike the colour strings, which start out null.
         */
        public int menuAlpha = 255;
        public String main;
        public String transport;
    }

    public static class MenuItem {
        public int groupId;
        public int id;
        public String label;
        public int iconRes;

        public MenuItem(int groupId, int id, String label, int iconRes) {
            this.groupId = groupId;
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    /**
     * The other stations screen lists these entries by name, in list order.
     */
    public static class Station {
        public String name;
        public String callSign;
        public String authToken;
    }

    public static class ShowFile {
        public String title;
        public String streamUrl;
    }

    public static class Show {
        public String title;
        public List<ShowFile> showFiles = new ArrayList<>();
    }

    /**
     * Podcast, Show and ShowFile form a three-level tree. A file is addressed by its three list
     * indexes joined with "_".
     */
    public static class Podcast {
        public String title;
        public List<Show> channelShows = new ArrayList<>();
    }

    public static class GeoFence {
        public double lat;
        public double lon;
        public double radiusKm;
    }

    public Urls urls = new Urls();
    public Colors colors = new Colors();
    public Advertising ads = new Advertising();
    /**
     * geoFence has no initializer, so it is null until the configuration sets it.
     */
    public GeoFence geoFence;

    public String callSign;
    public String stationSlogan;
    public String deviceType;
    public String deviceOrientation = "p";
    public String playSessionId;
    public Double curLat;
    public Double curLon;
    /**
     * mediaPlay in the player service writes currentStreamMode, which defaults to "live".
     */
    public String currentStreamMode = "live";
    public String streamStartMode = "live";
    /**
     * currentFilePlaying holds the index of the selected file as "podcast_show_file", for example
     * "1_0_2", which the player service splits to find the file's titles.
     */
    public String currentFilePlaying;
    public Drawable albumArtDefaultDrawable;
    /**
     * splashDisplayTime defaults to 0.0.
     */
    public Double splashDisplayTime = 0.0;

    public List<MenuItem> menuList = new ArrayList<>();
    public List<Map<String, String>> customMenuItems = new ArrayList<>();
    public List<Station> stations = new ArrayList<>();
    public List<Podcast> podcasts = new ArrayList<>();

    /**
     * These flags are boxed Booleans that start out false, not null.
     */
    public Boolean showStationMenuFirst = false;
    public Boolean enableAccessControl = false;
    public Boolean userIsLoggedIn = false;
    public Boolean enableDemographics = false;
    public Boolean enableMediaRating = false;
    public Boolean enableSongAlerts = false;
    public Boolean persistSongInfo = false;
    /**
     * This flag starts false.
     */
    public Boolean didSendMediaRating = false;
}
