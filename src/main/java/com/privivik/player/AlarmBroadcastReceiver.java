/*
 * Handles the alarm broadcast in one of two ways. With an "alarmCustomSoundUrl" extra, it passes
 * the URL to AlarmAudioService as "media" and starts that service in the foreground. Otherwise it
 * posts a high-priority alarm notification that vibrates, uses lights and opens MainActivity when
 * tapped.
 */
package com.privivik.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-null value, even an empty one, goes to the service; the service plays nothing
        // for an empty value but still shows its notification.
        if (intent.getStringExtra("alarmCustomSoundUrl") != null) {
            Intent i = new Intent(context, AlarmAudioService.class);
            i.putExtra("media", intent.getStringExtra("alarmCustomSoundUrl"));
            // The service must call startForeground soon after this; it does so at the top of
            // onStartCommand.
            context.startForegroundService(i);
            return;
        }
        // Kept apart from the service's silent channel; this channel never calls setSound(null),
        // so it keeps the system default sound.
        String id = "channel_id_alarm";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(context.getString(R.string.alarm_title)).setContentText(context.getString(R.string.app_name)).setAutoCancel(true).setContentIntent(pendingIntent).setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS).setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, "Activity Opening Notification", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setDescription("Activity opening notification");
            builder.setChannelId(id);
            // Creating a channel that already exists does not reset its settings, so repeating
            // this on every alarm does no harm.
            Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        }
        // The tag and id together identify the notification, so a later alarm replaces the earlier
        // one instead of stacking.
        Objects.requireNonNull(notificationManager).notify("NOTIFICATION_ALARM", 111111, builder.build());
    }
}
