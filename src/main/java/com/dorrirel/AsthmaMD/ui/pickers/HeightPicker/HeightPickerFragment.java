/*
 * Dialog for entering a height on three digit wheels, with a fourth wheel that picks
 * feet-and-inches, inches or centimeters. The height is always held in whole centimeters.
 * setupPickerWithHeight splits it into wheel digits for the current format, and updateHeight
 * rebuilds it from the wheels, refreshes the label and reports centimeters plus units to the
 * delegate. Switching units sets the wheel ranges first and then re-derives the digits from the
 * stored centimeters. Format and height are kept across recreation through the saved instance
 * state.
 */
package com.dorrirel.AsthmaMD.ui.pickers.HeightPicker;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.enums.HeightMeasurementUnits;
import com.dorrirel.AsthmaMD.utils.Lang;

public class HeightPickerFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {
    private static final int INC_PER_FT = 12;
    private static final float CM_PER_INCH = 2.54F;

    private HeightSelectionFormat format;
    private NumberPicker firstPicker;
    private NumberPicker secondPicker;
    private NumberPicker thirdPicker;
    private NumberPicker fourthPicker;
    private TextView heightText;

    /**
     * Stored in centimeters whatever the format. The other units are derived from it by rounding,
     * so switching units can shift it: 171 cm shows as 67 in, which is rebuilt as 170 cm.
     */
    private int height;

    private HeightPickerDelegate delegate;

    public static HeightPickerFragment newInstance(HeightSelectionFormat format, int height, HeightPickerDelegate delegate){
        HeightPickerFragment ret = new HeightPickerFragment();
        ret.initialize(format, height, delegate);
        return ret;
    }

    private void initialize(HeightSelectionFormat format, int height, HeightPickerDelegate delegate){
        this.height = height;
        this.format = format;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pick_height, container, false);
        heightText = (TextView)v.findViewById(R.id.picker_selected_height_value);

        firstPicker = (NumberPicker)v.findViewById(R.id.picker_height_first);
        firstPicker.setOnValueChangedListener(this);

        secondPicker = (NumberPicker)v.findViewById(R.id.picker_height_second);
        secondPicker.setOnValueChangedListener(this);

        thirdPicker = (NumberPicker)v.findViewById(R.id.picker_height_third);
        thirdPicker.setOnValueChangedListener(this);

        fourthPicker = (NumberPicker)v.findViewById(R.id.picker_height_fourth);
        fourthPicker.setOnValueChangedListener(this);

        // Ranges are set before values, since NumberPicker keeps a value inside its range.
        // setupPickerWithHeight also calls updateHeight, so the delegate receives the starting
        // height once when the view is built.
        setPickersParams();
        setupPickerWithHeight(height);
        heightText.setText(formatHeight());

        // Positions 0 to 2 match the HeightSelectionFormat values, and the labels below are listed
        // in that same order.
        fourthPicker.setMinValue(0);
        fourthPicker.setMaxValue(2);
        fourthPicker.setValue(format.getValue());
        String[] unitsStrings = new String[] {Lang.localizedStringForKey("Ft - In"),
                Lang.localizedStringForKey("inches"),
                Lang.localizedStringForKey("cm")};
        fourthPicker.setDisplayedValues(unitsStrings);

