/*
 * Reuses the peak-flow entry screen for the action plan, sending the entered value to the
 * action-plan controller taken from the host activity.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.dorrirel.AsthmaMD.interfaces.IControllersHost;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.ActionPlanController;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.PeakFlowEnterDataFragment;

public class PeakFlowActionPlanFragment extends PeakFlowEnterDataFragment {

    /**
     * Stores the starting value under the base class's key for the current peak-flow value.
     */
    public static PeakFlowActionPlanFragment getInstance(int enterDataTypeValue) {
        PeakFlowActionPlanFragment fragment = new PeakFlowActionPlanFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_PF_VALUE, enterDataTypeValue);
        fragment.setArguments(args);
        return fragment;
    }

    private ActionPlanController actionPlanController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IControllersHost or this cast throws
        // ClassCastException; the controller is fetched again on each attach.
        actionPlanController = ((IControllersHost) activity).getActionPlanController();
    }

    @Override
    protected void setPeakFlow(int value) {
        actionPlanController.setPeakFlow(value);
    }
}
