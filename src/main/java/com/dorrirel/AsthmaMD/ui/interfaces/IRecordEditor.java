/*
 * Shared access to one MDRecord under edit: the record itself, its deletion, and paired getters
 * and setters for date, symptoms, triggers, peak flow, oximetry, FEV1, medications and notes.
 * Height has a setter only. Symptoms and triggers are string ArrayLists, peak flow and oximetry
 * are ints, and FEV1 is a float.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface IRecordEditor {
    public MDRecord getRecord();

    public void setRecord(MDRecord record);

    public void deleteRecord();

    public Date getDate();

    public void setDate(Date newDate);

    public void setSymptoms(ArrayList<String> arrayList);

    public ArrayList<String> getSymptoms();

    public void setTriggers(ArrayList<String> arrayList);

    public ArrayList<String> getTriggers();

    public void setPeakFlow(int value);

    public int getPeakFlow();

    public void setOximetry(int value);

    public int getOximetry();

    public void setFEV1(float fev1);

    public float getFEV1();

    public void setHeight(int height);

    public void setMeds(List<MDMedication> medicationsTaken);

    public List<MDMedication> getMeds();

    public void setNotes(String notes);

    public String getNotes();
}
