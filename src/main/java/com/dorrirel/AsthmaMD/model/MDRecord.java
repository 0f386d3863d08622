/*
 * Holds one asthma entry for a user: peak flow, FEV1, oximetry, symptoms, triggers, medications
 * and notes. It converts the entry to and from JSON. On that path Gson handles the plain fields,
 * an exclusion strategy holds back the dates and medications, and those are then written by hand
 * as epoch seconds and per-medication JSON. The state-cell methods grade readings through
 * PeakFlowColor for the user held by the MDModel singleton. textForStateCell picks the state,
 * detailsForStateCell the reading behind it and valueForStateCell formats that reading, each
 * recomputing the step before. changedMedications compares this entry with the record the model
 * gives as previous.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.PeakFlowColor;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDRecord {
    public int userId;
    /**
     * Gson reads and writes this under the key maxPF, while the database column is named maxPf.
     */
    @SerializedName("maxPF") public int maxPf = 0;
    public Date date = new Date();
    public Date updatedAt = new Date(0);
    @SerializedName("id") public long gaeId = 0;
    public int dbId = -1;
    public int peakFlow = 0;
    public int oximetry = 0;
    public float fev1 = 0;
    public List<String> symptoms = new ArrayList<>();
    public List<String> triggers = new ArrayList<>();
    public List<MDMedication> medications = new ArrayList<>();
    public String notes = "";
    public boolean dirty = true;
    public int height = 0;
    public int heightSymptoms = 0;
    public int heightTriggers = 0;
    public int heightMedications = 0;
    public int heightNotes = 0;
    public String cachedLocalizedDate = "";
    public int uid = 0;

    public float lat = 0;
    /**
     * The JSON key is long, which Java cannot use as a field name.
     */
    @SerializedName("long") public float lon = 0;

    private static final String DATE_PARAM = "date";
    private static final String MEDICATIONS_PARAM = "medications";
    private static final String UPDATE_AT_PARAM = "updatedAt";


    /**
     * Skips fields by name alone, so a field called date, updatedAt or medications is left out in
     * any class Gson visits. The two conversion methods below then write those three keys
     * themselves.
     */
    public static class JsonSerializeDeserializeExclusionStrategy implements ExclusionStrategy {
        public boolean shouldSkipClass(Class<?> arg0) {
            return false;
        }

        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getName().equals(MEDICATIONS_PARAM) ||
                    f.getName().equals(DATE_PARAM) ||
                    f.getName().equals(UPDATE_AT_PARAM));
        }
    }

    @NonNull
    public static String JSONStringFromRecord(@NonNull MDRecord rec) throws JSONException {
        Gson gson = new GsonBuilder().setExclusionStrategies(new JsonSerializeDeserializeExclusionStrategy()).create();
        String recJsonString = gson.toJson(rec);

        JSONObject jsonObj = new JSONObject(recJsonString);
        // Dates go out as whole epoch seconds, so milliseconds are lost: 90,500 ms is written as
        // 90 and reads back as 90,000 ms.
        jsonObj.put(DATE_PARAM, rec.date.getTime() / 1000);
        jsonObj.put(UPDATE_AT_PARAM, rec.updatedAt.getTime() / 1000);
        JSONArray medicationArray = new JSONArray();
        for (int i = 0; i < rec.medications.size(); i++) {
            // Each medication is converted by MDMedication rather than Gson, matching how
            // recordFromJSON reads them back.
            medicationArray.put(i, MDMedication.jsonFromMedication(rec.medications.get(i)));
        }
        jsonObj.put(MEDICATIONS_PARAM, medicationArray);
        return jsonObj.toString();
    }

    @NonNull
    public static MDRecord recordFromJSON(@NonNull String recJson) throws JSONException {
        Gson gson = new GsonBuilder().setExclusionStrategies(new JsonSerializeDeserializeExclusionStrategy()).create();

        // Gson fills every field except the three excluded ones, which keep their defaults until
        // they are set from the parsed object below.
        MDRecord rec = gson.fromJson(recJson, MDRecord.class);

        JSONObject jsonObj = new JSONObject(recJson);
        // getInt and getJSONArray throw JSONException when date, updatedAt or medications is
        // missing, so the input must carry all three keys. The 1000L factor keeps the millisecond
        // product in long range.
        rec.date = new Date(jsonObj.getInt(DATE_PARAM) * 1000L);
        rec.updatedAt = new Date(jsonObj.getInt(UPDATE_AT_PARAM) * 1000L);
        JSONArray medicationArray = jsonObj.getJSONArray(MEDICATIONS_PARAM);
        rec.medications = new ArrayList<>();
        for (int i = 0; i < medicationArray.length(); ++i) {
            rec.medications.add(MDMedication.medicationFromJSON(medicationArray.getString(i)));
        }

        return rec;
    }

    /**
     * Only caches the formatted date string; no height field is set here.
     */
    public void fillHeights() {
        cachedLocalizedDate = Utils.formatBirthDate(this.date);
    }

    public String fieldNameForRow(int row) {
        return "";
    }

    /**
     * Zero or negative readings count as not entered, and the list and notes checks below treat
     * null and empty the same way.
     */
    public boolean isSetPeakflow() {
        return peakFlow > 0;
    }

    public boolean isSetOximetry() {
        return oximetry > 0;
    }

    public boolean isSetFev1() {
        return fev1 > 0;
    }

    public boolean isSetSymptoms() {
        return symptoms != null && symptoms.size() > 0;
    }

    public boolean isSetTriggers() {
        return triggers != null && triggers.size() > 0;
    }

    /**
     * Needs a context because the answer depends on the previous record held by MDModel, not only
     * on this record's list.
     */
    public boolean isSetMedications(Context context) {
        return changedMedications(context).size() > 0;
    }

    public boolean isSetNotes() {
        return notes != null && notes.length() > 0;
    }

    public Drawable imageForStateCell(Context context) {
        String text = textForStateCell(context);
        // Chooses the arrow by comparing localized labels, so it stays in step with
        // textForStateCell: Critical gives red, Worse gives yellow and anything else gives green.
        if (text.equals(Lang.localizedStringForKey("Critical"))) {
            return context.getResources().getDrawable(R.drawable.icon_severity_arrow_red);
        } else if (text.equals(Lang.localizedStringForKey("Worse"))) {
            return context.getResources().getDrawable(R.drawable.icon_severity_arrow_yellow);
        } else {
            return context.getResources().getDrawable(R.drawable.icon_severity_arrow_green);
        }
    }

    public String textForStateCell(Context context) {
        MDModel model = MDModel.getInstance(context);

        PeakFlowColor pfColor = new PeakFlowColor(model.user);
        // -1 marks a reading that was not entered; unlike detailsForStateCell, this method also
        // grades symptoms.
        int fevCol = -1;
        if (isSetFev1()) {
            fevCol = pfColor.colorFev(fev1);
        }

        int pfCol = -1;
        if (isSetPeakflow()) {
            pfCol = pfColor.color(peakFlow);
        }

        int syCol = -1;
        if (isSetSymptoms()) {
            syCol = pfColor.colorSymptoms(symptoms);
        }

        int oxyCol = -1;
        if (isSetOximetry()) {
            oxyCol = pfColor.colorOximetry(oximetry);
        }

        // Red in any one reading outranks yellow in the others: a yellow peak flow with a red
        // oximetry yields Critical.
        if (fevCol == AsthmaColor.RED || pfCol == AsthmaColor.RED || syCol == AsthmaColor.RED || oxyCol == AsthmaColor.RED) {
            return Lang.localizedStringForKey("Critical");
        }

        if (fevCol == AsthmaColor.YELLOW || pfCol == AsthmaColor.YELLOW || syCol == AsthmaColor.YELLOW || oxyCol == AsthmaColor.YELLOW) {
            return Lang.localizedStringForKey("Worse");
        }

        return Lang.localizedStringForKey("Well");
    }

    /**
     * Returns the label of the reading behind the state. FEV1 is checked before peak flow, a red
     * or yellow oximetry reading comes next, and anything else falls through to the Symptoms label.
     */
    public String detailsForStateCell(Context context) {
        MDModel model = MDModel.getInstance(context);

        PeakFlowColor pfColor = new PeakFlowColor(model.user);
        int fevCol = -1;
        if (isSetFev1()) {
            fevCol = pfColor.colorFev(fev1);
        }

        int pfCol = -1;
        if (isSetPeakflow()) {
            pfCol = pfColor.color(peakFlow);
        }

        int oxyCol = -1;
        if (isSetOximetry()) {
            oxyCol = pfColor.colorOximetry(oximetry);
        }

        String text = textForStateCell(context);
        if (text.equals(Lang.localizedStringForKey("Critical"))) {
            if (fevCol == AsthmaColor.RED) {
                return Lang.localizedStringForKey("FEV1:");
            } else {
                return pfCol == AsthmaColor.RED ? Lang.localizedStringForKey("PFM:") : (oxyCol == AsthmaColor.RED ? Lang.localizedStringForKey("Oximetry:") : Lang.localizedStringForKey("Symptoms:"));
            }
        } else if (text.equals(Lang.localizedStringForKey("Worse"))) {
            if (fevCol == AsthmaColor.YELLOW) {
                return Lang.localizedStringForKey("FEV1:");
            } else {
                return pfCol == AsthmaColor.YELLOW ? Lang.localizedStringForKey("PFM:") : (oxyCol == AsthmaColor.YELLOW ? Lang.localizedStringForKey("Oximetry:") : Lang.localizedStringForKey("Symptoms:"));
            }
        } else {
            // In the Well branch oximetry is never named, so a record with only oximetry entered
            // gets the Symptoms label.
            if (isSetFev1()) {
                return Lang.localizedStringForKey("FEV1:");
            } else {
                return isSetPeakflow() ? Lang.localizedStringForKey("PFM:") : Lang.localizedStringForKey("Symptoms:");
            }
        }
    }

    public String valueForStateCell(Context context) {
        String txt = detailsForStateCell(context);
        String str = "";
        if (txt.equals(Lang.localizedStringForKey("FEV1:"))) {
            // String.format uses the default locale, so an FEV1 of 2.46 shows as 2.5, or as 2,5
            // where a comma is the decimal sign.
            str = String.format("%.1f", fev1);
        } else if (txt.equals(Lang.localizedStringForKey("PFM:"))) {
            str = String.format("%d", peakFlow);
        } else if (txt.equals(Lang.localizedStringForKey("Oximetry:"))) {
            str = String.format("%d", oximetry);
        } else {
            // Symptoms are localized and joined with a colon separator: Cough and Wheeze give
            // Cough: Wheeze, and an empty list gives an empty string.
            for (String symptom : symptoms) {
                String locStr = Lang.localizedStringForKey(symptom);
                if (str.length() > 0) {
                    str += (": " + locStr);
                } else {
                    str += locStr;
                }
            }
        }

        return str;
    }

    /**
     * Lists the medications to report for this record, judged against the record MDModel returns
     * as previous. With no previous record, every medication with at least one dose is returned.
     */
    public ArrayList<MDMedication> changedMedications(Context context) {
        ArrayList<MDMedication> changedMeds = new ArrayList<>();

        List<MDMedication> prevMeds = new ArrayList<>();
        MDModel model = MDModel.getInstance(context);
        MDRecord rec = model.previousRecord(this);
        if (rec != null) {
            prevMeds = rec.medications;
        }

        for (MDMedication med : medications) {
            MDMedication matchingMed = null;
            for (MDMedication prevMed : prevMeds) {
                // A previous medication matches on name, generic name and type together, and only
                // the first match is used.
                if (med.name.equals(prevMed.name) && med.genericName.equals(prevMed.genericName) && med.medicationType == prevMed.medicationType) {
                    matchingMed = prevMed;
                    break;
                }
            }
            if (matchingMed != null) {
                // An as-needed medication counts whenever any dose was taken. Any other matched
                // one counts only when its doses rose, so 3 after 2 is included and 2 after 2 is
                // not.
                if (med.takenAsNeededSet && med.dosesTaken > 0) {
                    changedMeds.add(med);
                } else if (med.dosesTaken > matchingMed.dosesTaken) {
                    changedMeds.add(med);
                }
            } else {
                if (med.dosesTaken > 0) {
                    changedMeds.add(med);
                }
            }
        }

        return changedMeds;
    }
}
