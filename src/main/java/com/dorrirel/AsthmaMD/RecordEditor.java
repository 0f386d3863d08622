/*
 * Wraps one MDRecord so the screens that enter a reading can get and set its fields, and carries
 * the record across recreation as a JSON string in a Bundle. A new editor starts with an empty
 * record whose date follows the clock until setDate is called. An editor built around an existing
 * or restored record keeps that record's date. Bundle keys are RECORD_ARG alone or RECORD_ARG with
 * a name appended, so several editors can share one Bundle when each uses its own name.
 */
package com.dorrirel.AsthmaMD;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.ui.interfaces.IRecordEditor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class RecordEditor implements IRecordEditor {

    private final static String RECORD_ARG = "RECORD_ARG";

    /**
     * For a new record, until setDate is called, getDate keeps resetting the record's date to the current time.
     */
    private boolean isDateWasUpdatedByUser = false;
    private MDRecord record;

    public RecordEditor(){
        this.record = new MDRecord();
    }

    public RecordEditor(MDRecord record){
        this.record = record;
        // An existing record keeps its stored date, so getDate never replaces it.
        this.isDateWasUpdatedByUser = true;
    }

    /**
     * This read overwrites record.date with now unless setDate was called or the record was
     * passed to the constructor with its own date.
     */
    @Override
    public Date getDate() {
        if(!isDateWasUpdatedByUser)
            record.date = new Date();
        return record.date;
    }

    @Override
    public void setDate(Date date) {
        this.record.date = date;
        isDateWasUpdatedByUser = true;
    }

    @Override
    public float getFEV1() {
        return record.fev1;
    }

    @Override
    public void setFEV1(float fev1Value) {
        // Keeps one decimal place: 2.46 becomes 24.6, rounds to 25 and divides back to 2.5, while
        // 2.44 gives 2.4.
        float roundedFEV = ((float)Math.round(fev1Value * 10)) / 10;
        record.fev1 = roundedFEV;
    }

    @Override
    public String getNotes() {
        return record.notes;
    }

    @Override
    public void setNotes(String noteValue) {
        record.notes = noteValue;
    }

    @Override
    public MDRecord getRecord() {
        return record;
    }

    @Override
    public void setRecord(MDRecord editedRecord) {
        // Leaves isDateWasUpdatedByUser as it was, so on an editor built with no record the new
        // record's date is still replaced by getDate.
        this.record = editedRecord;
    }

    @Override
    public void deleteRecord(){
        // Only sets the flag; nothing is saved here.
        record.deleted = true;
    }

    @Override
    public int getOximetry() {
        return record.oximetry;
    }

    @Override
    public void setOximetry(int oximetry) {
        this.record.oximetry = oximetry;
    }

    @Override
    public int getPeakFlow() {
        return record.peakFlow;
    }

    @Override
    public void setPeakFlow(int peakFlow) {
        this.record.peakFlow = peakFlow;
    }

    @Override
    public ArrayList<String> getSymptoms(){
        // The cast needs the record's list to be an ArrayList at runtime. The list returned is the
        // record's own, so changes to it change the record.
        return (ArrayList<String>)record.symptoms;
    }

    @Override
    public void setSymptoms(ArrayList<String> symptoms){
        this.record.symptoms =  symptoms;
    }

    @Override
    public void setHeight(int height){
        this.record.height =  height;
    }

    @Override
    public ArrayList<String> getTriggers(){
        return (ArrayList<String>)this.record.triggers;
    }

    @Override
    public void setTriggers(ArrayList<String> selectedTriggers){
        this.record.triggers = selectedTriggers;
    }

    @Override
    public List<MDMedication> getMeds(){
        return this.record.medications;
    }
    @Override
    public void setMeds(List<MDMedication> medicationsValue){
        // The given list goes through the model's getNewMedications together with the record, and
        // that result, not the given list, is stored.
        this.record.medications = MDModel.getInstance(AppClass.applicationContext).getNewMedications(record, medicationsValue);
    }

    public static RecordEditor tryToRestoreFromBundle(Bundle savedInstanceState){
        // A missing key and JSON that fails to parse both give null, so the caller falls back to a
        // new editor.
        if (savedInstanceState != null && savedInstanceState.getString(RECORD_ARG)!=null) {
            try {
                return new RecordEditor(MDRecord.recordFromJSON(savedInstanceState.getString(RECORD_ARG)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static RecordEditor tryToRestoreFromBundle(String name, Bundle savedInstanceState){
        // With name "Edit" the key is RECORD_ARGEdit, so the save call must use the same name.
        if (savedInstanceState != null && savedInstanceState.getString(RECORD_ARG.concat(name))!=null) {
            try {
                return new RecordEditor(MDRecord.recordFromJSON(savedInstanceState.getString(RECORD_ARG.concat(name))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveToBundleRecordEditor(Bundle outState){

        try {
            // On a JSONException the key is not written, so the matching restore later returns
            // null.
            outState.putString(RECORD_ARG, MDRecord.JSONStringFromRecord(record));
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void saveToBundleRecordEditor(String name, Bundle outState){

        try {
            outState.putString(RECORD_ARG.concat(name), MDRecord.JSONStringFromRecord(record));
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

}
