/*
 * Static helpers that turn an MDMedication's saved choices into positions within its form,
 * strength and dosage lists. When no saved value matches, they fall back to the form's default or
 * to the first entry.
 */
package com.dorrirel.AsthmaMD.ui.medications;

import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;

public class MedicationHelper {

    public static MDMedicationForm selectedMedicationForm (MDMedication med) {
        // Determine if default form type is set, otherwise set first as default
        MDMedicationForm selectedForm = med.medicationForms.get(0);
        for (MDMedicationForm form : med.medicationForms) {
            if (form.formType == med.selectedFormType) {
                selectedForm = form;
                break;
            }
        }
        return selectedForm;
    }

    public static int selectedStrengthIndex(MDMedication med, MDMedicationForm form) {
        int selectedIndex = 0;
        // Use the selected strength if set, otherwise fall back to the form's default strength
        for (int i=0; i < form.strengthArray.size(); i++) {
            float strength = form.strengthArray.get(i).floatValue();
            if (strength == med.selectedStrength) {
                selectedIndex = i;
                break;
            }
            else if (strength == form.defaultStrength) {
                selectedIndex = i;
            }
        }
        return selectedIndex;
    }

    public static int selectedFormIndex(MDMedication med, MDMedicationForm selectedForm) {
        int selectedIndex = -1;
        for (int i=0; i < med.medicationForms.size(); i++) {
            // Compares by reference, so selectedForm must be the very object stored in
            // med.medicationForms. Returns -1 when it isn't there.
            if (selectedForm == med.medicationForms.get(i)) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    public static int selectedDoseIndex(MDMedication med, MDMedicationForm form) {
        int selectedIndex = 0;
        // Use the selected dose if set, otherwise fall back to the form's default dosage
        for (int i=0; i < form.dosagesArray.size(); i++) {
            // Same rule as for strength: an exact match on selectedDose ends the search, otherwise
            // the last defaultDosage match is used, otherwise 0. Float equality means only exactly
            // equal values match.
            if (med.selectedDose == form.dosagesArray.get(i).floatValue()) {
                selectedIndex = i;
                break;
            }
            else if (form.dosagesArray.get(i).floatValue() == form.defaultDosage) {
                selectedIndex = i;
            }
        }
        return selectedIndex;
    }
}
