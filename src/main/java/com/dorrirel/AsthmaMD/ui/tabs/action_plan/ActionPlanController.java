/*
 * Builds the action plan rows shown for the current asthma zone from the user held by the shared
 * model, and tracks which row is active. Each reload method fills that zone's own list and then
 * copies it into items, replacing what was there, so the last reload called decides what getItems
 * returns. The yellow zone keeps its progress on the user as actionPlanItems and actionPlanStage;
 * stopYellowPlan and updateActiveRow save the user so it lasts, while the green and red reloads
 * only read the user.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan;

import android.content.Context;
import android.util.Log;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.MDMedication.MedicationType;
import com.dorrirel.AsthmaMD.model.MDMedication.MedicationZone;
import com.dorrirel.AsthmaMD.services.ReminderService;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

public class ActionPlanController {

    private final Context context;
    private List<MDActionPlanItem> items;
    private List<MDActionPlanItem> greenActionPlanItems;
    private List<MDActionPlanItem> yellowActionPlanItems;
    private List<MDActionPlanItem> redActionPlanItems;
    /**
     * Index of the highlighted row in items; -1 marks a yellow plan with no active step.
     */
    private int activeRow;
    private MedicationZone currentZone;
    private ArrayList<String> symptoms;
    private int greenPlanStage;
    private int redPlanStage;
    private int peakFlow;

    public ActionPlanController(Context context) {
        // Starts in the yellow zone; setCurrentZone only records a zone and does not reload items.
        this.currentZone = MedicationZone.YELLOW;
        this.symptoms = new ArrayList<String>();

        this.context = context;
        items = new ArrayList<MDActionPlanItem>();
        greenActionPlanItems = new ArrayList<MDActionPlanItem>();
        yellowActionPlanItems = new ArrayList<MDActionPlanItem>();
        redActionPlanItems = new ArrayList<MDActionPlanItem>();
    }

    /**
     * Resets the yellow plan to a clean state, marks it stopped with stage -1, removes the ongoing
     * notification and saves the user. A failed save is only logged, so the in-memory user stays
     * reset anyway. The final reload takes one of the negative-stage paths, so activeRow ends at
     * -1 either way.
     */
    public void stopYellowPlan() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;

        user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
        user.actionPlanStage = -1;

        ReminderService.hideActionPlanNotification(context);

        try {
            model.saveUser(user);
        } catch (Exception e) {
            Log.e("AsthmaMD", "Error saving user after disabling action plan", e);
        }

        reloadPlanForYellowZone();
    }

    /**
     * Moves the highlight to row and stores it as the user's actionPlanStage so reopening the
     * yellow plan resumes there; save errors are only logged.
     */
    public void updateActiveRow(int row) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;

        setActiveRow(row);

        user.actionPlanStage = getActiveRow();
        try {
            model.saveUser(user);
        } catch (Exception e) {
            Log.e("AsthmaMD", "Error saving action plan active row after entering data", e);
        }
    }

    /**
     * Red zone rows are only the rescue medications assigned to the red zone, in user.medications
     * order, each subtitled "Take as needed" or "Take" plus its prescription.
     */
    public void reloadPlanRedZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;

        redActionPlanItems.clear();
        for (MDMedication med : user.medications) {
            if (med.medicationZone == MedicationZone.RED &&
                    med.medicationType == MedicationType.ASTHMA_RESCUE) {

                MDActionPlanItem item = new MDActionPlanItem();
                item.itemType = MDActionPlanItem.Type.MED;
                item.title = med.name;
                if (med.takenAsNeededSet) {
                    item.subtitle = Lang.localizedStringForKey("Take as needed");
                } else {
                    item.subtitle = Lang.localizedStringForKey("Take") + " " + med.prescriptionString();

                }

                redActionPlanItems.add(item);
            }
        }

        // The red and green reloads take activeRow from this controller's own stage fields, not
        // from the user.
        activeRow = redPlanStage;
        items.clear();
        items.addAll(redActionPlanItems);
    }

    /**
     * Green rows list green-zone control medications first and then green-zone rescue medications,
     * which is why user.medications is walked twice. Control medications show their prescription
     * without a "Take" prefix.
     */
    public void reloadPlanGreenZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;

        greenActionPlanItems.clear();

        for (MDMedication med : user.medications) {
            if (med.medicationZone == MedicationZone.GREEN &&
                    med.medicationType == MedicationType.ASTHMA_CONTROL) {

                MDActionPlanItem item = new MDActionPlanItem();
                item.itemType = MDActionPlanItem.Type.MED;
                item.title = med.name;
                if (med.takenAsNeededSet) {
                    item.subtitle = Lang.localizedStringForKey("If taken as needed");
                } else {
                    item.subtitle = med.prescriptionString();
                }
                greenActionPlanItems.add(item);
            }
        }

        for (MDMedication med : user.medications) {
            if (med.medicationZone == MedicationZone.GREEN &&
                    med.medicationType == MedicationType.ASTHMA_RESCUE) {

                MDActionPlanItem item = new MDActionPlanItem();
                item.itemType = MDActionPlanItem.Type.MED;
                item.title = med.name;
                if (med.takenAsNeededSet) {
                    item.subtitle = Lang.localizedStringForKey("Take as needed");
                } else {
                    item.subtitle = Lang.localizedStringForKey("Take") + " " + med.prescriptionString();
                }
                greenActionPlanItems.add(item);
            }
        }

        activeRow = greenPlanStage;
        items.clear();
        items.addAll(greenActionPlanItems);
    }

    /**
     * Three cases: a stage of 0 or more with saved rows resumes those rows and that stage; no
     * saved rows builds a clean list, only if some medication is in the yellow zone, and stores it
     * on the user without saving; saved rows with a negative stage get a clean list that is not
     * stored, and activeRow -1. A null user leaves items untouched.
     */
    public void reloadPlanForYellowZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;
        if (user != null) {
            if (user.actionPlanStage >= 0 && user.actionPlanItems != null && user.actionPlanItems.size() > 0) {
                // Shares the user's list itself, so later changes through either reference are
                // seen by both.
                this.yellowActionPlanItems = user.actionPlanItems;
                activeRow = user.actionPlanStage;

            }
            else {
                if (user.actionPlanItems == null || user.actionPlanItems.size() == 0) {
                    // Stays null, and items ends empty, when no medication is in the yellow zone.
                    this.yellowActionPlanItems = null;
                    for (MDMedication med : user.medications) {
                        if (med.medicationZone == MedicationZone.YELLOW) {
                            this.yellowActionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
                            user.actionPlanItems = this.yellowActionPlanItems;
                            break;
                        }
                    }
                    activeRow = user.actionPlanStage;
                } else {
                    this.yellowActionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
                    activeRow = -1;
                }
            }
            items.clear();
            if (this.yellowActionPlanItems != null) {
                items.addAll(this.yellowActionPlanItems);
            }
        }
    }


    public List<MDActionPlanItem> getItems() { return items; }
    public void setItems(List<MDActionPlanItem> items) {
        this.items = items;
    }

    public List<MDActionPlanItem> getGreenActionPlanItems() {
        return greenActionPlanItems;
    }
    public void setGreenActionPlanItems(List<MDActionPlanItem> greenActionPlanItems) {
        this.greenActionPlanItems = greenActionPlanItems;
    }

    public List<MDActionPlanItem> getRedActionPlanItems() {
        return redActionPlanItems;
    }
    public void setRedActionPlanItems(List<MDActionPlanItem> redActionPlanItems) {
        this.redActionPlanItems = redActionPlanItems;
    }

    public List<MDActionPlanItem> getYellowActionPlanItems() {
        return yellowActionPlanItems;
    }
    public void setYellowActionPlanItems(List<MDActionPlanItem> yellowActionPlanItems) {
        this.yellowActionPlanItems = yellowActionPlanItems;
    }

    public int getActiveRow() {
        return activeRow;
    }
    public void setActiveRow(int activeRow) {
        this.activeRow = activeRow;
    }

    public MedicationZone getCurrentZone() {
        return currentZone;
    }
    public void setCurrentZone(MedicationZone currentZone) {
        this.currentZone = currentZone;
    }

    public ArrayList<String> getSymptoms() {
        return symptoms;
    }
    public void setSymptoms(ArrayList<String> symptoms) {
        this.symptoms = symptoms;
    }

    public int getPeakFlow() {
        return peakFlow;
    }
    public void setPeakFlow(int peakFlow) {
        this.peakFlow = peakFlow;
    }
}
