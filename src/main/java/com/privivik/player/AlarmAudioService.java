/*
 * Foreground service that plays an alarm sound from the location given in the start intent's
 * "media" extra. onStartCommand posts a notification and enters the foreground first, then builds
 * a MediaPlayer on the alarm stream and prepares it asynchronously. onPrepared starts playback,
 * and onCompletion stops it and stops the service, whose onDestroy releases the player. The focus,
 * buffering and seek callbacks do nothing.
 */
package com.privivik.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Objects;

public class AlarmAudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Differs from the receiver's channel id because a channel's sound is fixed once created, and
     * this one must stay silent.
     */
    private static final String CHANNEL_ID = "channel_id_alarm_sound";
    /**
     * Same number the receiver uses, but the receiver posts with a tag, so the two notifications
     * are distinct.
     */
    private static final int NOTIFICATION_ID = 111111;
    private String mediaFile;
    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands out the enclosing service instance to whoever holds the binder.
     */
    public class LocalBinder extends Binder {
        public AlarmAudioService getService() {
            return AlarmAudioService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens MainActivity in a fresh task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getApplicationContext().getString(R.string.alarm_title)).setContentText(getApplicationContext().getString(R.string.app_name)).setAutoCancel(true).setContentIntent(pendingIntent).setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS).setSound(null).setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Activity Opening Notification", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setDescription("Activity opening notification");
            // Silences the channel, as the builder's setSound(null) does, so the notification
            // makes no sound alongside the MediaPlayer.
            channel.setSound(null, null);
            builder.setChannelId(CHANNEL_ID);
            Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        }
        // Called before any media checks, so the service is in the foreground promptly after
        // startForegroundService, even with a null intent or empty media.
        startForeground(NOTIFICATION_ID, builder.build());
        // The intent is null when the system restarts a sticky service; no player is created then.
        // A non-null intent must carry extras.
        if (intent != null) {
            this.mediaFile = intent.getExtras().getString("media");
            if (this.mediaFile != null && !this.mediaFile.equals("")) {
                initMediaPlayer();
            }
        }
        // Asks the system to recreate the service after it is killed, which delivers the null
        // intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mediaPlayer != null) {
            stopMedia();
            this.mediaPlayer.release();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // stopSelf leads to onDestroy, which releases the player.
        stopMedia();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
        }
        // Returning false makes MediaPlayer call onCompletion afterwards, so an error also stops
        // the service.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playMedia();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    private void initMediaPlayer() {
        // A sound still playing from an earlier alarm is released before the new one
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.reset();
        // The alarm stream follows the alarm volume; it must be set before preparing.
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        try {
            this.mediaPlayer.setDataSource(this.mediaFile);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a data source there is nothing to play, so the service ends itself.
            stopSelf();
            return;
        }
        // Returns at once; playback begins in onPrepared.
        this.mediaPlayer.prepareAsync();
    }

    private void playMedia() {
        if (!this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.start();
        }
    }

    private void stopMedia() {
        // Null when no media was supplied.
        if (this.mediaPlayer == null) {
            return;
        }
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
    }
}
