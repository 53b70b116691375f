/*
 * Runs the player's home screen: it shows the current song, playback controls, rating and
 * song-alert buttons, an optional recent-songs list, and all ad surfaces. Startup is a chain of
 * stages that runs only in this order: splash, preroll banner ("prb"), then audio or video preroll
 * ("prvpra"), and only then playback and home-screen banners. Each stage ends by calling
 * notifyMethodDone with its own name, and that call starts the next stage. The hosting
 * MainActivity does the playback; it reports state to this fragment through local broadcasts
 * handled by playerReceiver. The user's actions go back to it through direct MainActivity calls.
 */
package com.privivik.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every view field is set in onViewCreated, so receivers and timers that touch views rely on the
 * view having been created first.
 */
public class FragmentHome extends Fragment {
    private GlobalAppClass appConfig;
    private SharedPreferences sharedPrefs;
    private Util util;

    /**
     * The media start timestamp and the duration in milliseconds, both copied from the latest
     * "updatePosition" broadcast. Rating requests and on-demand seeks read them.
     */
    private String startTsForMediaRate;
    private long durationForMediaRate;

    /**
     * Holds "prb", "prvpra" or "bnr". Both close buttons pass it to closeAd, which forwards it to
     * notifyMethodDone, so a close during a preroll moves startup forward while a close on a
     * banner only hides the ad.
     */
    private String currentAdType;
    /**
     * Becomes true once the "prvpra" stage completes. Banner rotation restarts on screen-on or
     * un-hide only after that.
     */
    private Boolean prerollsDone = false;

    private Boolean isInUITest;

    private Button btnPlay;
    private Button btnVoteUp;
    private Button btnVoteDown;
    private Button btnAlertAdd;
    private Button btnNext;
    private Button btnPrev;
    private ImageView albumArt;
    private ImageView preloadAlbumArt;
    private TextView songTitle;
    private TextView songArtist;
    private TextView songAlbum;
    private TextView elapsedTime;
    private TextView totalTime;
    private SeekBar progress;

    private Animation rotate;

    private NestedScrollView mainContainer;
    private RelativeLayout splashLayout;
    private ImageView splashImage;
    private RelativeLayout videoLayout;
    private VideoView videoView;
    private WebView adView;
    private Button adViewClose;
    private Button videoClose;

    /**
     * Pending auto-close of the preroll banner, kept so that closeAd can cancel it when the user
     * skips early.
     */
    private Handler prbHandler;
    private Runnable prbRunnable;
    /**
     * Both are java.util.Timer instances, so their tasks run on a background thread and must post
     * view changes to the UI thread.
     */
    private Timer prerollTimer;
    private Timer bannerAdTimer;

    ListView playlistView;
    ArrayAdapter playlistAdapter;
    private ArrayList<PlaylistItem> playlistItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks up the instrumentation test class by name; it loads only when the test APK is
        // present, and in that case ads are suppressed and the splash and preroll stages are
        // skipped.
        try {
            Class.forName(getContext().getApplicationContext().getPackageName() + ".ExampleInstrumentedTest");
            isInUITest = true;
        } catch (ClassNotFoundException e) {
            isInUITest = false;
        }

