/*
 * Lets the user enter a new health record or edit an existing one, then saves it and syncs. Each
 * row (date, peak flow, FEV-1, oximetry, symptoms, triggers, medications, notes) opens a picker
 * fragment whose delegate writes the chosen value straight into the shared record field, and
 * displayData later repaints the rows from that record, with colored slices from PeakFlowColor.
 * Edit mode is decided once in onCreate from the fragment arguments. Saving checks the record,
 * stores it through MDModel, marks the user dirty, syncs, and then replaces the record with a
 * fresh one and shows a dialog that depends on the record's zone. Medication lists are merged from
 * the user's green-zone medications and the doses already taken that day.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.PeakFlowColor;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedication.MedicationZone;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.OperationCallback;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.customViews.Slice;
import com.dorrirel.AsthmaMD.ui.medications.MedicationSelectionFragment;
import com.dorrirel.AsthmaMD.ui.medications.MedicationSelectionFragment.MedicationSelectionDelegate;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.DatePickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.DatePickerFragment.DatePickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.FEVPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.FEVPickerFragment.FEVPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.NotesFragment;
import com.dorrirel.AsthmaMD.ui.pickers.NotesFragment.NotesDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.OximetryPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.OximetryPickerFragment.OximetryPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPickerFragment.PFPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.PickerHelper;
import com.dorrirel.AsthmaMD.ui.pickers.SymptomPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.SymptomPickerFragment.SymptomPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.TriggersPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.TriggersPickerFragment.TriggersPickerDelegate;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.DialogUtils.ActionDialogDelegate;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * The fragment is the click listener for every row layout and for both navigation buttons, and
 * onClick tells them apart by view id.
 */
public class EnterDataFragment extends AsthmamdFragment implements OnClickListener {

	/**
	 * Inflated once and then reused by onCreateView, so the row views and the fields bound to them
	 * stay valid when the view is requested again.
	 */
	private View rootView;
	private ViewGroup notesLayout;
	private Slice symptomsSlice;
	private ViewGroup oximetryLayout;
	private Slice oximetrySlice;
	private ViewGroup fevLayout;
	private Slice fevSlice;
	/**
	 * Argument key for a one-shot action that onStart handles.
	 */
	public static final String ARG_ACTION = "ACTION";
	public static String ACTION_OPEN_MEDICATIONS = "action_open_medication";
	public static String ACTION_OPEN_ACTION_PLAN = "action_open_action_plan";
	/**
	 * Set back to null once handled in onStart, so the medication picker opens only on the first
	 * start.
	 */
	private String currentAction;
	/**
	 * The one record under edit: every picker delegate writes into it, displayData and the zone
	 * checks read it, and syncRecord replaces it with a fresh record after a save.
	 */
	private MDRecord record;
	/**
	 * Argument key for a record serialized as JSON; when present, the fragment runs in edit mode.
	 */
	public static String BUNDLE_EDITED_RECORD = "edited_record";

	/**
	 * Chooses the left button label, the save path (saveRecord or addRecord), whether reloadData
	 * may replace the record, and whether the fragment pops itself after a sync.
	 */
	private boolean editMode;

	private TextView triggersText;
	private TextView medicationsText;
	private TextView notesText;
	private TextView symptomsText;
	private TextView oximetryText;
	private TextView fevText;
	private TextView pfText;
	private Slice pfSlice;
	private TextView dateText;
	
	/**
	 * setupEditMode must run before setupUserHeight, because record stays null until setupEditMode
	 * assigns it and setupUserHeight writes to it.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			currentAction = getArguments().getString(ARG_ACTION);
		}
		setupEditMode();
		setupUserHeight();
	}
	
	/**
	 * Copies the current user's height onto the record; with no user, the record keeps whatever
	 * height it was built with.
	 */
	private void setupUserHeight(){
		MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
		if (user != null) {
			record.height = user.height;
		}
	}
	
