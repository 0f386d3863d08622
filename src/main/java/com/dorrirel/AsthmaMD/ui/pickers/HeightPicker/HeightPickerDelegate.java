/*
 * Callback receiving the picked height in centimeters along with the units the user chose.
 */
package com.dorrirel.AsthmaMD.ui.pickers.HeightPicker;

import com.dorrirel.AsthmaMD.model.enums.HeightMeasurementUnits;

public interface HeightPickerDelegate {
    void heightSelected(int height, HeightMeasurementUnits units);
}
