/*
 * Lets the user type a value in tenths on a digit keypad, shows it with one decimal and the unit
 * "L", and on pause hands it to the settings controller as the maximum zone calculation. Typing
 * changes only maxValue, while the static oldValue holds the last accepted value for every
 * instance and seeds the display and maxValue in onCreateView and onResume. onAttach must run
 * first so settingsController is set before onPause uses it.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.enums.ZoneCalculationType;
import com.dorrirel.AsthmaMD.ui.interfaces.ISettingsController;
import com.dorrirel.AsthmaMD.utils.Lang;

/**
 * Fragment for editing the highest l/min value used by the maximum fev1 zone calculation type
 */

public class FEV1ZoneSetMaximum extends SettingItemChildFragment implements View.OnClickListener {

    /***  Must be set  ***/
    static int oldValue;
    private TextView valueText;
    /**
     * Host activity cast in onAttach; a host that does not implement ISettingsController throws
     * ClassCastException there.
     */
    private ISettingsController settingsController;

    private ImageButton keyboardBack;
    /**
     * Typed value in tenths, for example 35 for 3.5; the keypad keeps it between 0 and 99.
     */
    private int maxValue;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settingsController = (ISettingsController)activity;
    }

    //override Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fev1_zone_set_maximum, container, false);

        setupKeyBoard(rootView);

        setupValueTextView(rootView);

        maxValue =  oldValue;

        return rootView;
    }

    private void setupValueTextView(View rootView) {
        valueText = (TextView)rootView.findViewById(R.id.value_text);

        TextView unitsText = (TextView)rootView.findViewById(R.id.measurement_units_text);
        unitsText.setText(Lang.localizedStringForKey("L"));
        TextView descriptionText = (TextView)rootView.findViewById(R.id.description_text);
        descriptionText.setText(Lang.localizedStringForKey("HIGHEST VALUE"));

        valueText.setText(getFormattedValueText(oldValue));
    }

    private void setupKeyBoard(View rootView) {

        Button listSelect = (Button)rootView.findViewById(R.id.keyboard0);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard1);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard2);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard3);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard4);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard5);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard6);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard7);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard8);
        listSelect.setOnClickListener(this);

        listSelect = (Button)rootView.findViewById(R.id.keyboard9);
        listSelect.setOnClickListener(this);

        keyboardBack = (ImageButton)rootView.findViewById(R.id.keyboard_back);
        keyboardBack.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discards any unsaved typing and starts again from the last accepted value.
        maxValue = oldValue;
        valueText.setText(getFormattedValueText(maxValue));
    }

    @Override
    public void onPause() {
        super.onPause();

        //Save value
        if (maxValue!=0) {
            // A zero entry is not saved, so clearing the field keeps the previous oldValue.
            oldValue = maxValue;
        }

        // The controller is called whenever a nonzero value exists, even if nothing was typed.
        if(oldValue!=0) {
            settingsController.setFEVFormula(ZoneCalculationType.ZONE_CALCULATION_MAX, oldValue);
        }
    }

    /**
     * Splits tenths into whole and fractional digits: 35 gives 3 and 35 - 30 = 5, so "3.5"; 7
     * gives "0.7".
     */
    private String getFormattedValueText(int value) {
        int integerPart = value/10;
        int fractionalPart = value - 10*integerPart;
        return String.valueOf(integerPart) + "." + String.valueOf(fractionalPart);
    }

    /**
     * method implementing onClickListener and handling click on keyboard
     */
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        // Back drops the last digit by scaling and truncating: 35 * 0.10 = 3.5 becomes 3.
        if (id == keyboardBack.getId()) {
            if (maxValue > 0) {
                maxValue = (int)(maxValue*0.10);
                valueText.setText(getFormattedValueText(maxValue));
            }
        } else if (maxValue < 10) {
            // Digits are accepted only while maxValue < 10, so at most two are kept: 3 then 5
            // gives 35 and a third is ignored. The button's text must parse as an integer.
            int val = Integer.parseInt(((Button)v).getText().toString());
            maxValue = maxValue * 10 + val;
            valueText.setText(getFormattedValueText(maxValue));
        }
    }
}
