/*
 * Dialog for typing a peak flow reading in l/min one digit at a time, using the pick_pf layout.
 * Each digit added or removed reports the new value to the delegate at once, so cancelling reports
 * the starting value back to undo those live updates. The shown number, its description and its
 * colour follow the current value and the user's measurement thresholds.
 */
package com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPicker;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.UserMeasurementsColor;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.pickers.AbstractValuePickerFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

public class PeakFlowPickerFragment extends AbstractValuePickerFragment {

    private int pfValue;
    private PeakFlowPickerDelegate delegate;
    private int oldValue;

    /**
     * Opens in max-selection mode; the delegate may be null, and then changes are not reported.
     */
    public static DialogFragment newInstance(int pfValue, PeakFlowPickerDelegate delegate) {
        PeakFlowPickerFragment fragment = new PeakFlowPickerFragment();
        fragment.initialize(pfValue, delegate, true);
        return fragment;
    }

    public void initialize(int pfValue, PeakFlowPickerDelegate delegate, boolean maxSelectionMode) {
        super.initialize(R.layout.pick_pf, Lang.localizedStringForKey("l/min"), maxSelectionMode);
        this.pfValue = pfValue;
        // Kept apart from pfValue so onCancelled can report the value from before editing.
        this.oldValue = pfValue;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setTitle(Lang.localizedStringForKey("Highest Peak Flow"));
    }

    protected String getValueText() {
        String pfStr = String.valueOf(pfValue);
        // Left-pads to three digits: 85 becomes 085 and 0 becomes 000.
        while (pfStr.length() < 3) {
            pfStr = String.format("0%s", pfStr);
        }
        return pfStr;
    }

    protected String getValueDescriptionText() {
        MDUser user = MDModel.getInstance(getActivity()).user;
        // Zero counts as nothing entered, giving an empty description here and light grey in
        // getValueColor.
        return pfValue > 0 ? UserMeasurementsColor.text(user, pfValue) : "";
    }

    @Override
    protected int getValueColor() {
        MDUser user = MDModel.getInstance(getActivity()).user;
        return pfValue > 0 ? UserMeasurementsColor.color(user, pfValue) : Color.LTGRAY;
    }

    @Override
    protected void onCancelled() {
        if (delegate != null) {
            delegate.pfSelected(oldValue);
        }
    }

    @Override
    protected void onDigitAdded(int digit) {
        // Digits are accepted only while the value is below 100, capping input at three digits: 45
        // then 0 gives 450, after which further digits are ignored.
        if (pfValue < 100) {
            pfValue = pfValue * 10 + digit;
            updateCurrentLabel();
            if (delegate != null) {
                delegate.pfSelected(pfValue);
            }
        }
    }

    @Override
    protected void onDigitRemoved() {
        if (pfValue > 0) {
            // Drops the last digit: 450 times 0.1 truncates to 45.
            pfValue = (int) (pfValue * 0.1);
            updateCurrentLabel();
            if (delegate != null) {
                delegate.pfSelected(pfValue);
            }
        }
    }
}
