/*
 * Presents one step of a two-step medication picker: the first instance lists rescue medications
 * and the second lists controller medications. Each list is built from the model's known
 * medications of that type, sorted by name, followed by the user's custom ones. getInstance packs
 * the step flag and any rescue picks into arguments, and onCreate reads them or the saved state.
 * onCreateView builds the list through an adapter that tracks checked items, and onPause copies
 * that selection back so it survives rebuilding. The next menu item moves from the rescue step to
 * a controller step carrying the rescue picks, then to the zone selector with both lists; an empty
 * selection shows an alert instead.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.MedicationType;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter.ActionPlanMedSelectorAdapter;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.AddCustomMedicationFragment;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.EnterDataPickerFragment;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActionPlanMedSelectorFragment extends EnterDataPickerFragment implements View.OnClickListener {

    private static final String IS_FIRST_STEP = "IS_FIRST_STEP";
    private static final String RESQUE_MEDS = "RESQUE_MEDS";
    private static final String CONTROL_MEDS = "CONTROL_MEDS";

    /**
     * Chosen once in readData and fixed for the instance's life; every branch below picks the
     * rescue or the controller path from it.
     */
    private boolean isFirstStep;

    /**
     * Full candidate lists shown by the adapter; only the one matching isFirstStep is filled, the
     * other stays null.
     */
    private ArrayList<MDMedication> allRescueMeds;
    private ArrayList<MDMedication> allControlMeds;

    /**
     * On the first step this is the current rescue selection; on the controller step it holds the
     * picks passed in from step one and is forwarded unchanged to the zone selector.
     */
    private ArrayList<MDMedication> rescueMeds;

    private ArrayList<MDMedication> controlMeds;

    private ActionPlanMedSelectorAdapter rescueMedsAdapter;
    private ActionPlanMedSelectorAdapter controlMedsAdapter;

    private Button addCustomMedicationButton;

    public ActionPlanMedSelectorFragment() {}

    /**
     * The rescue list is only stored when non-null, so the first step is normally created with
     * null and the controller step with the first step's selection.
     */
    public static ActionPlanMedSelectorFragment getInstance(boolean isFirstStep, @Nullable ArrayList<MDMedication> rescueMeds){
        ActionPlanMedSelectorFragment fragment = new ActionPlanMedSelectorFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FIRST_STEP, isFirstStep);
        if(rescueMeds != null){
            args.putSerializable(RESQUE_MEDS, rescueMeds);
        }
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_FIRST_STEP, isFirstStep);
        // Both lists are written even though one is usually null for the current step, so
        // restoring reproduces exactly the state that was saved.
        outState.putSerializable(RESQUE_MEDS, rescueMeds);
        outState.putSerializable(CONTROL_MEDS, controlMeds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading state here, before onCreateView, matters because setupMeds and the adapter
        // choice both depend on isFirstStep and on whether a selection already exists.
        readData(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Must run before the adapters are built, since they receive the lists this fills.
        setupMeds();

        rootView = inflater.inflate(R.layout.action_plan_med_selector, container, false);
        ViewGroup scroll = (ViewGroup)rootView.findViewById(R.id.med_selector_content);
        TextView title = (TextView)rootView.findViewById(R.id.med_selector_table_title);

        if (isFirstStep){
            title.setText(Lang.localizedStringForKey("Select your rescue medication:"));
            // The adapter gets the full candidate list plus the preselected subset, and
            // getSelectedMeds later reads the checked items back from it.
            rescueMedsAdapter = new ActionPlanMedSelectorAdapter(inflater, scroll, R.id.med_selector_table, allRescueMeds, rescueMeds);
            rescueMedsAdapter.setOnClickListener(this);
            rescueMedsAdapter.reloadTable();
        } else {
            title.setText(Lang.localizedStringForKey("Select your controller medication:"));
            controlMedsAdapter = new ActionPlanMedSelectorAdapter(inflater, scroll, R.id.med_selector_table, allControlMeds, controlMeds);
            controlMedsAdapter.setOnClickListener(this);
            controlMedsAdapter.reloadTable();
        }

        addCustomMedicationButton = (Button)rootView.findViewById(R.id.add_custom_med_btn);
        if (isFirstStep){
            // The activity title is set here from a fixed string, while setupNavigationBar sets
            // the toolbar title through the localized lookup.
            getActivity().setTitle("Step 1 of 6");
            addCustomMedicationButton.setText(Lang.localizedStringForKey("Add Custom Rescue Meds."));
        } else {
            getActivity().setTitle("Step 2 of 6");
            addCustomMedicationButton.setText(Lang.localizedStringForKey("Add Custom Controller Meds."));
        }
        addCustomMedicationButton.setOnClickListener(this);
        return rootView;
    }

    private void readData(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            isFirstStep = savedInstanceState.getBoolean(IS_FIRST_STEP);
            rescueMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(RESQUE_MEDS);
            controlMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(CONTROL_MEDS);
        } else {
            isFirstStep = getArguments().getBoolean(IS_FIRST_STEP);
            // Only the controller step takes the rescue list from arguments; on the first step the
            // rescue selection instead comes from the user's saved medications in setupMeds.
            if(!isFirstStep && rescueMeds == null && getArguments().getSerializable(RESQUE_MEDS) != null){
                rescueMeds = (ArrayList<MDMedication>) getArguments().getSerializable(RESQUE_MEDS);
            }
        }
    }

    private void setupMeds(){
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MedComparator medComparator = new MedComparator();

        if (isFirstStep) {

            this.allRescueMeds = new ArrayList<>();
            for (MDMedication med : model.knownMedications()) {
                if (med.medicationType == MedicationType.ASTHMA_RESCUE) {
                    this.allRescueMeds.add(med);
                }
            }
            // Sorting happens before custom medications are appended, so known names are ordered
            // case-insensitively (for example "albuterol" before "Xopenex") while custom entries
            // follow at the end in the user's own order.
            Collections.sort(allRescueMeds, medComparator);
            for(MDMedication medication : model.user.customMedications){
                if (medication.medicationType == MedicationType.ASTHMA_RESCUE){
                    this.allRescueMeds.add(medication);
                }
            }

            // A null selection means neither saved state nor a prior visit supplied one, so the
            // user's current rescue medications become the default checks.
            if (rescueMeds == null) {
                this.rescueMeds = new ArrayList<>();
                for (MDMedication med : model.user.medications) {
                    if (med.medicationType == MedicationType.ASTHMA_RESCUE) {
                        this.rescueMeds.add(med);
                    }
                }
            }

        } else {
            this.allControlMeds = new ArrayList<>();
            for (MDMedication med : model.knownMedications()) {
                if (med.medicationType == MedicationType.ASTHMA_CONTROL) {
                    this.allControlMeds.add(med);
                }
            }
            Collections.sort(this.allControlMeds, medComparator);

            for(MDMedication medication : model.user.customMedications){
                if (medication.medicationType == MedicationType.ASTHMA_CONTROL){
                    this.allControlMeds.add(medication);
                }
            }

            // Same defaulting rule as the rescue branch, applied to the user's controller
            // medications.
            if (controlMeds == null) {
                this.controlMeds = new ArrayList<>();
                for (MDMedication med : model.user.medications) {
                    if (med.medicationType == MedicationType.ASTHMA_CONTROL) {
                        this.controlMeds.add(med);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFirstStep) {
            // Capturing the selection here means the save that follows stores current checks.
            // After returning from the custom-medication screen, the non-null list also stops
            // setupMeds from resetting to defaults.
            rescueMeds = rescueMedsAdapter.getSelectedMeds();
        } else {
            controlMeds = controlMedsAdapter.getSelectedMeds();
        }
    }

    /**
     * Returns null when nothing is checked; nextStep treats that null as the signal to warn rather
     * than navigate.
     */
    public Fragment getNextFragment() {
        if (isFirstStep) {
            ArrayList<MDMedication> selectedMeds = rescueMedsAdapter.getSelectedMeds();
            if (selectedMeds.size()==0) return null;
            return ActionPlanMedSelectorFragment.getInstance(false, selectedMeds);
        } else {
            ArrayList<MDMedication> selectedMedsToCheck = controlMedsAdapter.getSelectedMeds();
            if (selectedMedsToCheck.size()==0) return null;
            // Hands the rescue picks carried from step one and the fresh controller picks to the
            // zone selector, which is the third step.
            return ActionPlanZoneSelectorFragment.getInstance(rescueMeds, selectedMedsToCheck, null, null, null);
        }
    }

    private void nextStep(){
        Fragment fragment = getNextFragment();
        if (fragment == null) {
            // Shown instead of navigating whenever the current step has an empty selection.
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, pick medication")).show();
        } else {
            fragmentHost.showFragmentAnimated(fragment);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        // Only the next action is handled here; any other item goes to the superclass and its
        // result is returned.
        if(item.getItemId() == R.id.action_next) {
            nextStep();
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onClick(View v) {
        // Views other than the add button that use this listener fall through with no action. The
        // custom medication type matches the step, so the new entry appears in this step's list
        // when the view is rebuilt.
        if(v.getId() == addCustomMedicationButton.getId()){
            if(isFirstStep){
                fragmentHost.showFragmentAnimated(AddCustomMedicationFragment.getInstance(MedicationType.ASTHMA_RESCUE));
            }else {
                fragmentHost.showFragmentAnimated(AddCustomMedicationFragment.getInstance(MedicationType.ASTHMA_CONTROL));
            }
        }
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        // Mirrors the titles set in onCreateView, but uses the localized lookup for the toolbar.
        if(isFirstStep) {
            getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Step 1 of 6"));
        } else {
            getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Step 2 of 6"));
        }
    }

    /**
     * Orders medications by name ignoring case, so "budesonide" and "Budesonide" compare equal and
     * mixed-case names sort alphabetically.
     */
    private class MedComparator implements Comparator<MDMedication>{
        @Override
        public int compare(MDMedication first, MDMedication second) {
            return first.name.compareToIgnoreCase(second.name);
        }
    }
}
