/*
 * Callback a peak flow picker uses to report each chosen value.
 */
package com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPicker;

public interface PeakFlowPickerDelegate {
    void pfSelected(int pfValue);
}
