/*
 * A chosen date comes back through DatePickerDelegate, while a chosen time goes straight to the
 * picker library's OnTimeSetListener, with hour, minute and the 24-hour flag given up front.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import com.android.datetimepicker.time.TimePickerDialog;

import java.util.Date;

/**
 * Implemented by activities that can show date/time pickers.
 */
public interface IPickerHost {
    void showNewDatePickerDialog(Date initialDate, DatePickerDelegate datePickerDelegate);

    void showNewTimePickerDialog(int hour, int min, boolean is24HourView, TimePickerDialog.OnTimeSetListener onTimeSetListener);
}
