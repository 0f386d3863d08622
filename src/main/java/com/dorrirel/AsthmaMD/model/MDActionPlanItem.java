/*
 * Models the steps of an asthma action plan. Each step has a type, a title, an optional subtitle
 * and, for wait steps, a duration in seconds. Lists of steps convert to and from JSON with Gson,
 * and the step type is written as the numeric string from its annotation.
 * cleanActionPlanStateForUser builds a fresh list for one medication zone in a fixed order: stop
 * control, started note, rescue medications, 30-minute wait, check, rescue medications again,
 * 60-minute wait, check, control medications, and a closing note.
 */
package com.dorrirel.AsthmaMD.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// client-side action plan data model
public class MDActionPlanItem {

  /**
   * Gson reads and writes each constant as the string in its SerializedName annotation, which
   * equals its value; getValue and fromInteger give the same number as an int.
   */
  public enum Type {
    @SerializedName("1")
    TEXT(1),

    @SerializedName("2")
    START(2),

    @SerializedName("3")
    CHECK(3),

    @SerializedName("4")
    MED(4),

    @SerializedName("5")
    WAIT(5);

    private final int value;
    Type(int value) {
      this.value = value;
    }
    public int getValue(){
      return this.value;
    }

    /**
     * Any number outside 1 to 5, such as 0 or 6, falls back to TEXT instead of failing.
     */
    public static Type fromInteger(int x) {
      switch(x) {

        case 1:
          return TEXT;

        case 2:
          return START;

        case 3:
          return CHECK;

        case 4:
          return MED;

        case 5:
          return WAIT;

      }
      return TEXT;
    }
  }

  /**
   * These become waitForSeconds on the two wait steps of a fresh plan.
   */
  public static final int FIRST_WAITING_IN_SECONDS  = 1800; //30 minutes
  public static final int  SECOND_WAITING_IN_SECONDS = 3600; //60 minutes

  public Type itemType;
  public String title;
  public String subtitle;

  /**
   * The builder below never sets startedAt; waitForSeconds is set only on wait steps and stays 0
   * elsewhere.
   */
  public Date startedAt;
  public int waitForSeconds;

  /**
   * The TypeToken keeps the generic element type, so Gson sees the list as a list of items. With a
   * default Gson, null fields such as an unset subtitle are left out of the output.
   */
  public static String actionPlanItemsToJSON(List<MDActionPlanItem> items){
    Gson gson = new Gson();

    java.lang.reflect.Type listOfActionPlanItem = new TypeToken<List<MDActionPlanItem>>() {}.getType();
    String str = gson.toJson(items, listOfActionPlanItem);

    return str;
  }

  /**
   * The same TypeToken makes Gson build MDActionPlanItem elements rather than generic maps.
   */
  public static List<MDActionPlanItem> actionPlanItemsFromJSON(String actionPlanJSON){
    Gson gson = new Gson();

    java.lang.reflect.Type listOfActionPlanItem = new TypeToken<List<MDActionPlanItem>>() {}.getType();
    List<MDActionPlanItem> items = gson.fromJson(actionPlanJSON, listOfActionPlanItem);

    return items;
  }

  /**
   * The step count depends on matching medications. Two rescue medications and one control
   * medication in the zone give 12 steps: start, started, R1, R2, wait, check, R1, R2, wait,
   * check, C1, closing text. With no matches there are 7.
   */
  public static List<MDActionPlanItem> cleanActionPlanStateForUser(MDUser user, MDMedication.MedicationZone medZone){
    ArrayList<MDActionPlanItem> items = new ArrayList<>();
    MDActionPlanItem item = new MDActionPlanItem();
    item.itemType = Type.START;
    item.title = Lang.localizedStringForKey("Stop action plan");
    items.add(item);

    MDActionPlanItem item2 = new MDActionPlanItem();
    item2.itemType = Type.TEXT;
    item2.title = Lang.localizedStringForKey("Started");
    items.add(item2);

    // Only rescue medications in the requested zone match. The same filter and subtitle logic run
    // again after the first check, so each rescue medication appears twice.
    for (MDMedication m : user.medications) {
      if (m.medicationZone == medZone && m.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
        MDActionPlanItem medItem = new MDActionPlanItem();
        medItem.itemType = Type.MED;
        medItem.title = m.name;
        // The subtitle is set only when the medication has at least one form; otherwise it stays
        // null.
        if (m.medicationForms.size() > 0) {
          if (m.takenAsNeededSet) {
            medItem.subtitle = Lang.localizedStringForKey("Take as needed");
          } else {
            // Builds text such as "Take", the formatted selected dose, then the medication's
            // description, separated by spaces.
            medItem.subtitle = Lang.localizedStringForKey("Take") + " " + MDMedication.floatParamToString(m.selectedDose) + " " + m.descriptionString();
          }
        }
        items.add(medItem);
      }
    }

    MDActionPlanItem item3 = new MDActionPlanItem();
    item3.itemType = Type.WAIT;
    item3.title = Lang.localizedStringForKey("Wait for 30 min");
    // The title text and the seconds value are separate, so changing the constant does not change
    // the localized label.
    item3.waitForSeconds = FIRST_WAITING_IN_SECONDS;
    items.add(item3);

    MDActionPlanItem item4 = new MDActionPlanItem();
    item4.itemType = Type.CHECK;
    item4.title = Lang.localizedStringForKey("How are you?");
    items.add(item4);

    for (MDMedication m : user.medications) {
      if (m.medicationZone == medZone && m.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
        MDActionPlanItem medItem = new MDActionPlanItem();
        medItem.itemType = Type.MED;
        medItem.title = m.name;
        if (m.medicationForms.size() > 0) {
          if (m.takenAsNeededSet) {
            medItem.subtitle = Lang.localizedStringForKey("Take as needed");
          } else {
            medItem.subtitle = Lang.localizedStringForKey("Take") + " " + MDMedication.floatParamToString(m.selectedDose) + " " + m.descriptionString();
          }
        }
        items.add(medItem);
      }
    }

    MDActionPlanItem item5 = new MDActionPlanItem();
    item5.itemType = Type.WAIT;
    item5.title = Lang.localizedStringForKey("Wait for 60 min");
    item5.waitForSeconds = SECOND_WAITING_IN_SECONDS;
    items.add(item5);

    MDActionPlanItem item6 = new MDActionPlanItem();
    item6.itemType = Type.CHECK;
    item6.title = Lang.localizedStringForKey("How are you?");
    items.add(item6);

    // Control medications are listed once, after the second check.
    for (MDMedication m : user.medications) {
      if (m.medicationZone == medZone && m.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL) {
        MDActionPlanItem medItem = new MDActionPlanItem();
        medItem.itemType = Type.MED;
        medItem.title = m.name;
        if (m.medicationForms.size() > 0) {
          if (m.takenAsNeededSet) {
            medItem.subtitle = Lang.localizedStringForKey("Take as needed");
          } else {
            medItem.subtitle = Lang.localizedStringForKey("Take") + " " + MDMedication.floatParamToString(m.selectedDose) + " " + m.descriptionString();
          }
        }
        items.add(medItem);
      }
    }

    // The plan always ends with this text step, whatever medications matched.
    MDActionPlanItem item7 = new MDActionPlanItem();
    item7.itemType = Type.TEXT;
    item7.title = Lang.localizedStringForKey("Take medications as needed");
    items.add(item7);

    return items;
  }
}