        // Receivers are registered here and unregistered in onDestroy, so the two registrations
        // must stay paired across these lifecycle methods.
        sharedPrefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());

        IntentFilter f = new IntentFilter();
        f.addAction("updateTransport");
        f.addAction("updateMetadata");
        f.addAction("updatePreload");
        f.addAction("updatePosition");
        f.addAction("prerollAudioEnded");

        // The player actions are plain strings sent by the playback side. Adding a new action
        // needs both a filter entry here and a case in playerReceiver.
        getActivity().registerReceiver(playerReceiver, f);

        IntentFilter f2 = new IntentFilter();
        f2.addAction(Intent.ACTION_SCREEN_ON);
        f2.addAction(Intent.ACTION_SCREEN_OFF);

        getActivity().registerReceiver(screenOnReceiver, f2);
    }

    /**
     * Pauses banner rotation while the screen is off. On screen-on it restarts rotation only if
     * rotation is configured (bnrDisplayFor above zero) and prerolls have finished, so banners
     * never overlap the preroll flow.
     */
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) bannerAdRotator("stop");
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (appConfig.ads.bnrDisplayFor > 0 && prerollsDone) bannerAdRotator("start");
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Binds views, wires listeners, sets up the playlist and then starts the startup chain with
     * "prerollstart". Under a UI test it jumps straight to "prvpra", skipping splash and preroll
     * ads.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnPlay = view.findViewById(R.id.btn_play);
        btnVoteUp = view.findViewById(R.id.btn_vote_up);
        btnVoteDown = view.findViewById(R.id.btn_vote_down);
        btnAlertAdd = view.findViewById(R.id.btn_alert_add);
        btnNext = view.findViewById(R.id.btn_next);
        btnPrev = view.findViewById(R.id.btn_prev);
        albumArt = view.findViewById(R.id.album_art);
        albumArt.setImageDrawable(appConfig.albumArtDefaultDrawable);
        preloadAlbumArt = view.findViewById(R.id.preload_album_art);
        songTitle = view.findViewById(R.id.song_title);
        songArtist = view.findViewById(R.id.song_artist);
        songAlbum = view.findViewById(R.id.song_album);
        elapsedTime = view.findViewById(R.id.current_time);
        totalTime = view.findViewById(R.id.total_time);
        progress = view.findViewById(R.id.song_progress);

        adView = view.findViewById(R.id.adview);
        adViewClose = view.findViewById(R.id.adview_close);
        adView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript and the "JSInterface" bridge are needed by the ad HTML, which uses the bridge
        // object built with the close button.
        adView.getSettings().setJavaScriptEnabled(true);
        adView.addJavascriptInterface(new AdWebViewJSInterface(getContext(), adViewClose), "JSInterface");
        // make sure all Ad Webview URLs are opening in the same view and not in a separate app
        adView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // For ADN and SEQ modes, a finished banner page gets the configured ad-request
                // script run inside it. The script needs the loaded page, which is why this waits
                // for onPageFinished instead of running at load time.
                if (appConfig.ads.adMode.equals("ADN") || appConfig.ads.adMode.equals("SEQ")) {
                    if (currentAdType.equals("bnr")) {
                        if (isInUITest) {
                            adView.setVisibility(View.INVISIBLE);
                            adViewClose.setVisibility(View.INVISIBLE);
                        } else {
                            adView.setVisibility(View.VISIBLE);
                            adView.evaluateJavascript(appConfig.ads.adRequestJsString, null);
                        }
                    }
                }
            }
        });

        // These views are read through getView(), which is the same root passed in as view here.
        mainContainer = getView().findViewById(R.id.main_container);
        videoLayout = getView().findViewById(R.id.video_layout);
        videoView = videoLayout.findViewById(R.id.video_view);
        videoClose = videoLayout.findViewById(R.id.video_close);
        splashLayout = getView().findViewById(R.id.splash_layout);
        splashImage = splashLayout.findViewById(R.id.splash_image);

        playlistView = view.findViewById(R.id.list_playlist);

        rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);

        // Tints must be applied after the views are bound and before the first broadcast can
        // arrive.
        resetUi();

        // The fragment never changes playback itself; MainActivity toggles it and reports the new
        // state back through an "updateTransport" broadcast.
        btnPlay.setOnClickListener(v -> ((MainActivity)getActivity()).togglePlayback());

        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // Seeking only applies to on-demand files. The bar's 0 to 100 value is scaled to
            // milliseconds with the multiplication done first in long arithmetic; for example,
            // progress 25 with a duration of 200000 seeds to 200000 * 25 / 100 = 50000.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (appConfig.currentStreamMode.equals("ondemand")) {
                    ((MainActivity)getActivity()).seekTo((int) (progress.getProgress() * durationForMediaRate / 100));
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).playNext();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).playPrev();
            }
        });

        btnVoteUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an up-vote for whatever title, artist and album text is on screen,
                // together with the duration and start timestamp from the last position broadcast.
                // Only the first result map is read.
                List<Map<String,String>> voteResults = util.sendMediaRating(true, songTitle.getText().toString(), songArtist.getText().toString(), songAlbum.getText().toString(), durationForMediaRate, startTsForMediaRate);
                // The result values are strings, so success is the literal "false" in isError.
                // When vote equals newVote the vote was recorded and the button shows the text
                // color; any other pair is treated as a cancelled vote, and both buttons go back
                // to the transport color.
                if (voteResults.get(0).get("isError").equals("false")) {
                    appConfig.didSendMediaRating = true;
                    if (voteResults.get(0).get("vote").equals(voteResults.get(0).get("newVote"))) {
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                        util.showAlert(getContext(), getString(R.string.vote_result), getString(R.string.vote_success));
                    } else {
                        appConfig.didSendMediaRating = false;
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        util.showAlert(getContext(), getString(R.string.vote_result), getString(R.string.vote_cancelled));
                    }
                } else {
                    // On an error both buttons are reset so that neither stays highlighted for a
                    // vote the server did not take.
                    appConfig.didSendMediaRating = false;
                    btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                }
            }
        });

        btnVoteDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the up-vote handler with a down-vote, reading the same result keys and
                // applying the same tint rules.
                List<Map<String,String>> voteResults = util.sendMediaRating(false, songTitle.getText().toString(), songArtist.getText().toString(), songAlbum.getText().toString(), durationForMediaRate, startTsForMediaRate);
                if (voteResults.get(0).get("isError").equals("false")) {
                    appConfig.didSendMediaRating = false;
                    if (voteResults.get(0).get("vote").equals(voteResults.get(0).get("newVote"))) {
                        btnVoteDown
                                .getBackground()
                                .setTint(Color.parseColor("#" + appConfig.colors.text));
                        util.showAlert(getContext(),
                                getString(R.string.vote_result),
                                getString(R.string.vote_success));
                    } else {
                        appConfig.didSendMediaRating = false;
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        util.showAlert(getContext(), getString(R.string.vote_result), getString(R.string.vote_cancelled));
                    }
                } else {
                    appConfig.didSendMediaRating = false;
                    btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                }
            }
        });

        btnAlertAdd.setOnClickListener(v -> {
            // Song alerts need a stored device id; without one the tap does nothing. A false
            // result from addSongAlert is reported as the alert already existing.
            if (sharedPrefs.getString("device_uuid", null) != null) {
                if (util.addSongAlert(sharedPrefs.getString("device_uuid", null), songTitle.getText().toString(), songArtist.getText().toString())) {
                    btnAlertAdd
                            .getBackground()
                            .setTint(Color.parseColor("#" + appConfig.colors.text));
                    util.showAlert(getContext(), getString(R.string.song_alert), getString(R.string.song_alert_added));
                } else {
                    util.showAlert(getContext(), getString(R.string.song_alert), getString(R.string.song_alert_already));
                }
            }
        });

        // Both close buttons use the ad type current at the moment of the tap, not the one current
        // when the listener was attached.
        adViewClose.setOnClickListener(v -> closeAd(currentAdType));

        videoClose.setOnClickListener(v -> closeAd(currentAdType));

        // set up Playlist if defined
        playlistItems = new ArrayList<>();
        // The adapter wraps playlistItems directly, so later updates must mutate that same list
        // and then notify the adapter. playlistAdapter stays null when no playlist URL is
        // configured, which updateMetadata checks before it fetches history.
        if (appConfig.urls.playlist != null) {
            playlistItems.clear();
            playlistAdapter = new PlaylistAdapter(getActivity(), playlistItems);
            playlistView.setVisibility(View.VISIBLE);
            playlistView.setAdapter(playlistAdapter);
            // With the freshly cleared list this sets the list height from zero rows; the real
            // height is set again after each fetch.
            getTotalHeightOfListView(playlistView);
        } else {
            playlistItems.clear();
            playlistView.setVisibility(View.INVISIBLE);
        }

        // kick off startup process
        if (isInUITest) notifyMethodDone("prvpra");
        else notifyMethodDone("prerollstart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate on the same activity. Timers are cancelled
        // and nulled so no background task fires after destruction.
        getActivity().unregisterReceiver(playerReceiver);
        getActivity().unregisterReceiver(screenOnReceiver);
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
            prerollTimer = null;
        }
        if (bannerAdTimer != null) {
            bannerAdTimer.cancel();
            bannerAdTimer.purge();
            bannerAdTimer = null;
        }
    }

    /**
     * The fragment is shown or hidden rather than recreated, so coming back re-applies colors and
     * restarts banners, and hiding stops rotation.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            resetUi();
            if (appConfig.ads.bnrDisplayFor > 0 && prerollsDone) bannerAdRotator("start");
        } else {
            bannerAdRotator("stop");
        }
    }

    /**
     * Theme colors are stored as hex without the leading '#', so each is prefixed before parsing;
     * "FF8800" becomes "#FF8800". Vote buttons use INVISIBLE rather than GONE, so the layout keeps
     * their space.
     */
    private void resetUi() {
        songTitle.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        songArtist.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        songAlbum.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        elapsedTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        totalTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));

        btnPlay.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnNext.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnPrev.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        progress.setProgressTintList(
                ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport))
        );

        if (appConfig.enableMediaRating) {
            btnVoteUp.setVisibility(View.VISIBLE);
            btnVoteDown.setVisibility(View.VISIBLE);
        } else {
            btnVoteUp.setVisibility(View.INVISIBLE);
            btnVoteDown.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Broadcasts arrive on the main thread, so these branches update views directly.
     */
    BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "updateTransport":
                    updatePlaybackState(intent.getStringExtra("playerState"));
                    break;
                case "updateMetadata":
                    // New metadata means a new song, so any earlier rating highlight and the
                    // didSendMediaRating flag are cleared.
                    if (appConfig.enableMediaRating) {
                        btnVoteUp.setVisibility(View.VISIBLE);
                        btnVoteDown.setVisibility(View.VISIBLE);
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        appConfig.didSendMediaRating = false;
                    }
                    // Song alerts are offered only for live streams with alerts enabled.
                    if (appConfig.enableSongAlerts && appConfig.currentStreamMode.equals("live")) {
                        btnAlertAdd.setVisibility(View.VISIBLE);
                    } else {
                        btnAlertAdd.setVisibility(View.INVISIBLE);
                    }
                    preloadAlbumArt.setVisibility(View.INVISIBLE);
                    songTitle.setText(intent.getStringExtra("title"));
                    songArtist.setText(intent.getStringExtra("artist"));
                    songAlbum.setText(intent.getStringExtra("album"));
                    // The cast applies before the division, so a long of milliseconds becomes an
                    // int and is then divided into seconds; 185000 becomes 185.
                    elapsedTime.setText(util.secondsToHmsString((int) intent.getLongExtra("elapsed", 0) / 1000));
                    totalTime.setText(util.secondsToHmsString((int) intent.getLongExtra("duration", 0) / 1000));
                    Glide
                            .with(getContext())
                            .load(intent.getStringExtra("cover"))
                            .placeholder(appConfig.albumArtDefaultDrawable)
                            .into(albumArt);

                    // History is refreshed on each song change, but only for live mode with a
                    // status URL and an existing adapter.
                    if (appConfig.currentStreamMode.equals("live") && appConfig.urls.status != null && playlistAdapter != null) {
                        playlistView.setVisibility(View.VISIBLE);
                        updateSongHistory();
                    } else {
                        playlistView.setVisibility(View.INVISIBLE);
                    }

                    // When rotation is off (bnrDisplayFor is 0), a fresh banner is loaded on each
                    // song change instead of on a timer.
                    if (appConfig.ads.bnrDisplayFor == 0) getBannerAd();

                    // see if we have song alerts set
                    if (!sharedPrefs.getString("song_alerts_json", "").equals("")) {
                        try {
                            // we might have song alerts
                            JSONArray jsa = new JSONArray(sharedPrefs.getString("song_alerts_json", ""));
                            for (int i = 0; i < jsa.length(); i++) {
                                JSONObject jo = jsa.getJSONObject(i);
                                if (intent.getStringExtra("title").equals(jo.getString("title")) &&
                                        intent.getStringExtra("artist").equals(jo.getString("artist")) &&
                                        intent.getStringExtra("album").equals(jo.getString("album"))) {
                                    // song alert is set
                                    btnAlertAdd
                                            .getBackground()
                                            .setTint(Color.parseColor("#"+appConfig.colors.text));
                                    break;
                                } else {
                                    btnAlertAdd
                                            .getBackground()
                                            .setTint(Color.parseColor("#"+appConfig.colors.transport));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A preload announces the upcoming song: the rating and alert buttons are hidden,
                // and the preload art is shown over the normal art until the next "updateMetadata"
                // hides it again.
                case "updatePreload":
                    btnVoteUp.setVisibility(View.INVISIBLE);
                    btnVoteDown.setVisibility(View.INVISIBLE);
                    btnAlertAdd.setVisibility(View.INVISIBLE);
                    preloadAlbumArt.setVisibility(View.VISIBLE);
                    songTitle.setText(String.format(getString(R.string.coming_up), intent.getStringExtra("pTitle")));
                    songArtist.setText(intent.getStringExtra("pArtist"));
                    songAlbum.setText(intent.getStringExtra("pAlbum"));
                    Glide
                            .with(getContext())
                            .load(intent.getStringExtra("pCover"))
                            .into(preloadAlbumArt);
                    break;
                // Elapsed and duration are in milliseconds. For example, 30000 of 120000 gives 25
                // percent. With a zero duration and a positive elapsed the ratio is infinite and
                // takes the past-the-end branch; with both zero it is NaN, which fails the
                // comparison and rounds to progress 0.
                case "updatePosition":
                    long elapsed = intent.getLongExtra("elapsed", 0);
                    long duration = intent.getLongExtra("duration", 0);
                    durationForMediaRate = duration;
                    startTsForMediaRate = intent.getStringExtra("startTs");
                    double percentage = (elapsed / (double)duration) * 100;
                    // Past 100 percent the song has run out without new metadata, so the display
                    // falls back to generic live-stream text and default art unless
                    // persistSongInfo keeps the last song shown.
                    if (percentage > 100 && !appConfig.persistSongInfo) {
                        songTitle.setText(getString(R.string.live_stream));
                        songArtist.setText(getString(R.string.artist_default));
                        songAlbum.setText(getString(R.string.album_default));
                        elapsedTime.setText(getString(R.string.time_placeholder));
                        totalTime.setText(getString(R.string.time_placeholder));
                        progress.setProgress(100);
                        Glide
                                .with(getContext())
                                .load(appConfig.urls.albumArtDefault)
                                .into(albumArt);
                    } else {
                        elapsedTime.setText(util.secondsToHmsString((int) (elapsed / 1000)));
                        totalTime.setText(util.secondsToHmsString((int) (duration / 1000)));
                        progress.setProgress((int) Math.round(percentage));
                    }
                    progress.invalidate();
                    break;
                // The audio preroll started in getPrvPra finishes here, and this close moves
                // startup on to the "prvpra" completion step.
                case "prerollAudioEnded":
                    Log.d("CIRRUSDEBUG", "PRA ended... continuing");
                    closeAd("prvpra");
                    break;
            }
        }
    };

    /**
     * Maps the three known states to icons; any other state keeps the current icon. Replacing the
     * background drops its tint, which is why the tint is re-applied after the switch.
     */
    public void updatePlaybackState (String state) {
        switch (state) {
            case "playing":
                btnPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_circle, null));
                break;
            case "paused":
                btnPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_circle, null));
                break;
            case "buffering":
                btnPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_waveform_circle, null));
                break;
        }
        if (appConfig.colors.transport != null) {
            btnPlay
                    .getBackground()
                    .setTint(Color.parseColor("#" + appConfig.colors.transport));
        }
        // Stopping uses cancel and reset so that the next buffering state starts the rotation from
        // its first frame.
        if (state.equals("buffering")) {
            btnPlay.startAnimation(rotate);
        } else {
            btnPlay.clearAnimation();
            rotate.cancel();
            rotate.reset();
        }

        // In live mode the seek thumb is made fully transparent and the previous and next buttons
        // are hidden. mutate() gives this bar its own drawable state so the alpha change is not
        // shared with other users of the same drawable.
        if (appConfig.currentStreamMode.equals("ondemand")) {
            progress.getThumb().mutate().setAlpha(255);
            btnPrev.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            progress.getThumb().mutate().setAlpha(0);
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Downloads and parses the playlist XML on a new thread and then hands the result to the main
     * thread. The Handler is created on the calling thread, the main thread when called from the
     * receiver, so the post lands there, and the adapter's list is only changed on the main
     * thread.
     */
    private void updateSongHistory() {
        Handler mainHandler = new Handler();
        Thread fetchPlaylist = new Thread(() -> {
            ArrayList<PlaylistItem> fetched = new ArrayList<>();
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities out of the remote playlist
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // urls.playlist is opened as a stream directly, so this network read must stay off
                // the main thread.
                Document doc = db.parse(new InputSource(appConfig.urls.playlist.openStream()));
                doc.getDocumentElement().normalize();
                NodeList nodeList = doc.getElementsByTagName("song");

                // the first item is skipped
                for (int i = 1; i < nodeList.getLength(); i++) {
                    Element e = (Element) nodeList.item(i);
                    String sTitle = e.getElementsByTagName("title").item(0).getTextContent();
                    String sArtist = e.getElementsByTagName("artist").item(0).getTextContent();
                    String sAlbum = e.getElementsByTagName("album").item(0).getTextContent();
                    // The program start timestamp is turned into an elapsed time and then
                    // formatted for the "played" column.
                    String sPlayed = util.msToPlaylistHms(
                            util.getCurrentElapsed(
                                    e.getElementsByTagName("programStartTS").item(0).getTextContent()
                            )
                    );
                    // An empty cover element falls back to the configured default album art URL.
                    String sCover = e.getElementsByTagName("cover").item(0).getTextContent().length() > 0 ? e.getElementsByTagName("cover").item(0).getTextContent() : appConfig.urls.albumArtDefault;

                    fetched.add(new PlaylistItem(
                            sTitle,
                            sArtist,
                            sAlbum,
                            sPlayed,
                            sCover
                    ));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a parse or network failure, so the list is replaced by whatever was
            // parsed, possibly nothing. The list height is then recomputed because it cannot size
            // itself inside the scroll view.
            mainHandler.post(() -> {
                playlistItems.clear();
                playlistItems.addAll(fetched);
                playlistAdapter.notifyDataSetChanged();
                getTotalHeightOfListView(playlistView);
                playlistView.invalidate();
            });
        });
        fetchPlaylist.start();
    }

    /**
     * Tears down every ad surface whatever the type: it cancels the skip countdown and any pending
     * banner auto-close, hides the web and video views, stops video playback and restores the main
     * screen. It then hands the type to notifyMethodDone, so "prb" and "prvpra" move startup along
     * while "bnr" matches no stage and does nothing more.
     */
    private void closeAd(String type) {
        Log.d("CIRRUSDEBUG", "closeAd: " + type);

        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
            prerollTimer = null;
        }

        if (prbHandler != null) {
            prbHandler.removeCallbacks(prbRunnable);
            prbHandler = null;
            prbRunnable = null;
        }

        adView.setVisibility(View.INVISIBLE);
        adViewClose.setVisibility(View.INVISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        videoClose.setVisibility(View.INVISIBLE);
        videoView.stopPlayback();
        mainContainer.setVisibility(View.VISIBLE);

        notifyMethodDone(type);
    }

    /**
     * Shows the logo over a background-colored layout, keeps it fully visible for
     * splashDisplayTime milliseconds (the start offset), then fades it out over 3000 ms. With a
     * display time of 2000 the splash lasts 5 seconds in total; with 0 the animation has zero
     * duration and ends at once.
     */
    private void getSplash() {
        Log.d("CIRRUSDEBUG", "calling getSplash()");
        mainContainer.setVisibility(View.INVISIBLE);
        splashLayout.setVisibility(View.VISIBLE);
        splashLayout.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        Glide
                .with(getActivity())
                .load(appConfig.urls.logo)
                .into(splashImage);

        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(appConfig.splashDisplayTime.doubleValue() > 0.00 ? 3000 : 0);
        animation.setStartOffset (appConfig.splashDisplayTime.longValue());
        // Fill-after keeps the splash at zero alpha after the fade instead of snapping back before
        // it is hidden.
        animation.setFillAfter(true);
        splashLayout.startAnimation(animation);

        animation.setAnimationListener (new Animation.AnimationListener () {
            public void onAnimationStart (Animation animation) {}
            public void onAnimationRepeat (Animation animation) {}
            // The end callback is the only trigger for the next startup stage.
            public void onAnimationEnd (Animation animation) {
                mainContainer.setVisibility(View.VISIBLE);
                splashImage.setVisibility(View.INVISIBLE);
                splashLayout.setVisibility(View.INVISIBLE);

                // kick off getting preroll banner
                notifyMethodDone("splash");
            }
        });
    }

    /**
     * Shows the preroll banner HTML from the ad config and closes it after prbDisplayFor seconds,
     * so 10 becomes a 10000 ms delay. A null banner skips straight to the next stage.
     */
    private void getPrb() {

        currentAdType = "prb";
        String prbAdHtml = appConfig.ads.getPrb(appConfig);
        if (prbAdHtml != null) {
            adView.setVisibility(View.VISIBLE);
            adViewClose.setVisibility(View.VISIBLE);

            // kick off timer for prerollSkip if enabled
            if (appConfig.ads.allowPrerollSkip != -1) prerollSkipHandler(adViewClose);

            // load adView with HTML
            adView.loadData(prbAdHtml, "text/html; charset=utf-8", "UTF-8");

            // wait until prbDisplayFor is met, then close
            prbHandler = new Handler();
            prbRunnable = new Runnable() {
                @Override
                public void run() {
                    closeAd("prb");
                }
            };
            // The runnable and handler are kept in fields so that an early close through closeAd
            // removes this delayed close and the stage cannot complete twice.
            prbHandler.postDelayed(prbRunnable, appConfig.ads.prbDisplayFor * 1000L);
        } else {
            Log.d("CIRRUSDEBUG", "NO PRB found... continuing");
            notifyMethodDone("prb");
        }
    }

    /**
     * The ad config returns three slots: index 0 is HTML for the web view, 1 is an audio ad passed
     * to MainActivity, and 2 is a video URI. Only slots 1 and 2 decide whether there is a preroll,
     * so HTML alone with neither is skipped.
     */
    private void getPrvPra() {
        currentAdType = "prvpra";
        String[] prvPraAds = appConfig.ads.getPrvPra(appConfig);
        // Skipping still goes through closeAd so that the "prvpra" completion step runs.
        if (prvPraAds[1] == null && prvPraAds[2] == null) {
            Log.d("CIRRUSDEBUG", "No PRV or PRA found... continuing");
            closeAd("prvpra");
        } else {
            // show HTML ad
            if (prvPraAds[0] != null) {
                adView.setVisibility(View.VISIBLE);
                adViewClose.setVisibility(View.VISIBLE);

                // kick off timer for prerollSkip if enabled
                if (appConfig.ads.allowPrerollSkip != -1) prerollSkipHandler(adViewClose);

                // load adView with HTML
                adView.loadData(prvPraAds[0], "text/html; charset=utf-8", "UTF-8");
            }

            // The audio ad plays through the activity's player. Its end arrives as the
            // "prerollAudioEnded" broadcast, which closes this stage.
            if (prvPraAds[1] != null) {
                // we have audio preroll
                ((MainActivity)getActivity()).playAudioAd(prvPraAds[1], "preroll");
                btnPlay.setEnabled(true);
            }

            // The video replaces the main screen until it ends by completion, error, skip, or the
            // 10-second watchdog below. The one-element array lets the listeners, which can only
            // capture effectively final variables, change the playing flag.
            if (prvPraAds[2] != null) {
                // we have a video preroll
                final Boolean[] prvIsPlaying = {false};

                // hide the main container
                mainContainer.setVisibility(View.INVISIBLE);

                // show and prepare the videoview
                videoLayout.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoClose.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse(prvPraAds[2]));
                // On an error the video is abandoned and the stage closes so that startup does not
                // stall on a broken ad.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.d("CIRRUSDEBUG", "PRV error... skipping it");
                        closeAd(currentAdType);
                        return false;
                    }
                });

                // The skip countdown for video starts only once the video is prepared and playing,
                // so a slow load does not use up the skip delay.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(false);
                        videoView.start();
                        prvIsPlaying[0] = true;
                        // kick off timer for prerollSkip if enabled
                        if (appConfig.ads.allowPrerollSkip != -1) prerollSkipHandler(videoClose);
                    }
                });

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // close the ad once complete
                        closeAd(currentAdType);
                    }
                });

                // Watchdog: if the video has not started within 10000 ms and its layout is still
                // showing, the ad is closed. The visibility check avoids acting after an earlier
                // close.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!prvIsPlaying[0] && videoLayout.getVisibility() == View.VISIBLE) {
                            Log.d("CIRRUSDEBUG", "PRV wouldn't play... killing it");
                            closeAd(currentAdType);
                        }
                    }
                }, 10000);
            }
        }
    }

    /**
     * "start" replaces any existing timer with a new one, because a cancelled Timer cannot be
     * rescheduled, and then loads a banner at once and every bnrDisplayFor seconds. "stop" cancels
     * without nulling. Any other mode does nothing. scheduleAtFixedRate rejects a period of zero
     * or less, and the callers only start rotation when bnrDisplayFor is above zero.
     */
    private void bannerAdRotator(String mode) {
        Log.d("CIRRUSDEBUG", "bannerAdRotator: " + mode);
        if (mode.equals("start")) {
            if (bannerAdTimer != null) {
                bannerAdTimer.cancel();
                bannerAdTimer.purge();
            }
            bannerAdTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    getBannerAd();
                }
            };
            bannerAdTimer.scheduleAtFixedRate(task, 0, appConfig.ads.bnrDisplayFor * 1000L);
        } else if (mode.equals("stop")) {
            if (bannerAdTimer != null) {
                bannerAdTimer.cancel();
                bannerAdTimer.purge();
            }
        }
    }

    /**
     * Can run on the banner Timer thread, so web view changes are posted with runOnUiThread. In
     * ADN mode it always loads the ADN request URL. In other modes it asks the ad config for
     * banner HTML: null leaves the current banner in place, the marker "resetToADN" switches to
     * the ADN URL, and any other string is loaded as HTML.
     */
    private void getBannerAd() {
        if (isInUITest) {
            adView.setVisibility(View.INVISIBLE);
            adViewClose.setVisibility(View.INVISIBLE);
        } else {
            // Set before loading so that onPageFinished runs the ad-request script and a close tap
            // is treated as a banner close.
            currentAdType = "bnr";
            if (appConfig.ads.adMode.equals("ADN")) {
                // display ADN banner
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        adView.setVisibility(View.VISIBLE);
                        adViewClose.setText(getString(R.string.close_ad));
                        adView.loadUrl(appConfig.urls.adnAdRequest);
                    }
                });
            } else {
                String bnrHtmlString = appConfig.ads.getBanner(appConfig);
                if (bnrHtmlString != null) {
                    if (bnrHtmlString.equals("resetToADN")) {
                        // show ADN banner
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                adView.setVisibility(View.VISIBLE);
                                adViewClose.setText(getString(R.string.close_ad));
                                adView.loadUrl(appConfig.urls.adnAdRequest);
                            }
                        });
                    } else {
                        // load originally returned html
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                adView.setVisibility(View.VISIBLE);
                                adViewClose.setText(getString(R.string.close_ad));
                                adView.loadData(bnrHtmlString, "text/html; charset=utf-8", "UTF-8");
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Counts down once per second on a Timer thread, starting from allowPrerollSkip + 1 so that
     * the first tick, which runs at once, shows the full value. With 5 the button reads skip-in 5
     * immediately and becomes enabled at 0 five seconds later; with 0 it is enabled on the first
     * tick. After reaching zero the count stays clamped at 0 and the button is re-enabled each
     * second until closeAd or onDestroy cancels the timer.
     */
    private void prerollSkipHandler(Button skipButton) {
        final int[] prerollCountdown = {appConfig.ads.allowPrerollSkip + 1};
        // Only one countdown may run at a time, because a second one would fight over the button's
        // text.
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
        }
        prerollTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                prerollCountdown[0]--;

                if (prerollCountdown[0] < 0) prerollCountdown[0] = 0;

                if (prerollCountdown[0] == 0) {
                    // enable skipAd button
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            skipButton.setEnabled(true);
                            skipButton.setText(getString(R.string.skip_ad));
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            skipButton.setEnabled(false);
                            skipButton.setText(String.format(getString(R.string.skip_in), prerollCountdown[0]));
                        }
                    });
                }
            }
        };
        prerollTimer.scheduleAtFixedRate(task, 0, 1000L);
    }

    /**
     * Dispatcher for the startup chain: "prerollstart" leads to splash, "splash" to the preroll
     * banner, "prb" to the audio and video preroll, and "prvpra" finishes startup. Play and menu
     * stay disabled until the final stage. Unknown names such as "bnr" are ignored.
     */
    public void notifyMethodDone(String method) {
        switch (method) {
            case "splash":
                ((MainActivity)getActivity()).setMenuButton(false);
                btnPlay.setEnabled(false);
                getPrb();
                break;
            case "prb":
                ((MainActivity)getActivity()).setMenuButton(false);
                btnPlay.setEnabled(false);
                getPrvPra();
                break;
            case "prvpra":
                // The final stage marks prerolls done, re-enables controls and starts playback.
                // Live start is chosen from streamStartMode, while the on-demand start is chosen
                // from currentStreamMode and plays the file "0_0_0".
                prerollsDone = true;
                // enable menu button
                ((MainActivity)getActivity()).setMenuButton(true);
                // enable play button
                btnPlay.setEnabled(true);
                // launch player
                if (appConfig.streamStartMode.equals("live")) ((MainActivity) getActivity()).playLive();
                else if (appConfig.currentStreamMode.equals("ondemand")) ((MainActivity) getActivity()).playFile("0_0_0");
                // kick off home screen banner ads
                if (appConfig.ads.bnrDisplayFor > 0) {
                    // A banner is loaded right away in both cases; rotation is added only when
                    // bnrDisplayFor is above zero.
                    getBannerAd();
                    bannerAdRotator("start");
                } else {
                    getBannerAd();
                }
                break;
            case "prerollstart":
                ((MainActivity)getActivity()).setMenuButton(false);
                btnPlay.setEnabled(false);
                getSplash();
                break;
        }
    }

    // this is necessary because a listview needs its height to be set as layout_height can't be used
    // since we want the listview to be embedded in a scrollview (which also looks for listview height)
    private void getTotalHeightOfListView(ListView listView) {
        // Measures each row with an unspecified size, sums the heights and adds a divider between
        // each pair of rows. Three rows of 60 px with a 2 px divider give 180 + 2 * 2 = 184.
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View itemView = adapter.getView(i, null, listView);
            itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += itemView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
