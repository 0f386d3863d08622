/*
 * Stands in for com.android.datetimepicker.time.TimePickerDialog (the AOSP date-time picker
 * library, not served): a platform DialogFragment holding the framework's TimePicker (inside a
 * RadialPickerLayout) and a Done button, which hands the chosen time to the listener.
 */
package com.android.datetimepicker.time;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final RadialPickerLayout frame = new RadialPickerLayout(getActivity());
        // A framework TimePicker in a plain frame takes the place of the library's radial clock
        // face, so the layout handed to the listener holds no radial picker.
        TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(is24HourMode);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                hourOfDay = h;
                minute = m;
            }
        });
        frame.addView(picker);
        layout.addView(frame);

        Button done = new Button(getActivity());
        done.setId(android.R.id.button1);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTimeSet(frame, hourOfDay, minute);
                dismiss();
            }
        });
        layout.addView(done);
        return layout;
    }
}
