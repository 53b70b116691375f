/*
 * Plays audio in the background through one reused MediaPlayer, in a mode such as "live",
 * "ondemand" or "preroll", and reports everything through broadcasts rather than callbacks.
 * mediaPlay resets the player and prepares it asynchronously. onPrepared seeks, starts playback
 * and, for live or on-demand, starts a one-second poller that sends position, song and preload
 * updates. The last URL, mode and start offset are kept so mediaContinuePlay can either resume a
 * paused player or restart a stream that mediaStop reset. sendMetadata refreshes the notification
 * only after onStartCommand has put the service in the foreground.
 */
package com.privivik.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String CHANNEL_ID = "player_channel";
    /**
     * The same id is used by startForeground and by the notify call in sendMetadata, so each song
     * change replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 222222;

    private final IBinder binder = new AudioServiceBinder();
    private GlobalAppClass appConfig;
    private Util util;
    private MediaPlayer mediaPlayer;
    /**
     * Volatile because the poller's Timer thread reads it, while the player callbacks and public
     * methods write it.
     */
    private volatile boolean prepared = false;
    /**
     * Set by onStartCommand and cleared by removeNotification. While it is false, sendMetadata
     * broadcasts but leaves the notification alone.
     */
    private boolean inForeground = false;
    /**
     * lastUrl, lastMode and lastStartMs are the arguments of the most recent mediaPlay. onPrepared
     * uses them to seek and choose behaviour, and mediaContinuePlay uses them to restart.
     */
    private String lastUrl;
    private String lastMode;
    private int lastStartMs;
    private String currentTitle;
    /**
     * These change-detection keys for pollLiveStatus are cleared on every mediaPlay, so the first
     * poll of a new stream always broadcasts song and preload data.
     */
    private String lastSongKey;
    private String lastPreloadKey;
    private Timer pollTimer;

    /**
     * Clients that bind get the service instance itself and call its public methods directly.
     */
    public class AudioServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast throws unless the application object is a GlobalAppClass.
        appConfig = (GlobalAppClass) getApplicationContext();
        util = new Util(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels only exist from API 26, so older devices skip this step and use
        // the builder's own settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            // The channel has no sound, so the notify on every song change stays silent.
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        inForeground = true;
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        // Playback then only resumes through a new start or bind.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK makes a notification tap start MainActivity in a fresh
        // task and drop any existing one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The title falls back to the app name until a station slogan is configured.
        String title = appConfig.stationSlogan != null ? appConfig.stationSlogan : getString(R.string.app_name);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(currentTitle)
                .setContentIntent(pendingIntent)
                .setSound(null)
                .setOngoing(true)
                .build();
    }

    public void removeNotification() {
        stopForeground(true);
        inForeground = false;
    }

    /**
     * startMs is the offset in milliseconds that onPrepared applies once preparation finishes. A
     * value of 0 or less plays from the start.
     */
    public void mediaPlay(String url, String mode, int startMs) {
        Log.d("PLAYERDEBUG", "mediaPlay " + mode + ": " + url);
        // The poller is stopped first, so a tick for the previous stream cannot broadcast stale
        // data after the switch.
        stopPoller();
        appConfig.currentStreamMode = mode;
        lastUrl = url;
        lastMode = mode;
        lastStartMs = startMs;
        lastSongKey = null;
        lastPreloadKey = null;
        prepared = false;
        // The player is created and given its listeners only once. After that, reset brings it
        // back to the idle state that setDataSource requires.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }
        // "buffering" is sent before preparation, and "playing" or "paused" follows from
        // onPrepared or onError.
        sendTransport("buffering");
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure from setDataSource goes through the same error path as an
            // asynchronous one, so receivers still see "paused" and a preroll still ends.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // For example, mediaPlay(url, "ondemand", 90000) resumes a file 90 seconds in.
        if (lastStartMs > 0) mp.seekTo(lastStartMs);
        mp.start();
        sendTransport("playing");
        // On-demand metadata comes from the podcast index and is sent once. After that the poller
        // only sends positions.
        if (lastMode.equals("ondemand")) sendOnDemandMetadata();
        startPoller();
    }

    /**
     * For "ondemand" a prepared player is only paused and stays prepared, so mediaContinuePlay
     * resumes at the same spot. Every other mode stops and resets, so a live stream reconnects
     * fresh later.
     */
    public void mediaStop() {
        stopPoller();
        if (mediaPlayer != null) {
            if ("ondemand".equals(lastMode) && prepared) {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            } else {
                // stop is called only when prepared, since stop is not allowed in the preparing
                // state, while reset is allowed in any state.
                if (prepared) mediaPlayer.stop();
                mediaPlayer.reset();
                prepared = false;
            }
        }
        sendTransport("paused");
    }

    public void mediaContinuePlay() {
        // There are two paths. A paused but still prepared player resumes in place. Otherwise the
        // last URL is replayed from offset 0, for example live after mediaStop, where prepared is
        // false.
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            sendTransport("playing");
            startPoller();
        } else if (lastUrl != null) {
            mediaPlay(lastUrl, lastMode, 0);
        }
    }

    public boolean isPlaying() {
        // prepared is checked first, so a player that is still buffering reports false.
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int ms) {
        // Seeks made while preparing are dropped. Only lastStartMs is applied in onPrepared.
        if (mediaPlayer != null && prepared) mediaPlayer.seekTo(ms);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPoller();
        // The end of a preroll is signalled so the next stage can start. Other modes just report
        // "paused".
        if (lastMode.equals("preroll")) sendBroadcast(new Intent("prerollAudioEnded"));
        else sendTransport("paused");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("PLAYERDEBUG", "MediaPlayer error " + what + " " + extra + " (" + lastMode + ")");
        stopPoller();
        prepared = false;
        sendTransport("paused");
        // a broken audio preroll must not hold up the start of the live stream
        if ("preroll".equals(lastMode)) sendBroadcast(new Intent("prerollAudioEnded"));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPoller();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // The field is cleared so that a later mediaPlay builds a new player instead of
            // touching a released one.
            mediaPlayer = null;
        }
    }

    private void sendTransport(String state) {
        Intent i = new Intent("updateTransport");
        i.putExtra("playerState", state);
        sendBroadcast(i);
    }

    private void sendMetadata(String title, String artist, String album, String cover, long elapsed, long duration) {
        Intent i = new Intent("updateMetadata");
        i.putExtra("title", title);
        i.putExtra("artist", artist);
        i.putExtra("album", album);
        i.putExtra("cover", cover);
        i.putExtra("elapsed", elapsed);
        i.putExtra("duration", duration);
        sendBroadcast(i);
        // currentTitle is set before buildNotification runs, so the notification text shows the
        // new title.
        currentTitle = title;
        if (inForeground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    private void sendPosition(long elapsed, long duration, String startTs) {
        Intent i = new Intent("updatePosition");
        i.putExtra("elapsed", elapsed);
        i.putExtra("duration", duration);
        i.putExtra("startTs", startTs);
        sendBroadcast(i);
    }

    private void sendOnDemandMetadata() {
        // currentFilePlaying is "channel_show_file"
        String[] idx = appConfig.currentFilePlaying.split("_");
        GlobalAppClass.Podcast channel = appConfig.podcasts.get(Integer.parseInt(idx[0]));
        GlobalAppClass.Show show = channel.channelShows.get(Integer.parseInt(idx[1]));
        GlobalAppClass.ShowFile file = show.showFiles.get(Integer.parseInt(idx[2]));
        // The slots are filled as file title, show title in the artist slot and podcast title in
        // the album slot, with the default cover, plus the player's position and duration in
        // milliseconds.
        sendMetadata(file.title, show.title, channel.title, appConfig.urls.albumArtDefault, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
    }

    private void startPoller() {
        stopPoller();
        // Only live and on-demand are polled. Preroll and any other mode get no timer.
        if (!lastMode.equals("live") && !lastMode.equals("ondemand")) return;
        final String mode = lastMode;
        pollTimer = new Timer();
        // The task runs every 1000 ms at a fixed rate, with the first run immediately (delay 0).
        // It runs on the Timer's own thread, so the status fetch in pollLiveStatus stays off the
        // main thread.
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mode.equals("live")) pollLiveStatus();
                    else if (prepared) sendPosition(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration(), "");
                } catch (Exception e) {
                    Log.d("PLAYERDEBUG", "poller: " + e);
                }
            }
        }, 0, 1000L);
    }

    private void stopPoller() {
        if (pollTimer != null) {
            // A cancelled Timer cannot be scheduled again, so startPoller always builds a new one
            // after this.
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    private void pollLiveStatus() throws Exception {
        if (appConfig.urls.status == null) return;
        Document doc = util.getXml(appConfig.urls.status);
        // Only the first song element and the first preload element of the status XML are read. If
        // there are no songs, the whole tick is skipped, including the position update.
        NodeList songs = doc.getElementsByTagName("song");
        if (songs.getLength() == 0) return;
        Element song = (Element) songs.item(0);
        String title = Util.text(song, "title");
        String artist = Util.text(song, "artist");
        String startTs = Util.text(song, "programStartTS");
        // An empty duration becomes 0. A non-numeric one throws and the poller logs it.
        long duration = Util.text(song, "duration").length() > 0 ? Long.parseLong(Util.text(song, "duration")) : 0;
        long elapsed = startTs.length() > 0 ? util.getCurrentElapsed(startTs) : 0;
        // For example, "Song|Artist|ts". Metadata is broadcast only when this key changes, while
        // position is sent every tick.
        String songKey = title + "|" + artist + "|" + startTs;
        if (!songKey.equals(lastSongKey)) {
            lastSongKey = songKey;
            sendMetadata(title, artist, Util.text(song, "album"), Util.text(song, "cover"), elapsed, duration);
        }
        NodeList preloads = doc.getElementsByTagName("preload");
        if (preloads.getLength() > 0) {
            Element p = (Element) preloads.item(0);
            // Including songKey means an unchanged upcoming song is broadcast again once the
            // current song changes.
            String preloadKey = songKey + "|" + Util.text(p, "title") + "|" + Util.text(p, "artist");
            if (!preloadKey.equals(lastPreloadKey)) {
                lastPreloadKey = preloadKey;
                Intent i = new Intent("updatePreload");
                i.putExtra("pTitle", Util.text(p, "title"));
                i.putExtra("pArtist", Util.text(p, "artist"));
                i.putExtra("pAlbum", Util.text(p, "album"));
                i.putExtra("pCover", Util.text(p, "cover"));
                sendBroadcast(i);
            }
        }
        sendPosition(elapsed, duration, startTs);
    }
}
