/*
 * Keypad picker for a peak flow reading in l/min, built on AbstractValuePickerFragment. Digits are
 * appended to an integer of at most three digits, each change is reported to the delegate, and
 * cancel reports the value from construction. The label always shows at least three digits with
 * leading zeros. Above zero, the text and colour come from pfColor.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.utils.Lang;

@SuppressLint("ValidFragment")
public class PeakFlowPickerFragment extends AbstractValuePickerFragment {

    private int pfValue;
    private int oldValue;
    private PFPickerDelegate delegate;
    
    public interface PFPickerDelegate {
        public void pfSelected(int value);
    }
    
    public PeakFlowPickerFragment(int pfValue, PFPickerDelegate delegate, boolean fromModal, boolean maxSelectionMode) {
        super(R.layout.pick_pf, Lang.localizedStringForKey("l/min"), fromModal, maxSelectionMode);

        this.pfValue = pfValue;
        this.oldValue = pfValue;
        
        this.delegate = delegate;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // pickerTitle must be set by the base view before its text is replaced here.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.pickerTitle.setText(Lang.localizedStringForKey("Highest Peak Flow"));
        return rootView;
    }

    /**
     * For example, 7 becomes 007 and 45 becomes 045; values of three digits are unchanged.
     */
    protected String getValueText() {
        String pfStr = String.valueOf(this.pfValue);
        // Pad with leading zeros to three digits
        while (pfStr.length() < 3) {
            pfStr = String.format("0%s", pfStr);
        }
        return pfStr;

    }
    
    protected String getValueDescriptionText() {
        return this.pfValue > 0 ? pfColor.text(this.pfValue) : "";
    }

    /**
     * Light grey at zero, so an empty reading gets no zone colour.
     */
    protected int getValueColor() { 
        return (this.pfValue > 0 ? pfColor.color(this.pfValue) : Color.LTGRAY);
    }
    
    protected void onCancelled() {
        if (this.delegate != null) {
            this.delegate.pfSelected(this.oldValue);
        }
    }

    /**
     * A digit is appended only while the value is below 100, so 99 then 9 gives 999 and any
     * further digit is ignored.
     */
    protected void onDigitAdded(int digit) {
        if(this.pfValue<100) {
            this.pfValue = this.pfValue*10 + digit;
           this.updateCurrentLabel();
            if (this.delegate != null) {
                this.delegate.pfSelected(this.pfValue);
            }
        }
    }

    /**
     * Drops the last digit by multiplying by 0.1 and truncating: 450 gives 45 and 7 gives 0. At 0
     * nothing changes and the delegate is not called.
     */
    protected void onDigitRemoved() {
        if (this.pfValue > 0){
            this.pfValue = (int) (this.pfValue * 0.1);
            this.updateCurrentLabel();
            if (this.delegate != null) {
                this.delegate.pfSelected(this.pfValue);
            }
        }
    }

}
