/*
 * Shows the medications passed in for dose selection, grouped into rescue, control and other
 * sections. Each section uses a MedicationSelectionAdapter, which edits dosesTaken directly on the
 * objects in medicationsValue. A null or empty list shows two buttons instead, leading to the
 * simple prescription editor or the action plan selector. Each onStart refreshes the nav bar,
 * regroups medicationsValue, swaps between the button and data views and reloads the tables, and
 * onPause hands medicationsValue to the delegate. After the medication editor reports changes, the
 * list is rebuilt from the model's medications, carrying dose counts over by name.
 */
package com.dorrirel.AsthmaMD.ui.medications;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.actionPlan.ActionPlanMedSelectorFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MedicationSelectionFragment extends Fragment implements View.OnClickListener {

    private Button editMedicationsButton;
    private Button cancelBtn;
    private List<MDMedication> medicationsValue;
    /**
     * Holds the reference given at construction, which is the same list object as medicationsValue
     * then. Dose edits made through the adapters are therefore visible through it too, until
     * medicationsValue is replaced.
     */
    private List<MDMedication> oldValue;
    private MDModel model;
    private MedicationSelectionDelegate delegate;
    private ViewGroup rootView;
    private ViewGroup buttonsView;
    private ViewGroup dataView;
    private ArrayList<MDMedication> rescueMeds;
    private ArrayList<MDMedication> controlMeds;
    private ArrayList<MDMedication> otherMeds;
    private View rescueSectionView;
    private View controlSectionView;
    private View otherSectionView;
    private MedicationSelectionAdapter resqueMedsAdapter;
    private MedicationSelectionAdapter controlMedsAdapter;
    private MedicationSelectionAdapter otherMedsAdapter;

    public MedicationSelectionFragment(List<MDMedication> medicationsValue,
            MedicationSelectionDelegate delegate) {
        this.medicationsValue = medicationsValue;
        this.oldValue = medicationsValue;
        this.delegate = delegate;
        rescueMeds = new ArrayList<MDMedication>();
        controlMeds = new ArrayList<MDMedication>();
        otherMeds = new ArrayList<MDMedication>();
    }

    /**
     * Clears and refills the three lists in place, so they stay the same objects that were handed
     * to the adapters in onCreateView. A medication of any other type goes into no section.
     */
    private void resort() {
        rescueMeds.clear();
        controlMeds.clear();
        otherMeds.clear();
        for (MDMedication m : medicationsValue) {
            if (MDMedication.MedicationType.ASTHMA_RESCUE == m.medicationType) {
                rescueMeds.add(m);
            } else if (MDMedication.MedicationType.ASTHMA_CONTROL == m.medicationType) {
                controlMeds.add(m);
            } else if (MDMedication.MedicationType.OTHER == m.medicationType) {
                otherMeds.add(m);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built once and reused each time the view is recreated. On reuse the root
        // is detached from its old parent, because Android refuses to add a view that already has
        // a parent.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.medication_selection, container, false);
            buttonsView = (ViewGroup) inflater.inflate(R.layout.medication_selection_buttons, container, false);
            dataView = (ViewGroup) inflater.inflate(R.layout.medication_selection_data, container, false);

            TextView simplePrescriptionTitle = (TextView) buttonsView
                    .findViewById(R.id.simple_prescription_btn_title);
            simplePrescriptionTitle.setText(Lang.localizedStringForKey("SIMPLE PRESCRIPTION"));
            View simplePresciptionBtn = buttonsView.findViewById(R.id.simple_prescription_btn);
            simplePresciptionBtn.setOnClickListener(this);
            buttonsView.findViewById(R.id.simple_prescription_btn_icon);
            TextView actionPlanTitle = (TextView) buttonsView.findViewById(R.id.action_plan_btn_title);
            actionPlanTitle.setText(Lang.localizedStringForKey("ASTHMA ACTION PLAN"));
            View actionPlanBtn = buttonsView.findViewById(R.id.action_plan_btn);
            actionPlanBtn.setOnClickListener(this);
            buttonsView.findViewById(R.id.action_plan_btn_icon);

            editMedicationsButton = (Button) dataView.findViewById(R.id.edit_medications_button);
            editMedicationsButton.setOnClickListener(this);
            TextView rescueTitle = (TextView) dataView.findViewById(R.id.rescue_medications_title);
            rescueTitle.setText(Lang.localizedStringForKey("Rescue (quick-relief) medications"));
            TextView controlTitle = (TextView) dataView.findViewById(R.id.control_medications_title);
            controlTitle.setText(Lang.localizedStringForKey("Control medications"));
            TextView otherTitle = (TextView) dataView.findViewById(R.id.other_medications_title);
            otherTitle.setText(Lang.localizedStringForKey("Other medications"));

            rescueSectionView = dataView.findViewById(R.id.rescue_medications_section);
            controlSectionView = dataView.findViewById(R.id.control_medications_section);
            otherSectionView = dataView.findViewById(R.id.other_medications_section);
            resqueMedsAdapter = new MedicationSelectionAdapter(inflater, dataView,
                    R.id.rescue_medications_table_layout, rescueMeds);
            resqueMedsAdapter.setOnClickListener(this);
            controlMedsAdapter = new MedicationSelectionAdapter(inflater, dataView,
                    R.id.control_medications_table_layout, controlMeds);
            controlMedsAdapter.setOnClickListener(this);
            otherMedsAdapter = new MedicationSelectionAdapter(inflater, dataView,
                    R.id.other_medications_table_layout, otherMeds);
            otherMedsAdapter.setOnClickListener(this);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The model is fetched here, so userHasActionPlan returns false until the first onStart.
        model = MDModel.getInstance(AppClass.applicationContext);
        if (userHasActionPlan()) {
            editMedicationsButton.setText(Lang.localizedStringForKey("Edit action plan"));
        } else {
            editMedicationsButton.setText(Lang.localizedStringForKey("Add/edit medications"));
        }
        updateTopButtons();
        // Order matters: resort fills the section lists that reloadData shows, and setupViews
        // reads medicationsValue to pick the view.
        resort();
        setupViews();
        reloadData();
    }

    private void updateTopButtons() {
        // The host must be a TabHostActivity, or this cast throws ClassCastException. The cancel
        // button is the activity's shared nav bar button, rewired here on every start.
        TabHostActivity activity = (TabHostActivity) getActivity();
        cancelBtn = activity.rightNavBarButton;
        cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
        cancelBtn.setOnClickListener(this);
        cancelBtn.setVisibility(View.VISIBLE);
        activity.leftNavBarButton.setVisibility(View.INVISIBLE);
    }

    private void setupViews() {
        // Shows dataView when there are medications and buttonsView otherwise, swapping one for
        // the other inside the content container. The index checks stop either view from being
        // added twice.
        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.medication_selection_content);
        if (medicationsValue != null && medicationsValue.size() != 0) {
            if (parent.indexOfChild(buttonsView) >= 0) {
                parent.removeView(buttonsView);
                parent.addView(dataView);
            } else if (parent.indexOfChild(dataView) < 0) {
                parent.addView(dataView);
            }
        } else {
            if (parent.indexOfChild(dataView) >= 0) {
                parent.removeView(dataView);
                parent.addView(buttonsView);
            } else if (parent.indexOfChild(buttonsView) < 0) {
                parent.addView(buttonsView);
            }
        }

    }

    /**
     * This also runs when the fragment leaves after a cancel; medicationsValue then holds
     * oldValue, so the delegate receives oldValue again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // medicationsValue is being updated by controls
        this.delegate.medicationsSelected(medicationsValue);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.simple_prescription_btn) {
            showMedicationListFragment();
        } else if (id == R.id.action_plan_btn) {
            ((TabHostActivity) getActivity()).showFragmentAnimated(new ActionPlanMedSelectorFragment(true), "STEP");
        } else if (id == cancelBtn.getId()) {
            // The reference is restored before popping, so the onPause that follows also reports
            // oldValue.
            medicationsValue = oldValue;
            delegate.medicationsSelected(oldValue);
            getFragmentManager().popBackStack();
        } else if (id == R.id.edit_medications_button) {
            if (userHasActionPlan()) {
                // Pops this fragment before opening the selector, whereas action_plan_btn pushes
                // the selector on top of this fragment.
                getFragmentManager().popBackStack();
                ((TabHostActivity) getActivity()).showFragmentAnimated(new ActionPlanMedSelectorFragment(true),
                        "STEP");
            } else {
                showMedicationListFragment();
            }
        }
    }

    /**
     * Sections without medications are hidden. The tables are rebuilt from the lists that resort
     * has just refilled.
     */
    private void reloadData() {
        if (rescueMeds.size() > 0) {
            rescueSectionView.setVisibility(View.VISIBLE);
        } else {
            rescueSectionView.setVisibility(View.GONE);
        }
        if (controlMeds.size() > 0) {
            controlSectionView.setVisibility(View.VISIBLE);
        } else {
            controlSectionView.setVisibility(View.GONE);
        }
        if (otherMeds.size() > 0) {
            otherSectionView.setVisibility(View.VISIBLE);
        } else {
            otherSectionView.setVisibility(View.GONE);
        }
        resqueMedsAdapter.reloadTable();
        controlMedsAdapter.reloadTable();
        otherMedsAdapter.reloadTable();
    }

    /**
     * A user counts as having an action plan when any of the model user's medications is in the
     * yellow zone. The result is false when the model, the user or the medications list is null.
     */
    private boolean userHasActionPlan() {
        if (model != null && model.user != null && model.user.medications != null) {
            for (MDMedication med : model.user.medications) {
                if (med.medicationZone == MDMedication.MedicationZone.YELLOW) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The editor's callback only rebuilds medicationsValue; the next onStart regroups and shows it
     * through resort and reloadData.
     */
    private void showMedicationListFragment() {
        Fragment medicationListPickerFrag = new MedicationListFragment(
                new MedicationListFragment.MedicationUpdateDelegate() {

                    @Override
                    public void medicationsUpdated() {
                        updateMedicationsValue();
                    }
                });
        ((TabHostActivity) getActivity()).showFragmentAnimated(medicationListPickerFrag, "MEDICATION_LIST");
    }

    /**
     * First, for each current medication in order, adds every model medication with the same name
     * and copies the old dosesTaken onto it. Then it appends model medications whose names match
     * nothing current, and medications no longer in the model drop out. For example, current [A
     * with 2 taken, B] and model [B', C] give [B' with B's count, C].
     */
    private void updateMedicationsValue() {
        List<MDMedication> editedMeds = new ArrayList<MDMedication>();
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        for (MDMedication oldMed : medicationsValue) {
            for (MDMedication newMed : model.user.medications) {
                if (newMed.name.equals(oldMed.name)) {
                    editedMeds.add(newMed);
                    newMed.dosesTaken = oldMed.dosesTaken;
                }
            }
        }
        // add recently added medications
        for (MDMedication newMed : model.user.medications) {
            boolean addedMed = true;
            for (MDMedication oldMed : medicationsValue) {
                if (newMed.name.equals(oldMed.name) || editedMeds.contains(newMed)) {
                    addedMed = false;
                    break;
                }
            }
            if (addedMed) {
                editedMeds.add(newMed);
            }
        }
        medicationsValue = editedMeds;
    }

    /**
     * Called from onPause and from the cancel button.
     */
    public interface MedicationSelectionDelegate {
        void medicationsSelected(List<MDMedication> medications);
    }

}
