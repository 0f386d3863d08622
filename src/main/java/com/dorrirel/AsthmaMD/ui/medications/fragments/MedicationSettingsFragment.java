/*
 * Shows four picker wheels (form, strength, dose and frequency) for one medication and writes the
 * chosen values back into the user held by the shared model. onCreate calls readData to take the
 * medication from saved state or from the arguments; onCreateView builds the form wheel and calls
 * updateWheels, which fills the other three wheels from the chosen form, and every change of form
 * rebuilds them. The field selectedItem serves as a scratch index for both methods. The add menu
 * action reads the wheel positions back into the medication, puts it into the user's medication
 * list and starts a save, then goes back once the save reports completion.
 */
package com.dorrirel.AsthmaMD.ui.medications.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.enums.MedicationFormType;
import com.dorrirel.AsthmaMD.model.enums.MedicationType;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.EnterDataPickerFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user choose the form, strength, dose and frequency of a medication
 * (including whether it is taken only as needed) and saves it to the user.
 */
public class MedicationSettingsFragment extends EnterDataPickerFragment {

    /**
     * Bundle keys used both by the arguments from getInstance and by the saved instance state;
     * MEDICATION is used in both places, so readData can read either bundle the same way.
     */
    private static final String MEDICATION = "MEDICATION";
    private static final String OLD_MEDICATION = "OLD_MEDICATION";
    private static final String EDIT_MODE = "EDIT_MODE";

    /**
     * Set in onCreateView; updateWheels and addMedicationSettings use these wheels, so neither can
     * run before the view exists.
     */
    private AbstractWheel formWheel;
    private AbstractWheel strengthWheel;
    private AbstractWheel dosageWheel;
    private AbstractWheel frequencyWheel;
    /**
     * Scratch index reused for each wheel: onCreateView sets it to the form index, the form
     * listener overwrites it, and updateWheels resets it to 0 before each of its three wheels, so
     * after updateWheels it holds the frequency position, not the form position.
     */
    private int selectedItem;
    /**
     * Copy of the medication taken the first time it is read from the arguments; it is saved and
     * restored with instance state.
     */
    private MDMedication oldValue;
    /**
     * The medication being edited; the wheel choices are written into it only when the add action
     * runs, except that updateWheels may reset its frequency to 1.
     */
    private MDMedication medicationValue;
    /**
     * When true, the wheels start at the medication's stored selections and saving replaces the
     * list entry with the same name; when false, the form's defaults are shown and the medication
     * is appended.
     */
    private boolean editMode;

