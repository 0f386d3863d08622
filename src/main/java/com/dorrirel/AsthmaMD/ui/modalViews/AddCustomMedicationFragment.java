/*
 * Collects a custom medication's name, dosage and form in a modal. On Done it builds one
 * MDMedication holding a single MDMedicationForm, appends it to the model user's custom
 * medications, notifies the delegate, saves the user and closes. Views are looked up in onStart
 * through the host activity, and onClick routes the two buttons to addCustomMedication or
 * closeFragment. Each text field turns green or red when it loses focus, depending on whether it
 * is empty. Closing hides the keyboard and asks the host, which must be a TabHostActivity, to hide
 * this modal.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lint check is suppressed because the medication type and delegate arrive through a
 * constructor rather than through fragment arguments.
 */
@SuppressLint("ValidFragment")
public class AddCustomMedicationFragment extends ModalFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private View rootView;
    private Button addMedicationBtn, cancelBtn;
    private EditText nameEditText, dosageEditText;
    private AbstractWheel formWheel;
    private AddMedicationDelegate delegate;
    /**
     * Decides which list the medication belongs to; ASTHMA_RESCUE also makes the new medication
     * taken as needed.
     */
    private MDMedication.MedicationType medicationType;

    public AddCustomMedicationFragment(MDMedication.MedicationType medicationType, AddMedicationDelegate delegate) {
        this.delegate = delegate;
        this.medicationType = medicationType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.modal_add_medication, container, false);

        ViewGroup.LayoutParams viewParams = rootView.getLayoutParams();
        // Only the width is replaced, with calculateFragmentWidth(); the height comes from the
        // inflated layout's own params.
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(this.calculateFragmentWidth(), viewParams.height);
        rootView.setLayoutParams(newParams);

        return rootView;
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Medication Name
        nameEditText = (EditText) getActivity().findViewById(R.id.medication_name_text);
        nameEditText.setHint(Lang.localizedStringForKey("Name"));
        nameEditText.setOnFocusChangeListener(this);
        // The name field takes focus first so typing starts there.
        nameEditText.requestFocus();

        // Dosage
        dosageEditText = (EditText) getActivity().findViewById(R.id.medication_dosage_text);
        dosageEditText.setHint(Lang.localizedStringForKey("Dosage"));
        dosageEditText.setOnFocusChangeListener(this);

        // Form
        TextView formTitle = (TextView) getActivity().findViewById(R.id.medication_form_title);
        formTitle.setHint(Lang.localizedStringForKey("Form"));
        // Keep the wheel from saving and restoring its own state
        formWheel = (AbstractWheel) getActivity().findViewById(R.id.medication_form);
        formWheel.setSaveEnabled(false);
        // Labels are added in values() order, one per form type, so wheel index i is the i-th enum
        // constant. That index is later passed to fromInteger, so this order must match what
        // fromInteger expects.
        final List<String> options = new ArrayList<String>();
        for (MDMedication.MedicationFormType formType : MDMedication.MedicationFormType.values()) {
            // A form type not named below keeps an empty label but still takes its slot, which
            // keeps the indices aligned.
            String formName = "";

            if (formType == MDMedication.MedicationFormType.TSP) {
                formName = Lang.localizedStringForKey("Tsp");
            } else if (formType == MDMedication.MedicationFormType.VIAL) {
                formName = Lang.localizedStringForKey("Vial");
            } else if (formType == MDMedication.MedicationFormType.PILLS) {
                formName = Lang.localizedStringForKey("Pill");
            } else if (formType == MDMedication.MedicationFormType.LIQUID) {
                formName = Lang.localizedStringForKey("Liquid");
            } else if (formType == MDMedication.MedicationFormType.TAB) {
                formName = Lang.localizedStringForKey("Tab");
            } else if (formType == MDMedication.MedicationFormType.SPRAY) {
                formName = Lang.localizedStringForKey("Spray");
            } else if (formType == MDMedication.MedicationFormType.PUFF) {
                formName = Lang.localizedStringForKey("Puff");
            }
            options.add(formName);
        }

        // The adapter reads straight from the final options list, so its count and texts always
        // match the labels built above.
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

        formWheel.setViewAdapter(adapter);
        // The wheel opens on index 0, the first form type.
        formWheel.setCurrentItem(0);

        // Add Medication Button
        addMedicationBtn = (Button) getActivity().findViewById(R.id.add_medication_btn);
        addMedicationBtn.setOnClickListener(this);
        addMedicationBtn.setText(Lang.localizedStringForKey("Done"));
        
        //Cancel Button
        cancelBtn = (Button) getActivity().findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
        cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_medication_btn:
                addCustomMedication();
                break;
                
            case R.id.cancel_btn:
            	closeFragment();
            	break;

            default:
                break;
        }
    }

    /**
     * Checks run in order: empty name, empty dosage, then a dosage that doesn't parse. Each
     * failure shows an alert and leaves the model untouched; only full success adds, saves and
     * closes.
     */
    private void addCustomMedication() {
        // Only an exactly empty string is rejected, so a name made of spaces passes.
        if ("".equals(nameEditText.getText().toString())) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, fill the medication name")).show();
            
        } else if ("".equals(dosageEditText.getText().toString())) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, fill the dosage")).show();
            
        } else {
            MDMedication medication = new MDMedication();
            medication.medicationType = medicationType;
            medication.name = nameEditText.getText().toString();
            medication.genericName = "";
            if ( medication.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE ) {
                medication.takenAsNeededCheckbox = true;
            }

            MDMedicationForm form = new MDMedicationForm();
            // The form's name is the medication name, not the wheel's label.
            form.formName = nameEditText.getText().toString();
            form.formType = MDMedication.MedicationFormType.fromInteger(formWheel.getCurrentItem());
            // The dose-count choices are fixed at 1 to 5, and defaultDosage below picks 1.0.
            form.dosagesArray = Arrays.asList(new Float[]{1.0f, 2.0f, 3.0f, 4.0f, 5.0f});

            Float dosage;
            try {
                // "2.5" parses to 2.5f; text such as "abc" throws and shows the same alert as an
                // empty dosage, then returns before anything is added.
                dosage = Float.valueOf(dosageEditText.getText().toString());
            } catch (NumberFormatException e) {
                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, fill the dosage")).show();
                return;
            }
            // The entered dosage is both the only strength and the default; entering 250 gives
            // strengthArray [250.0] with defaultStrength 250.0.
            form.strengthArray = Arrays.asList(new Float[]{dosage});
            form.defaultDosage = 1.0f;
            form.defaultStrength = dosage;
            medication.medicationForms = Arrays.asList(form);

            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            // The in-memory list and the delegate are updated before the save, so both see the new
            // medication even when saving fails.
            model.user.customMedications.add(medication);
            if (delegate != null)
                delegate.addNewMedication(medication);
            try {
                // Any exception from saveUser is discarded, and the finally block closes the modal
                // either way.
                model.saveUser(model.user);
            } catch (Exception e) {
            } finally {
                closeFragment();
            }
        }
    }

    private void closeFragment() {
        // The window token comes from the name field, and any view in this window serves to
        // dismiss the keyboard.
        InputMethodManager imm = (InputMethodManager)AppClass.applicationContext.getSystemService(AppClass.applicationContext.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        TabHostActivity activity = (TabHostActivity)getActivity();
        // The cast requires that the host activity is a TabHostActivity.
        activity.hideModalViewFromFragment(this);
    }
    
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Fields are only coloured on losing focus, so a field that is never left keeps its
        // original background.
        if (!hasFocus) {
            setEditTextBg((EditText) view);
        }
    }

    private void setEditTextBg(final EditText editText) {
        boolean result = checkInput(editText.getEditableText());
        // Setting a background resource can replace the view's padding with the drawable's, so the
        // left padding is read first and put back after.
        Integer oldPaddingLeft = editText.getPaddingLeft();
        editText.setBackgroundResource(result ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        editText.setPadding(oldPaddingLeft, editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    }

    private boolean checkInput(Editable editable) {
        String string = editable.toString();
        // Green means non-empty; whitespace counts as content.
        return !(string == null || string.length() == 0);
    }

    /**
     * Called once per added medication, after it has been appended to the user's custom
     * medications and before the save.
     */
    public interface AddMedicationDelegate {
        public void addNewMedication(MDMedication m);
    }
}
