/*
 * Collects an FEV1 value with one decimal place from digit input and reports every change to a
 * delegate. onDigitAdded builds the value a tenth at a time and onDigitRemoved drops the last
 * digit; both refresh the label and notify the delegate. Cancel reports the value the picker
 * opened with.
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
public class FEVPickerFragment extends AbstractValuePickerFragment {

    public static interface FEVPickerDelegate {

        public void fevSelected(float fevValue);
    }

    private float fevValue;
    private float oldValue;
    private FEVPickerDelegate delegate;

    public FEVPickerFragment(float fevValue, FEVPickerDelegate delegate, boolean fromModal, boolean maxSelectionMode) {

        super(R.layout.pick_fev, Lang.localizedStringForKey("L"), fromModal, maxSelectionMode);

        this.fevValue = fevValue;
        oldValue = fevValue;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = super.onCreateView(inflater, container, savedInstanceState);

        pickerTitle.setText(Lang.localizedStringForKey("Highest FEV1"));

        return viewRoot;
    }

    public static String getFEVFormattedValueText(float value) {

        // Uses one decimal place in the default locale, so 3.5f gives "3.5", though some locales
        // show a comma.
        return String.format("%.1f", value);
    }

    @Override
    protected String getValueText() {

        return getFEVFormattedValueText(fevValue);
    }

    @Override
    protected String getValueDescriptionText() {

        // A value of 0 means nothing has been entered, so no description text is shown.
        return fevValue > 0 ? pfColor.textFev(fevValue) : "";
    }

    @Override
    protected int getValueColor() {

        // An empty value of 0 shows light gray instead of the color from pfColor.
        return fevValue > 0 ? pfColor.colorFev(fevValue) : Color.LTGRAY;
    }

    @Override
    protected void onCancelled() {

        if (delegate != null) {
            delegate.fevSelected(oldValue);
        }
    }

    @Override
    protected void onDigitAdded(int digit) {

        // Digits are accepted only while the value is below 1, so at most two fit. From 0, digit 3
        // gives 0*10+0.3 = 0.3, then digit 5 gives 3.0+0.5 = 3.5. Later digits are ignored and
        // cause no delegate call.
        if (fevValue < 1) {
            fevValue = fevValue * 10 + (float)digit/10;
            updateCurrentLabel();

            if (delegate != null) {
                delegate.fevSelected(fevValue);
            }
        }
    }

    @Override
    protected void onDigitRemoved() {

        // Drops the last digit, so 3.5 becomes 0.3 and 1.0 becomes 0.1. Any value above 0 and
        // below 1 is cleared to 0.
        if (fevValue >= 1) {
            fevValue = ((int)fevValue) / 10f;
        }
        else if (fevValue > 0) {
            fevValue = 0;
        }

        updateCurrentLabel();

        if (delegate != null) {
            delegate.fevSelected(fevValue);
        }
    }
}
