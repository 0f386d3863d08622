/*
 * Lets the user choose the medications for a record. The working list is medicationsValue, and
 * oldValue holds copies of the starting list for cancelling. When the list is empty, the screen
 * shows two entry buttons; otherwise it shows three sections grouped by medication type. Opening
 * the medication list sets a flag, and when this screen starts again onStart merges the model's
 * current medications into the working list. It then re-sorts, swaps the right view into place and
 * reloads the tables. The list reaches recordEditor only in onPause, so whatever medicationsValue
 * holds at that moment is what gets stored.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.MedicationType;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.medications.adapters.MedicationSelectionAdapter;
import com.dorrirel.AsthmaMD.ui.medications.fragments.MedicationListFragment;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments.ActionPlanMedSelectorFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

public class MedicationSelectionFragment extends EnterDataPickerFragment implements View.OnClickListener {

	private ViewGroup rootView;

	/**
	 * These lists are passed to the adapters in onCreateView. resort() clears and refills these
	 * same objects rather than replacing them.
	 */
	private ArrayList<MDMedication> rescueMeds;
	private ArrayList<MDMedication> controlMeds;
	private ArrayList<MDMedication> otherMeds;

	private MedicationSelectionAdapter resqueMedsAdapter;
	private MedicationSelectionAdapter controlMedsAdapter;
	private MedicationSelectionAdapter otherMedsAdapter;

	private Button editMedicationsButton;
	private ViewGroup buttonsView;
	private ViewGroup dataView;
	private View rescueSectionView;
	private View controlSectionView;
	private View otherSectionView;

	private static final String MEDICATIONS = "MEDICATIONS";

	private static final String OLD_MEDICATIONS = "OLD_MEDS";
	private List<MDMedication> medicationsValue;

	private List<MDMedication> oldValue;

	private static final String NEED_UPDATE_MED_VALUE = "NEED_UPDATE_MED_VALUE";

	/**
	 * Set when the medication list screen is opened, so the next onStart knows to merge the
	 * model's medications in. Saved across re-creation.
	 */
	private boolean needUpdateMedsValue = false;

	private MDModel model;

	public static Fragment getInstance(List<MDMedication> medications) {
		Fragment medicationSelectionFragment = new MedicationSelectionFragment();

		Bundle args = new Bundle();
		args.putString(MEDICATIONS,
				MDMedication.medicationsStringFromArray(medications));
		medicationSelectionFragment.setArguments(args);

		return medicationSelectionFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Data is read in onCreate rather than onCreateView, so going back to this fragment and
		// recreating its view does not reset the edited list.
		getData(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rescueMeds = new ArrayList<MDMedication>();
		controlMeds = new ArrayList<MDMedication>();
		otherMeds = new ArrayList<MDMedication>();

		rootView = (ViewGroup) inflater.inflate(
				R.layout.medication_selection, container, false);

		buttonsView = (ViewGroup) inflater.inflate(
				R.layout.medication_selection_buttons, container, false);

		dataView = (ViewGroup) inflater.inflate(
				R.layout.medication_selection_data, container, false);

		//customizing buttons
		TextView simplePrescriptionTitle = (TextView) buttonsView
				.findViewById(R.id.simple_prescription_btn_title);
		simplePrescriptionTitle.setText(Lang
				.localizedStringForKey("SIMPLE PRESCRIPTION"));
		View simplePrescriptionBtn = buttonsView
				.findViewById(R.id.simple_prescription_btn);
		simplePrescriptionBtn.setOnClickListener(this);

		TextView actionPlanTitle = (TextView) buttonsView
				.findViewById(R.id.action_plan_btn_title);
		actionPlanTitle.setText(Lang
				.localizedStringForKey("ASTHMA ACTION PLAN"));
		View actionPlanBtn = buttonsView.findViewById(R.id.action_plan_btn);
		actionPlanBtn.setOnClickListener(this);

		//setup selected meds list
		editMedicationsButton = (Button)dataView.findViewById(R.id.edit_medications_button);
		editMedicationsButton.setOnClickListener(this);

		// titles
		TextView greenTitle = (TextView)dataView.findViewById(R.id.rescue_medications_title);
		greenTitle.setText(Lang.localizedStringForKey("Rescue (quick-relief) medications"));
		TextView yellowTitle = (TextView)dataView.findViewById(R.id.control_medications_title);
		yellowTitle.setText(Lang.localizedStringForKey("Control medications"));
		TextView redTitle = (TextView)dataView.findViewById(R.id.other_medications_title);
		redTitle.setText(Lang.localizedStringForKey("Other medications"));

		// get views for each section
		rescueSectionView = dataView.findViewById(R.id.rescue_medications_section);
		controlSectionView = dataView.findViewById(R.id.control_medications_section);
		otherSectionView = dataView.findViewById(R.id.other_medications_section);

		resqueMedsAdapter = new MedicationSelectionAdapter(inflater, dataView, R.id.rescue_medications_table_layout, rescueMeds);
		resqueMedsAdapter.setOnClickListener(this);
		controlMedsAdapter = new MedicationSelectionAdapter(inflater, dataView, R.id.control_medications_table_layout, controlMeds);
		controlMedsAdapter.setOnClickListener(this);
		otherMedsAdapter = new MedicationSelectionAdapter(inflater, dataView, R.id.other_medications_table_layout, otherMeds);
		otherMedsAdapter.setOnClickListener(this);

		return rootView;
	}

	private void resort() {
		rescueMeds.clear();
		controlMeds.clear();
		otherMeds.clear();

		for (MDMedication m : medicationsValue) {
			// Medications whose type is none of these three appear in no section.
			if (MedicationType.ASTHMA_RESCUE == m.medicationType) {
				rescueMeds.add(m);
			} else if (MedicationType.ASTHMA_CONTROL == m.medicationType) {
				controlMeds.add(m);
			} else if (MedicationType.OTHER == m.medicationType) {
				otherMeds.add(m);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(OLD_MEDICATIONS, MDMedication.medicationsStringFromArray(oldValue));
		outState.putString(MEDICATIONS, MDMedication.medicationsStringFromArray(medicationsValue));
		outState.putBoolean(NEED_UPDATE_MED_VALUE, needUpdateMedsValue);
		super.onSaveInstanceState(outState);
	}

	private void getData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			oldValue = MDMedication.medicationsArrayFromString(savedInstanceState.getString(OLD_MEDICATIONS));
			medicationsValue = MDMedication.medicationsArrayFromString(savedInstanceState.getString(MEDICATIONS));
			needUpdateMedsValue = savedInstanceState.getBoolean(NEED_UPDATE_MED_VALUE);
		} else if (medicationsValue == null) {
			medicationsValue = MDMedication.medicationsArrayFromString(getArguments().getString(MEDICATIONS));
			oldValue = new ArrayList<MDMedication>(medicationsValue.size());
			for (MDMedication med : medicationsValue) {
				oldValue.add(med.copy());
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

        FlurryAgent.logEvent("MEDICATION_SELECTION_SCREEN");

		// The model has to be set before userHasActionPlan, which returns false while the model is
		// null.
		model = MDModel.getInstance(AppClass.applicationContext);

		if (userHasActionPlan()) {
			editMedicationsButton.setText(Lang.localizedStringForKey("Edit action plan"));
		} else {
			editMedicationsButton.setText(Lang.localizedStringForKey("Add/edit medications"));
		}

		// The merge must come before resort(), so that the sections are built from the updated
		// list.
		if (needUpdateMedsValue) {
			updateMedicationsValue();
			needUpdateMedsValue = false;
		}

		resort();
		setupViews();
		reloadData();
	}

	private void setupViews() {
		ViewGroup parent = (ViewGroup) rootView
				.findViewById(R.id.medication_selection_content);
		// Only one of the two views sits in the content container at a time. The indexOfChild
		// checks stop a view from being added twice, which Android rejects for a view that already
		// has a parent.
		if (medicationsValue == null || medicationsValue.size() == 0) {
			if (parent.indexOfChild(dataView) >= 0) {
				parent.removeView(dataView);
				parent.addView(buttonsView);
			} else if (parent.indexOfChild(buttonsView) < 0) {
				parent.addView(buttonsView);
			}
		} else {
			if (parent.indexOfChild(buttonsView) >= 0) {
				parent.removeView(buttonsView);
				parent.addView(dataView);
			} else if (parent.indexOfChild(dataView) < 0) {
				parent.addView(dataView);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs every time the screen pauses, including when another fragment is shown on top of
		// it, so recordEditor always receives the current list.
		recordEditor.setMeds(medicationsValue);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		switch (view.getId()) {
		case R.id.simple_prescription_btn: {
			this.showMedicationListFragment();
		}
			break;
		case R.id.action_plan_btn: {
			fragmentHost
					.showFragmentAnimated(ActionPlanMedSelectorFragment.getInstance(true, null));
		}
			break;
		case R.id.edit_medications_button: {
			// With an action plan, editing opens the action plan selector; this path does not set
			// needUpdateMedsValue.
			if (userHasActionPlan()) {
				((TabHostActivity) getActivity()).showFragmentAnimated(ActionPlanMedSelectorFragment.getInstance(true, null));
			} else {
				this.showMedicationListFragment();
			}
		}
			break;
		}
	}

	@Override
	protected void onCancelled() {
		// Must be set before the superclass call: onPause later writes medicationsValue to
		// recordEditor, so restoring it here is what puts the original list back.
		medicationsValue = oldValue;
		super.onCancelled();
	}

	private void reloadData() {

		//show sections for non-empty arrays
		if (rescueMeds.size() > 0) rescueSectionView.setVisibility(View.VISIBLE);
		else rescueSectionView.setVisibility(View.GONE);
		if (controlMeds.size() > 0) controlSectionView.setVisibility(View.VISIBLE);
		else controlSectionView.setVisibility(View.GONE);
		if (otherMeds.size() > 0) otherSectionView.setVisibility(View.VISIBLE);
		else otherSectionView.setVisibility(View.GONE);

		//reload medications info
		resqueMedsAdapter.reloadTable();
		controlMedsAdapter.reloadTable();
		otherMedsAdapter.reloadTable();
	}

	private boolean userHasActionPlan() {
		// Returns true if any medication in the user's model list is in the YELLOW zone. Returns
		// false if the model, the user or the list is null.
		if ((model != null) && (model.user != null) && (model.user.medications != null)) {
			for (MDMedication med : model.user.medications) {
				if (med.medicationZone == MedicationZone.YELLOW) {
					return true;
				}
			}
		}

		return false;
	}

	private void showMedicationListFragment() {
		Fragment medicationListPickerFrag = new MedicationListFragment();
		fragmentHost.showFragmentAnimated(medicationListPickerFrag);
		// The flag is picked up by onStart when this fragment starts again after the list screen.
		needUpdateMedsValue = true;
	}

	private void updateMedicationsValue() {
		List<MDMedication> editedMeds = new ArrayList<MDMedication>();
		// This local variable shadows the field.
		MDModel model = MDModel.getInstance(AppClass.applicationContext);

		// Matching is by name. The current order is kept, a copy of the model's object is used, and
		// the old dosesTaken is copied onto it. Names no longer in the model drop out.
		for (MDMedication oldMed : medicationsValue) {
			for (MDMedication newMed : model.user.medications) {
				if (newMed.name.equals(oldMed.name)) {
					MDMedication editedMed = newMed.copy();
					editedMed.dosesTaken = oldMed.dosesTaken;
					editedMeds.add(editedMed);
				}
			}
		}

		// Adds a copy of each model medication whose name is not already in the current list. If
		// the current list is empty, the inner loop never runs, so every model medication is
		// added. For example, current [A (2 doses), B (1 dose)] and model [B, C] give [copy of B
		// with 1 dose, copy of C]. A model name that appears twice produces two entries from the
		// first loop.
		for (MDMedication newMed : model.user.medications) {
			boolean addedMed = true;

			for (MDMedication oldMed : medicationsValue) {
				if ((newMed.name.equals(oldMed.name)) || (editedMeds.contains(newMed))) {
					addedMed = false;
					break;
				}
			}

			if (addedMed) {
				editedMeds.add(newMed.copy());
			}
		}

		medicationsValue = editedMeds;
	}

	@Override
	protected void setupNavigationBar()
	{
		super.setupNavigationBar();

		this.getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Medications"));
	}
}
