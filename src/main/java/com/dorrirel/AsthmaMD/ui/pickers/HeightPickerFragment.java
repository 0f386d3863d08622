/*
 * Lets the user pick a height on number wheels in feet and inches, in whole inches or in
 * centimetres, and stores the result in whole centimetres. The fourth wheel chooses the format.
 * Changing it makes setPickersParams set new wheel ranges, then setupPickerWithHeight refills the
 * wheels from the stored centimetres. Every digit change runs updateHeight, which rebuilds the
 * centimetres, refreshes the label and reports the value and its units to the delegate. Cancel
 * reports the height and format from when the picker opened, then pops the back stack.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.MDUser.HeightMeasurementUnits;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.NumberPicker.OnValueChangeListener;

@SuppressLint("ValidFragment")
public class HeightPickerFragment extends Fragment implements
    OnValueChangeListener, OnClickListener{
    
    /**
     * Conversions round to whole units, so a round trip can shift the height: 170 cm gives 67 in
     * and back 170 cm, but 171 cm also gives 67 in and comes back as 170 cm.
     */
    private static final float CM_PER_INCH = 2.54f;
    private static final int INC_PER_FT = 12;
    
    /**
     * Bundle keys used by onSaveInstanceState to store the state and by onCreate to read it back;
     * formats are stored as their integer values.
     */
    private static final String STATE_HEIGHT = "height";
    private static final String STATE_FORMAT = "format";
    private static final String STATE_OLD_HEIGHT = "oldHeight";
    private static final String STATE_OLD_FORMAT = "oldFormat";
    private static final String STATE_FROM_MODAL = "fromModal";
    
    /**
     * Each format's integer value is also its position on the fourth wheel, whose labels in
     * onCreateView follow the same order.
     */
    public static enum HeightSelectionFormat {
        HEIGHT_FORMAT_FT_IN(0),
        HEIGHT_FORMAT_IN(1),
        HEIGHT_FORMAT_CM(2);
        
        private final int value;
        
        HeightSelectionFormat(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return this.value;
        }
        
        /**
         * Turns a stored or picked integer back into a format; any value outside 0..2 falls back
         * to feet and inches.
         */
        public static HeightSelectionFormat fromInteger(int x) {
            switch(x) {
            case 0:
                return HEIGHT_FORMAT_FT_IN;
            case 1:
                return HEIGHT_FORMAT_IN;
            case 2:
                return HEIGHT_FORMAT_CM;
            }
            return HEIGHT_FORMAT_FT_IN;
        }
    }
    
    /**
     * Receives the height in centimetres with the units of the current format after each change,
     * and the opening values on cancel.
     */
    public interface HeightPickerDelegate {
        public void heightSelected(int value, HeightMeasurementUnits units);
    }

    /**
     * Current height in whole centimetres, whatever format is shown; setupPickerWithHeight treats
     * it as centimetres.
     */
    private int height;
    /**
     * Format currently shown; it matches the fourth wheel's position.
     */
    private HeightSelectionFormat format;
    private TextView heightText;
    private NumberPicker firstPicker;
    private NumberPicker secondPicker;
    private NumberPicker thirdPicker;
    private NumberPicker fourthPicker;
    
    private Button cancelBtn;
    
    private HeightPickerDelegate delegate;
    /**
     * Height and format given at construction and reported back on cancel; they change only when
     * restored from a saved state.
     */
    private int oldHeight;
    private HeightSelectionFormat oldFormat;
    /**
     * When true, the host activity's nav bar buttons are left untouched and no cancel button is
     * wired.
     */
    private boolean fromModal;
    
    /**
     * The initial height is in centimetres; the same values seed both the live fields and the ones
     * restored on cancel.
     */
    public HeightPickerFragment(HeightSelectionFormat format, int initialHeight, HeightPickerDelegate delegate, boolean fromModal) {
        this.height = initialHeight;
        this.format = format;
        
        this.oldHeight = initialHeight;
        this.oldFormat = format;
        
        this.delegate = delegate;
        this.fromModal = fromModal;
    }
    
    /**
     * Used by the framework when it recreates the fragment; the values come back in onCreate.
     */
    public HeightPickerFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on recreation. The constructor arguments are gone, so every field except the
        // delegate is read back from the bundle, and the delegate stays null.
        if (savedInstanceState != null) {
            this.height = savedInstanceState.getInt(STATE_HEIGHT);
            this.format = HeightSelectionFormat.fromInteger(savedInstanceState.getInt(STATE_FORMAT));
            this.oldHeight = savedInstanceState.getInt(STATE_OLD_HEIGHT);
            this.oldFormat = HeightSelectionFormat.fromInteger(savedInstanceState.getInt(STATE_OLD_FORMAT));
            this.fromModal = savedInstanceState.getBoolean(STATE_FROM_MODAL);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_HEIGHT, this.height);
        outState.putInt(STATE_FORMAT, this.format.getValue());
        outState.putInt(STATE_OLD_HEIGHT, this.oldHeight);
        outState.putInt(STATE_OLD_FORMAT, this.oldFormat.getValue());
        outState.putBoolean(STATE_FROM_MODAL, this.fromModal);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.pick_height, container, false);

        this.heightText = (TextView)v.findViewById(R.id.picker_selected_height_value);
        
        this.firstPicker = (NumberPicker) v.findViewById(R.id.picker_height_first);
        this.firstPicker.setOnValueChangedListener(this);

        this.secondPicker = (NumberPicker) v.findViewById(R.id.picker_height_second);
        this.secondPicker.setOnValueChangedListener(this);

        this.thirdPicker = (NumberPicker) v.findViewById(R.id.picker_height_third);
        this.thirdPicker.setOnValueChangedListener(this);
        
        this.fourthPicker = (NumberPicker) v.findViewById(R.id.picker_height_fourth);
        this.fourthPicker.setOnValueChangedListener(this);
        
        // Ranges are set before values so each wheel value falls within a range that fits the
        // format. setupPickerWithHeight then fills the wheels and calls updateHeight, which also
        // reports the starting height to the delegate.
        this.setPickersParams();
        this.setupPickerWithHeight(height);
        
        this.heightText.setText(this.formatHeight());
        
        // The fourth wheel's range 0..2 matches the format values, so its position equals the
        // format's integer value.
        this.fourthPicker.setMinValue(0);
        this.fourthPicker.setMaxValue(2);
        this.fourthPicker.setValue(this.format.getValue());
        
        // Labels are in the order of the format values 0, 1 and 2.
        String[] unitsStrings = { Lang.localizedStringForKey("Ft - In"), Lang.localizedStringForKey("inches"), Lang.localizedStringForKey("cm") };
        this.fourthPicker.setDisplayedValues(unitsStrings);
        
        // Only outside a modal does the fragment take over the host activity's nav bar.
        if(!fromModal) {
            updateTopButtons();
        }
        
        return v;
    }
    
    /**
     * Reuses the host activity's right nav bar button as Cancel and hides the left one. The cast
     * requires a TabHostActivity host.
     */
    private void updateTopButtons() {
        TabHostActivity activity = (TabHostActivity)this.getActivity();
        cancelBtn = activity.rightNavBarButton;
        cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
        cancelBtn.setOnClickListener(this);
        cancelBtn.setVisibility(View.VISIBLE);
        activity.leftNavBarButton.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Splits a centimetre height into wheel digits for the current format. In centimetres, 175
     * gives 1, 7 and 5. In feet and inches, 175 cm rounds to 69 in, shown as 5 on the first wheel
     * and 9 on the third. In inches, 69 gives 6 and 9 on the second and third wheels. The
     * parameter shadows the field, so converting it here leaves the stored value alone.
     */
    private void setupPickerWithHeight(int height) {
        int c0;
        int c1;
        int c2;
        int ft;
        int inc;
        switch (this.format) {
        case HEIGHT_FORMAT_CM:
            c0 = height / 100;
            c1 = (height - c0 * 100) / 10;
            c2 = height - c0 * 100 - c1 * 10;
            
            this.firstPicker.setValue(c0);
            this.secondPicker.setValue(c1);
            this.thirdPicker.setValue(c2);
            break;
        case HEIGHT_FORMAT_FT_IN:
            height = Math.round(height / CM_PER_INCH);
            ft = height / INC_PER_FT;
            inc = height - ft * INC_PER_FT;
            
            firstPicker.setValue(ft);
            thirdPicker.setValue(inc);
            
            break;
        case HEIGHT_FORMAT_IN:
            height = Math.round(height / CM_PER_INCH);
            
            c0 = height / 10;
            c1 = height - c0 * 10;
            
            this.secondPicker.setValue(c0);
            this.thirdPicker.setValue(c1);
            break;
        }
        // Reading the wheels back snaps the stored height to what they can show and notifies the
        // delegate, so a format switch can move the centimetres by rounding.
        updateHeight();
    }
    
    /**
     * Centimetres use three digit wheels for 0..299. Feet and inches use feet 0..9 and inches
     * 0..11, with the middle wheel fixed on a single "-" label. Inches hide the first wheel and
     * use two digit wheels for 0..99.
     */
    private void setPickersParams() {
        switch (this.format) {
        case HEIGHT_FORMAT_CM:
            this.firstPicker.setVisibility(View.VISIBLE);
            this.firstPicker.setMinValue(0);
            this.firstPicker.setMaxValue(2);
            // Clears any "-" label first, so the one-entry label array is never paired with a 0..9
            // range.
            this.secondPicker.setDisplayedValues(null);
            this.secondPicker.setMinValue(0);
            this.secondPicker.setMaxValue(9);
            this.thirdPicker.setMinValue(0);
            this.thirdPicker.setMaxValue(9);
            break;
        case HEIGHT_FORMAT_FT_IN:
            this.firstPicker.setVisibility(View.VISIBLE);
            this.firstPicker.setMinValue(0);
            this.firstPicker.setMaxValue(9);
            this.secondPicker.setMinValue(0);
            // The middle wheel is cut to a single position before its one-entry label array is
            // set, so the labels cover the whole range.
            this.secondPicker.setMaxValue(0);
            String displayValues[] = {"-"};
            this.secondPicker.setDisplayedValues(displayValues);
            thirdPicker.setMinValue(0);
            thirdPicker.setMaxValue(11);
            break;
        case HEIGHT_FORMAT_IN:
            // The first wheel's leftover value does not matter, because updateHeight reads only
            // the second and third wheels in this format.
            this.firstPicker.setVisibility(View.INVISIBLE);
            this.secondPicker.setDisplayedValues(null);
            this.secondPicker.setMinValue(0);
            this.secondPicker.setMaxValue(9);
            thirdPicker.setMinValue(0);
            thirdPicker.setMaxValue(9);
            break;
        }
    }
    
    /**
     * Rebuilds the centimetre height from the wheels of the current format. For feet and inches, 5
     * and 9 give 69 in, and 69 × 2.54 = 175.26 is stored as 175. For inches, 6 and 9 also give
     * 175.
     */
    private void updateHeight() {
        int c0;
        int c1;
        int c2;
        int ft;
        int inc;
        switch (this.format) {
        case HEIGHT_FORMAT_CM:
            c0 = this.firstPicker.getValue();
            c1 = this.secondPicker.getValue();
            c2 = this.thirdPicker.getValue();
            
            height = c0 * 100 + c1 * 10 + c2;
            break;
        case HEIGHT_FORMAT_FT_IN:
            ft = this.firstPicker.getValue();
            inc = this.thirdPicker.getValue();
            
            int heightInc = ft * INC_PER_FT + inc;
            height = Math.round(heightInc * CM_PER_INCH);
            break;
        case HEIGHT_FORMAT_IN:
            c1 = this.secondPicker.getValue();
            c2 = this.thirdPicker.getValue();
            int heightIn = c1 * 10 + c2;
            height = Math.round(heightIn * CM_PER_INCH);
            break;
        }
        
        this.heightText.setText(this.formatHeight());
        
        // This runs on every digit change and from setupPickerWithHeight, so the delegate also
        // hears the opening value and each format switch.
        if (this.delegate != null) {
            this.delegate.heightSelected(this.height,
                    selectedUnits(this.format));
        }
    }
    
    /**
     * Uses the same rounding as setupPickerWithHeight, so the label matches the wheels, for
     * example 175 cm shows as 5 ft - 9 in.
     */
    private String formatHeight() {
        String output = "";
        switch (this.format) {
        case HEIGHT_FORMAT_CM:
            output = String.valueOf(height) + Lang.localizedStringForKey("cm");
            break;
        case HEIGHT_FORMAT_FT_IN:
            int totalInches = Math.round(height / CM_PER_INCH);
            int ft = totalInches / INC_PER_FT;
            int inc = totalInches - ft * INC_PER_FT;
            output = String.valueOf(ft) + Lang.localizedStringForKey("ft") + " - " +
                    String.valueOf(inc) + Lang.localizedStringForKey("in");
            break;
        case HEIGHT_FORMAT_IN:
            int heightIn = Math.round(height / CM_PER_INCH);
            output = String.valueOf(heightIn) + Lang.localizedStringForKey("in");
            break;
        }
        return output;
    }
    
    /**
     * Switching format sets the new ranges before refilling the wheels from the current
     * centimetres, so each value lands in a range that fits the new format.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == this.fourthPicker) {
            this.format = HeightSelectionFormat
                    .fromInteger(this.fourthPicker.getValue());
            this.setPickersParams();
            this.setupPickerWithHeight(this.height);
            this.heightText.setText(this.formatHeight());
        } else {
            this.updateHeight();
        }
    }
    
    /**
     * Centimetres is also the default if no case matches.
     */
    private HeightMeasurementUnits selectedUnits(
            HeightSelectionFormat format) {
        HeightMeasurementUnits units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
        switch (format) {
        case HEIGHT_FORMAT_CM:
            units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
            break;
        case HEIGHT_FORMAT_FT_IN:
            units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_FT_INCH;
            break;
        case HEIGHT_FORMAT_IN:
            units = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_INCH;
            break;
        }
        return units;
    }
    
    /**
     * Formats a centimetre height by the user's saved units rather than a picker's format, and
     * needs no fragment instance. For example, 180 cm in feet and inches rounds to 71 in, shown as
     * 5 ft - 11 in.
     */
    public static String localizedHeight(int heightCm, MDUser user, Context c) {
        String str = "";
        int totalInches;
        int ft;
        int inc;
        int heightIn;
        
        switch (user.heightMeasurementUnits) {
            case HEIGHT_MEASUREMENT_UNITS_FT_INCH:
                totalInches = Math.round(heightCm / CM_PER_INCH);
                ft = totalInches / INC_PER_FT;
                inc = totalInches - ft * INC_PER_FT;
                str = String.valueOf(ft) + Lang.localizedStringForKey("ft") + " - " +
                        String.valueOf(inc) + Lang.localizedStringForKey("in");
                break;
            case HEIGHT_MEASUREMENT_UNITS_INCH:
                heightIn = Math.round(heightCm / CM_PER_INCH);
                str = String.valueOf(heightIn) + Lang.localizedStringForKey("in");
                break;
            case HEIGHT_MEASUREMENT_UNITS_CM:
                str = String.valueOf(heightCm) + Lang.localizedStringForKey("cm");
                break;
            default:
                // No unit chosen: use feet and inches in the US and GB, centimetres elsewhere
                Locale current = c.getResources().getConfiguration().locale;
                String countryCode = current.getCountry();
                // Only the country part of the locale is checked, without regard to case, so a US
                // or GB region in any language gets feet and inches.
                if (countryCode.compareToIgnoreCase("US") == 0 || countryCode.compareToIgnoreCase("GB") == 0) {
                    totalInches = Math.round(heightCm / CM_PER_INCH);
                    ft = totalInches / INC_PER_FT;
                    inc = totalInches - ft * INC_PER_FT;
                    str = String.valueOf(ft) + Lang.localizedStringForKey("ft") + " - " +
                            String.valueOf(inc) + Lang.localizedStringForKey("in");
                    break;
                } else {
                    str = String.valueOf(heightCm) + Lang.localizedStringForKey("cm");
                }
                break;
        }
        return str;
    }

    /**
     * Reports the opening height and format so the caller can undo the live changes, then leaves
     * by popping the back stack.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == this.cancelBtn.getId()) {
            if (this.delegate != null) {
                this.delegate.heightSelected(this.oldHeight,
                        selectedUnits(this.oldFormat));
            }
            getFragmentManager().popBackStack();
        }
    }
}
