/*
 * Callback that receives the date chosen in a date picker.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import java.util.Date;

public interface DatePickerDelegate {
    void dateSelected(Date date);
}
