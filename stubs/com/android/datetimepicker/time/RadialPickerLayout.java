/*
 * Stands in for com.android.datetimepicker.time.RadialPickerLayout (the AOSP date-time picker
 * library, not served): the frame that holds a TimePickerDialog's picker; it is handed to the
 * dialog's listener.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
