/*
 * Main screen of a radio player. It binds to AudioPlayerService and builds a navigation drawer
 * whose item ids choose fragments, browser links or playback actions. It styles itself from
 * configuration loaded on a background thread. Starting the live stream first passes a blackout
 * check and a location check, and a Timer repeats the blackout check after the delay that check
 * returns. Location updates, screen switching and on-demand playback all read and write the shared
 * GlobalAppClass instance, including the stream mode, coordinates and the current file string
 * "podcast_show_file". The service reference is set only when the binding connects, and the
 * playback methods dereference it.
 */
package com.privivik.player;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    FrameLayout frame;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    NavigationView navigationView;
    Drawable menuIcon;
    ImageView logo;
    /**
     * Holds at most one pending blackout check: checkNextBlackout cancels the previous timer
     * before creating a new one, and onDestroy cancels it.
     */
    private Timer blackoutCheckTimer;
    private ServiceConnection audioPlayerServiceConnection;
    /**
     * Null until onServiceConnected runs; every playback method calls into it directly.
     */
    private AudioPlayerService audioPlayerService;
    private Intent audioIntent;
    public MyLocationListener locationListener;
    public LocationManager locationManager;
    /**
     * The last location accepted by util.isBetterLocation; each new reading is compared against
     * it.
     */
    public Location previousBestLocation = null;

    /**
     * Registered with both the network and GPS providers, so one listener sees readings from both
     * and keeps only the preferred one.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Only readings that util.isBetterLocation prefers over the stored one are kept, and
            // their coordinates are copied into appConfig before the geo check below runs.
            if (util.isBetterLocation(location, previousBestLocation)) {
                previousBestLocation = location;
                appConfig.curLat = location.getLatitude();
                appConfig.curLon = location.getLongitude();
                Log.d("PLAYERDEBUG", "Location changed - new Lat = " + location.getLatitude());
                Log.d("PLAYERDEBUG", "Location changed - new Lon = " + location.getLongitude());
                // The geo check runs only in live mode, so on-demand playback is not stopped when
                // the user moves. Outside UI tests, a disallowed position shows the alert and
                // stops the service.
                if (appConfig.currentStreamMode.equals("live")) {
                    if (!util.isGeoLocAllowed() && !isInUITest) {
                        util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                        audioPlayerService.mediaStop();
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    Util util;
    GlobalAppClass appConfig;
    Boolean menuButtonEnabled = true;
    /**
     * Set in onCreate by probing for a test class. When true, playLive skips the blackout and geo
     * checks, and processConfig skips the demographics screen.
     */
    Boolean isInUITest = false;
    /**
     * Set by selectNewStation so that reloading the configuration after a station pick does not
     * reopen the station list when showStationMenuFirst is set.
     */
    Boolean didAlreadySelectStation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Are we running in UI tests?
        try {
            // Class.forName succeeds only if a class with this name is on the classpath, as in the
            // instrumented test build; in a normal run the exception path leaves the flag false.
            Class.forName(this.getApplicationContext().getPackageName() + ".ExampleInstrumentedTest");
            isInUITest = true;
        }
        catch(ClassNotFoundException e) {
            isInUITest = false;
        }

        // The global variable class
        appConfig = (GlobalAppClass)getApplicationContext();
        // Utilities class
        util = new Util(this);

        // Connect to the playback service
        audioPlayerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("PLAYERDEBUG", "onServiceConnected");
                // The binder is cast to AudioPlayerService.AudioServiceBinder to get the service
                // instance, whose methods the activity then calls directly.
                audioPlayerService = ((AudioPlayerService.AudioServiceBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("PLAYERDEBUG", "onServiceDisconnected");
            }
        };
        audioIntent = new Intent(this, AudioPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. The connection
        // completes asynchronously, so audioPlayerService remains null until onServiceConnected is
        // called.
        bindService(audioIntent, audioPlayerServiceConnection, Context.BIND_AUTO_CREATE);

        drawerLayout = findViewById(R.id.drawer);
        toolbar = findViewById(R.id.toolBar);
        frame = findViewById(R.id.frame);
        setSupportActionBar(toolbar);

        toggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, R.string.open, R.string.close);

        // About the menu button
        menuIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null);

        // About the Navigation drawer
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // With the drawer indicator off, the toggle shows the custom menu icon, which
        // processConfig tints later. Taps on it go to the toolbar navigation listener below.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(menuIcon);

        toggle.setToolbarNavigationClickListener(v -> {
            // menuButtonEnabled is false while the station list, login or demographics screen is
            // showing, so the icon does nothing there; the drawer lock mode separately blocks
            // swipes.
            if(menuButtonEnabled) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        navigationView = findViewById(R.id.nav_view);
        // Item ids come from appConfig.menuList as added in processConfig. Ids 1000 to 1999 are
        // custom items whose index into appConfig.customMenuItems is the id minus 1000, so id 1003
        // reads customMenuItems.get(3).
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int id = menuItem.getItemId();
            if(id == 900) {
                // Choosing this item while in on-demand mode switches back to the live stream
                // before the home fragment is shown.
                if(appConfig.currentStreamMode.equals("ondemand")) {
                    playLive();
                }
                attachFragment(new FragmentHome(), "FRAGMENT_HOME");
            }
            else if(id == 901) {
                attachFragment(new FragmentInfoContact(), "FRAGMENT_INFO_CONTACT");
            }
            else if(id == 902) {
                attachFragment(new FragmentSongRequest(), "FRAGMENT_SONG_REQUEST");
            }
            else if(id == 903) {
                attachFragment(new FragmentSongAlerts(), "FRAGMENT_SONG_ALERTS");
            }
            else if(id == 904) {
                attachFragment(new FragmentShoutout(), "FRAGMENT_SHOUTOUT");
            }
            else if(id == 905) {
                attachFragment(new FragmentOtherStations(), "FRAGMENT_OTHER_STATIONS");
            }
            else if(id == 906) {
                openBrowserIntent(appConfig.urls.facebook.toString());
            }
            else if(id == 907) {
                openBrowserIntent(appConfig.urls.twitter.toString());
            }
            else if(id == 908) {
                openBrowserIntent(appConfig.urls.youtube.toString());
            }
            else if(id == 909) {
                // The three RSS items share FragmentRssReader and pass the feed through
                // appConfig.urls.currentRss, which is set before attaching. Each uses its own tag,
                // so each feed gets a separate fragment instance.
                appConfig.urls.currentRss = appConfig.urls.newsRss;
                attachFragment(new FragmentRssReader(), "FRAGMENT_RSS_READER_NEWS");
            }
            else if(id == 910) {
                appConfig.urls.currentRss = appConfig.urls.sportsRss;
                attachFragment(new FragmentRssReader(), "FRAGMENT_RSS_READER_SPORTS");
            }
            else if(id == 911) {
                appConfig.urls.currentRss = appConfig.urls.entertainmentRss;
                attachFragment(new FragmentRssReader(), "FRAGMENT_RSS_READER_ENTERTAINMENT");
            }
            else if(id == 912) {
                // Podcast
                attachFragment(new FragmentPodcast(), "FRAGMENT_PODCAST");
            }
            else if(id >= 1000 && id <= 1999){
                // Custom menu item
                int idx = id - 1000;
                String externalUrl = appConfig.customMenuItems.get(idx).get("externalUrl");
                // shouldPause is true only when the stored value is exactly "1". The browser opens
                // first, and playback stops afterwards.
                Boolean shouldPause = appConfig.customMenuItems.get(idx).get("shouldPause").equals("1");
                openBrowserIntent(externalUrl);
                // openBrowserIntent does not close the drawer itself, unlike attachFragment, so
                // the browser and share items close it here.
                drawerLayout.closeDrawer(GravityCompat.START);
                if(shouldPause) {
                    audioPlayerService.mediaStop();
                }
            }
            else if(id == 913) {
                attachFragment(new FragmentAlarmClock(), "FRAGMENT_ALARM_CLOCK");
            }
            else if(id == 914) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text fills the format resource with the app name and the package name
                // as its two arguments.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.download_app_here), getString(R.string.app_name), getApplicationContext().getPackageName()));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            else if(id == 915) {
                openBrowserIntent("http://www.station-app.example/mobile-app-privacy/");
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            else if(id == 999) {
                // Close the app
                if(audioPlayerService != null) {
                    // Removing the notification and unbinding happen only when the service
                    // reference exists. System.exit then ends the process, without the normal
                    // activity teardown.
                    audioPlayerService.removeNotification();
                    unbindService(audioPlayerServiceConnection);
                }
                System.exit(0);
            }
            return true;
        });
        // Called with nulls at start-up; selectNewStation calls it again with the chosen station's
        // call sign and token.
        processConfig(null, null);
        // Request the user's location, which we will use to disallow listening in restricted areas
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Location updates are registered here when permission is already granted, else in
            // onRequestPermissionsResult once the user grants it.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 456);
        }
        else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();
            // Each provider reports no more often than every 60000 ms and only after at least 100
            // metres of movement; both feed the same listener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted result for request code 456, the code used in onCreate, registers the
        // updates. On denial locationManager stays null, and onDestroy checks for that.
        if (requestCode == 456 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location updates, the blackout checks and the service binding end with the activity
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        if (blackoutCheckTimer != null) blackoutCheckTimer.cancel();
        unbindService(audioPlayerServiceConnection);
    }

    @Override
    public void onResume() {
        // The alarm audio service is stopped every time the activity comes to the foreground, so a
        // ringing alarm ends once the user opens the app.
        super.onResume();
        // Stop any alarm clock audio
        stopService(new Intent(MainActivity.this, AlarmAudioService.class));
    }


    /**
     * Load the app configuration (station name, logo, etc)
     *
     * @param stationCallSign
     * @param stationAuthToken
     */
    private void processConfig(String stationCallSign, String stationAuthToken) {
        // util.createAppConfig runs on a new thread off the UI thread, and all view changes are
        // posted back with runOnUiThread because views may be touched only on the main thread. On
        // failure only a log line is written, and the UI keeps its previous state.
        new Thread(() -> {
            if(util.createAppConfig(stationCallSign, stationAuthToken)) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The configured colors have no leading '#'; adding it lets
                        // Color.parseColor read them as hex, so "1A2B3C" becomes "#1A2B3C".
                        frame.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));

                        // The solid color set just before stays visible until Glide delivers the
                        // background image, which then replaces it.
                        Glide.with(MainActivity.this).load(appConfig.urls.backgroundImage).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                frame.setBackground(resource);
                            }
                        });

                        // MULTIPLY tints the menu icon with the configured text color.
                        menuIcon.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.text), PorterDuff.Mode.MULTIPLY));
                        toolbar.setBackgroundColor(Color.parseColor("#" + appConfig.colors.titleBar));
                        toolbar.setTitleTextColor(Color.parseColor("#" + appConfig.colors.text));
                        toolbar.setTitle(appConfig.stationSlogan);
                        navigationView.setItemTextColor(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.text)));
                        navigationView.setBackgroundColor(Color.parseColor("#" + appConfig.colors.menu));
                        // Drawable alpha ranges from 0 (transparent) to 255 (opaque); menuAlpha is
                        // applied to the menu background only.
                        navigationView.getBackground().setAlpha(appConfig.colors.menuAlpha);
                        navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.text)));
                        logo = navigationView.getHeaderView(0).findViewById(R.id.logo);

                        Glide.with(MainActivity.this).load(appConfig.urls.logo).into(logo);

                        // The menu is cleared before rebuilding so a reload for a new station does
                        // not duplicate items. Every item has order 0, so they appear in the order
                        // of menuList.
                        navigationView.getMenu().clear();
                        for (int i = 0; i < appConfig.menuList.size(); i++) {
                            GlobalAppClass.MenuItem item = appConfig.menuList.get(i);
                            navigationView.getMenu().add(item.groupId, item.id, 0, item.label).setIcon(item.iconRes);
                        }
                        // Open the initial screen
                        if (appConfig.showStationMenuFirst && !didAlreadySelectStation) {
                            // The first screen is chosen in priority order: station list, then
                            // login, then the normal screens. The first two lock the drawer and
                            // disable the menu button until a station is picked or login succeeds.
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            menuButtonEnabled = false;
                            attachFragment(new FragmentOtherStations(), "FRAGMENT_OTHER_STATIONS");
                        } else if (appConfig.enableAccessControl && !appConfig.userIsLoggedIn) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            menuButtonEnabled = false;
                            attachFragment(new FragmentLogin(), "FRAGMENT_LOGIN");
                        } else {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            menuButtonEnabled = true;
                            // Under UI tests the demographics step is skipped. In a normal run,
                            // demographics comes before the start mode and keeps the menu button
                            // off until returnFromDemographics. A streamStartMode that is neither
                            // "live" nor "ondemand" attaches no fragment.
                            if (isInUITest) {
                                if (appConfig.streamStartMode.equals("live")) {
                                    attachFragment(new FragmentHome(), "FRAGMENT_HOME");
                                } else if (appConfig.streamStartMode.equals("ondemand")) {
                                    attachFragment(new FragmentPodcast(), "FRAGMENT_PODCAST");
                                }
                            } else if (appConfig.enableDemographics) {
                                setMenuButton(false);
                                attachFragment(new FragmentDemographics(), "FRAGMENT_DEMOGRAPHICS");
                            } else if (appConfig.streamStartMode.equals("live")) {
                                attachFragment(new FragmentHome(), "FRAGMENT_HOME");
                            } else if (appConfig.streamStartMode.equals("ondemand")) {
                                attachFragment(new FragmentPodcast(), "FRAGMENT_PODCAST");
                            }
                        }
                    }
                });
            }
            else {
                Log.d("PLAYERDEBUG", "createAppConfig error");
            }
        }).start();

    }

    public void selectNewStation(int idx) {
        // The flag is set before reloading so the new configuration skips the station list, and
        // the old station's playback is stopped first.
        didAlreadySelectStation = true;
        audioPlayerService.mediaStop();
        processConfig(appConfig.stations.get(idx).callSign, appConfig.stations.get(idx).authToken);
    }

    public void setMenuButton(Boolean wantsToEnable) {
        menuButtonEnabled = wantsToEnable;
    }

    /**
     * Blackout functionality
     *
     */
    private void checkNextBlackout(long startDelay) {
        // A cancelled Timer cannot be scheduled again, so a new one is created each time;
        // cancelling the old one leaves only one chain of checks running.
        if(blackoutCheckTimer != null) {
            blackoutCheckTimer.cancel();
            blackoutCheckTimer.purge();
        }
        blackoutCheckTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The check runs on the UI thread because it calls the service and shows dialogs.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // From its use here: arr[0] is "true" while a blackout is active, arr[1]
                        // is the number of seconds until the next check, and arr[2] picks the
                        // blackout audio. "REC" plays the blackout bed, "BKA" plays the first
                        // on-demand file "0_0_0", and any other value plays nothing.
                        String[] arr = util.checkForBlackout();
                        Log.d("PLAYERDEBUG", "Blackout is " + (arr[0].equals("true")?"":"not ") + "active, checking again in " + arr[1] + "s");
                        if(arr[0].equals("true")) {
                            audioPlayerService.mediaStop();
                            util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.blackout_message));
                            switch(arr[2]) {
                                case "REC":
                                    if(audioIntent != null) {
                                        startForegroundService(audioIntent);
                                        audioPlayerService.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                                    }
                                    break;
                                case "BKA":
                                    playFile("0_0_0");
                                    break;
                            }
                            // While a blackout lasts, the check reschedules itself after arr[1]
                            // seconds, so "300" means a new check in 300 s. Once the blackout is
                            // over, no new check is scheduled.
                            checkNextBlackout(Long.parseLong(arr[1]));
                        }
                        else {
                            // The stream mode returns to the configured start mode; live playback
                            // is not restarted here.
                            appConfig.currentStreamMode = appConfig.streamStartMode;
                        }
                    }
                });
            }
        };
        // The delay is in seconds and is converted to milliseconds, so 60 becomes 60000.
        blackoutCheckTimer.schedule(timerTask, startDelay * 1000);
    }

    public void returnFromDemographics() {
        // Set the flag so that we never load the demographics screen again
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("didCompleteDemographics", true);
        editor.commit();
        appConfig.enableDemographics = false;
        setMenuButton(true);
        goToHome();
    }

    public void goToHome() {
        attachFragment(new FragmentHome(), "FRAGMENT_HOME");
    }

    /**
     * Media playback
     */
    public void togglePlayback() {
        // When nothing is playing, live mode passes the geo check (skipped in UI tests) and then
        // playLive, which also checks for a blackout. Other modes resume the current on-demand
        // item. When something is playing, the toggle stops it.
        if(!audioPlayerService.isPlaying()) {
            if (appConfig.currentStreamMode.equals("live")) {
                if(isInUITest) {
                    playLive();
                }
                else if(util.isGeoLocAllowed()) {
                    playLive();
                }
                else {
                    util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                }
            } else {
                audioPlayerService.mediaContinuePlay();
            }
        }
        else {
            audioPlayerService.mediaStop();
        }
    }

    public void stopPlayback() {
        audioPlayerService.mediaStop();
    }

    public void playLive() {
        // Under UI tests the live stream starts without any blackout or geo check, and no blackout
        // timer is scheduled.
        if(isInUITest) {
            if(audioIntent != null) {
                startForegroundService(audioIntent);
                audioPlayerService.mediaPlay(appConfig.urls.liveStream, "live", 0);
            }
        }
        else {
            String[] arr = util.checkForBlackout();
            Log.d("PLAYERDEBUG", "Blackout is " + (arr[0].equals("true")?"":"not ") + "active, checking again in " + arr[1] + "s");
            // A blackout takes precedence over the location check. The location is checked only
            // when no blackout is active.
            if (arr[0].equals("true")) {
                audioPlayerService.mediaStop();
                util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.blackout_message));
                switch (arr[2]) {
                    case "REC":
                        if (audioIntent != null) {
                            startForegroundService(audioIntent);
                            audioPlayerService.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                        }
                        break;
                    case "BKA":
                        playFile("0_0_0");
                        break;
                }
            } else if (util.isGeoLocAllowed()) {
                // The service is started as well as bound, so it keeps running independently of
                // the binding while it plays.
                if (audioIntent != null) {
                    startForegroundService(audioIntent);
                    audioPlayerService.mediaPlay(appConfig.urls.liveStream, "live", 0);
                }
            } else {
                util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
            }
            // Whatever the branch, the next blackout check is scheduled arr[1] seconds ahead,
            // replacing any pending one.
            checkNextBlackout(Long.parseLong(arr[1]));
        }
    }

    public void playNext() {
        // currentFilePlaying holds three underscore-separated indices, podcast_show_file, so
        // "1_2_3" means file 3 of show 2 of podcast 1.
        int currentPodcast = Integer.parseInt(appConfig.currentFilePlaying.split("_")[0]);
        int currentShow = Integer.parseInt(appConfig.currentFilePlaying.split("_")[1]);
        int currentFile = Integer.parseInt(appConfig.currentFilePlaying.split("_")[2]);
        int nextPodcast = 0;
        int nextShow = currentShow;
        int nextFile = currentFile + 1;

        // Update nextPodcast
        nextPodcast = currentPodcast; // default
        // Example: with "0_1_4" and show 1 holding 5 files, nextFile becomes 5, which is past
        // index 4, so the file resets to 0 and the show becomes 2. If podcast 0 has only 2 shows,
        // the show resets to 0 and the podcast becomes 1. With a single podcast it wraps to
        // "0_0_0".
        if(nextFile > appConfig.podcasts.get(currentPodcast).channelShows.get(currentShow).showFiles.size() -1) {
            // At the end of the show, move to the next show
            nextFile = 0;
            nextShow = currentShow + 1; // default
            if(nextShow > appConfig.podcasts.get(currentPodcast).channelShows.size() -1) {
                // At the end of the podcast channel, move to the next channel
                nextShow = 0;
                nextPodcast = currentPodcast + 1; // default
                if(nextPodcast > appConfig.podcasts.size() -1) {
                    // At the end of all channels, return to the beginning
                    nextPodcast = 0;
                }
            }
        }
        String nextFileStr = nextPodcast + "_" + nextShow + "_" + nextFile;
        playFile(nextFileStr);
    }

    public void playPrev() {
        int currentPodcast = Integer.parseInt(appConfig.currentFilePlaying.split("_")[0]);
        int currentShow = Integer.parseInt(appConfig.currentFilePlaying.split("_")[1]);
        int currentFile = Integer.parseInt(appConfig.currentFilePlaying.split("_")[2]);
        // Example: "1_0_0" gives prevFile -1, so the show becomes -1. That moves to podcast 0, its
        // last show and that show's last file. From "0_0_0" the podcast wraps to the last one.
        int prevFile = currentFile - 1;

        // Check if we are at the beginning of this show
        if(prevFile < 0) {
            // Step back to the previous show; its last file is read once the show is known
            currentShow = currentShow - 1;

            if(currentShow < 0) {
                // Before the first show, move to the previous channel, then to its last show
                currentPodcast = currentPodcast - 1;

                if(currentPodcast < 0) {
                    // We were at the very beginning, but will wrap around to the end
                    currentPodcast = appConfig.podcasts.size() - 1;
                }
                // Reached only after the show index went negative; it takes the last show of the
                // podcast that was just chosen, which may have wrapped.
                currentShow = appConfig.podcasts.get(currentPodcast).channelShows.size() - 1;
            }
            prevFile = appConfig.podcasts.get(currentPodcast).channelShows.get(currentShow).showFiles.size() - 1;
        }

        String prevFileStr = currentPodcast + "_" + currentShow + "_" + prevFile;
        playFile(prevFileStr);
    }

    public void playFile(String fileStr) {
        // The string is stored before parsing, so playNext and playPrev start from it even if the
        // indices below turn out to be invalid.
        appConfig.currentFilePlaying = fileStr;
        int currentPodcast = Integer.parseInt(fileStr.split("_")[0]);
        int currentShow = Integer.parseInt(fileStr.split("_")[1]);
        int currentFile = Integer.parseInt(fileStr.split("_")[2]);
        Log.d("PLAYERDEBUG", "playFile = " + fileStr);
        // An index past a list's end makes get throw IndexOutOfBoundsException. It is caught to
        // show an alert, and in that case the home fragment is not attached.
        try {
            if(audioIntent != null) {
                startForegroundService(audioIntent);
                audioPlayerService.mediaPlay(appConfig.podcasts.get(currentPodcast).channelShows.get(currentShow).showFiles.get(currentFile).streamUrl, "ondemand", 0);
            }
            attachFragment(new FragmentHome(), "FRAGMENT_HOME");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.sorry_error));
        }
    }

    /**
     * Plays any given URL under the caller's media type, with no blackout or geo check.
     */
    public void playAudioAd(String streamUrl, String mediaType) {
        if(audioIntent != null) {
            startForegroundService(audioIntent);
            audioPlayerService.mediaPlay(streamUrl, mediaType, 0);
        }
    }

    public void seekTo(int msecs) {
        audioPlayerService.seekTo(msecs);
    }

    public void checkLogin(String name, String password) {
        // The login check runs on a background thread, and both outcomes update the UI through
        // runOnUiThread. Success unlocks the drawer and shows home. Failure locks the drawer,
        // shows the login screen again and adds an alert.
        new Thread(() -> {
            if (util.checkLogin(name, password)) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appConfig.userIsLoggedIn = true;
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        menuButtonEnabled = true;
                        attachFragment(new FragmentHome(), "FRAGMENT_HOME");
                    }
                });
            }
            else {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appConfig.userIsLoggedIn = false;
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        menuButtonEnabled = false;
                        attachFragment(new FragmentLogin(), "FRAGMENT_LOGIN");
                        util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.user_pass_incorrect));

                    }
                });
            }
        }).start();
    }

    // Load fragments (hide and show them)
    final void attachFragment(Fragment fragment, String fragmentTag) {
        // Every fragment in the manager is hidden first, then the tagged fragment is added or
        // shown. Fragments therefore stay alive while hidden and keep their state. When the tag
        // already exists, the new instance passed in is never used, so choosing home twice
        // discards the second FragmentHome.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(fragmentTag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for(Fragment frag: fragmentList) {
            transaction.hide(frag);
        }
        // commitAllowingStateLoss lets the switch happen even after onSaveInstanceState, for
        // example from callbacks that arrive late.
        if(fragmentManager.findFragmentByTag(fragmentTag) == null) {
            transaction.add(R.id.frame, fragment, fragmentTag);
            transaction.commitAllowingStateLoss();
        }
        else {
            // If the tag already exists, the existing fragment is shown rather than re-added, also
            // after the activity state has been saved.
            transaction.show(fragmentManager.findFragmentByTag(fragmentTag)).commitAllowingStateLoss();
        }
        // The drawer closes after every screen switch, including switches triggered outside the
        // menu.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void openBrowserIntent(String url) {
        try{
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The orientation is kept globally as "l" or "p". Android calls this method only for
            // configuration changes the activity is declared to handle itself; otherwise it
            // recreates the activity.
            appConfig.deviceOrientation = "l";
        }
        else {
            appConfig.deviceOrientation = "p";
        }
    }

    // Override the back button
    @Override
    public void onBackPressed() {
        // The hardware back button should not do anything because that can exit the app
    }
}
