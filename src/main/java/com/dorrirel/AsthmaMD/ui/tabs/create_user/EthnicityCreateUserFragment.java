/*
 * Reuses the settings ethnicity picker for a user that is still being created. getInstance passes
 * the starting value as a string argument. The overridden setter stores the choice on the created
 * user held by the host activity, which must implement ICreateUser, as the cast in onAttach
 * enforces.
 */
package com.dorrirel.AsthmaMD.ui.tabs.create_user;

import android.app.Activity;
import android.os.Bundle;

import com.dorrirel.AsthmaMD.model.MDUser.UserEthnicity;
import com.dorrirel.AsthmaMD.ui.interfaces.ICreateUser;
import com.dorrirel.AsthmaMD.ui.tabs.settings.EthnicitySettingsFragment;

public class EthnicityCreateUserFragment extends EthnicitySettingsFragment {
    private ICreateUser createdUserHost;

    /**
     *
     * @param currentEtnicity user's ethnicity
     * @return EthnicityCreateUserFragment
     */
    public static EthnicityCreateUserFragment getInstance(UserEthnicity currentEtnicity) {
        EthnicityCreateUserFragment fragment = new EthnicityCreateUserFragment();

        Bundle bundle = new Bundle();
        // currentEtnicity must not be null, since toString is called on it.
        bundle.putString(ETHNICITY_ARG, currentEtnicity.toString());

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        createdUserHost = (ICreateUser) activity;
    }

    @Override
    protected void setEthnicity(UserEthnicity value) {
        createdUserHost.getCreatedUser().etnicity = value;
    }
}
