/*
 * Schedules one exact wall-clock alarm at a picked time of day and delivers it to
 * AlarmBroadcastReceiver. When the checkbox is ticked, the live stream URL rides along as an
 * extra. Set and cancel build PendingIntents with the same request code and target component, so
 * cancel matches whatever set registered.
 */
package com.privivik.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.Calendar;

public class FragmentAlarmClock extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    private AlarmManager alarmManager;

    private TimePicker timePicker;
    private CheckBox checkStream;
    private TextView alarmState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_clock, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        timePicker = view.findViewById(R.id.time_picker);
        // The picker is shown in 24-hour mode, so getHour returns 0 to 23 for HOUR_OF_DAY.
        timePicker.setIs24HourView(true);
        checkStream = view.findViewById(R.id.check_stream);
        alarmState = view.findViewById(R.id.alarm_state);
        Button btnSet = view.findViewById(R.id.btn_alarm_set);
        Button btnCancel = view.findViewById(R.id.btn_alarm_cancel);

        btnSet.setOnClickListener(v -> {
            // Next occurrence of the picked time: today if it is still ahead, otherwise tomorrow
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            alarmTime.set(Calendar.MINUTE, timePicker.getMinute());
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.set(Calendar.MILLISECOND, 0);
            // Example: at 07:30, picking 07:00 gives a time that has already passed, so the alarm
            // moves to 07:00 tomorrow. Picking the current minute also moves to tomorrow, because
            // the seconds are zeroed.
            if (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
                alarmTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            Intent intent = new Intent(getContext(), AlarmBroadcastReceiver.class);
            if (checkStream.isChecked()) {
                // Without the checkbox the extra is simply absent.
                intent.putExtra("alarmCustomSoundUrl", appConfig.urls.liveStream);
            }
            // Request code 0 and FLAG_UPDATE_CURRENT: a new alarm replaces the previous one
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pi);
            String message = String.format(getString(R.string.alarm_set_for),
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(alarmTime.getTime()));
            Log.d("PLAYERDEBUG", message);
            alarmState.setText(message);
            util.showAlert(getContext(), getString(R.string.alarm_clock), message);
        });

        btnCancel.setOnClickListener(v -> {
            // PendingIntent matching ignores extras, so this intent without the URL extra still
            // finds the registered alarm. pi.cancel also drops the PendingIntent token itself.
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, new Intent(getContext(), AlarmBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pi);
            pi.cancel();
            alarmState.setText(getString(R.string.no_alarm_set));
        });
    }
}