	/**
	 * Every branch leaves record non-null: it is parsed from the argument JSON, or created new
	 * when the JSON fails to parse, is absent, or there are no arguments at all.
	 */
	private void setupEditMode(){
		if (getArguments() != null) {
			String recordString = getArguments().getString(BUNDLE_EDITED_RECORD);			
			if (recordString != null) {
				editMode = true;
				try {
					record = MDRecord.recordFromJSON(recordString);
				} catch (JSONException e) {
					e.printStackTrace();
					record = new MDRecord();
				}
			}else{
				record = new MDRecord();
				editMode = false;
			}
		}else{
			record = new MDRecord();
			editMode = false;
		}
			
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to attach the view, so no view is returned.
		if (container == null) {
			return null;
		}else{
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.enter_data, container, false);
				setupRowsViews();
			}else{
				// A View can have only one parent, so the cached root is detached from its old
				// parent before being returned for the new container.
				if (rootView.getParent() != null) {
					((ViewGroup)rootView.getParent()).removeView(rootView);
				}
			}
		}
		return rootView;
	}
	
	/**
	 * Binds every row's value TextView and slice field; onResume and displayData use these fields
	 * and rely on this having run.
	 */
	private void setupRowsViews(){
		setupDateLayout();
		setupPFLayout();
		setupFEVLayout();
		setupOximetryLayout();
		setupSymptomsLayout();
		setupTriggersLayout();
		setupMedicationLayout(); 
		setupNotesLayout();
	}
	
	/**
	 * The notes layout is kept in a field so onResume can hide the row; rows that are never hidden
	 * discard the returned layout.
	 */
	private void setupNotesLayout(){
		notesLayout = initializeRowLayout(R.id.enter_data_notes,  R.id.enter_data_notes_description,
				"Notes");
		notesText = (TextView)rootView.findViewById(R.id.enter_data_notes_value);
	}
	
	private void setupMedicationLayout(){
		initializeRowLayout(R.id.enter_data_medications,  R.id.enter_data_medications_description,
				"Medications");
		medicationsText = (TextView)rootView.findViewById(R.id.enter_data_medications_value);
	}
	
	private void setupTriggersLayout(){
		initializeRowLayout(R.id.enter_data_triggers,  R.id.enter_data_triggers_description,
				"Triggers");
		triggersText = (TextView)rootView.findViewById(R.id.enter_data_triggers_value);
	}
	
	private void setupSymptomsLayout(){
		initializeRowLayout(R.id.enter_data_symptoms,  R.id.enter_data_symptoms_description,
				"Symptoms");
		symptomsText = (TextView)rootView.findViewById(R.id.enter_data_symptoms_value);
		symptomsSlice = (Slice) rootView.findViewById(R.id.enter_data_symptoms_slice);
	}
	
	private void setupOximetryLayout(){
		oximetryLayout = initializeRowLayout(R.id.enter_data_oximetry,  R.id.enter_data_oximetry_description,
				"Oximetry");
		oximetryText = (TextView)rootView.findViewById(R.id.enter_data_oximetry_value);
		oximetrySlice = (Slice) rootView.findViewById(R.id.enter_data_oximetry_slice);
	}
	
	private void setupFEVLayout(){
		fevLayout = initializeRowLayout(R.id.enter_data_fev,  R.id.enter_data_fev_description,
				"FEV-1");
		fevText = (TextView)rootView.findViewById(R.id.enter_data_fev_value);
		fevSlice = (Slice) rootView.findViewById(R.id.enter_data_fev_slice);
	}
	
	private void setupPFLayout(){
		initializeRowLayout(R.id.enter_data_peak_flow,  R.id.enter_data_peak_flow_description,
				"Peak Flow");
		pfText = (TextView)rootView.findViewById(R.id.enter_data_peak_flow_value);
		pfSlice = (Slice) rootView.findViewById(R.id.enter_data_peak_flow_slice);
	}
	
	private void setupDateLayout() {
		initializeRowLayout(R.id.enter_data_date,  R.id.enter_data_date_description,
				"Date");
		dateText = (TextView)rootView.findViewById(R.id.enter_data_date_value);
	}
	
	/**
	 * Finds the row container, makes this fragment its click listener, and labels it with the
	 * localized text for the given key, for example "Notes". It returns the row so optional rows
	 * can be shown or hidden later.
	 */
	private ViewGroup initializeRowLayout(int enter_data_row_layout_id, int enter_data_row_description_id, String descriptionLocalizationKey) {
		ViewGroup layout = (ViewGroup)rootView.findViewById(enter_data_row_layout_id);
		layout.setOnClickListener(this);
		final TextView description = (TextView) rootView.findViewById(enter_data_row_description_id);
		description.setText(Lang.localizedStringForKey(descriptionLocalizationKey));
		return layout;
	}
	
	/**
	 * Refreshes the top bar first, then opens the medication picker if the fragment was created
	 * with that action. displayData runs last so the rows show the values the picker delegates
	 * wrote into record.
	 */
	public void onStart(){
		super.onStart();
		updateTopPanel();
		if (currentAction != null && currentAction.equals(ACTION_OPEN_MEDICATIONS)) {
			currentAction = null;
			showMedicationFragment();
		}
		displayData();
	}
	
	private void updateUserNameField(){
		if (getActivity() != null && getActivity() instanceof TabHostActivity) {
			TabHostActivity activity = (TabHostActivity)getActivity();
			activity.updateUsername();
		}
	}
	
	/**
	 * Both nav buttons are restyled and rebound on each refresh, since the activity's buttons are
	 * shared with other screens.
	 */
	private void updateTopButtons(){
		if (getActivity() != null) {
			TabHostActivity activity = (TabHostActivity)getActivity();
			updateLeftNavButton(activity);
			updateRightNavButton(activity);
		}
	}
	
	private void updateRightNavButton(TabHostActivity activity){
		updateNavButton(activity.rightNavBarButton, Lang.localizedStringForKey("Save"));
	}
	
	/**
	 * A new record offers "Change user"; an edited record offers "Cancel". onClick gives the same
	 * button id the matching meaning based on editMode.
	 */
	private void updateLeftNavButton(TabHostActivity activity){
		activity.setSecondaryButtonStyleForButton(activity.leftNavBarButton);
		if (!editMode) {
			updateNavButton(activity.leftNavBarButton, Lang.localizedStringForKey("Change user"));
		}else{
			updateNavButton(activity.leftNavBarButton, Lang.localizedStringForKey("Cancel"));
		}
	}
	
	/**
	 * Binds the button to this fragment, which handles it in onClick by navigationButtonRight or
	 * navigationButtonLeft id.
	 */
	private void updateNavButton(Button button, String text){
		button.setText(text);
		button.setOnClickListener(this);
		button.setEnabled(true);
		button.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns without touching the rows when there is no record or no user, because PeakFlowColor
	 * is built from the user. A numeric value counts as set only when above zero. For example,
	 * peakFlow 350 shows "350" and a slice colored by pfColor.color(350), while 0 clears the text
	 * and hides the slice.
	 */
	private void displayData(){
		if (this.record == null) {
			return;
		}
		
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		if (model.user == null) {
			return;
		}
		PeakFlowColor pfColor = new PeakFlowColor(model.user);
		
		if (record.peakFlow > 0) {
			pfText.setText(String.valueOf(record.peakFlow));
			pfSlice.setVisibility(View.VISIBLE);
			pfSlice.setSliceColor(pfColor.color(record.peakFlow));
		}else{
			pfText.setText("");
			pfSlice.setVisibility(View.GONE);
		}
		if (record.fev1 > 0) {
			fevText.setText(String.valueOf(record.fev1));
			fevSlice.setVisibility(View.VISIBLE);
			fevSlice.setSliceColor(pfColor.colorFev(record.fev1));
		}else{
			fevText.setText("");
			fevSlice.setVisibility(View.GONE);
		}
		
		if (record.medications != null && record.medications.size() > 0) {
			updateMedicationsText();
		}else{
			medicationsText.setText("");
		}
		
		if (record.notes != null && record.notes.length() > 0) {
			notesText.setText(record.notes);
		}else{
			notesText.setText("");
		}
		
		if (record.oximetry > 0) {
			oximetryText.setText(String.valueOf(record.oximetry));
			oximetrySlice.setVisibility(View.VISIBLE);
			oximetrySlice.setSliceColor(pfColor.colorOximetry(record.oximetry));
		}else{
			oximetryText.setText("");
			oximetrySlice.setVisibility(View.GONE);
		}
		
		if (record.triggers != null && record.triggers.size() > 0) {
			updateTriggersText();
		}else{
			triggersText.setText("");
		}
		
		// The slice color is worked out from the whole symptom list, while the text shows only the
		// first symptom.
		if (record.symptoms != null && record.symptoms.size() > 0) {
			updateSymptomsText();
			symptomsSlice.setVisibility(View.VISIBLE);
			symptomsSlice.setSliceColor(pfColor.colorSymptoms(record.symptoms));			
		}else{
			symptomsText.setText("");
			symptomsSlice.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The date text is refreshed on every resume, which also picks up a date chosen in the date
	 * picker.
	 */
	public void onResume(){
		super.onResume();
		dateText.setText(Utils.formatDateWithTime(record.date));	
		MDUser user = MDModel.getInstance(AppClass.applicationContext).user;	
		// Without a user (TabHostActivity has asked for the first-start view) row visibility is
		// left untouched.
		if (user != null) {
			
			if (user.fev1Enabled) {
				fevLayout.setVisibility(View.VISIBLE);
			}else{
				fevLayout.setVisibility(View.GONE);
			}
			
			// The notes toggle also shows or hides the divider line above the notes row.
			if (user.notesEnabled) {
				notesLayout.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.medicationDividerLine).setVisibility(View.VISIBLE);
			}else{
				notesLayout.setVisibility(View.GONE);
				rootView.findViewById(R.id.medicationDividerLine).setVisibility(View.GONE);
			}
			
			if (user.oximetryEnabled) {
				oximetryLayout.setVisibility(View.VISIBLE);
			}else{
				oximetryLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Each medication name is used as a localization key, and the names are joined with "; ". For
	 * example, A and B give "A; B", and an empty list gives "".
	 */
	private void updateMedicationsText(){
		String caption = "";
		for (MDMedication medication : record.medications) {
			String str = Lang.localizedStringForKey(medication.name);
			if (caption.length() > 0) {
				caption += "; " + str;
			}else{
				caption += str;
			}
		}
		medicationsText.setText(caption);
	}
	
	/**
	 * Same pattern as medications, but joined with ", ".
	 */
	private void updateTriggersText(){
		String caption = "";
		for (String trigger : record.triggers) {
			String str = Lang.localizedStringForKey(trigger);
			if (caption.length() > 0) {
				caption += ", " + str;
			}else{
				caption += str;
			}
		}
		triggersText.setText(caption);
	}
	
	/**
	 * Only the first symptom's localized name is shown; an empty list leaves the caption empty.
	 */
	private void updateSymptomsText(){
		String caption = "";
		if (record.symptoms.size() > 0) {
			caption = Lang.localizedStringForKey(this.record.symptoms.get(0));
		}
		
		symptomsText.setText(caption);
	}
	
	/**
	 * Used for the ACTION_OPEN_MEDICATIONS start. The picker is seeded with the merged green-zone
	 * list, and its result is filtered through getNewMedications. Unlike the row-click variant, it
	 * refreshes the caption at once.
	 */
	private void showMedicationFragment(){
		Fragment medicationSelectionPickerFrag = new MedicationSelectionFragment(mergeMedications(), new MedicationSelectionDelegate() {
			
			@Override
			public void medicationsSelected(List<MDMedication> value) {
				record.medications = getNewMedications(value);
				updateMedicationsText();
			}
		});
		showPickerFragment(medicationSelectionPickerFrag, "PICKER");
	}

	/**
	 * In edit mode the record under edit is kept. Otherwise a draft held by the model is restored
	 * only if it is from today; any other draft, or no draft, gives a fresh record with the user's
	 * height.
	 */
	@Override
	public void reloadData() {
		Log.d("Reload data", "called");
		TabHostActivity activity = (TabHostActivity)getActivity();
		if (activity != null) {
			activity.updateUsername();
		}
		if (!editMode) {
			MDModel model = MDModel.getInstance(AppClass.applicationContext);
			MDRecord savedRecord = model.dataEntryRecord(AppClass.applicationContext);
			
			// For example, a draft dated yesterday fails isSameDay and is replaced by a new
			// record.
			if (savedRecord == null || !MDModel.isSameDay(new Date(), savedRecord.date)) {
				savedRecord = new MDRecord();
				savedRecord.height = model.user.height;
			}else{
				// The user is told when today's unsaved draft has been restored.
				DialogUtils.createOkAlertDialog(this.getActivity(), "Unsaved record detected!").show();
			}

			record = savedRecord;
			// Only the medications caption is refreshed here.
			updateMedicationsText();
		}
	}
	
	/**
	 * Each picker gets the current record value and a delegate that writes the chosen value back
	 * into record. The picker is pushed through the activity under the tag given.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.navigationButtonRight){
			FlurryAgent.logEvent("SAVE_RECORD_BUTTON_CLICK");
			saveRecord();
		}else if(v.getId() == R.id.navigationButtonLeft){
			// For a new record, opens the change-user screen. In edit mode, pops back without
			// saving, so the edits in record are dropped.
			if (!editMode) {
				((TabHostActivity)getActivity()).showFragmentAnimated(new ChangeUserFragment(), "CHANGE_USER");
			}else{
				getFragmentManager().popBackStack();
			}
		}else if (v.getId() == R.id.enter_data_date) {
			Fragment changeDateFragment = new DatePickerFragment(this.record.date, new DatePickerDelegate() {
				
				@Override
				public void dateSelected(Date value) {
					record.date = value;
				}
			}, false, true);
			
			showPickerFragment(changeDateFragment, PickerHelper.DOB_PICKER_TAG);
		}else if(v.getId() == R.id.enter_data_fev){
			Fragment fevPickerFrag = new FEVPickerFragment(record.fev1, new FEVPickerDelegate() {
				
				@Override
				public void fevSelected(float value) {
					record.fev1 = value;
				}
			}, false, false);
			showPickerFragment(fevPickerFrag, PickerHelper.FEV_PICKER_TAG);
		}else if(v.getId() == R.id.enter_data_medications){
			// This delegate does not refresh the caption; the new list shows on the next
			// displayData.
			Fragment medicationSelectionPickerFrag = new MedicationSelectionFragment(mergeMedications(), new MedicationSelectionDelegate() {
				
				@Override
				public void medicationsSelected(List<MDMedication> value) {
					record.medications = getNewMedications(value);					
				}
			});
			showPickerFragment(medicationSelectionPickerFrag, "PICKER");
		}else if(v.getId() == R.id.enter_data_notes){
			Fragment notesFrag = new NotesFragment(record.notes, new NotesDelegate() {
				
				@Override
				public void noteSelected(String noteValue) {
					record.notes = noteValue;
				}
			}, false);
			showPickerFragment(notesFrag, "PICKER");
		}else if(v.getId() == R.id.enter_data_oximetry){
			Fragment oximetryPickerFrag = new OximetryPickerFragment(record.oximetry, new OximetryPickerDelegate() {
				
				@Override
				public void oximetrySelected(int value) {
					record.oximetry = value;
				}
			});
			showPickerFragment(oximetryPickerFrag, PickerHelper.OXIMETRY_PICKER_TAG);
		}else if(v.getId() == R.id.enter_data_peak_flow){
			Fragment pfPickerFrag = new PeakFlowPickerFragment(record.peakFlow, new PFPickerDelegate() {
				
				@Override
				public void pfSelected(int value) {
					record.peakFlow = value;
				}
			}, false, false);
			
			showPickerFragment(pfPickerFrag, PickerHelper.PF_PICKER_TAG);
		}else if(v.getId() == R.id.enter_data_symptoms){
			Fragment symptomsPickerFrag = new SymptomPickerFragment(record.symptoms, new SymptomPickerDelegate() {
				
				@Override
				public void symptomsSelected(List<String> value) {
					record.symptoms = value;
				}
			}, false);
			
			showPickerFragment(symptomsPickerFrag, PickerHelper.SYMPTOM_PICKER_TAG);
		}else if(v.getId() == R.id.enter_data_triggers){
			// The cast requires record.triggers to be an ArrayList (or null), otherwise a
			// ClassCastException is thrown here.
			Fragment triggersPickerFrag = new TriggersPickerFragment((ArrayList<String>) record.triggers, new TriggersPickerDelegate() {
				
				@Override
				public void triggersSelected(ArrayList<String> value) {
					record.triggers = value;					
				}
			}, false);
			
			showPickerFragment(triggersPickerFrag, "PICKER");
		}		
	}
	
	/**
	 * A record needs at least one of FEV-1, peak flow, symptoms or a medication; oximetry or notes
	 * alone are refused. record.medications is dereferenced, so it must not be null.
	 */
	private void saveRecord() {
		List<MDMedication> newMeds = record.medications;
		if (record.isSetFev1() == false && record.isSetPeakflow() == false && record.isSetSymptoms() == false && newMeds.size() == 0) {
			DialogUtils.createOkAlertDialog(this.getActivity(), Lang.localizedStringForKey("Please select peak flow, fev1, medication or symptoms")).show();
		}else{
			// In edit mode the existing record is overwritten; on APIException an error dialog is
			// shown and the method returns before syncing.
			if (editMode) {
				try {
					MDModel.getInstance(AppClass.applicationContext).saveRecord(record);
				} catch (APIException e) {
					Log.e("error", "when saving record");
					e.printStackTrace();
					DialogUtils.createOkAlertDialog(this.getActivity(), Lang.localizedStringForKey("Error occured")).show();
					return;
				}
			}else{
				// maxPf is stamped onto the new record. The prompt appears only when that value
				// equals the user's stored maxPef, that maxPef is positive, and the entered peak
				// flow is higher. For example, maxPef 400, maxPF() 400 and peakFlow 450 offer 450
				// as the new highest value.
				PeakFlowColor pfColor = new PeakFlowColor(MDModel.getInstance(AppClass.applicationContext).user);
				record.maxPf = pfColor.maxPF();
				if (record.maxPf == MDModel.getInstance(AppClass.applicationContext).user.maxPef 
						&& MDModel.getInstance(AppClass.applicationContext).user.maxPef > 0 &&
						record.peakFlow > record.maxPf) {
					// Captured in a final local for the anonymous delegate, because record is
					// replaced by a fresh one after the sync.
					final int newMaxPef = record.peakFlow;
					DialogUtils
							.createActionAlertDialog(
									this.getActivity(),
									Lang.localizedStringForKey("This peak flow is above your Highest Peak Flow. Make it your new Highest Peak Flow?"),
									Lang.localizedStringForKey("Set Maximum"),
									new ActionDialogDelegate() {
										
										@Override
										public void cancelButtonPressed() {
											
										}
										
										@Override
										public void actionButtonPressed() {
											// The dialog does not block, so the record is added
											// and synced first; accepting later saves the user's
											// new maxPef and starts another sync.
											try {
												MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
												user.maxPef = newMaxPef;
												MDModel.getInstance(AppClass.applicationContext).saveUser(user);
												syncRecord();
											} catch (APIException e) {
												Log.e("error", "when saving record");
												e.printStackTrace();
											}
										}
									}).show();
				}
				
				// The stored medications become the merged green-zone list, so every green
				// medication is saved, including those with zero doses.
				record.medications = mergeMedications();
				try {
					MDModel.getInstance(AppClass.applicationContext).addRecord(record);
				} catch (APIException e) {
					Log.e("add record", "error");
					e.printStackTrace();
					DialogUtils.createOkAlertDialog(this.getActivity(), Lang.localizedStringForKey("Error occured")).show();
					return;
				}
				
			}
			// Reached only when the save or add succeeded.
			syncRecord();
		}
	}
	
	/**
	 * Builds one entry per GREEN medication of the user, in the user's order. An entry of the same
	 * name in the record is reused; otherwise the user's medication is copied with zero doses.
	 * Non-green medications, and record entries missing from the user's green list, are left out.
	 * For example, green A and B, record A=2, and B=1 earlier that day give [A=2, B=1].
	 */
	private ArrayList<MDMedication> mergeMedications() {
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		ArrayList<MDMedication> array = new ArrayList<MDMedication>();
		if (model.user == null || model.user.medications == null) {
			return array;
		}
		for (MDMedication medication : model.user.medications) {
			if (medication.medicationZone == MedicationZone.GREEN) {
				MDMedication med = null;
				for (MDMedication m : record.medications) {
					if (m != null && m.name.equals(medication.name)) {
						med = m;
						break;
					}
				}
				
				if (med == null) {					
					med = medication.copy();
					// copy() may return null, so the dose is only adjusted when the copy exists.
					if (med != null) {
						med.dosesTaken = 0;
						
						List<MDMedication> sameDayMedications = getSameDayMedications();
						if (sameDayMedications.size() > 0) {
							for (MDMedication m : sameDayMedications) {
								if (m.name.equals(med.name)) {
									// As-needed medications keep zero doses rather than inheriting
									// the day's count.
									if (!med.takenAsNeededSet) {
									med.dosesTaken = m.dosesTaken;										
									}
									break;
								}
							}
						}
					}
				}
				
				array.add(med);
			}
		}
		
		return array;
		
	}
	
	// Highest doses taken per medication across the records of the current record's day
	private List<MDMedication> getSameDayMedications(){
		// Takes the first day group whose last record shares the current record's day, so each
		// group is expected to hold records of a single day. With no match, the list stays empty
		// and no medications are returned.
		List<MDRecord> recordsSameDay = new ArrayList<MDRecord>();
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		for (List<MDRecord> dayRecords : model.recordsByDate) {				
			if (dayRecords.size() == 0) {
				continue;
			}
			MDRecord rec = dayRecords.get(dayRecords.size() - 1);
			if (MDModel.isSameDay(rec.date, record.date)) {
				recordsSameDay = dayRecords;
				break;
			}
		}
		
		// Merges by name, keeping the highest dosesTaken. For example, records with A=1 and A=3
		// give A=3. The first occurrence is copied, so raising its count does not change the
		// stored records.
		ArrayList<MDMedication> mergedSameDayMedications = new ArrayList<MDMedication>();
		for (MDRecord rec : recordsSameDay) { 
			for (MDMedication takenMed : rec.medications) {
				boolean medFound = false;
				for (MDMedication mergedMed : mergedSameDayMedications) {
					if (takenMed.name.equals(mergedMed.name)) {
						medFound = true;
						
						if (takenMed.dosesTaken > mergedMed.dosesTaken) {
							mergedMed.dosesTaken = takenMed.dosesTaken;
						}
						break;
					}
				}
				
				if (!medFound) {
					mergedSameDayMedications.add(takenMed.copy());
				}
			}
		}
		
		return mergedSameDayMedications;
	}
	
	/**
	 * The user is marked dirty and saved before syncing; a save failure is only printed, and the
	 * sync still runs. The progress gate stays up until the sync callback hides it, and skipping
	 * it does nothing.
	 */
	private void syncRecord(){
		
		try {
			MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
			user.dirty = true;
			MDModel.getInstance(AppClass.applicationContext).saveUser(user);
		} catch (APIException e1) {
			e1.printStackTrace();
		}
		((TabHostActivity)getActivity()).showProgressGate(new ProgressGateDelegate() {
			
			@Override
			public void skipPressed() {
				
			}
		});
		MDModel.getInstance(AppClass.applicationContext).sync(new OperationCallback() {
			
			// The cancelled and exception arguments are not checked, so this runs after every
			// sync. The zone checks read this.record, so they must be computed before the record
			// is replaced below.
			public void operationCompleted(boolean cancelled, APIException exception) {
				if (getActivity() instanceof TabHostActivity) {
					((TabHostActivity)getActivity()).hideProgressGate();
				}				
				
				MDModel model = MDModel.getInstance(AppClass.applicationContext);
				MDUser user = model.user;
				// Offer to start the plan when plan items exist, the plan is inactive (stage below
				// 0) and the record is yellow.
				boolean askToEnableActionPlan = user.actionPlanItems != null && user.actionPlanItems.size() > 0 && user.actionPlanStage < 0 &&				
						currentRecordIsYellow();
				
				// Offer to stop the plan when plan items exist, the plan is active (stage 0 or
				// more) and the record is green.
				boolean askToDisableActionPlan = user.actionPlanItems != null && user.actionPlanItems.size() > 0 && user.actionPlanStage >= 0 && currentRecordIsGreen();
					
						
				// Warn only users with no action plan items whose record is yellow.
				boolean tellBadAsthmaControlWarning = ((user.actionPlanItems == null || user.actionPlanItems.size() == 0) && !currentRecordIsGreen() && currentRecordIsYellow());
				boolean currentRecordIsRed = currentRecordIsRed();
				model.dataEntryRecordChanged(null);
				// After the flags are taken, a fresh record with the user's height replaces the
				// saved one, and the rows and date are repainted.
				record = new MDRecord();
				record.height = model.user.height;
				
				displayData();
				dateText.setText(Utils.formatDateWithTime(record.date));
				// Only one dialog is shown, chosen in this order: enable plan, disable plan,
				// control warning, red record, then plain confirmation.
				if (getActivity() == null) {
					// No activity to show a dialog in.
				}else if (askToEnableActionPlan) {
					DialogUtils
					.createActionAlertDialog(
							getActivity(),
							Lang.localizedStringForKey("Start Asthma Action Plan?"),
							Lang.localizedStringForKey("Yes"),
							Lang.localizedStringForKey("No"),
							new ActionDialogDelegate() {
								
								@Override
								public void cancelButtonPressed() {
									
								}
								
								@Override
								public void actionButtonPressed() {
									try {
										MDModel model = MDModel.getInstance(AppClass.applicationContext);
										MDUser user = model.user;
										// Resets the plan items for the YELLOW zone and sets stage
										// 2, then moves to the action plan tab.
										user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
										user.actionPlanStage = 2;
										model.saveUser(user);
										
										((TabHostActivity)getActivity()).switchToActionPlanTab();
									} catch (APIException e) {
										Log.e("error", "when saving record");
										e.printStackTrace();
									}
								}
							}).show();
				}else if (askToDisableActionPlan) {
					DialogUtils
					.createActionAlertDialog(
							getActivity(),
							Lang.localizedStringForKey("Disable action plan?"),
							Lang.localizedStringForKey("Yes"),
							Lang.localizedStringForKey("No"),
							new ActionDialogDelegate() {
								
								@Override
								public void cancelButtonPressed() {
									
								}
								
								@Override
								public void actionButtonPressed() {
									try {
										MDModel model = MDModel.getInstance(AppClass.applicationContext);
										MDUser user = model.user;
										user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
										// Stage -1 marks the plan inactive, so a later yellow
										// record can offer to start it again.
										user.actionPlanStage = -1;
										model.saveUser(user);
									} catch (APIException e) {
										Log.e("error", "when saving record");
										e.printStackTrace();
									}
								}
							}).show();
				}else if (tellBadAsthmaControlWarning) {
					DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("It seems that your asthma is not well controlled, please contact your healthcare provider.")).show();
				}else if (currentRecordIsRed) {
					DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("It seems that your asthma is critical, please contact your healthcare provider.")).show();
				}else{
					DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Record is saved")).show();
				}
				
				// Resets the in-memory doses of green as-needed medications on the user's list to
				// zero; nothing is saved here.
				for (MDMedication med : user.medications) {
					if (med.medicationZone == MedicationZone.GREEN && med.takenAsNeededSet) {
						med.dosesTaken = 0;
					}
				}				
				
				// In edit mode the fragment leaves once the sync has finished.
				if (editMode && getFragmentManager() != null) {
					getFragmentManager().popBackStack();
				}
			}
		});
	}
	
	/**
	 * Each check builds a PeakFlowColor from the current user and classifies the current record.
	 */
	private boolean currentRecordIsYellow(){
		PeakFlowColor pfColor = new PeakFlowColor(MDModel.getInstance(AppClass.applicationContext).user);
		return pfColor.isRecordYellow(this.record);
	}
	
	private boolean currentRecordIsGreen(){
		PeakFlowColor pfColor = new PeakFlowColor(MDModel.getInstance(AppClass.applicationContext).user);
		return pfColor.isRecordGreen(this.record);
	}
	
	private boolean currentRecordIsRed(){
		PeakFlowColor pfColor = new PeakFlowColor(MDModel.getInstance(AppClass.applicationContext).user);
		return pfColor.isRecordRed(this.record);
	}
	
	/**
	 * Keeps a picked medication only if its doses exceed the day's highest for that name, or if it
	 * has no same-day entry and doses above zero, or if it is as-needed with doses above zero. For
	 * example, with A=2 already taken that day, picking A=2 drops it, while A=3, or as-needed A=1,
	 * keeps it.
	 */
	private List<MDMedication> getNewMedications(List<MDMedication> medications) {
		List<MDMedication> mergedSameDayMedications = getSameDayMedications();
		List<MDMedication> newMedications = new ArrayList<MDMedication>();
		
		for (int i = 0; i < medications.size(); i++) {
			MDMedication newMed = medications.get(i);
			MDMedication oldMed = null;
			
			if (mergedSameDayMedications.size() == 0) {
				
				if (newMed.dosesTaken > 0) {
					newMedications.add(newMed);
				}
				
			}else{								
				for (MDMedication m : mergedSameDayMedications) {
					if (m.name.equals(newMed.name)) {
						oldMed = m;
						break;
					}
				}
				
				if (oldMed == null) {
					if (newMed.dosesTaken > 0) {
						newMedications.add(newMed);
					}
				}else{						
					
					if (newMed.dosesTaken > oldMed.dosesTaken || (newMed.takenAsNeededSet && newMed.dosesTaken > 0)) {
						newMedications.add(newMed);
					}
				}
			}

		}
		
		return newMedications;
	}
	
	/**
	 * Hands the picker to the host activity, so the fragment must be attached to a
	 * TabHostActivity.
	 */
	public void showPickerFragment(Fragment fragment, String key){
		((TabHostActivity)getActivity()).showFragmentAnimated(fragment, key);
	}
	
	/**
	 * Replaces the frame container with slide animations and adds the step to the back stack under
	 * key, so back returns here.
	 */
	public void showFragmentAnimated(Fragment frag, String key) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
		ft.replace(R.id.frameContainer, frag, key)
		.addToBackStack(key);
		ft.commit();
	}


	/**
	 * Refreshes the user name and both navigation buttons.
	 */
	@Override
	protected void updateTopPanel() {
		updateUserNameField();
		updateTopButtons();
	}
}
