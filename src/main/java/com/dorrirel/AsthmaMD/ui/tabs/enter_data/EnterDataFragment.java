/*
 * Shows and edits one asthma diary record: peak flow, FEV-1, oximetry, symptoms, triggers,
 * medications, notes and date. The record itself lives in the host activity and is reached through
 * IRecordEditor. Each row is a clickable layout that opens a picker fragment through the host
 * activity, and onResume re-reads the record editor to refill the row texts and colored slices.
 * Saving runs the activity's update or add task. Its callback picks one follow-up dialog from the
 * record's zone and the user's action plan, resets some medication dose counts, then either leaves
 * or starts a blank record, and finally starts a sync. The host must be a TabHostActivity that
 * also implements INavigationBarController, because onAttach casts the activity to both.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.formulas.UserMeasurementsColor;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.ui.ChangeUserFragment;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.customViews.Slice;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;
import com.dorrirel.AsthmaMD.ui.interfaces.IRecordEditor;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.Date;
import java.util.List;

/**
 * Works in two modes chosen by editMode. In edit mode it changes an existing record, shows the
 * delete button and navigates back; otherwise it enters a new record, hides the delete button and
 * shows the user icon and name in the toolbar.
 */
public class EnterDataFragment extends AsthmamdFragment implements View.OnClickListener {
    /**
     * Argument key for an optional one-shot action; only the value ACTION_OPEN_MEDICATIONS has an
     * effect, making onStart open the medication picker once.
     */
    public static final String ARG_ACTION = "ACTION";
    /**
     * Used as the key both in the creation arguments and in the saved instance state, so readData
     * can look it up the same way from either source.
     */
    private static final String EDIT_MODE = "EDIT_MODE";
    public static String ACTION_OPEN_MEDICATIONS = "action_open_medication";
    /**
     * Copied from the arguments in readData and set to null in onStart once the action has run.
     */
    private String currentAction;
    /**
     * The host activity, which owns the record being shown; every display, picker and save step
     * reads the current record from here.
     */
    private IRecordEditor recordEditor;
    /**
     * Also the host activity; updateTopPanel drives the toolbar through it.
     */
    private INavigationBarController navigationBarController;
    private boolean editMode;


    private ViewGroup fevLayout;
    private ViewGroup notesLayout;
    private ViewGroup oximetryLayout;
    private View rootView;
    private Slice pfSlice;
    private Slice fevSlice;
    private TextView notesText;
    private TextView medicationsText;
    private Slice oximetrySlice;
    private TextView pfText;
    private TextView fevText;
    private TextView dateText;
    private View deleteButton;
    private TextView oximetryText;
    private Slice symptomsSlice;
    private TextView symptomsText;
    private TextView triggersText;