        return v;
    }

    private void setupPickerWithHeight(int height) {
        switch (format) {
            case HEIGHT_FORMAT_CM: {
                // Splits centimeters into hundreds, tens and units, so 172 gives 1, 7 and 2; the
                // hundreds wheel only goes up to 2.
                int c0 = (height) / 100;
                int c1 = (height - c0 * 100) / 10;
                int c2 = height - c0 * 100 - c1 * 10;
                firstPicker.setValue(c0);
                secondPicker.setValue(c1);
                thirdPicker.setValue(c2);
                break;
            }
            case HEIGHT_FORMAT_FT_IN: {
                // Converts to whole inches and then to feet plus the remaining inches: 170 cm is
                // 66.93, rounded to 67 in, which is 5 ft 7 in. The middle wheel keeps showing its
                // fixed separator.
                int h = Math.round(height / CM_PER_INCH);
                int ft = h / INC_PER_FT;
                int in = h - ft * INC_PER_FT;
                firstPicker.setValue(ft);
                thirdPicker.setValue(in);
                break;
            }
            case HEIGHT_FORMAT_IN: {
                // Inches are shown as two digits on the second and third wheels, so values from 0
                // to 99 fit.
                int h = Math.round(height / CM_PER_INCH);
                int c0 = (h) / 10;
                int c1 = h - c0 * 10;
                secondPicker.setValue(c0);
                thirdPicker.setValue(c1);
                break;
            }
        }
        // Reading back from the wheels brings height to a value the wheels can show, and notifies
        // the delegate.
        updateHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setTitle(Lang.localizedStringForKey( "Height"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the same keys that onSaveInstanceState writes, so onCreateView rebuilds the
            // wheels for the same format and height.
            format = HeightSelectionFormat.fromInteger(savedInstanceState.getInt("height_picker_format"));
            height = savedInstanceState.getInt("height_picker_height");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("height_picker_format", format.getValue());
        outState.putInt("height_picker_height", height);
    }


    private void setPickersParams() {
        switch (format) {
            case HEIGHT_FORMAT_CM:
                firstPicker.setVisibility(View.VISIBLE);
                firstPicker.setMinValue(0);
                firstPicker.setMaxValue(2);
                // Displayed labels are cleared before the range is widened, and are set only after
                // the range is narrowed to one entry, so the label array always covers the range.
                secondPicker.setDisplayedValues(null);
                secondPicker.setMinValue(0);
                secondPicker.setMaxValue(9);
                thirdPicker.setMinValue(0);
                thirdPicker.setMaxValue(9);
                break;
            case HEIGHT_FORMAT_FT_IN:
                firstPicker.setVisibility(View.VISIBLE);
                firstPicker.setMinValue(0);
                firstPicker.setMaxValue(9);
                secondPicker.setMinValue(0);
                secondPicker.setMaxValue(0);
                secondPicker.setDisplayedValues(new String[]{"-"});
                thirdPicker.setMinValue(0);
                thirdPicker.setMaxValue(11);
                break;
            case HEIGHT_FORMAT_IN:
                // INVISIBLE keeps the wheel's space in the layout; updateHeight ignores its value
                // in this format.
                firstPicker.setVisibility(View.INVISIBLE);
                secondPicker.setDisplayedValues(null);
                secondPicker.setMinValue(0);
                secondPicker.setMaxValue(9);
                thirdPicker.setMinValue(0);
                thirdPicker.setMaxValue(9);
                break;
        }

    }

    private void updateHeight() {
        switch (format) {
            case HEIGHT_FORMAT_CM: {
                int c0 = firstPicker.getValue();
                int c1 = secondPicker.getValue();
                int c2 = thirdPicker.getValue();
                height = c0 * 100 + c1 * 10 + c2;
                break;
            }
            case HEIGHT_FORMAT_FT_IN: {
                // Feet and inches are combined into inches and then rounded to centimeters: 5 ft 7
                // in is 67 in, which is 170.18, stored as 170.
                int heightInInches = firstPicker.getValue() * INC_PER_FT + thirdPicker.getValue();
                height = Math.round(heightInInches * CM_PER_INCH);
                break;
            }
            case HEIGHT_FORMAT_IN: {
                int in = secondPicker.getValue() * 10 + thirdPicker.getValue();
                height = Math.round(in * CM_PER_INCH);
                break;
            }
        }
        heightText.setText(formatHeight());
        if (delegate != null) {
            // The height passed is always in centimeters; the units tell the delegate which format
            // the user chose.
            delegate.heightSelected(height, selectedUnits(format));
        }
    }


    private String formatHeight() {
        String s = "";
        switch (format) {
            case HEIGHT_FORMAT_CM:
                s = String.valueOf(height) + Lang.localizedStringForKey("cm");
                break;
            case HEIGHT_FORMAT_FT_IN: {
                // The label is derived from the stored centimeters with the same rounding as
                // setupPickerWithHeight, so it matches the wheels.
                int h = Math.round(height / CM_PER_INCH);
                int ft = h / INC_PER_FT;
                int in = h - ft * INC_PER_FT;
                s = String.valueOf(ft) + Lang.localizedStringForKey("ft") + " - " +
                        String.valueOf(in) + Lang.localizedStringForKey("in");
                break;
            }
            case HEIGHT_FORMAT_IN: {
                int h = Math.round(height / CM_PER_INCH);
                s = String.valueOf(h)+ Lang.localizedStringForKey("in");
                break;
            }
        }
        return s;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // A change of units re-derives the digit wheels from the stored centimeters instead of
        // keeping the old digits. A change on any other wheel rebuilds the height from the digits.
        if (picker == fourthPicker) {
            format = HeightSelectionFormat.fromInteger(fourthPicker.getValue());
            setPickersParams();
            setupPickerWithHeight(height);
            heightText.setText(formatHeight());
        } else {
            updateHeight();
        }
    }

    private HeightMeasurementUnits selectedUnits(HeightSelectionFormat format) {
        HeightMeasurementUnits units;
        switch (format) {
            case HEIGHT_FORMAT_FT_IN:
                units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_FT_INCH;
                break;
            case HEIGHT_FORMAT_IN:
                units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_INCH;
                break;
            case HEIGHT_FORMAT_CM:
                units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
                break;
            default:
                units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
                break;
        }
        return units;
    }
}
