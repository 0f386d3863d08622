/*
 * Keypad picker for an oximetry percentage, built on AbstractValuePickerFragment, which calls
 * these hooks for digit presses, cancel and label text and colour. Digits are appended to an
 * integer kept within 0..100, and each accepted change is reported to the delegate. Cancel reports
 * the value from construction. Above zero, the text and colour come from pfColor; at zero the
 * label is light grey with no text.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.utils.Lang;

@SuppressLint("ValidFragment")
public class OximetryPickerFragment extends AbstractValuePickerFragment {

    private int oximetryValue;
    private int oldValue;
    private OximetryPickerDelegate delegate;
    
    public interface OximetryPickerDelegate {
        public void oximetrySelected(int value);
    }
    
    public OximetryPickerFragment(int oximetryValue, OximetryPickerDelegate delegate) {
        // Passes false for both base flags, which the peak flow picker fills with fromModal and
        // maxSelectionMode.
        super(R.layout.pick_oximetry, Lang.localizedStringForKey("%"), false, false);
        
        this.oximetryValue = oximetryValue;
        this.oldValue = oximetryValue;
        
        this.delegate = delegate;
    }
    
    public static String getOximetryFormattedValueText(int value) {
        return String.format("%d", value);
    }
    
    protected void onCancelled() {
        if (this.delegate != null) {
            this.delegate.oximetrySelected(this.oldValue);
        }
    }

    /**
     * A digit is accepted only while the resulting value stays within 0..100: 9 then 8 gives 98,
     * and 1, 0, 0 gives 100.
     */
    protected void onDigitAdded(int digit) {
        if(this.oximetryValue * 10 + digit <= 100) {
            this.oximetryValue = this.oximetryValue*10 + digit;
            this.updateCurrentLabel();
            if (this.delegate != null) {
                this.delegate.oximetrySelected(this.oximetryValue);
            }
        }
    }

    /**
     * Drops the last digit: 98 becomes 9 and 100 becomes 10, while any value from 1 to 10 goes
     * straight to 0. The delegate is called even when the value was already 0.
     */
    protected void onDigitRemoved() {
        if (this.oximetryValue > 10) {
            this.oximetryValue = (int) (this.oximetryValue * 0.1);
        } else if (this.oximetryValue > 0) {
            this.oximetryValue = 0;
        }
        this.updateCurrentLabel();
        if (this.delegate != null) {
            this.delegate.oximetrySelected(this.oximetryValue);
        }
    }

    protected String getValueText() {
        return getOximetryFormattedValueText(this.oximetryValue);
    }
    
    /**
     * Empty at zero, so no description shows until a digit is entered.
     */
    protected String getValueDescriptionText() {
        return this.oximetryValue > 0 ? pfColor.textOximetry(this.oximetryValue) : "";
    }

    protected int getValueColor() {
        return (this.oximetryValue > 0 ? pfColor.colorOximetry(this.oximetryValue) : Color.LTGRAY);
    }

}