    /**
     * When action is null no ARG_ACTION entry is stored, so readData leaves currentAction null and
     * onStart starts no picker.
     */
    public static EnterDataFragment getInstance(boolean editMode, String action) {
        EnterDataFragment fragment = new EnterDataFragment();
        Bundle args = new Bundle();
        args.putBoolean(EDIT_MODE, editMode);

        if (action != null) {
            args.putString(ARG_ACTION, action);
        }

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The field type is IRecordEditor but the cast is to TabHostActivity, so TabHostActivity
        // must implement that interface. Any other host activity fails here with a
        // ClassCastException.
        recordEditor = (TabHostActivity) activity;
        navigationBarController = (INavigationBarController) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up right after inflation so the fields are set before onResume and the
        // display methods touch them.
        rootView = inflater.inflate(R.layout.enter_data, container, false);
        setupRowsViews();
        setHasOptionsMenu(true);
        readData(savedInstanceState);
        // Runs after onAttach has set recordEditor, and passes the current user's height into the
        // edited record when a user exists.
        setupUserHeight();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the mode survives recreation; currentAction is not written here.
        outState.putBoolean(EDIT_MODE, editMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Saved state wins over arguments, so after recreation the arguments are not read again and a
     * consumed action cannot come back through them.
     */
    private void readData(Bundle savedInstanceState) {
        //if fragment was destroyed because of memory then we can get edit mode from saved state, else we can get from custom arguments
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(EDIT_MODE);
        } else {
            editMode = getArguments().getBoolean(EDIT_MODE);
            if (getArguments().getString(ARG_ACTION) != null) {
                currentAction = getArguments().getString(ARG_ACTION);
                // Replacing the action with an empty string, instead of leaving it, means a later
                // view creation without saved state reads "" and never equals
                // ACTION_OPEN_MEDICATIONS, so the medication picker opens only once.
                getArguments().putString(ARG_ACTION, "");
            }
        }

    }

    private void setupUserHeight() {
        MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
        if (user != null) {
            recordEditor.setHeight(user.height);
        }
    }

    /**
     * Each setup method stores the views that later code needs. Only the FEV, oximetry and notes
     * rows keep their layout, because user settings toggle their visibility.
     */
    private void setupRowsViews() {
        setupDateLayout();
        setupPFLayout();
        setupFEVLayout();
        setupOximetryLayout();
        setupSymptomsLayout();
        setupTriggersLayout();
        setupMedicationLayout();
        setupNotesLayout();
        setupDeleteButton();
    }

    /**
     * Clicks on the delete button reach onClick like every row click.
     */
    private void setupDeleteButton() {
        deleteButton = rootView.findViewById(R.id.delete_record);
        deleteButton.setOnClickListener(this);
    }

    private void setupNotesLayout() {
        notesLayout = initializeRowLayout(R.id.enter_data_notes, R.id.enter_data_notes_description, "Notes");
        notesText = (TextView) rootView.findViewById(R.id.enter_data_notes_value);
    }

    private void setupMedicationLayout() {
        initializeRowLayout(R.id.enter_data_medications, R.id.enter_data_medications_description, "Medications");
        medicationsText = (TextView) rootView.findViewById(R.id.enter_data_medications_value);
    }

    private void setupTriggersLayout() {
        initializeRowLayout(R.id.enter_data_triggers, R.id.enter_data_triggers_description, "Triggers");
        triggersText = (TextView) rootView.findViewById(R.id.enter_data_triggers_value);
    }

    private void setupSymptomsLayout() {
        initializeRowLayout(R.id.enter_data_symptoms, R.id.enter_data_symptoms_description, "Symptoms");
        symptomsText = (TextView) rootView.findViewById(R.id.enter_data_symptoms_value);
        symptomsSlice = (Slice) rootView.findViewById(R.id.enter_data_symptoms_slice);
    }

    private void setupOximetryLayout() {
        oximetryLayout = initializeRowLayout(R.id.enter_data_oximetry, R.id.enter_data_oximetry_description, "Oximetry");
        oximetryText = (TextView) rootView.findViewById(R.id.enter_data_oximetry_value);
        oximetrySlice = (Slice) rootView.findViewById(R.id.enter_data_oximetry_slice);
    }

    private void setupFEVLayout() {
        fevLayout = initializeRowLayout(R.id.enter_data_fev, R.id.enter_data_fev_description, "FEV-1");
        fevText = (TextView) rootView.findViewById(R.id.enter_data_fev_value);
        fevSlice = (Slice) rootView.findViewById(R.id.enter_data_fev_slice);
    }

    private void setupPFLayout() {
        initializeRowLayout(R.id.enter_data_peak_flow, R.id.enter_data_peak_flow_description, "Peak Flow");
        pfText = (TextView) rootView.findViewById(R.id.enter_data_peak_flow_value);
        pfSlice = (Slice) rootView.findViewById(R.id.enter_data_peak_flow_slice);
    }

    private void setupDateLayout() {
        initializeRowLayout(R.id.enter_data_date, R.id.enter_data_date_description, "Date");
        dateText = (TextView) rootView.findViewById(R.id.enter_data_date_value);
    }

    /**
     * Finds the row container, registers this fragment as its click listener so onClick can
     * dispatch by view id, and sets the row label from a localization key. The layout is returned
     * for rows whose visibility changes later.
     */
    private ViewGroup initializeRowLayout(int enter_data_row_layout_id, int enter_data_row_description_id, String descriptionLocalizationKey) {
        ViewGroup layout = (ViewGroup) rootView.findViewById(enter_data_row_layout_id);
        layout.setOnClickListener(this);
        TextView description = (TextView) rootView.findViewById(enter_data_row_description_id);
        description.setText(Lang.localizedStringForKey(descriptionLocalizationKey));
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs the screen event, then refreshes the toolbar for the current mode.
        FlurryAgent.logEvent("ENTER_DATA_SCREEN");
        updateTopPanel();
        // currentAction is cleared before the picker starts, so returning to this screen and
        // running onStart again does not reopen the medication picker.
        if (currentAction != null && currentAction.equals(ACTION_OPEN_MEDICATIONS)) {
            currentAction = null;
            startMedicationPicker();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the delete button in new-record mode; nothing in this class makes it visible
        // again, so in edit mode it keeps whatever visibility the layout gives it.
        if (!editMode) {
            deleteButton.setVisibility(View.GONE);
        }
        // The date row always shows the editor's date with time, even when every other field is
        // empty.
        dateText.setText(Utils.formatDateWithTime(recordEditor.getDate()));
        // Visibility is set before the values are filled, then the toolbar is refreshed again
        // because onResume can follow a picker that changed the toolbar.
        updateFieldsVisibility();
        displayData();
        updateTopPanel();
    }

    /**
     * With no current user the optional rows keep their current visibility and no setting is
     * applied.
     */
    private void updateFieldsVisibility() {
        final MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
        if (user != null) {
            updateFev1FieldVisibility(user);
            updateNoteFieldVisibility(user);
            updateOximteryFieldVisibility(user);
        }
    }

    private void updateOximteryFieldVisibility(MDUser user) {
        if (user.oximetryEnabled) {
            oximetryLayout.setVisibility(View.VISIBLE);
        } else {
            oximetryLayout.setVisibility(View.GONE);
        }
    }

    private void updateNoteFieldVisibility(MDUser user) {
        if (user.notesEnabled) {
            notesLayout.setVisibility(View.VISIBLE);
            // The divider line is shown or hidden together with the notes row.
            rootView.findViewById(R.id.medicationDividerLine).setVisibility(View.VISIBLE);
        } else {
            notesLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.medicationDividerLine).setVisibility(View.GONE);
        }
    }

    private void updateFev1FieldVisibility(@NonNull MDUser user) {
        if (user.fev1Enabled) {
            fevLayout.setVisibility(View.VISIBLE);
        } else {
            fevLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs only when a record editor and a user exist. Every display method either fills its row
     * or clears it, so values from an earlier record never stay visible after the record is
     * replaced.
     */
    private void displayData() {
        if (recordEditor != null) {
            final MDModel model = MDModel.getInstance(AppClass.applicationContext);
            if (model.user != null) {

                displayPeakFlowData();
                displayFev1Data();
                displayMedicationsData();
                displayNotesData();
                displayOximetryData();

                displayTriggersData();
                displaySymptomsDataf();
            }
        }
    }

    /**
     * Only the first symptom's localized name is shown as text, while the slice color is computed
     * from the whole symptom list. An empty or null list clears the text and hides the slice.
     */
    private void displaySymptomsDataf() {
        if (recordEditor.getSymptoms() != null && recordEditor.getSymptoms().size() > 0) {
            updateSymptomsText();
            symptomsSlice.setVisibility(View.VISIBLE);
            symptomsSlice.setSliceColor(UserMeasurementsColor.colorSymptoms(recordEditor.getSymptoms()));
        } else {
            symptomsText.setText("");
            symptomsSlice.setVisibility(View.GONE);
        }
    }

    private void displayTriggersData() {
        // A null or empty trigger list clears the row.
        if (recordEditor.getTriggers() != null && recordEditor.getTriggers().size() > 0) {
            updateTriggersText();
        } else {
            triggersText.setText("");
        }
    }

    private void displayOximetryData() {
        // A value of zero or less counts as not entered: the text is blanked and the slice hidden.
        // For example, oximetry 97 shows "97" and a slice colored by
        // UserMeasurementsColor.colorOximetry.
        if (recordEditor.getOximetry() > 0) {
            oximetryText.setText(String.valueOf(recordEditor.getOximetry()));
            oximetrySlice.setVisibility(View.VISIBLE);
            oximetrySlice.setSliceColor(UserMeasurementsColor.colorOximetry(recordEditor.getOximetry()));
        } else {
            oximetryText.setText("");
            oximetrySlice.setVisibility(View.GONE);
        }
    }

    private void displayNotesData() {
        if (recordEditor.getNotes() != null && recordEditor.getNotes().length() > 0) {
            notesText.setText(recordEditor.getNotes());
        } else {
            notesText.setText("");
        }
    }

    private void displayMedicationsData() {
        if (recordEditor.getMeds() != null && recordEditor.getMeds().size() > 0) {
            updateMedicationsText();
        } else {
            medicationsText.setText("");
        }
    }

    private void displayFev1Data() {
        // FEV-1 is colored against the current user through colorFev, so the same value can get a
        // different color for a different user.
        if (recordEditor.getFEV1() > 0) {
            fevText.setText(String.valueOf(recordEditor.getFEV1()));
            fevSlice.setVisibility(View.VISIBLE);
            fevSlice.setSliceColor(UserMeasurementsColor.colorFev(MDModel.getInstance(getActivity()).user, recordEditor.getFEV1()));
        } else {
            fevText.setText("");
            fevSlice.setVisibility(View.GONE);
        }
    }

    private void displayPeakFlowData() {
        // For example, a peak flow of 350 shows "350" with a slice colored by
        // UserMeasurementsColor.color for the current user; 0 clears the row.
        if (recordEditor.getPeakFlow() > 0) {
            pfText.setText(String.valueOf(recordEditor.getPeakFlow()));
            pfSlice.setVisibility(View.VISIBLE);
            pfSlice.setSliceColor(UserMeasurementsColor.color(MDModel.getInstance(getActivity()).user, recordEditor.getPeakFlow()));
        } else {
            pfText.setText("");
            pfSlice.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the localized medication names with "; ", for example two medications A and B become
     * "A; B". The separator is added only once the caption is non-empty.
     */
    private void updateMedicationsText() {
        String caption = "";
        for (MDMedication medication : recordEditor.getMeds()) {
            String localized = Lang.localizedStringForKey(medication.name);
            if (caption.length() > 0) {
                caption += "; " + localized;
            } else {
                caption += localized;
            }
        }
        medicationsText.setText(caption);
    }

    /**
     * Triggers are joined the same way but with ", ", for example "A, B".
     */
    private void updateTriggersText() {
        String caption = "";
        for (String trigger : recordEditor.getTriggers()) {
            String localized = Lang.localizedStringForKey(trigger);
            if (caption.length() > 0) {
                caption += ", " + localized;
            } else {
                caption += localized;
            }
        }
        triggersText.setText(caption);
    }

    /**
     * Shows only the first symptom's name; the other symptoms remain in the record but do not
     * appear in the row text.
     */
    private void updateSymptomsText() {
        String caption = "";
        if (recordEditor.getSymptoms().size() > 0) {
            caption = Lang.localizedStringForKey(recordEditor.getSymptoms().get(0));
        }
        symptomsText.setText(caption);
    }

    /**
     * Acts only in new-record mode. If the model holds a stored data-entry record dated today, a
     * warning is shown and the editor keeps its current record. Otherwise a fresh record carrying
     * the user's height replaces it. In both cases the medications row is then refreshed.
     */
    @Override
    public void reloadData() {
        Log.d("Reload data", "called");
        if (!editMode) {
            //Check if there is saved record
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            MDRecord savedRecord = model.dataEntryRecord(AppClass.applicationContext);
            if (savedRecord != null && MDModel.isSameDay(new Date(), savedRecord.date)) {
                DialogUtils.createOkAlertDialog(getActivity(), "Unsaved record detected!").show();
            } else {
                MDRecord newRecord = new MDRecord();
                newRecord.height = model.user.height;
                recordEditor.setRecord(newRecord);
            }

            updateMedicationsText();
        }
    }

    /**
     * Logs the same event for every click, then dispatches on the clicked view's id; ids that are
     * not listed do nothing.
     */
    @Override
    public void onClick(View view) {
        FlurryAgent.logEvent("SOME_DATA_IS_SET_UP_ON_ENTRY_DATA_SCREEN");
        if (view.getId() == R.id.enter_data_date) {
            startDatePicker();
        } else if (view.getId() == R.id.enter_data_fev) {
            startFevPicker();
        } else if (view.getId() == R.id.enter_data_medications) {
            startMedicationPicker();
        } else if (view.getId() == R.id.enter_data_notes) {
            startNotesPicker();
        } else if (view.getId() == R.id.enter_data_oximetry) {
            startOximetryPicker();
        } else if (view.getId() == R.id.enter_data_peak_flow) {
            startPeakFlowPicker();
        } else if (view.getId() == R.id.enter_data_symptoms) {
            startSymptomsPicker();
        } else if (view.getId() == R.id.enter_data_triggers) {
            startTriggerPicker();
        } else if (view.getId() == R.id.delete_record) {
            deleteRecordButtonPressed();
        }
    }

    /**
     * Asks for confirmation first. On confirm the editor deletes the record and it goes through
     * trySaveRecord without the field check in saveRecord. The save callback then skips the
     * follow-up dialogs if the record's deleted flag is set. Cancel does nothing.
     */
    private void deleteRecordButtonPressed() {
        FlurryAgent.logEvent("DELETE_BUTTON_PRESSED");
        ((TabHostActivity) getActivity()).showActionAlertDialog(getString(R.string.dialog_delete_record), getString(R.string.dialog_delete_record_confirm), getString(R.string.no), new DialogUtils.ActionDialogDelegate() {
            @Override
            public void actionButtonPressed() {
                recordEditor.deleteRecord();
                trySaveRecord();
            }

            @Override
            public void cancelButtonPressed() {
            }
        });

    }

    /**
     * Pickers are shown by the host activity. This screen refills its rows from the record editor
     * in onResume.
     */
    private void showPickerFragment(Fragment fragment) {
        ((TabHostActivity) getActivity()).showFragmentAnimated(fragment);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.enter_data_menu, menu);
    }

    /**
     * Save handles the save action. Home opens the change-user screen in new-record mode and goes
     * back in edit mode. Other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            FlurryAgent.logEvent("SAVE_RECORD_BUTTON_CLICK");
            saveRecord();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            if (!editMode) {
                ((TabHostActivity) getActivity()).showChangeUserFragment(new ChangeUserFragment());
                return true;
            } else {
                getActivity().onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void startDatePicker() {
        showPickerFragment(DatePickerFragment.getInstance(recordEditor.getDate()));
    }

    private void startFevPicker() {
        showPickerFragment(FEVEnterDataFragment.getInstance(recordEditor.getFEV1()));
    }

    private void startMedicationPicker() {
        // The picker receives the medication list that the model builds from the current record,
        // not only the record's own medications.
        final List<MDMedication> medications = MDModel.getInstance(AppClass.applicationContext).mergeMedications(recordEditor.getRecord());
        showPickerFragment(MedicationSelectionFragment.getInstance(medications));
    }

    private void startNotesPicker() {
        Fragment notesFragment = NotesFragment.getInstance(recordEditor.getNotes());
        showPickerFragment(notesFragment);
    }

    private void startOximetryPicker() {
        Fragment oximetryPickerFrag = OximetryPickerFragment.getInstance(recordEditor.getOximetry());
        showPickerFragment(oximetryPickerFrag);
    }

    private void startPeakFlowPicker() {
        Fragment peakFlowPickerFrag = PeakFlowEnterDataFragment.getInstance((recordEditor.getPeakFlow()));
        showPickerFragment(peakFlowPickerFrag);
    }

    private void startSymptomsPicker() {
        Fragment symptomsFragment = SymptomEnterDataFragment.getInstance(recordEditor.getSymptoms());
        showPickerFragment(symptomsFragment);
    }

    private void startTriggerPicker() {
        Fragment triggersPickerFrag = TriggersEnterDataFragment.getInstance(recordEditor.getTriggers());
        showPickerFragment(triggersPickerFrag);
    }

    /**
     * Refuses to save unless FEV-1, peak flow or symptoms are set on the record, or the editor has
     * at least one medication. For example, a record with only oximetry 97, notes or triggers
     * shows the prompt dialog and is not saved.
     */
    private void saveRecord() {
        final List<MDMedication> newMedications = recordEditor.getMeds();
        final TabHostActivity activity = (TabHostActivity) getActivity();

        // At least one of peak flow, FEV1, symptoms or medications must be entered before saving
        if (recordEditor.getRecord().isSetFev1() == false &&
                recordEditor.getRecord().isSetPeakflow() == false &&
                recordEditor.getRecord().isSetSymptoms() == false &&
                newMedications.size() == 0) {
            activity.showOkDialog(Lang.localizedStringForKey("Please select peak flow, fev1, medication or symptoms"));
            return;
        }

        trySaveRecord();
    }

    /**
     * The mode picks the task: edit mode updates the existing record, new-record mode adds one.
     * Both use the same callback, and delete also comes through here.
     */
    private void trySaveRecord() {
        final TabHostActivity activity = (TabHostActivity) getActivity();
        if (editMode) {
            activity.startSaveRecordTask(recordEditor.getRecord(), getSaveRecordCallback());
        } else {
            activity.tryAddNewRecordTask(recordEditor.getRecord(), getSaveRecordCallback());
        }
    }

    /**
     * Nothing happens unless the task succeeded and was not cancelled. For a record that is not
     * deleted, exactly one dialog is shown, and the first matching check wins: enable plan,
     * disable plan, red record, poor control, then plain confirmation. For example, a user with
     * plan items, stage -1 and a yellow record sees the enable prompt rather than "Record is
     * saved".
     */
    private OperationCallback getSaveRecordCallback() {
        return new OperationCallback() {
            @Override
            public void operationCompleted(boolean result, boolean cancelled, @Nullable Exception exception) {
                if (result && !cancelled) {
                    TabHostActivity activity = (TabHostActivity) getActivity();
                    MDModel model = MDModel.getInstance(AppClass.applicationContext);
                    MDUser user = model.user;
                    if (recordEditor.getRecord().deleted == false) {
                        if (isNeedEnableActionPlan(user)) {
                            showEnableActionPlanDialog();
                        } else if (isNeedDisableActionPlan(user)) {
                            showDisableActionPlanDialog();
                        } else if (currentRecordIsRed()) {
                            showCurrentRecordIsRedDialog();
                        } else if (isNeedShowBadControlWarning(user)) {
                            showBadAsthmaControlDialog();
                        } else {
                            showRecordSavedDialog();
                        }
                    }
                    // After any successful save, medications in the green zone that have
                    // takenAsNeededSet get their dose count set back to zero. This changes only
                    // the in-memory user; this callback does not save the user.
                    for (MDMedication med : user.medications) {
                        if (med.medicationZone == MedicationZone.GREEN) {
                            if (med.takenAsNeededSet) {
                                med.dosesTaken = 0;
                            }
                        }
                    }

                    // Edit mode leaves the screen. New-record mode puts in a blank record and
                    // redisplays, so the rows clear for the next entry.
                    if (editMode) {
                        getActivity().onBackPressed();
                    } else {
                        recordEditor.setRecord(new MDRecord());
                        displayData();
                    }

                    // A records sync is started after each successful save; its outcome is ignored
                    // by getSyncRecordsOperationCallback.
                    activity.startSyncRecordsTask(getSyncRecordsOperationCallback());
                }
            }
        };
    }

    private OperationCallback getSyncRecordsOperationCallback() {
        return new OperationCallback() {
            @Override
            public void operationCompleted(boolean result, boolean cancelled, Exception exception) {

            }
        };
    }

    private void showRecordSavedDialog() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        activity.showOkDialog(Lang.localizedStringForKey("Record is saved"));
    }

    private void showCurrentRecordIsRedDialog() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        activity.showOkDialog(Lang.localizedStringForKey("It seems that your asthma is critical, please contact your healthcare provider."));
    }

    private void showBadAsthmaControlDialog() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        activity.showOkDialog(Lang.localizedStringForKey("It seems that your asthma is not well controlled, please contact your healthcare provider."));
    }

    private void showDisableActionPlanDialog() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        activity.showActionAlertDialog(Lang.localizedStringForKey("Disable action plan?"), Lang.localizedStringForKey("Yes"), Lang.localizedStringForKey("No"),
                getDisableActionPlanDialogDelegate()
        );
    }

