/*
 * Describes one form a medication comes in: a name, a form type, the strengths and dosages
 * offered, and the default for each. These objects are held in MDMedication.medicationForms and
 * serialized by Gson under short keys.
 */
package com.dorrirel.AsthmaMD.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MDMedicationForm {

    @SerializedName("fn")
    public String formName;
    @SerializedName("sa")
    public List<Float> strengthArray;
    @SerializedName("ds")
    public float defaultStrength;
    @SerializedName("ty")
    public MDMedication.MedicationFormType formType;
    @SerializedName("da")
    public List<Float> dosagesArray;
    @SerializedName("dd")
    public float defaultDosage;

    /**
     * Starts with empty lists, zero defaults and the LIQUID type.
     */
    public MDMedicationForm() {
        formName = "";
        strengthArray = new ArrayList<Float>();
        defaultStrength = 0.0f;
        formType = MDMedication.MedicationFormType.LIQUID;
        dosagesArray = new ArrayList<Float>();
        defaultDosage = 0.0f;
    }
}
