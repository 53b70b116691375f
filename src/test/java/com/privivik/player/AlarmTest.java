/*
 * Robolectric tests of the alarm. Setting a time schedules one whole-minute alarm within a day.
 * Firing it without the stream option posts a notification that opens MainActivity and reuses its
 * channel. With the option, firing starts AlarmAudioService on the live stream until the app
 * resumes, and cancel clears the alarm. A second test drives AlarmAudioService directly, checking
 * that it plays on the alarm volume and releases its player when another start arrives.
 */
package com.privivik.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Test
    public void alarmRingsWithNotificationOrStreamAndCancels() throws Exception {
        MainActivity a = AppHost.launch();
        Application app = a.getApplication();
        var alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Drawer id 913 has to bring up the screen holding the time picker; idling lets the
        // fragment transaction run.
        a.navigationView.getMenu().performIdentifierAction(913, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TimePicker picker = a.findViewById(R.id.time_picker);
        picker.setHour(7);
        picker.setMinute(30);
        View set = a.findViewById(R.id.btn_alarm_set);
        set.performClick();
        // One press of Set leaves exactly one scheduled alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long at = alarms.peekNextScheduledAlarm().triggerAtTime, now = System.currentTimeMillis();
        // The trigger is the next 07:30 within a day, on a whole minute; run at 08:00, it falls
        // 23.5 h ahead.
        assertTrue(at > now && at <= now + 86400000L && at % 60000 == 0);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // Local hour and minute must add up to 450 minutes, that is 07:30.
        assertEquals(7 * 60 + 30, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        // without the stream: a notification that opens the app
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) takes the first posted notification, which must carry the alarm title.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(a.getString(R.string.alarm_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Firing a second alarm must not add a channel, so the alarm channel is created once and
        // then reused.
        int channels = nm.getNotificationChannels().size();
        set.performClick();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // the next morning: the same channel
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(channels, nm.getNotificationChannels().size());
        // with it: AlarmAudioService gets the live stream
        ((CheckBox) a.findViewById(R.id.check_stream)).setChecked(true);
        set.performClick();
        // Pressing Set again still leaves one alarm, so a new Set replaces the scheduled one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Cleared so that the next started service is the one this firing starts.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        var started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(a.appConfig.urls.liveStream, started.getStringExtra("media"));
        while (shadowOf(app).getNextStoppedService() != null) ;
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnResume(a); // the app is opened
        // Opening the app must stop AlarmAudioService.
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        a.findViewById(R.id.btn_alarm_cancel).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theStreamRingsOnTheAlarmVolumeAndAnotherAlarmReplacesIt() throws Exception {
        MainActivity a = AppHost.launch();
        // Uses startId 1 with the live stream as media; the player field is private, hence the
        // reflection below.
        var alarm = Robolectric.buildService(AlarmAudioService.class, new Intent(a, AlarmAudioService.class).putExtra("media", a.appConfig.urls.liveStream)).create().startCommand(0, 1);
        Field f = AlarmAudioService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        MediaPlayer first = (MediaPlayer) f.get(alarm.get());
        // Preparation runs asynchronously, so the test waits until the player is playing.
        AppHost.waitFor(first::isPlaying);
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(first).getTheAudioStreamType());
        alarm.startCommand(0, 2);
        // A second start (startId 2) must release the first player, which the shadow reports as
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }
}
