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
        if (intent.getStringExtra("alarmCustomSoundUrl") != null) {
            Intent i = new Intent(context, AlarmAudioService.class);
            i.putExtra("media", intent.getStringExtra("alarmCustomSoundUrl"));
            context.startForegroundService(i);
            return;
        }
        String id = "channel_id_alarm";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(268468224);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 134217728);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(context.getString(R.string.alarm_title)).setContentText(context.getString(R.string.app_name)).setAutoCancel(true).setContentIntent(pendingIntent).setDefaults(6).setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(1);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel Channel = new NotificationChannel(id, "Activity Opening Notification", 4);
            Channel.enableLights(true);
            Channel.enableVibration(true);
            Channel.setDescription("Activity opening notification");
            builder.setChannelId(id);
            Objects.requireNonNull(notificationManager).createNotificationChannel(Channel);
        }
        Objects.requireNonNull(notificationManager).notify("NOTIFICATION_ALARM", 111111, builder.build());
    }
}
