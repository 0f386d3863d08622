/*
 * Keypad dialog for entering a FEV-1 value, built on the shared value-picker base class. Each
 * digit press or delete rewrites fevValue, refreshes the label and reports the new value to the
 * delegate straight away. Cancelling reports the value the dialog opened with. The label text
 * comes from fevValue, while the description and color come from the current user's FEV formulas.
 */
package com.dorrirel.AsthmaMD.ui.pickers.FevPicker;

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

public class FEVPickerFragment extends AbstractValuePickerFragment {

    /**
     * Value passed in at creation; it is sent back on cancel so the live updates made while typing
     * are undone.
     */
    private float oldValue;
    private float fevValue;

    private FEVPickerDelegate delegate;


    public static DialogFragment newInstance(float fev, FEVPickerDelegate delegate) {
        FEVPickerFragment ret = new FEVPickerFragment();
        ret.initialize(fev, delegate);
        return ret;
    }

    public static String getFEVFormattedValueText(float f){
        return String.format("%.1f", f);
    }

    /**
     * Must run before the dialog is shown; newInstance calls it, giving the base class the layout,
     * the localized "L" label and a flag.
     */
    public void initialize(float fev, FEVPickerDelegate delegate) {
        super.initialize(R.layout.pick_fev, Lang.localizedStringForKey("L"), true);
        this.fevValue = fev;
        this.oldValue = fev;
        this.delegate = delegate;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getValueText() {
        return getFEVFormattedValueText(fevValue);
    }

    @Override
    protected String getValueDescriptionText() {
        MDUser user = MDModel.getInstance(getActivity()).user;
        // A value of zero means nothing has been entered yet, so no description is shown and the
        // color falls back to light gray.
        return fevValue > 0 ? UserMeasurementsColor.textFev(user, fevValue) : "";
    }

    @Override
    protected int getValueColor() {
        MDUser user = MDModel.getInstance(getActivity()).user;
        return fevValue > 0 ? UserMeasurementsColor.colorFev(user, fevValue) : Color.LTGRAY;
    }

    @Override
    protected void onCancelled() {
        if (delegate != null) {
            delegate.fevSelected(oldValue);
        }
    }

    @Override
    protected void onDigitAdded(int value) {
        // Builds a value with one digit before the point and one after it: from 0, pressing 3
        // gives 0.3, then pressing 5 gives 3.5. Once the value reaches 1, further digits are
        // ignored.
        if (fevValue < 1) {
            fevValue = fevValue * 10f + value / 10f;
            updateCurrentLabel();
            if (delegate != null) {
                delegate.fevSelected(fevValue);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setTitle(Lang.localizedStringForKey("Highest FEV-1"));
    }

    @Override
    protected void onDigitRemoved() {
        // Drops the last digit, e.g. 3.5 becomes 0.3 and 1.0 becomes 0.1. Anything above 0 and
        // below 1 becomes 0.
        if (fevValue >= 1) {
            fevValue = ((int)fevValue) / 10f;
        } else if (fevValue > 0){
            fevValue = 0;
        }
        updateCurrentLabel();
        if (delegate != null) {
            delegate.fevSelected(fevValue);
        }
    }
}
