/*
 * Models one medication entry that is stored as compact JSON through Gson. Each field maps to a
 * short key, and static helpers convert one medication or a list of them to and from JSON strings.
 * copy() makes a deep copy by serializing to JSON and parsing the result back. The display helpers
 * build localized text from the selected form, dose and frequency. The nested enums each pair a
 * constant with an integer that matches its serialized name, and fromInteger lookups fall back to
 * a fixed constant.
 */
package com.dorrirel.AsthmaMD.model;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dorrirel.AsthmaMD.model.json.EnumTypeAdapterFactory;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MDMedication {

    /**
     * The short keys are what stored JSON contains, so renaming one means JSON written earlier no
     * longer fills that field.
     */
    @SerializedName("n")
    public String name;
    @SerializedName("g")
    public String genericName;
    @SerializedName("z")
    public MedicationZone medicationZone;
    @SerializedName("t")
    public MedicationType medicationType;
    @SerializedName("fo")
    public List<MDMedicationForm> medicationForms;
    @SerializedName("fr")
    public int frequency;
    @SerializedName("ns")
    public boolean takenAsNeededSet;
    @SerializedName("nc")
    public boolean takenAsNeededCheckbox;
    @SerializedName("d")
    public int dosesTaken;
    @SerializedName("r")
    public ReminderType reminderType;
    @SerializedName("a")
    public boolean added;
    @SerializedName("sf")
    public MedicationFormType selectedFormType;
    @SerializedName("sd")
    public float selectedDose;
    @SerializedName("ss")
    public float selectedStrength;
    @SerializedName("rt")
    public List<String> reminderTimes;

    /**
     * Sets non-null defaults: empty strings, empty lists, green zone, rescue type and vial form.
     * selectedStrength is not assigned here, so it starts at Java's default of 0.
     */
    public MDMedication() {
        name = "";
        genericName = "";
        medicationZone = MedicationZone.GREEN;
        medicationType = MedicationType.ASTHMA_RESCUE;
        medicationForms = new ArrayList<MDMedicationForm>();
        frequency = 0;
        takenAsNeededSet = false;
        takenAsNeededCheckbox = false;
        dosesTaken = 0;
        reminderType = ReminderType.AS_PRESCRIBED;
        added = false;
        selectedFormType = MedicationFormType.VIAL;
        selectedDose = 0;
        reminderTimes = new ArrayList();
    }

    public static String jsonFromMedication(MDMedication med) throws JSONException {
        GsonBuilder builder = new GsonBuilder();
        // Only the writer registers EnumTypeAdapterFactory; medicationFromJSON parses with a plain
        // Gson instance.
        builder.registerTypeAdapterFactory(new EnumTypeAdapterFactory());
        Gson gson = builder.create();
        return gson.toJson(med);
    }

    public static MDMedication medicationFromJSON(String medJson) {
        Gson gson = new Gson();
        MDMedication med = gson.fromJson(medJson, MDMedication.class);
        return med;
    }

    // Formats with up to three decimals, dropping trailing zeros and a trailing decimal separator.
    public static String floatParamToString(float val) {
        // Because of the [.,] class, this also works in locales that use a comma, where "%.3f"
        // gives e.g. "2,500". For 2.0 the string goes "2.000" to "2." to "2"; for 2.5 it goes
        // "2.500" to "2.5".
        return String.format("%.3f", val).replaceAll("[0]*$", "").replaceAll("[.,]$", "");
    }

    public String descriptionString() {
        String what = "";
        // A dose below 1, including the default 0, is treated as 1 and therefore picks the
        // singular key; 0.5 gives "pill", 2 gives "pills".
        float amountPerTake = Math.max(selectedDose, 1);

        switch (selectedFormType) {
            case PUFF:
                what = (amountPerTake == 1) ? Lang.localizedStringForKey("puff") : Lang.localizedStringForKey("puffs");
                break;
            case PILLS:
                what = (amountPerTake == 1) ? Lang.localizedStringForKey("pill") : Lang.localizedStringForKey("pills");
                break;
            case LIQUID:
                what = (amountPerTake == 1) ? Lang.localizedStringForKey("liq") : Lang.localizedStringForKey("liqs");
                break;
            case TSP:
                // TSP uses the same keys as LIQUID. SPRAY has no plural form.
                what = (amountPerTake == 1) ? Lang.localizedStringForKey("liq") : Lang.localizedStringForKey("liqs");
                break;
            case SPRAY:
                what = Lang.localizedStringForKey("spray");
                break;
            case TAB:
                what = (amountPerTake == 1) ? Lang.localizedStringForKey("tab") : Lang.localizedStringForKey("tabs");
                break;
            case VIAL:
                what = (amountPerTake == 1) ? Lang.localizedStringForKey("inh") : Lang.localizedStringForKey("inhs");
                break;
        }

        return what;
    }

    public String prescriptionString() {

        // descriptionString applies the same max(selectedDose, 1) rule, so the unit word agrees
        // with the number printed below.
        String metters = descriptionString();

        float amountPerTake = Math.max(selectedDose, 1);
        // This local variable shadows the field and clamps 0 up to 1. Example: dose 2, frequency
        // 0, PUFF gives "2 " + puffs text + " 1/" + day text.
        int frequency = Math.max(this.frequency, 1);
        String interval = frequency == 1 ? Lang.localizedStringForKey("day") : Lang.localizedStringForKey("days");

        return floatParamToString(amountPerTake) + " " + metters + " " + frequency + "/" + interval;
    }

    /**
     * The copy shares no lists with the original because every value is rebuilt from JSON. Any
     * exception is logged, and the method then returns null.
     */
    public MDMedication copy() {
        try {
            String json = MDMedication.jsonFromMedication(this);
            return MDMedication.medicationFromJSON(json);
        }
        catch (Exception e) {
            Log.e("AsthmaMD", "Error cloning medication", e);
        }
        return null;
    }

    /**
     * Leaves this instance unchanged and returns null when copy() fails.
     */
    public MDMedication copyForZone(MedicationZone zone) {
        MDMedication medCopy = copy();
        if (medCopy != null)
            medCopy.medicationZone = zone;
        return medCopy;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on name, so two entries for the same medication in different zones
        // compare equal in list lookups and removals.
        return o instanceof MDMedication && ((MDMedication) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }



    @NonNull
    public static String medicationsStringFromArray(@NonNull List<MDMedication> meds) {
        Gson gson = new Gson();
        // The TypeToken keeps the List<MDMedication> element type, which a plain List.class would
        // lose to erasure.
        Type listOfMedications = new TypeToken<List<MDMedication>>(){}.getType();
        return gson.toJson(meds, listOfMedications);
    }

    @NonNull
    public static List<MDMedication> medicationsArrayFromString(@NonNull String meds) {
        Gson gson = new Gson();
        Type listOfMedications = new TypeToken<List<MDMedication>>(){}.getType();
        // An empty string yields a new empty list rather than going to Gson.
        return "".equals(meds) ?  new ArrayList<MDMedication>() : (List<MDMedication>) gson.fromJson(meds, listOfMedications);
    }

    public enum MedicationZone {
        @SerializedName("0")GREEN(0),
        @SerializedName("1")YELLOW(1),
        @SerializedName("2")RED(2);

        private final int value;

        MedicationZone(int val) {
            value = val;
        }

        public int getValue() { return value; }

        /**
         * Any value outside 0–2 maps to GREEN.
         */
        public static MedicationZone fromInteger(int value) {
            switch (value) {
                case 0:
                    return GREEN;
                case 1:
                    return YELLOW;
                case 2:
                    return RED;
            }
            return GREEN;
        }
    }

    public enum MedicationType {
        @SerializedName("0") ASTHMA_RESCUE(0),
        @SerializedName("1") ASTHMA_CONTROL(1),
        @SerializedName("2") OTHER(2);
        private final int value;
        MedicationType(int value) { this.value = value; }

        public int getValue() {  return value; }

        /**
         * Unknown integers fall back to ASTHMA_RESCUE, which is also the constructor's default.
         */
        public static MedicationType fromInteger(int i) {
            switch (i) {
                case 0:
                    return ASTHMA_RESCUE;
                case 1:
                    return ASTHMA_CONTROL;
                case 2:
                    return OTHER;
            }
            return ASTHMA_RESCUE;
        }
    }

    public enum ReminderType {

        @SerializedName("0")AS_PRESCRIBED(0), @SerializedName("1")ONCE_A_DAY(1),@SerializedName("2")SWITCHED_OFF(2);

        private final int value;
        ReminderType(int value) {
            this.value = value;
        }
        public int getValue() { return value; }

        /**
         * Unlike the other enums, this one falls back to SWITCHED_OFF rather than to its first
         * constant, so an unknown value turns reminders off.
         */
        public static ReminderType fromInteger(int x) {
            switch (x) {
                case 0:
                    return AS_PRESCRIBED;
                case 1:
                    return ONCE_A_DAY;
                case 2:
                    return SWITCHED_OFF;
            }
            return SWITCHED_OFF;
        }

    }

    public enum MedicationFormType {

        @SerializedName("0")LIQUID(0), @SerializedName("1")VIAL(1), @SerializedName("2")PILLS(2),
        @SerializedName("3")SPRAY(3), @SerializedName("4")TAB(4), @SerializedName("5")TSP(5),@SerializedName("6")PUFF(6);

        private final int value;

        MedicationFormType(int val) {
            value = val;
        }

        public int getValue() { return value; }

        /**
         * Integers 0–6 match the serialized names; anything else maps to LIQUID.
         */
        public static MedicationFormType fromInteger(int x) {
            switch (x) {
                case 0:
                    return LIQUID;
                case 1:
                    return VIAL;
                case 2:
                    return PILLS;
                case 3:
                    return SPRAY;
                case 4:
                    return TAB;
                case 5:
                    return TSP;
                case 6:
                    return PUFF;
            }
            return LIQUID;
        }
    }

}
