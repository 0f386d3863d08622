/*
 * Builds a medication settings panel with four scroll wheels for form, strength, dose and
 * frequency, and writes the chosen values back into the medication it was given. The constructor
 * fills the form wheel and hooks a listener to it, and it calls updateWheels to fill the other
 * three wheels. Whenever the form wheel moves, updateWheels runs again with the newly chosen form.
 * updateMedication reads the current wheel positions back into the same medication object, so it
 * must only be called after construction. The selectedItem field is shared scratch space,
 * overwritten by each wheel's setup in turn.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;
import com.dorrirel.AsthmaMD.ui.medications.MedicationHelper;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MedicationSettingsView extends FrameLayout {

    private MDMedication medication;
    private AbstractWheel formWheel;
    private AbstractWheel strengthWheel;
    private AbstractWheel dosageWheel;
    private AbstractWheel frequencyWheel;

    /**
     * Temporary holder for whichever wheel position is being set up next; it keeps no meaning
     * between calls.
     */
    private int selectedItem;

    public MedicationSettingsView(Context context, MDMedication medication) {
        super(context);
        this.medication = medication;
        View.inflate(context, R.layout.medication_settings_view, this);

        final TextView strengthTitle = (TextView)findViewById(R.id.medication_strength_title);
        strengthTitle.setText(Lang.localizedStringForKey(medication.name));
        final TextView formTitle = (TextView)findViewById(R.id.medication_form_title);
        formTitle.setText(Lang.localizedStringForKey("Form"));
        final TextView doseTitle = (TextView)findViewById(R.id.medication_dosage_title);
        doseTitle.setText(Lang.localizedStringForKey("Dose"));
        final TextView frequencyTitle = (TextView)findViewById(R.id.medication_frequency_title);
        frequencyTitle.setText(Lang.localizedStringForKey("Frequency"));

        // The form the medication currently has selected; it decides the starting form position
        // and which strength and dose lists are shown first.
        final MDMedicationForm medicationForm = MedicationHelper.selectedMedicationForm(medication);
        formWheel = (AbstractWheel)findViewById(R.id.medication_form);
        // Turning off saved state stops the wheel from restoring an old position over the one
        // taken from the medication.
        formWheel.setSaveEnabled(false);
        final List<String> formOptions = new ArrayList<String>();
        // Labels are added in the same order as medication.medicationForms, so wheel index i
        // always maps back to form i in the listener and in updateMedication.
        for (final MDMedicationForm form : medication.medicationForms) {
            String formName = "";
            // A form type not matched below keeps an empty label but still takes a slot, which
            // keeps the index mapping aligned.
            if (form.formType == MDMedication.MedicationFormType.TSP)
                formName = Lang.localizedStringForKey("Tsp");
            else if (form.formType == MDMedication.MedicationFormType.VIAL)
                formName = Lang.localizedStringForKey("Vial");
            else if (form.formType == MDMedication.MedicationFormType.PILLS)
                formName = Lang.localizedStringForKey("Pill");
            else if (form.formType == MDMedication.MedicationFormType.LIQUID)
                formName = Lang.localizedStringForKey("Liquid");
            else if (form.formType == MDMedication.MedicationFormType.TAB)
                formName = Lang.localizedStringForKey("Tab");
            else if (form.formType == MDMedication.MedicationFormType.SPRAY)
                formName = Lang.localizedStringForKey("Spray");
            else if (form.formType == MDMedication.MedicationFormType.PUFF)
                formName = Lang.localizedStringForKey("Puff");

            formOptions.add(formName);
        }
        // Index of the selected form within medicationForms, used as the form wheel's starting
        // position.
        selectedItem = MedicationHelper.selectedFormIndex(medication, medicationForm);
        final AbstractWheelTextAdapter formAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            public int getItemsCount() {
                return formOptions.size();
            }

            @Override
            protected CharSequence getItemText(final int index) {
                return formOptions.get(index);
            }
        };
        formWheel.setViewAdapter(formAdapter);
        formWheel.setCurrentItem(selectedItem);
        // Catch spinner selection...
        formWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, final int oldValue, final int newValue) {
                // The wheel's current index picks the form from the parallel list, and the
                // strength, dose and frequency wheels are rebuilt for it.
                MDMedicationForm medForm = medication.medicationForms.get(formWheel.getCurrentItem());
                updateWheels(medForm);
            }
        });

        // Strength spinner
        strengthWheel = (AbstractWheel)findViewById(R.id.medication_strength);
        dosageWheel = (AbstractWheel)findViewById(R.id.medication_dosage);

        // Frequency spinner
        frequencyWheel = (AbstractWheel)findViewById(R.id.medication_frequency);

        // Must run after all three wheel fields are assigned, because updateWheels uses every one
        // of them.
        updateWheels(medicationForm);
    }

    /**
     * Rebuilds the strength, dose and frequency wheels for one form, each from a new adapter, and
     * sets each start position from the medication's stored choices.
     */
    private void updateWheels(MDMedicationForm medicationForm) {
        // Strength spinner
        strengthWheel.setSaveEnabled(false);
        final List<String> strengthOptions = new ArrayList<String>();
        // Start position comes from the medication's saved strength as resolved against this
        // form's strengthArray.
        selectedItem = MedicationHelper.selectedStrengthIndex(medication, medicationForm);
        for (int i = 0; i < medicationForm.strengthArray.size(); i++) {
            final float strength = medicationForm.strengthArray.get(i).floatValue();
            // The float is shown as String.valueOf prints it plus a unit, e.g. 2.5 on a LIQUID
            // form becomes "2.5ml", and 100 on a PUFF form becomes "100.0mcg".
            String option = appendMeasurementUnit(String.valueOf(strength), medicationForm);
            strengthOptions.add(option);
        }
        final AbstractWheelTextAdapter strengthAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            public int getItemsCount() {
                return strengthOptions.size();
            }

            @Override
            protected CharSequence getItemText(final int index) {
                return strengthOptions.get(index);
            }
        };
        strengthWheel.setViewAdapter(strengthAdapter);
        strengthWheel.setCurrentItem(selectedItem);

        // Dosage spinner
        dosageWheel.setSaveEnabled(false);
        final List<String> dosageOptions = new ArrayList<String>();
        // Doses are shown as plain numbers with no unit, in dosagesArray order, so wheel index
        // equals array index.
        selectedItem = MedicationHelper.selectedDoseIndex(medication, medicationForm);
        for (int i = 0; i < medicationForm.dosagesArray.size(); i++) {
            final float dosage = medicationForm.dosagesArray.get(i).floatValue();
            dosageOptions.add(String.valueOf(dosage));
        }
        final AbstractWheelTextAdapter dosageAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            public int getItemsCount() {
                return dosageOptions.size();
            }

            @Override
            protected CharSequence getItemText(final int index) {
                return dosageOptions.get(index);
            }
        };
        dosageWheel.setViewAdapter(dosageAdapter);
        dosageWheel.setCurrentItem(selectedItem);

        // Frequency spinner
        frequencyWheel.setSaveEnabled(false);
        final List<String> frequencyOptions = new ArrayList<String>();
        selectedItem = 0;
        // When as-needed is allowed, index 0 is the as-needed entry and index n means n per day,
        // so frequency is used directly as the index, e.g. frequency 3 gives index 3, "3/day".
        if (medication.takenAsNeededCheckbox) {
            frequencyOptions.addAll(Arrays.asList(
                    Lang.localizedStringForKey("As need"),
                    Lang.localizedStringForKey("1/day"),
                    Lang.localizedStringForKey("2/day"),
                    Lang.localizedStringForKey("3/day"),
                    Lang.localizedStringForKey("4/day")
            ));
            // An as-needed choice always starts on index 0 whatever frequency holds.
            if (medication.takenAsNeededSet)
                selectedItem = 0;
            else
                selectedItem = medication.frequency;
        } else {
            frequencyOptions.addAll(Arrays.asList(
                    Lang.localizedStringForKey("1/day"),
                    Lang.localizedStringForKey("2/day"),
                    Lang.localizedStringForKey("3/day"),
                    Lang.localizedStringForKey("4/day")
            ));
            // Without the as-needed entry the list starts at "1/day", so the index is frequency
            // minus one, e.g. frequency 2 gives index 1.
            selectedItem = medication.frequency - 1;
        }
        final AbstractWheelTextAdapter frequencyAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            public int getItemsCount() {
                return frequencyOptions.size();
            }

            @Override
            protected CharSequence getItemText(final int index) {
                return frequencyOptions.get(index);
            }
        };
        frequencyWheel.setViewAdapter(frequencyAdapter);
        frequencyWheel.setCurrentItem(selectedItem);
    }

    /**
     * Adds the unit for the form type to the formatted number.
     */
    private String appendMeasurementUnit(String value, MDMedicationForm medicationForm)
    {
        if (medicationForm.formType == MDMedication.MedicationFormType.VIAL)
            return value + Lang.localizedStringForKey("mg");

        if (medicationForm.formType == MDMedication.MedicationFormType.PILLS)
            return value + Lang.localizedStringForKey("mg");

        if (medicationForm.formType == MDMedication.MedicationFormType.LIQUID)
            return value + Lang.localizedStringForKey("ml");

        if (medicationForm.formType == MDMedication.MedicationFormType.TAB)
            return value + Lang.localizedStringForKey("mg");

        if (medicationForm.formType == MDMedication.MedicationFormType.TSP)
            return value + Lang.localizedStringForKey("mg");

        if (medicationForm.formType == MDMedication.MedicationFormType.SPRAY)
            return value + Lang.localizedStringForKey("mcg");

        if (medicationForm.formType == MDMedication.MedicationFormType.PUFF)
            return value + Lang.localizedStringForKey("mcg");

        // If no type matches, the whole option is empty and the number is not shown either.
        return "";
    }

    /**
     * Copies the four wheel positions into the medication and marks it added; it reverses the
     * index mappings that updateWheels used.
     */
    public void updateMedication() {
        medication.added = true;

        // The current form wheel index picks the form whose arrays the dose and strength wheel
        // positions index into.
        final MDMedicationForm medForm = medication.medicationForms.get(formWheel.getCurrentItem());

        medication.selectedDose = medForm.dosagesArray.get(dosageWheel.getCurrentItem()).floatValue();
        medication.selectedStrength = medForm.strengthArray.get(strengthWheel.getCurrentItem()).floatValue();

        medication.selectedFormType = medForm.formType;

        // As-needed layout: index 0 sets the as-needed flag and leaves frequency unchanged, and
        // any other index is the count per day.
        if (medication.takenAsNeededCheckbox) {
            if (frequencyWheel.getCurrentItem() == 0)
                medication.takenAsNeededSet = true;
            else {
                medication.takenAsNeededSet = false;
                medication.frequency = frequencyWheel.getCurrentItem();
            }
        }
        else {
            medication.takenAsNeededSet = false;
            // Without the as-needed entry, index 0 means once a day, so one is added, e.g. index 3
            // saves frequency 4.
            medication.frequency = frequencyWheel.getCurrentItem() + 1;
        }

    }
}
