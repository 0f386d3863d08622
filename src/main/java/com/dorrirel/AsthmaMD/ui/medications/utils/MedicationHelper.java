/*
 * Static lookups that pick a medication's active form and turn its selected form, strength and
 * dose into list positions. selectedMedicationForm resolves the form, and the other three take a
 * form such as the one it returns. When nothing matches, the strength and dose lookups fall back
 * to the form's default value's index or 0, while the form lookup returns -1.
 */
package com.dorrirel.AsthmaMD.ui.medications.utils;

import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;

public class MedicationHelper {

    /**
     * Falls back to the first form when none has a formType equal to selectedFormType; get(0) runs
     * before the loop, so an empty medicationForms list throws.
     */
    public static MDMedicationForm selectedMedicationForm(MDMedication medication) {
        MDMedicationForm medicationForm = medication.medicationForms.get(0);

        for (MDMedicationForm medForm: medication.medicationForms) {
            if(medForm.formType == medication.selectedFormType) {
                medicationForm = medForm;
                break;
            }
        }

        return medicationForm;
    }

    /**
     * An exact float match on selectedStrength returns at once; otherwise the last index equal to
     * defaultStrength wins, or 0 if neither appears. E.g. strengths [5, 10, 20], selected 15,
     * default 10 gives 1.
     */
    public static int selectedStrengthIndex(MDMedication medication, MDMedicationForm medicationForm) {
        int defaultStrenghIndex = 0;
        int i = 0;

        for(i = 0; i < medicationForm.strengthArray.size(); i++) {
            float strength = medicationForm.strengthArray.get(i).floatValue();

            if (strength == medication.selectedStrength) {
                return i;
            }

            if(strength == medicationForm.defaultStrength) {
               defaultStrenghIndex = i;
            }
        }

        return defaultStrenghIndex;
    }

    /**
     * Compares by reference, so only the very object held in medicationForms matches; an equal but
     * different object yields -1.
     */
    public static int selectedFormIndex(MDMedication medication, MDMedicationForm medicationForm) {
        int i = 0;
        for(i = 0; i < medication.medicationForms.size(); i++) {
            if (medicationForm == medication.medicationForms.get(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search as selectedStrengthIndex over dosagesArray: exact selectedDose match first, else
     * the last defaultDosage index, else 0.
     */
    public static int selectedDoseIndex(MDMedication medication, MDMedicationForm medicationForm) {

        int defaultDoseIndex = 0;
        int i;
        for (i = 0; i < medicationForm.dosagesArray.size(); i++) {

            if (medication.selectedDose == medicationForm.dosagesArray.get(i).floatValue()) {
                return i;
            }

            if(medicationForm.dosagesArray.get(i).floatValue() == medicationForm.defaultDosage) {
                defaultDoseIndex = i;
            }
        }

        return defaultDoseIndex;
    }
}