    /**
     * On Yes, the user's action plan state is cleaned for the yellow zone and the stage is set to
     * -1. A stage below zero is what isNeedEnableActionPlan treats as an inactive plan. The user
     * is then saved and the result is ignored.
     */
    private DialogUtils.ActionDialogDelegate getDisableActionPlanDialogDelegate() {
        return new DialogUtils.ActionDialogDelegate() {
            @Override
            public void cancelButtonPressed() {

            }

            @Override
            public void actionButtonPressed() {
                MDModel model = MDModel.getInstance(AppClass.applicationContext);
                MDUser user = model.user;
                user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
                user.actionPlanStage = -1;
                TabHostActivity activity = (TabHostActivity) getActivity();
                activity.startSaveUserTask(user, new OperationCallback() {
                    @Override
                    public void operationCompleted(boolean result, boolean cancelled, @Nullable Exception exception) {

                    }
                });
            }
        };
    }

    private void showEnableActionPlanDialog() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        activity.showActionAlertDialog(Lang.localizedStringForKey("Start Asthma Action Plan?"), Lang.localizedStringForKey("Yes"), Lang.localizedStringForKey("No"),
                getEnableActionPlanDialogDelegate()
        );
    }

    private DialogUtils.ActionDialogDelegate getEnableActionPlanDialogDelegate() {
        return new DialogUtils.ActionDialogDelegate() {
            @Override
            public void cancelButtonPressed() {

            }

            @Override
            public void actionButtonPressed() {
                MDModel model = MDModel.getInstance(AppClass.applicationContext);
                MDUser user = model.user;
                user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
                // A stage of 2 is zero or more, which isNeedDisableActionPlan treats as active.
                // The action plan tab is opened when the user save completes, whatever its result.
                user.actionPlanStage = 2;
                TabHostActivity activity = (TabHostActivity) getActivity();
                activity.startSaveUserTask(user, new OperationCallback() {
                    @Override
                    public void operationCompleted(boolean result, boolean cancelled, @Nullable Exception exception) {
                        activity.switchToActionPlanTab();
                    }
                });

            }
        };


    }

    /**
     * Applies only to users without action plan items, and only when the record is yellow and not
     * green.
     */
    private boolean isNeedShowBadControlWarning(MDUser user) {
        return (user.actionPlanItems == null || user.actionPlanItems.size() == 0) && !currentRecordIsGreen() && currentRecordIsYellow();
    }

    /**
     * Offers to turn off a plan only when the user has plan items, the plan is active (stage zero
     * or more) and the new record is green.
     */
    private boolean isNeedDisableActionPlan(MDUser user) {
        return (user.actionPlanItems != null && user.actionPlanItems.size() > 0) && user.actionPlanStage >= 0 && currentRecordIsGreen();
    }

    /**
     * Offers to start a plan only when the user has plan items, the plan is inactive (stage below
     * zero) and the new record is yellow.
     */
    private boolean isNeedEnableActionPlan(MDUser user) {
        return (user.actionPlanItems != null && user.actionPlanItems.size() > 0) && user.actionPlanStage < 0 && currentRecordIsYellow();
    }

    /**
     * The zone checks evaluate the whole current record against the current user through
     * UserMeasurementsColor, not a single measurement.
     */
    private boolean currentRecordIsYellow() {
        return UserMeasurementsColor.isRecordYellow(MDModel.getInstance(getActivity()).user, recordEditor.getRecord());
    }

    private boolean currentRecordIsGreen() {
        return UserMeasurementsColor.isRecordGreen(MDModel.getInstance(getActivity()).user, recordEditor.getRecord());

    }

    private boolean currentRecordIsRed() {
        return UserMeasurementsColor.isRecordRed(MDModel.getInstance(getActivity()).user, recordEditor.getRecord());

    }


    /**
     * Called from both onStart and onResume. Edit mode shows the back arrow and the "Edit Record"
     * title. New-record mode shows the user icon and, when a user exists, the first and last name
     * joined by a space, passed through the localization lookup.
     */
    @Override
    protected void updateTopPanel() {
        if (editMode) {
            navigationBarController.setHomeAsUpEnable(true);
            navigationBarController.setToolbarTitle(Lang.localizedStringForKey("Edit Record"));
        } else {
            navigationBarController.setUserIcon();
            if (MDModel.getInstance(getActivity()).user != null) {
                navigationBarController.setToolbarTitle(Lang.localizedStringForKey(MDModel.getInstance(getActivity()).user.getFirstName() + " " + MDModel.getInstance(getActivity()).user.getLastName()));
            }
            navigationBarController.setHomeAsUpEnable(false);
        }
    }


}