    /**
     * Puts the medication and flag into the arguments, so readData can still find them after the
     * system recreates the fragment.
     */
    public static MedicationSettingsFragment getInstance(MDMedication medication, boolean editMode) {
        MedicationSettingsFragment medicationSettingsFragment = new MedicationSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EDIT_MODE, editMode);
        bundle.putSerializable(MEDICATION, medication);
        medicationSettingsFragment.setArguments(bundle);
        return medicationSettingsFragment;
    }

    /**
     * Underlines and bolds the first occurrence of textToUnderline, changing the builder in place
     * and returning it. An empty or whitespace-only phrase leaves the text as is. A phrase that
     * isn't found gives indexOf -1, which fails the start check, so no span is set. Example: text
     * "ab cd" and phrase "cd" give start 3 and end 5.
     */
    private static SpannableStringBuilder makeSectionOfTextUnderlined(SpannableStringBuilder text, String textToUnderline) {
        if (textToUnderline.length() <= 0 || textToUnderline.trim().equals("")) {
            return text;
        }

        int startingIndex = text.toString().indexOf(textToUnderline);
        int endingIndex = startingIndex + (textToUnderline.length());//textToUnderlineEndsAt

        if (startingIndex >= 0 && endingIndex >= 0) {
            text.setSpan(new UnderlineSpan(), startingIndex, endingIndex, 0);
            text.setSpan(new StyleSpan(Typeface.BOLD), startingIndex, endingIndex, 0);
        }
        return text;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EDIT_MODE, editMode);
        outState.putSerializable(OLD_MEDICATION, oldValue);
        outState.putSerializable(MEDICATION, medicationValue);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run here, before onCreateView, because the view setup reads medicationValue
        // straight away.
        readData(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.medication_settings, container, false);
        final TextView strengthAndFormTitle = (TextView) v.findViewById(R.id.strength_and_form_title);
        strengthAndFormTitle.setText(Lang.localizedStringForKey("SET STRENGTH AND FORM"));
        final TextView dosageAndFrequencyTitle = (TextView) v.findViewById(R.id.dosage_and_frequency_title);
        dosageAndFrequencyTitle.setText(Lang.localizedStringForKey("SET DOSAGE AND FREQUENCY"));
        final TextView medicationComments = (TextView) v.findViewById(R.id.medication_comments);
        // The explanation text depends on the medication type; for any other type the comments
        // view keeps whatever its layout gives it.
        if (medicationValue.medicationType == MedicationType.ASTHMA_RESCUE) {
            SpannableStringBuilder commentBuilder = new SpannableStringBuilder(Lang.localizedStringForKey("Rescue medications, also called quick-relief or fast-acting medications, work immediately to relieve asthma symptoms when they occur. They're often inhaled directly into the lungs, where they open up the airways and relieve symptoms such as wheezing, coughing, and shortness of breath, often within minutes. But as effective as they are, rescue medications don't have a long-term effect."));
            commentBuilder = makeSectionOfTextUnderlined(commentBuilder, Lang.localizedStringForKey("relieve asthma symptoms"));
            medicationComments.setText(commentBuilder);
        } else if (medicationValue.medicationType == MedicationType.ASTHMA_CONTROL) {
            SpannableStringBuilder commentBuilder = new SpannableStringBuilder(Lang.localizedStringForKey("Controller medications, also called preventive or maintenance medications, work over a period of time to reduce airway inflammation and help prevent asthma symptoms from occurring. They may be inhaled or swallowed as a pill or liquid."));
            commentBuilder = makeSectionOfTextUnderlined(commentBuilder, Lang.localizedStringForKey("prevent asthma symptoms"));
            medicationComments.setText(commentBuilder);
        }
        TextView strengthTitle = (TextView) v.findViewById(R.id.medication_strength_title);
        strengthTitle.setText(Lang.localizedStringForKey(medicationValue.name));
        TextView formTitle = (TextView) v.findViewById(R.id.medication_form_title);
        formTitle.setText(Lang.localizedStringForKey("Form"));
        TextView doseTitle = (TextView) v.findViewById(R.id.medication_dosage_title);
        doseTitle.setText(Lang.localizedStringForKey("Dose"));
        TextView frequencyTitle = (TextView) v.findViewById(R.id.medication_frequency_title);
        frequencyTitle.setText(Lang.localizedStringForKey("Frequency"));

        formWheel = (AbstractWheel) v.findViewById(R.id.medication_form);
        // Turns off the wheel's own saving of its state; after recreation its position is worked
        // out again from medicationValue.
        formWheel.setSaveEnabled(false);
        final List<String> formOptions = new ArrayList<String>();
        // Builds one label per form in list order, so wheel index i matches medicationForms index
        // i. A form type with no branch gets an empty label but still takes a slot, which keeps
        // the indices aligned.
        for (MDMedicationForm medicationForm : medicationValue.medicationForms) {
            String formItem = "";
            if (medicationForm.formType == MedicationFormType.TSP) {
                formItem = Lang.localizedStringForKey("Tsp");
            } else if (medicationForm.formType == MedicationFormType.VIAL) {
                formItem = Lang.localizedStringForKey("Vial");
            } else if (medicationForm.formType == MedicationFormType.PILLS) {
                formItem = Lang.localizedStringForKey("Pill");
            } else if (medicationForm.formType == MedicationFormType.LIQUID) {
                formItem = Lang.localizedStringForKey("Liquid");
            } else if (medicationForm.formType == MedicationFormType.TAB) {
                formItem = Lang.localizedStringForKey("Tab");
            } else if (medicationForm.formType == MedicationFormType.SPRAY) {
                formItem = Lang.localizedStringForKey("Spray");
            } else if (medicationForm.formType == MedicationFormType.PUFF) {
                formItem = Lang.localizedStringForKey("Puff");
            }
            formOptions.add(formItem);
        }
        // Needs at least one form, since get(0) throws on an empty list. Outside edit mode the
        // first form is preselected; in edit mode it is the first form whose type equals
        // selectedFormType, or index 0 if none matches.
        MDMedicationForm medicationForm = medicationValue.medicationForms.get(0);
        selectedItem = 0;
        if (editMode) {
            for (int i = 0; i < medicationValue.medicationForms.size(); i++) {
                MDMedicationForm medForm = medicationValue.medicationForms.get(i);
                if (medicationValue.selectedFormType == medForm.formType) {
                    selectedItem = i;
                    medicationForm = medForm;
                    break;
                }
            }
        }
        AbstractWheelTextAdapter adapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return formOptions.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return formOptions.get(index);
            }
        };
        formWheel.setViewAdapter(adapter);
        formWheel.setCurrentItem(selectedItem);
        // Each form change rebuilds the strength, dose and frequency wheels from the new form and
        // picks their starting items by the same rules as on first display.
        formWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                selectedItem = newValue;
                updateWheels(medicationValue.medicationForms.get(selectedItem));
            }
        });

        // These three must be assigned before the updateWheels call below, which sets up all of
        // them.
        strengthWheel = (AbstractWheel) v.findViewById(R.id.medication_strength);
        dosageWheel = (AbstractWheel) v.findViewById(R.id.medication_dosage);
        frequencyWheel = (AbstractWheel) v.findViewById(R.id.medication_frequency);
        updateWheels(medicationForm);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Saved state takes priority over the arguments. The null check stops an instance that already
     * holds a medication from reading the arguments again. On the first read the copy goes into
     * oldValue before any edits. The assert has an effect only when assertions are enabled.
     */
    private void readData(Bundle savedInstanceState){
        if(savedInstanceState!=null){
            oldValue = (MDMedication) savedInstanceState.getSerializable(OLD_MEDICATION);
            medicationValue = (MDMedication) savedInstanceState.getSerializable(MEDICATION);
            editMode = savedInstanceState.getBoolean(EDIT_MODE);
        } else if(medicationValue==null){
            medicationValue = (MDMedication) getArguments().getSerializable(MEDICATION);
            assert medicationValue != null;
            oldValue = medicationValue.copy();
            editMode = getArguments().getBoolean(EDIT_MODE);
        }
    }

    /**
     * Fills the strength, dose and frequency wheels from the given form and chooses where each one
     * starts. Strength and dose are matched by exact float equality; the loops don't stop at a
     * match, so when several entries are equal the last one wins, and when none is equal index 0
     * stays.
     */
    private void updateWheels(MDMedicationForm medicationForm) {
        strengthWheel.setSaveEnabled(false);
        final List<String> strengthOptions = new ArrayList<String>();
        selectedItem = 0;
        for (int i = 0; i < medicationForm.strengthArray.size(); i++) {
            float strength = medicationForm.strengthArray.get(i);
            String strengthItem = String.valueOf(strength);
            // Example: strength 2.5 on a PILLS form gives the label "2.5" followed by the
            // localized "mg"; a form type with no unit branch gives an empty label.
            strengthItem = appendMeasurementUnit(strengthItem, medicationForm);
            strengthOptions.add(strengthItem);
            if (editMode) {
                if (medicationValue.selectedStrength == strength) {
                    selectedItem = i;
                }
            } else {
                if (medicationForm.defaultStrength == strength) {
                    selectedItem = i;
                }
            }
        }
        AbstractWheelTextAdapter adapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return strengthOptions.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return strengthOptions.get(index);
            }
        };
        strengthWheel.setViewAdapter(adapter);
        strengthWheel.setCurrentItem(selectedItem);

        dosageWheel.setSaveEnabled(false);
        final List<String> dosageOptions = new ArrayList<String>();
        selectedItem = 0;
        for (int i = 0; i < medicationForm.dosagesArray.size(); i++) {
            float dosage = medicationForm.dosagesArray.get(i);
            // Dose labels have no unit, so a dose of 1 shows as "1.0".
            dosageOptions.add(String.valueOf(dosage));
            if (editMode) {
                if (medicationValue.selectedDose == dosage) {
                    selectedItem = i;
                }
            } else {
                if (medicationForm.defaultDosage == dosage) {
                    selectedItem = i;
                }
            }
        }
        AbstractWheelTextAdapter dosageAdapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return dosageOptions.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return dosageOptions.get(index);
            }
        };
        dosageWheel.setViewAdapter(dosageAdapter);
        dosageWheel.setCurrentItem(selectedItem);

        frequencyWheel.setSaveEnabled(false);
        final List<String> frequencyOptions = new ArrayList<String>();
        selectedItem = 0;
        // With the as-needed option the wheel has five entries: index 0 means as needed and index
        // n means n/day, so frequency is used directly as the index. Without it, index n-1 means
        // n/day. Example: frequency 2 selects index 2 with the option and index 1 without it. The
        // spaces around the day labels are part of the text shown.
        if (medicationValue.takenAsNeededCheckbox) {
            frequencyOptions.addAll(Arrays.asList(new String[]{Lang.localizedStringForKey("As need"), "  " + Lang.localizedStringForKey("1/day") + " ", "  " + Lang.localizedStringForKey("2/day") + " ", "  " + Lang.localizedStringForKey("3/day") + " ", "  " + Lang.localizedStringForKey("4/day") + " "}));
            if (medicationValue.takenAsNeededSet) {
                selectedItem = 0;
            } else {
                selectedItem = medicationValue.frequency;
            }
        } else {
            frequencyOptions.addAll(Arrays.asList(new String[]{Lang.localizedStringForKey("1/day"), Lang.localizedStringForKey("2/day"), Lang.localizedStringForKey("3/day"), Lang.localizedStringForKey("4/day")}));
            selectedItem = medicationValue.frequency-1;
        }
        // Runs after the wheel index has been worked out, so outside edit mode the wheel shows the
        // stored frequency while the stored value is set to 1; in edit mode only values below 1
        // are raised to 1.
        if ((!editMode) || (medicationValue.frequency < 1)) {
            medicationValue.frequency = 1;
        }
        AbstractWheelTextAdapter frequencyAdapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return frequencyOptions.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return frequencyOptions.get(index);
            }
        };
        frequencyWheel.setViewAdapter(frequencyAdapter);
        frequencyWheel.setCurrentItem(selectedItem);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action_add item of this menu is the one handled below, and it triggers the save.
        inflater.inflate(R.menu.add_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            addMedicationSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Vial, pills, tab and tsp get the localized "mg", liquid gets "ml", and spray and puff get
     * "mcg". Any other form type returns an empty string instead of the bare number.
     */
    private String appendMeasurementUnit(String originValue, MDMedicationForm medicationForm) {
        if (medicationForm.formType == MedicationFormType.VIAL) {
            return originValue + Lang.localizedStringForKey("mg");
        }
        else if (medicationForm.formType == MedicationFormType.PILLS) {
            return originValue + Lang.localizedStringForKey("mg");
        }
        else if (medicationForm.formType == MedicationFormType.LIQUID) {
            return originValue + Lang.localizedStringForKey("ml");
        }
        else if (medicationForm.formType == MedicationFormType.TAB) {
            return originValue + Lang.localizedStringForKey("mg");
        }
        else if (medicationForm.formType == MedicationFormType.TSP) {
            return originValue + Lang.localizedStringForKey("mg");
        }
        else if (medicationForm.formType == MedicationFormType.SPRAY) {
            return originValue + Lang.localizedStringForKey("mcg");
        }
        else if (medicationForm.formType == MedicationFormType.PUFF) {
            return originValue + Lang.localizedStringForKey("mcg");
        }
        return "";
    }

    /**
     * Copies the wheel positions into medicationValue, reading dose and strength from the form
     * currently chosen on the form wheel, then stores the medication in the model's user and saves
     * it. The added flag is set first, so it stays true even when reading the wheels fails.
     */
    private void addMedicationSettings() {
        medicationValue.added = true;
        try {
            MDMedicationForm medForm = medicationValue.medicationForms.get(formWheel.getCurrentItem());
            medicationValue.selectedDose = medForm.dosagesArray.get(dosageWheel.getCurrentItem());
            medicationValue.selectedStrength = medForm.strengthArray.get(strengthWheel.getCurrentItem());
            medicationValue.selectedFormType = medForm.formType;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Crashlytics.log(999, "MEDICATION SETTINGS BUG", "formWheel:" + String.valueOf(formWheel.getCurrentItem())
                    + "dosageWheel" + String.valueOf(dosageWheel.getCurrentItem())
                    + "strengthWheel" + String.valueOf(strengthWheel.getCurrentItem()));
            return;
        }
        // Reverses the mapping used in updateWheels. With the as-needed option, index 0 sets
        // takenAsNeededSet and leaves frequency as it was, while index n stores n. Without it,
        // index n stores n+1. Example: index 3 stores 3 with the option and 4 without.
        if (medicationValue.takenAsNeededCheckbox) {
            if (frequencyWheel.getCurrentItem() == 0) {
                medicationValue.takenAsNeededSet = true;
            } else {
                medicationValue.takenAsNeededSet = false;
                medicationValue.frequency = frequencyWheel.getCurrentItem();
            }
        } else {
            medicationValue.takenAsNeededSet = false;
            medicationValue.frequency = frequencyWheel.getCurrentItem() + 1;
        }
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
        // In edit mode every entry whose name equals this medication's name is replaced, because
        // the loop doesn't stop at the first match. Otherwise the medication is appended, so
        // adding the same one twice gives two entries.
        if (editMode) {
            for (int i = 0; i < model.user.medications.size(); i++) {
                MDMedication med = model.user.medications.get(i);
                if (med.name.equals(medicationValue.name)) {
                    user.medications.set(i, medicationValue);
                }
            }
        } else {
            user.medications.add(medicationValue);
        }
        ((TabHostActivity) getActivity()).startSaveUserTask(user, new OperationCallback() {
            @Override
            public void operationCompleted(boolean result, boolean cancelled, @Nullable Exception exception) {
                if (MedicationSettingsFragment.this.getActivity() != null) {
                    MedicationSettingsFragment.this.getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        // Uses the medication's name, passed through localization, as the toolbar title, matching
        // the heading set in onCreateView.
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey(medicationValue.name));
    }
}
