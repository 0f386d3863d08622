/*
 * Reuses the symptom entry screen for the action plan, handing the chosen symptoms to the
 * action-plan controller taken from the host activity.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.dorrirel.AsthmaMD.interfaces.IControllersHost;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.ActionPlanController;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.SymptomEnterDataFragment;

import java.util.ArrayList;

public class SymptomPickerActionPlanFragment extends SymptomEnterDataFragment {

    /**
     * Stores the starting symptom list under the base class's key for current symptoms.
     */
    public static SymptomPickerActionPlanFragment getInstance(ArrayList<String> symptomsList) {
        SymptomPickerActionPlanFragment fragment = new SymptomPickerActionPlanFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(CURRENT_SYMPTOMS, symptomsList);
        fragment.setArguments(args);
        return fragment;
    }

    private ActionPlanController actionPlanController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IControllersHost or this cast throws
        // ClassCastException.
        actionPlanController = ((IControllersHost) activity).getActionPlanController();
    }

    @Override
    protected void updateRecords() {
        // Passes the selection held in the base class's symptomsValue to the controller.
        actionPlanController.setSymptoms(symptomsValue);
    }
}
