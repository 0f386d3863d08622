/*
 * Reuses the settings peak flow picker when creating a user. The starting value goes in as an int
 * argument, and the overridden setter stores the chosen value as maxPef on the created user held
 * by the host activity.
 */
package com.dorrirel.AsthmaMD.ui.tabs.create_user;

import android.app.Activity;
import android.os.Bundle;

import com.dorrirel.AsthmaMD.ui.interfaces.ICreateUser;
import com.dorrirel.AsthmaMD.ui.tabs.settings.PeakFlowSettingsFragment;

public class PeakFlowCreateUserFragment extends PeakFlowSettingsFragment {
    private ICreateUser createdUserHost;

    /**
     *
     * @param pf peakflow value
     * @return PeakFlowCreateUserFragment
     */
    public static PeakFlowCreateUserFragment getInstance(int pf) {
        PeakFlowCreateUserFragment fragment = new PeakFlowCreateUserFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_PF_VALUE, pf);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        createdUserHost = (ICreateUser) activity;
    }

    @Override
    protected void setPeakFlow(int value) {
        // A value of zero leaves the peak flow text blank in CreateUserFragment.
        createdUserHost.getCreatedUser().maxPef = value;
    }
}
