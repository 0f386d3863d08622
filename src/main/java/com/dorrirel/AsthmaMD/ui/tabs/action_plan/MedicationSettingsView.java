/*
 * Shows four wheels for editing one medication's form, strength, dose and frequency, and writes
 * the choices back to that medication. The form wheel lists the medication's forms in order;
 * whenever it turns, updateWheels rebuilds the strength, dose and frequency wheels from the newly
 * chosen form, so their positions match that form's arrays. Nothing is written to the medication
 * until updateMedication reads the current wheel positions.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan;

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
import com.dorrirel.AsthmaMD.model.enums.MedicationFormType;
import com.dorrirel.AsthmaMD.ui.medications.utils.MedicationHelper;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MedicationSettingsView extends FrameLayout {
    private AbstractWheel formWheel;
    private AbstractWheel strengthWheel;
    private AbstractWheel dosageWheel;
    private AbstractWheel frequencyWheel;
    private MDMedication medication;
    /**
     * Scratch index reused for each wheel's starting position; it holds no lasting state.
     */
    private int selectedItem;

    public MedicationSettingsView(Context context, MDMedication medication) {
        super(context);

        this.medication = medication;

        View.inflate(context, R.layout.medication_settings_view, this);

        TextView title = (TextView) findViewById(R.id.medication_strength_title);
        title.setText(Lang.localizedStringForKey(medication.name));

        TextView subtitle = (TextView) findViewById(R.id.medication_form_title);
        subtitle.setText(Lang.localizedStringForKey("Form"));

        subtitle = (TextView) findViewById(R.id.medication_dosage_title);
        subtitle.setText(Lang.localizedStringForKey("Dose"));

        subtitle = (TextView) findViewById(R.id.medication_frequency_title);
        subtitle.setText(Lang.localizedStringForKey("Frequency"));

        // The form MedicationHelper picks for this medication decides which form the wheels open
        // on and which strength and dose lists they first show.
        final MDMedicationForm selectedForm = MedicationHelper.selectedMedicationForm(medication);

        formWheel = (AbstractWheel)findViewById(R.id.medication_form);
        // Wheel state is not saved or restored by the framework, so each instance takes its
        // positions from the medication instead.
        formWheel.setSaveEnabled(false);

        final List<String> formTypeNames = new ArrayList<String>();
        for(MDMedicationForm medForm : medication.medicationForms) {
            // Unlisted form types get an empty label rather than being skipped, keeping wheel
            // index i aligned with medicationForms index i, which the change listener and
            // updateMedication rely on.
            String formTypeName = "";
            if (medForm.formType == MedicationFormType.TSP) {
                formTypeName = Lang.localizedStringForKey("Tsp");
            } else if (medForm.formType == MedicationFormType.VIAL) {
                formTypeName = Lang.localizedStringForKey("Vial");
            } else if (medForm.formType == MedicationFormType.PILLS) {
                formTypeName = Lang.localizedStringForKey("Pill");
            } else if (medForm.formType == MedicationFormType.LIQUID) {
                formTypeName = Lang.localizedStringForKey("Liquid");
            } else if (medForm.formType == MedicationFormType.TAB) {
                formTypeName = Lang.localizedStringForKey("Tab");
            } else if (medForm.formType == MedicationFormType.SPRAY) {
                formTypeName = Lang.localizedStringForKey("Spray");
            } else if (medForm.formType == MedicationFormType.PUFF) {
                formTypeName = Lang.localizedStringForKey("Puff");
            }
            formTypeNames.add(formTypeName);
        }

        selectedItem = MedicationHelper
                .selectedFormIndex(medication, selectedForm);

        AbstractWheelTextAdapter formAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return formTypeNames.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return formTypeNames.get(index);
            }
        };
        formWheel.setViewAdapter(formAdapter);
        formWheel.setCurrentItem(selectedItem);
        formWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Looks up the form by the wheel's position, the same index mapping
                // updateMedication uses.
                MDMedicationForm medicationForm = MedicationSettingsView.this.medication.medicationForms.get(formWheel
                        .getCurrentItem());

                updateWheels(medicationForm);
            }
        });

        strengthWheel = (AbstractWheel) findViewById(R.id.medication_strength);
        dosageWheel = (AbstractWheel) findViewById(R.id.medication_dosage);
        frequencyWheel = (AbstractWheel) findViewById(R.id.medication_frequency);

        updateWheels(selectedForm);
    }

    /**
     * Rebuilds the three dependent wheels for medicationForm, replacing their adapters and setting
     * each to the index MedicationHelper returns for that form.
     */
    private void updateWheels(MDMedicationForm medicationForm) {
        strengthWheel.setSaveEnabled(false);

        final List<String> strength = new ArrayList<String>();
        selectedItem = MedicationHelper
                .selectedStrengthIndex(medication, medicationForm);

        for (int i = 0; i < medicationForm.strengthArray.size(); i++) {
            float val = medicationForm.strengthArray.get(i).floatValue();

            String strVal;
            // String.valueOf on a float keeps a decimal part, so 100 shows as 100.0 before the
            // unit is added.
            strVal = String.valueOf(val);
            strVal = appendMeasurementUnit(strVal, medicationForm);
            strength.add(strVal);
        }

        AbstractWheelTextAdapter strengthAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return strength.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return strength.get(index);
            }

        };
        strengthWheel.setViewAdapter(strengthAdapter);
        strengthWheel.setCurrentItem(selectedItem);

        dosageWheel.setSaveEnabled(false);

        final List<String> dosages = new ArrayList<String>();
        selectedItem = MedicationHelper
                .selectedDoseIndex(medication, medicationForm);

        for (int i = 0; i < medicationForm.dosagesArray.size(); i++) {
            float val = medicationForm.dosagesArray.get(i).floatValue();
            // Dose labels carry no unit, only the number, for example 2.0.
            dosages.add(String.valueOf(val));
        }

        AbstractWheelTextAdapter dosageAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return dosages.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return dosages.get(index);
            }
        };
        dosageWheel.setViewAdapter(dosageAdapter);
        dosageWheel.setCurrentItem(selectedItem);

        frequencyWheel.setSaveEnabled(false);

        final List<String> frequencyCollection = new ArrayList<String>();

        selectedItem = 0;

        // With the as-needed option, index 0 is "As need" and index n is n per day, so the index
        // equals frequency; without it, index 0 is 1/day, so the index is frequency minus 1. A
        // frequency of 2 selects index 2 in the first list and index 1 in the second.
        if (medication.takenAsNeededCheckbox) {
            frequencyCollection
                    .addAll(Arrays.asList(Lang.localizedStringForKey("As need"),
                            Lang.localizedStringForKey("1/day"),
                            Lang.localizedStringForKey("2/day"),
                            Lang.localizedStringForKey("3/day"),
                            Lang.localizedStringForKey("4/day")));
            // An as-needed medication opens on index 0 whatever its stored frequency.
            if (medication.takenAsNeededSet) {
                selectedItem = 0;
            } else {
                selectedItem = medication.frequency;
            }
        } else {
            frequencyCollection.addAll(Arrays.asList(
                    Lang.localizedStringForKey("1/day"),
                    Lang.localizedStringForKey("2/day"),
                    Lang.localizedStringForKey("3/day"),
                    Lang.localizedStringForKey("4/day")));
            selectedItem = medication.frequency - 1;
        }

        AbstractWheelTextAdapter frequencyAdapter = new AbstractWheelTextAdapter(getContext(), R.layout.medication_settings_spinner_item) {
            @Override
            public int getItemsCount() {
                return frequencyCollection.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return frequencyCollection.get(index);
            }

        };
        frequencyWheel.setViewAdapter(frequencyAdapter);
        frequencyWheel.setCurrentItem(selectedItem);
    }

    /**
     * Appends the unit for the form: mg for vial, pill, tab and tsp, ml for liquid, mcg for spray
     * and puff. Any other type returns an empty string, dropping the number as well.
     */
    private String appendMeasurementUnit(String strVal,
                                         MDMedicationForm medicationForm) {
        if (medicationForm.formType == MedicationFormType.VIAL)
            return strVal + Lang.localizedStringForKey("mg");
        else if (medicationForm.formType == MedicationFormType.PILLS)
            return strVal + Lang.localizedStringForKey("mg");
        else if (medicationForm.formType == MedicationFormType.LIQUID)
            return strVal + Lang.localizedStringForKey("ml");
        else if (medicationForm.formType == MedicationFormType.TAB)
            return strVal + Lang.localizedStringForKey("mg");
        else if (medicationForm.formType == MedicationFormType.TSP)
            return strVal + Lang.localizedStringForKey("mg");
        else if (medicationForm.formType == MedicationFormType.SPRAY)
            return strVal + Lang.localizedStringForKey("mcg");
        else if (medicationForm.formType == MedicationFormType.PUFF)
            return strVal + Lang.localizedStringForKey("mcg");
        return "";
    }

    /**
     * Marks the medication as added and copies the chosen form, dose, strength and frequency into
     * it. Dose and strength are read from the arrays of the form now on the form wheel, which
     * match the dependent wheels because updateWheels rebuilt them for that form.
     */
    public void updateMedication() {
        medication.added = true;

        MDMedicationForm form = medication.medicationForms.get(formWheel
                .getCurrentItem());
        medication.selectedDose = form.dosagesArray.get(dosageWheel.getCurrentItem()).floatValue();
        medication.selectedStrength = form.strengthArray.get(strengthWheel
                .getCurrentItem()).floatValue();
        medication.selectedFormType = form.formType;

        // Reverses the frequency mapping in updateWheels: with the as-needed option, index 0 sets
        // takenAsNeededSet and leaves frequency unchanged, and index 3 stores 3; without it, index
        // 0 stores 1.
        if (medication.takenAsNeededCheckbox) {
            if (frequencyWheel.getCurrentItem() == 0) {
                medication.takenAsNeededSet = true;
            } else {
                medication.takenAsNeededSet = false;
                medication.frequency = frequencyWheel.getCurrentItem();
            }
        } else {
            medication.takenAsNeededSet = false;
            medication.frequency = frequencyWheel.getCurrentItem() + 1;
        }
    }

}
