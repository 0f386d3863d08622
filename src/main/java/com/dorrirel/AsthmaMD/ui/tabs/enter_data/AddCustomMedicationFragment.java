/*
 * Screen that builds a custom medication from a typed name, a typed dosage and a form picked on a
 * wheel, then adds it to the model's user and saves that user. The medication type arrives through
 * the fragment arguments and is read in onCreateView. onStart looks up the views, fills the wheel
 * with localized form labels and keeps the dosage hint's unit in step with the wheel. The add menu
 * action validates the input, builds one MDMedication with a single MDMedicationForm, appends it
 * to the user's customMedications and starts the save. When the save reports back, the screen
 * closes through onCancelled.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.MedicationFormType;
import com.dorrirel.AsthmaMD.model.enums.MedicationType;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AddCustomMedicationFragment extends EnterDataPickerFragment implements View.OnFocusChangeListener {

    /**
     * Bundle key for the medication type, read from the arguments and, when present, from saved
     * state.
     */
    private static final String MEDICATION_TYPE = "MEDICATON_TYPE";
    private EditText nameEditText;
    private EditText dosageEditText;
    private MedicationType medicationType;
    private AbstractWheel formWheel;
    private TextInputLayout nameEditTextInputLayout;
    private TextInputLayout dosageEditTextInputLayout;
    /**
     * Localized form labels, one per MedicationFormType value in values() order; a label's index
     * is its wheel position.
     */
    private ArrayList<String> options;

    /**
     * Stores the type as a Serializable in the arguments so the fragment can be recreated from
     * them.
     */
    public static AddCustomMedicationFragment getInstance(MedicationType medicationType) {
        AddCustomMedicationFragment fragment = new AddCustomMedicationFragment();
        Bundle args = new Bundle();
        args.putSerializable(MEDICATION_TYPE, medicationType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so medicationType is set before onStart and the add action use it.
        this.readData(savedInstanceState);
        return inflater.inflate(R.layout.modal_add_medication, container, false);
    }

    /**
     * Saved state wins; the arguments are consulted only when saved state is absent or holds no
     * type.
     */
    private void readData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            medicationType = (MedicationType) savedInstanceState.getSerializable(MEDICATION_TYPE);
        }
        if (medicationType == null)
            medicationType = (MedicationType) getArguments().getSerializable(MEDICATION_TYPE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are found through the activity in onStart, so the layout must already be attached;
        // this runs on every start and rebuilds the listeners, labels and adapter each time.
        nameEditText = (EditText) getActivity().findViewById(R.id.medication_name_text);
        nameEditText.setOnFocusChangeListener(this);
        nameEditText.requestFocus();
        nameEditTextInputLayout = (TextInputLayout) getView().findViewById(R.id.medication_name_text_layout);
        nameEditTextInputLayout.setHint(Lang.localizedStringForKey("Name"));
        // The error text is set up front but disabled, so it appears only when onFocusChange
        // enables it for an empty field.
        nameEditTextInputLayout.setError(Lang.localizedStringForKey("Please, fill the medication name"));
        nameEditTextInputLayout.setErrorEnabled(false);

        dosageEditText = (EditText) getActivity().findViewById(R.id.medication_dosage_text);
        dosageEditText.setOnFocusChangeListener(this);
        dosageEditTextInputLayout = (TextInputLayout) getView().findViewById(R.id.medication_dosage_text_layout);

        // The dosage hint is not set here because it depends on the selected form; setupDosageHint
        // fills it in.
        dosageEditTextInputLayout.setError(Lang.localizedStringForKey("Please, fill the dosage"));
        dosageEditTextInputLayout.setErrorEnabled(false);

        TextView formTitle = (TextView) getActivity().findViewById(R.id.medication_form_title);
        formTitle.setHint(Lang.localizedStringForKey("Form"));

        formWheel = (AbstractWheel) getActivity().findViewById(R.id.medication_form);
        // The wheel does not restore its own position; onStart resets it to item 0 below in any
        // case.
        formWheel.setSaveEnabled(false);

        options = new ArrayList<>();

        // A form with no matching branch gets an empty label, so every value still takes one slot
        // and positions stay aligned.
        for (MedicationFormType formType : MedicationFormType.values()) {
            String formName = "";
            if (formType == MedicationFormType.TSP) {
                formName = Lang.localizedStringForKey("Tsp");
            } else if (formType == MedicationFormType.VIAL) {
                formName = Lang.localizedStringForKey("Vial");
            } else if (formType == MedicationFormType.PILLS) {
                formName = Lang.localizedStringForKey("Pill");
            } else if (formType == MedicationFormType.LIQUID) {
                formName = Lang.localizedStringForKey("Liquid");
            } else if (formType == MedicationFormType.TAB) {
                formName = Lang.localizedStringForKey("Tab");
            } else if (formType == MedicationFormType.SPRAY) {
                formName = Lang.localizedStringForKey("Spray");
            } else if (formType == MedicationFormType.PUFF) {
                formName = Lang.localizedStringForKey("Puff");
            }

            options.add(formName);
        }

        // The adapter reads the options list on each call, so its item count is the number of
        // MedicationFormType values.
        AbstractWheelTextAdapter adapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {

            @Override
            public int getItemsCount() {
                return options.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return options.get(index);
            }
        };
        // Every wheel move recomputes the dosage hint so the unit matches the newly selected form.
        formWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                setupDosageHint();
            }
        });
        formWheel.setViewAdapter(adapter);
        // The hint is also set directly, so it is correct even if selecting position 0 fires no
        // change event.
        formWheel.setCurrentItem(0);
        setupDosageHint();
    }

    /**
     * The wheel position goes through MedicationFormType.fromInteger, so labels built in values()
     * order match the chosen form only if fromInteger uses that order. For LIQUID the hint is the
     * localized "Dosage" plus " (ml)"; a form with no unit gives an empty pair of parentheses.
     */
    private void setupDosageHint() {
        MedicationFormType type = MedicationFormType.fromInteger(formWheel.getCurrentItem());
        dosageEditTextInputLayout.setHint(Lang.localizedStringForKey("Dosage").concat(" (").concat(appendMeasurementUnit(type)).concat(")"));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action saves; any other item goes to the parent, which handles the cancel item.
        if (item.getItemId() == R.id.action_add) {
            addCustomMedication();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The name is checked first, so with both fields empty only the name alert shows; text made
     * only of spaces counts as filled.
     */
    private void addCustomMedication() {
        if (nameEditText.getText().toString().isEmpty()) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, fill the medication name")).show();
        } else if (dosageEditText.getText().toString().isEmpty()) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, fill the dosage")).show();
        } else {
            MDMedication medication = new MDMedication();

            medication.medicationType = medicationType;
            medication.name = nameEditText.getText().toString();
            medication.genericName = "";

            // Rescue medications are marked as taken as needed; other types keep the field's
            // default.
            if (medication.medicationType == MedicationType.ASTHMA_RESCUE) {
                medication.takenAsNeededCheckbox = true;
            }

            MDMedicationForm form = new MDMedicationForm();

            // The form name reuses the medication name.
            form.formName = nameEditText.getText().toString();
            form.formType = MedicationFormType.fromInteger(formWheel.getCurrentItem());

            // Every custom form gets the fixed dosage choices 1 to 5.
            form.dosagesArray = Arrays.asList(1f, 2f, 3f, 4f, 5f);

            Float dosage;
            // Parsing happens after the objects are built but before anything is stored, so text
            // such as "abc" shows the dosage alert and returns with the user's list unchanged.
            try {
                dosage = Float.valueOf(dosageEditText.getText().toString());
            } catch (NumberFormatException e) {
                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, fill the dosage")).show();
                return;
            }
             // The typed value becomes the only strength: entering "250" gives strengthArray
             // [250.0], defaultStrength 250.0 and defaultDosage 1.0.
             form.strengthArray = Collections.singletonList(dosage);

            form.defaultDosage = 1f;
            form.defaultStrength = dosage;
            medication.medicationForms = Collections.singletonList(form);

            // The medication joins the in-memory user before the save starts, and the callback
            // does not take it out again.
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            model.user.customMedications.add(medication);
            ((TabHostActivity) getActivity()).startSaveUserTask(model.user, new OperationCallback() {
                @Override
                public void operationCompleted(boolean result, boolean cancelled, @Nullable Exception lastThrownException) {
                    // Closes through onCancelled whatever result, cancelled flag or exception the
                    // save reports.
                    AddCustomMedicationFragment.this.onCancelled();
                }
            });
        }
    }

    /**
     * Maps VIAL, PILLS, TAB and TSP to mg, LIQUID to ml, and SPRAY and PUFF to mcg; any other
     * value, null included, gives an empty string.
     */
    private String appendMeasurementUnit(MedicationFormType formType) {
        return formType == MedicationFormType.VIAL ? Lang.localizedStringForKey("mg") :
                formType == MedicationFormType.PILLS ? Lang.localizedStringForKey("mg") :
                        formType == MedicationFormType.LIQUID ? Lang.localizedStringForKey("ml") :
                                formType == MedicationFormType.TAB ? Lang.localizedStringForKey("mg") :
                                        formType == MedicationFormType.TSP ? Lang.localizedStringForKey("mg") :
                                                formType == MedicationFormType.SPRAY ? Lang.localizedStringForKey("mcg") :
                                                        formType == MedicationFormType.PUFF ? Lang.localizedStringForKey("mcg") : "";
    }
    /**
     * Only losing focus validates, so an error shows after the user leaves an empty field, not
     * while typing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            setEditTextBg((EditText) v);
        }
    }

    /**
     * Toggles the error on whichever layout matches the view's id; views with other ids are
     * ignored.
     */
    private void setEditTextBg(EditText editText) {
        boolean correct = checkInput(editText.getEditableText());
        if (editText.getId() == R.id.medication_dosage_text) {
            dosageEditTextInputLayout.setErrorEnabled(!correct);
        } else if (editText.getId() == R.id.medication_name_text) {
            nameEditTextInputLayout.setErrorEnabled(!correct);
        }
    }

    /**
     * Valid means non-empty; whitespace passes.
     */
    private boolean checkInput(Editable editable) {
        String str = editable.toString();
        return str.length() != 0;
    }

    /**
     * Keeps the parent's toolbar setup and then sets this screen's title.
     */
    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        this.getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Add Custom Medication"));
    }

}
