/*
 * Runs one of the first two steps of building an action plan: step 1 picks rescue medications and
 * step 2 picks controller medications, chosen by isFirstStep. setupMeds splits the model's known
 * and custom medications by type into the lists that are shown, and splits the user's current
 * medications into the preselected lists. onCreateView builds the one table adapter for the step,
 * and onStart takes over the host activity's title and nav buttons. The Next button goes through
 * getNextFragment, which passes the live selection on to step 2 or to the zone selector. Custom
 * medications added through a modal dialog are appended and the table is reloaded.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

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
import com.dorrirel.AsthmaMD.ui.modalViews.AddCustomMedicationFragment;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ValidFragment")
public class ActionPlanMedSelectorFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Built once and reused, so returning to this fragment keeps the checked rows.
	 */
	private View _rootView;
	/**
	 * In step 1 this is the rescue selection that the adapter edits; in step 2 it is replaced by
	 * step 1's selection through setRescueMeds.
	 */
	private List<MDMedication> rescueMeds;
	private List<MDMedication> controlMeds;
	/**
	 * Candidate lists shown in the tables: known medications sorted by name, followed by custom
	 * ones in their stored order.
	 */
	private List<MDMedication> allRescueMeds;
	private List<MDMedication> allControlMeds;
	private boolean isFirstStep;
	private Button nextButton;
	private Button addCustomMedicationButton;
	/**
	 * Only the adapter for the current step is created; the other stays null, and the isFirstStep
	 * checks keep calls away from it.
	 */
	private ActionPlanMedSelectorAdapter rescueMedsAdapter;
	private ActionPlanMedSelectorAdapter controlMedsAdapter;
	
	private Fragment nextFragment;
	
	/**
	 * Used by the system when it re-creates the fragment. The tab fragment then clears the back
	 * stack before any view is built, so this instance is never shown.
	 */
	public ActionPlanMedSelectorFragment() {
	}
	
	public ActionPlanMedSelectorFragment(boolean isFirstStep) {
		this.isFirstStep = isFirstStep;
		setupMeds();
	}
	
	private void setupMeds() {
		allControlMeds = new ArrayList<MDMedication>();
		allRescueMeds = new ArrayList<MDMedication>();
		
		rescueMeds = new ArrayList<MDMedication>();
		controlMeds = new ArrayList<MDMedication>();
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		// Medications of any other type are left out of both lists.
		for (MDMedication medication : model.knownMedications()) {
			if (medication.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
				allRescueMeds.add(medication);
			} else if (medication.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL) {
				allControlMeds.add(medication);
			}
		}
		
		// The user's current medications of each type start out as the preselected entries.
		for (MDMedication medication : model.user.medications) {
			if (medication.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
				rescueMeds.add(medication);
			} else if (medication.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL) {
				controlMeds.add(medication);
			}
		}
		
		// Sorting runs before custom medications are added, so they stay at the end: known 'b' and
		// 'A' sort to A, b, and a custom 'a' then follows as A, b, a.
		MedComparator comparator = new MedComparator();
		Collections.sort(allRescueMeds, comparator);
		Collections.sort(allControlMeds, comparator);
		
		// custom medications are appended after the sorted known ones
		for (MDMedication medication : model.user.customMedications) {
			if (medication.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
				allRescueMeds.add(medication);
			} else if (medication.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL) {
				allControlMeds.add(medication);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		
		if (_rootView == null) {
			_rootView = inflater.inflate(R.layout.action_plan_med_selector, container, false);
			ViewGroup scroll = (ViewGroup) _rootView.findViewById(R.id.med_selector_content);
			TextView title = (TextView) _rootView.findViewById(R.id.med_selector_table_title);
			
			if (isFirstStep) {
				title.setText(Lang.localizedStringForKey("Select your rescue medication:"));
				rescueMedsAdapter = new ActionPlanMedSelectorAdapter(inflater, scroll, R.id.med_selector_table, allRescueMeds, rescueMeds);
				rescueMedsAdapter.setOnClickListener(this);
				rescueMedsAdapter.reloadTable();
			} else {
				title.setText(Lang.localizedStringForKey("Select your controller medication:"));
				controlMedsAdapter = new ActionPlanMedSelectorAdapter(inflater, scroll, R.id.med_selector_table, allControlMeds, controlMeds);
				controlMedsAdapter.setOnClickListener(this);
				controlMedsAdapter.reloadTable();
			}

			addCustomMedicationButton = (Button) _rootView.findViewById(R.id.add_custom_med_btn);
			if (isFirstStep) {
				addCustomMedicationButton.setText(Lang.localizedStringForKey("Add Custom Rescue Meds."));
			} else {
				addCustomMedicationButton.setText(Lang.localizedStringForKey("Add Custom Controller Meds."));
			}
			addCustomMedicationButton.setOnClickListener(this);
			
		} else {
			// detach the reused view from its old parent
			if (_rootView.getParent() != null) {
				((ViewGroup) _rootView.getParent()).removeView(_rootView);
			}
		}

		return _rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateTopButtons();
	}
	
	private void updateTopButtons() {
		// The host must be a TabHostActivity; its shared right button becomes Next and is bound
		// again on every start.
		TabHostActivity activity = (TabHostActivity) getActivity();
		
		nextButton = activity.rightNavBarButton;
		nextButton.setText(Lang.localizedStringForKey("Next"));
		nextButton.setOnClickListener(this);
		nextButton.setVisibility(View.VISIBLE);
		
		activity.leftNavBarButton.setVisibility(View.INVISIBLE);
		
		if (isFirstStep) {
			activity.setTitle(Lang.localizedStringForKey("Step 1 of 6"));
		} else {
			activity.setTitle(Lang.localizedStringForKey("Step 2 of 6"));
		}
	}

	public void setRescueMeds(List<MDMedication> medications) {
		this.rescueMeds = medications;
	}
	
	public Fragment getNextFragment() {
		// Later calls return the same instance, so going back and then forward reuses the next
		// step with its state.
		if (nextFragment != null) {
			return nextFragment;
		}
		
		if (isFirstStep) {
			ActionPlanMedSelectorFragment actionPlanMedSelectorStep2 = new ActionPlanMedSelectorFragment(false);
			// This is the live rescueMeds list, so step 2 sees any later changes made here.
			List<MDMedication> meds = rescueMedsAdapter.getSelectedMeds();
			// An empty selection yields null, which nextStep turns into an alert.
			if (meds.size() == 0) {
				return null;
			}
			actionPlanMedSelectorStep2.setRescueMeds(meds);
			nextFragment = actionPlanMedSelectorStep2;
			
		} else {
			List<MDMedication> meds = controlMedsAdapter.getSelectedMeds();
			if (meds.size() == 0) {
				return null;
			}
			// The zone selector gets the rescue list from step 1 and this step's controller
			// selection.
			nextFragment = new ActionPlanZoneSelectorFragment(rescueMeds, meds, null, null, null);
		}
		
		return nextFragment;
	}
	
	private void nextStep() {
		Fragment fragment = getNextFragment();
		if (fragment == null) {
			DialogUtils.createOkAlertDialog(getActivity(), 
    				Lang.localizedStringForKey("Please, pick medication")).show();
		} else {
			TabHostActivity activity = (TabHostActivity) getActivity();
			activity.showFragmentAnimated(fragment, "STEP");
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Both buttons route here and are told apart by view id.
		if (id == nextButton.getId()) {
			nextStep();
			
		} else if (id == addCustomMedicationButton.getId()) {
			TabHostActivity activity = (TabHostActivity) getActivity();
			if (isFirstStep) {
				activity.showModalFragment(new AddCustomMedicationFragment(MDMedication.MedicationType.ASTHMA_RESCUE, 
						new AddCustomMedicationFragment.AddMedicationDelegate() {
					@Override
					public void addNewMedication(MDMedication newMedication) {
						// A null result adds nothing.
						if (newMedication == null) {
							return;
						}
						// The new medication is appended after the existing rows, and the table is
						// rebuilt so that it appears.
						allRescueMeds.add(newMedication);
						rescueMedsAdapter.reloadTable();
					}
				}));
			} else {
				activity.showModalFragment(new AddCustomMedicationFragment(MDMedication.MedicationType.ASTHMA_CONTROL, 
						new AddCustomMedicationFragment.AddMedicationDelegate() {
					@Override
					public void addNewMedication(MDMedication newMedication) {
						if (newMedication == null) {
							return;
						}
						allControlMeds.add(newMedication);
						controlMedsAdapter.reloadTable();
					}
				}));
			}
		}
	}
	
	private class MedComparator implements Comparator<MDMedication> {
		@Override
		public int compare(MDMedication a, MDMedication b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	}
	
}
