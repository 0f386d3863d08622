/*
 * Reuses the settings height picker when creating a user. getInstance packs the starting height
 * and the string form of the format into the arguments. The overridden setter then stores both the
 * height and the matching measurement units on the created user held by the host activity.
 */
package com.dorrirel.AsthmaMD.ui.tabs.create_user;

import android.app.Activity;
import android.os.Bundle;

import com.dorrirel.AsthmaMD.ui.interfaces.ICreateUser;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPicker.HeightSelectionFormat;
import com.dorrirel.AsthmaMD.ui.tabs.settings.HeightPickerSettingsFragment;

public class HeightPickerCreateUserFragment extends HeightPickerSettingsFragment {
    private ICreateUser createdUserHost;

    /**
     *
     * @param format either new format is required or height selection format of current user
     * @param height current height value
     * @return HeightPickerCreateUserFragment
     */
    public static HeightPickerCreateUserFragment getInstance(HeightSelectionFormat format, int height) {
        HeightPickerCreateUserFragment fragment = new HeightPickerCreateUserFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(INITIAL_HEIGHT_ARG, height);
        // format must not be null, since toString is called on it.
        bundle.putString(FORMAT_ARG, format.toString());

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        createdUserHost = (ICreateUser) activity;
    }

    @Override
    protected void setHeightAndHeightFormat(int value, HeightSelectionFormat formatValue) {
        createdUserHost.getCreatedUser().height = value;
        // The units come from the inherited selectedUnits, so height and units are stored
        // together. CreateUserFragment's onResume later resets the units from the locale.
        createdUserHost.getCreatedUser().heightMeasurementUnits = selectedUnits(formatValue);
    }
}
