/*
 * Stands in for com.android.datetimepicker.date.DatePickerDialog (the AOSP date-time picker
 * library, not served): a platform DialogFragment holding the framework's DatePicker and a Done
 * button, which hands the chosen day to the listener.
 */
package com.android.datetimepicker.date;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private int minYear = 1900;
    private int maxYear = 2100;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    /**
     * The range is not checked here; the library throws IllegalArgumentException when endYear is
     * not after startYear.
     */
    public void setYearRange(int startYear, int endYear) {
        minYear = startYear;
        maxYear = endYear;
    }

    public MonthAdapter.CalendarDay getSelectedDay() {
        return new MonthAdapter.CalendarDay(year, month, day);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        // In this stub, the framework DatePicker takes the place of the library's own month and
        // year views.
        DatePicker picker = new DatePicker(getActivity());
        Calendar range = Calendar.getInstance();
        range.set(minYear, Calendar.JANUARY, 1, 0, 0, 0);
        picker.setMinDate(range.getTimeInMillis());
        range.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
        picker.setMaxDate(range.getTimeInMillis());
        picker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                year = y;
                month = m;
                day = d;
            }
        });
        layout.addView(picker);

        Button done = new Button(getActivity());
        done.setId(android.R.id.button1);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDateSet(DatePickerDialog.this, year, month, day);
                dismiss();
            }
        });
        layout.addView(done);
        return layout;
    }
}
