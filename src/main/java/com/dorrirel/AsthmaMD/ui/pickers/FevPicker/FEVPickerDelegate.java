/*
 * Callback for the FEV-1 keypad dialog, called after each digit change and on cancel.
 */
package com.dorrirel.AsthmaMD.ui.pickers.FevPicker;

public interface FEVPickerDelegate {
    void fevSelected(float newValue);
}
