/*
 * Reuses the settings FEV-1 picker when creating a user. The starting value goes in as a float
 * argument, and the overridden setter stores the chosen value as maxFev on the created user held
 * by the host activity.
 */
package com.dorrirel.AsthmaMD.ui.tabs.create_user;

import android.app.Activity;
import android.os.Bundle;

import com.dorrirel.AsthmaMD.ui.interfaces.ICreateUser;
import com.dorrirel.AsthmaMD.ui.tabs.settings.FEVSettingsFragment;

public class FEVCreateUserFragment extends FEVSettingsFragment {
    private ICreateUser createdUserHost;

    /**
     *
     * @param fev value of the fev
     * @return FEVCreateUserFragment
     */
    public static FEVCreateUserFragment getInstance(float fev) {
        FEVCreateUserFragment fragment = new FEVCreateUserFragment();

        Bundle bundle = new Bundle();
        bundle.putFloat(CURRENT_FEV1_VALUE, fev);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        createdUserHost = (ICreateUser) activity;
    }

    @Override
    protected void setFEVValue(float value) {
        // A positive value here also makes the ethnicity row visible and required in
        // CreateUserFragment.
        createdUserHost.getCreatedUser().maxFev = value;
    }
}
