/*
 * Exercises the action plan tab. It covers the set-up screens that pick rescue and controller
 * medications and set their wheels, and the saved plan in the database and on the server. It also
 * covers running a yellow or red plan with its reminder alarm, notification and zone checks. Tests
 * either go through the set-up screens or call planSetUp to save the same kind of plan straight
 * into the model before launch. The helpers find a control by the text shown in its row and answer
 * the latest alert.
 */
package com.dorrirel.AsthmaMD.actionplan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.services.ReminderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import antistatic.spinnerwheel.AbstractWheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionPlanTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    private static void openActionPlanTab(Activity tabs) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        AppHost.idle();
    }

    /** The view with `id` in the row or box that shows `text`. */
    private static View near(Activity activity, String text, int id) {
        ViewParent parent = AppHost.findText(activity.getWindow().getDecorView(), text).getParent();
        // Climbs from the text's parent until an ancestor contains the id, so the control found
        // sits in the same row or box as the text.
        while (((View) parent).findViewById(id) == null) {
            parent = parent.getParent();
        }
        return ((View) parent).findViewById(id);
    }

    /** Presses the shown dialog's OK and returns its message. */
    private static String answerDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The message is read before the click, while the dialog is still the latest one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return message;
    }

    private static MDMedication med(MDUser user, String name, MDMedication.MedicationZone zone) {
        // The name alone is not enough, because planSetUp adds the same medication once for each
        // zone.
        for (MDMedication med : user.medications) {
            if (med.name.equals(name) && med.medicationZone == zone) return med;
        }
        throw new AssertionError(name + " not in " + zone);
    }

    /** The system re-creates the tabs during setup: the Action Plan tab comes back at its start. */
    @Test
    public void setupOutlivesARecreatedActivity() throws Exception {
        AppHost.signedUp("Ann");
        Activity tabs = AppHost.launch();
        openActionPlanTab(tabs);
        AppHost.click(tabs, R.id.action_plan_create_btn);
        near(tabs, "Albuterol HFA", R.id.med_selector_checkbox).performClick();
        AppHost.clickText(tabs, "Next");
        near(tabs, "Fluticasone HFA", R.id.med_selector_checkbox).performClick();
        AppHost.clickText(tabs, "Next");
        // recreate replaces the activity, so the test goes on with the returned one.
        tabs = AppHost.recreate(tabs);
        assertTrue(AppHost.texts(tabs).contains("ASTHMA ACTION PLAN"));
    }

    @Test
    public void actionPlanIsSetUpFromTheTab() throws Exception {
        AppHost.signedUp("Ann");
        Activity tabs = AppHost.launch();
        openActionPlanTab(tabs);
        AppHost.click(tabs, R.id.action_plan_create_btn);

        assertTrue(AppHost.texts(tabs).contains("Select your rescue medication:"));
        AppHost.clickText(tabs, "Next");
        // Next with nothing checked stops on an alert.
        assertEquals("Please, pick medication", answerDialog());
        near(tabs, "Albuterol HFA", R.id.med_selector_checkbox).performClick();
        AppHost.clickText(tabs, "Next");
        assertTrue(AppHost.texts(tabs).contains("Select your controller medication:"));
        near(tabs, "Fluticasone HFA", R.id.med_selector_checkbox).performClick();
        AppHost.clickText(tabs, "Next");

        assertTrue(AppHost.texts(tabs).contains("YOUR CONTROLLER MEDICATION"));
        ((AbstractWheel) near(tabs, "Albuterol HFA", R.id.medication_frequency)).setCurrentItem(0);
        AppHost.clickText(tabs, "Next");
        ((AbstractWheel) near(tabs, "Albuterol HFA", R.id.medication_dosage)).setCurrentItem(1);
        ((AbstractWheel) near(tabs, "Albuterol HFA", R.id.medication_frequency)).setCurrentItem(4);
        ((AbstractWheel) near(tabs, "Fluticasone HFA", R.id.medication_strength)).setCurrentItem(2);
        // The asserts below trace these wheels: yellow dosage index 1 and frequency index 4 are
        // saved as dose 2 and frequency 4, and strength index 2 as 220.
        AppHost.clickText(tabs, "Next");
        ((AbstractWheel) near(tabs, "Albuterol HFA", R.id.medication_dosage)).setCurrentItem(3);
        // Dosage index 3 here is saved as the red-zone dose of 4.
        AppHost.clickText(tabs, "Next");

        ((EditText) tabs.findViewById(R.id.doctor_phone_text)).setText("5550100");
        ((EditText) tabs.findViewById(R.id.emergency_phone_text)).setText("112");
        // Done without the physician checkbox stops on an alert.
        AppHost.clickText(tabs, "Done");
        assertEquals("Please, confirm that your action plan was issued by a physican", answerDialog());
        ((CheckBox) tabs.findViewById(R.id.confirmation_value)).setChecked(true);
        AppHost.clickText(tabs, "Done");
        // The tab showing Start action plan marks that set-up has been saved.
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Start action plan"));

        // A fresh MDUser read by dbId from the database checks what was stored, not the in-memory
        // user.
        MDUser user = new MDUser();
        user.dbId = MDModel.getInstance(app).user.dbId;
        MDModel.getInstance(app).getDB().userById(user);
        assertEquals(5, user.medications.size());
        assertTrue(med(user, "Albuterol HFA", MDMedication.MedicationZone.GREEN).takenAsNeededSet);
        MDMedication yellow = med(user, "Albuterol HFA", MDMedication.MedicationZone.YELLOW);
        assertEquals(2f, yellow.selectedDose, 0);
        assertEquals(4, yellow.frequency);
        assertEquals(220f, med(user, "Fluticasone HFA", MDMedication.MedicationZone.YELLOW).selectedStrength, 0);
        assertEquals(4f, med(user, "Albuterol HFA", MDMedication.MedicationZone.RED).selectedDose, 0);
        assertEquals("5550100", user.getDoctorPhone());
        // Set-up leaves actionPlanStage at -1, the same value seen after the red check stops a
        // plan.
        assertEquals(-1, user.actionPlanStage);
        assertEquals("Take 2 puffs", user.actionPlanItems.get(2).subtitle);

        MDUser server = MDModel.getInstance(app).user.copyUser();
        // Epoch updatedAt and an overwritten doctorPhoneNumber mean the phones and medications
        // asserted next can only come from the server's copy.
        server.updatedAt = new Date(0);
        server.doctorPhoneNumber = "{}";
        MDGaeClient.updateUser(server);
        assertEquals("5550100", server.getDoctorPhone());
        assertEquals("112", server.getEmergencyPhone());
        assertEquals(5, server.medications.size());
    }

    /** Albuterol (rescue) and Fluticasone (controller) in every zone, 2 puffs twice a day, as the set-up screens save them. */
    private void planSetUp() throws Exception {
        MDModel model = MDModel.getInstance(app);
        // Only the two named medications are copied, each into three zones, which gives six
        // entries if each name appears once in the known list.
        for (MDMedication known : model.knownMedications()) {
            if (!known.name.equals("Albuterol HFA") && !known.name.equals("Fluticasone HFA")) continue;
            for (MDMedication.MedicationZone zone : new MDMedication.MedicationZone[]{
                    MDMedication.MedicationZone.GREEN, MDMedication.MedicationZone.YELLOW, MDMedication.MedicationZone.RED}) {
                MDMedication med = known.copyForZone(zone);
                med.added = true;
                med.frequency = 2;
                med.selectedDose = 2;
                med.selectedFormType = med.medicationForms.get(0).formType;
                model.user.medications.add(med);
            }
        }
        // A best peak flow of 500 is the base for the readings entered later: 300 is 60% of it and
        // 100 is 20%.
        model.user.maxPef = 500;
        model.user.setDoctorPhone("5550100", "112");
        // The plan items start in the yellow-zone state, which the tests then run.
        model.user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(model.user, MDMedication.MedicationZone.YELLOW);
        // Saved so that the launch finds the plan already stored.
        model.saveUser(model.user);
    }

    @Test
    public void yellowPlanRunsThroughWaitAndCheck() throws Exception {
        AppHost.signedUp("Ann");
        planSetUp();
        Activity tabs = AppHost.launch();
        openActionPlanTab(tabs);

        AppHost.clickText(tabs, "Green");
        // Dose 2 and frequency 2 from planSetUp show up as this green-zone line.
        assertTrue(AppHost.texts(tabs).contains("Take 2 puffs 2/days"));
        AppHost.clickText(tabs, "Red");
        // The shadow SIM state is set to ready before the call link is tapped.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        AppHost.clickText(tabs, "Call 5550100");
        // The call opens the dialer with the doctor's number instead of calling directly.
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        AppHost.clickText(tabs, "Yellow");
        AppHost.clickText(tabs, "Start");
        // Checking the rescue medication as taken moves the plan to stage 3 and arms a single
        // alarm.
        near(tabs, "Albuterol HFA", R.id.med_selector_checkbox).performClick();
        assertEquals(3, MDModel.getInstance(app).user.actionPlanStage);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        Intent fired = shadowOf(set.get(0).operation).getSavedIntent();
        // Starting the service with the alarm's saved intent does what the alarm firing would do.
        Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("How are you?", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(1, alarms.getScheduledAlarms().size()); // the service re-arms no medication alarm from it

        // Thirty minutes of main-looper time pass the plan's wait, after which the check screen
        // asks how the user feels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(AppHost.texts(tabs).contains("How do you feel?"));
        AppHost.click(tabs, R.id.action_plan_save);
        // Saving the check with neither a value nor symptoms stops on an alert.
        assertEquals("Please enter peak flow value or symptoms", answerDialog());
        AppHost.click(tabs, R.id.action_plan_pf_btn);
        AppHost.clickText(tabs, "3");
        AppHost.clickText(tabs, "0");
        AppHost.clickText(tabs, "0");
        tabs.onBackPressed();
        AppHost.idle();
        AppHost.click(tabs, R.id.action_plan_save);
        // A reading of 300 moves the plan to stage 5, where it offers to stop.
        assertEquals(5, MDModel.getInstance(app).user.actionPlanStage);
        assertTrue(AppHost.texts(tabs).contains("Stop action plan"));

        // setQualifiers changes the resources, and onConfigurationChanged is called by hand so the
        // activity sees the turn. Landscape shows the text plan and hides the navigation bar, and
        // portrait undoes both.
        RuntimeEnvironment.setQualifiers("+land");
        tabs.onConfigurationChanged(tabs.getResources().getConfiguration());
        AppHost.idle();
        assertTrue(AppHost.texts(tabs).contains("Take 2 puffs of Albuterol HFA 2/day."));
        assertEquals(View.GONE, tabs.findViewById(R.id.navigationBar).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        tabs.onConfigurationChanged(tabs.getResources().getConfiguration());
        AppHost.idle();
        assertFalse(AppHost.texts(tabs).contains("Take 2 puffs of Albuterol HFA 2/day."));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.navigationBar).getVisibility());
    }

    /** A check in the red zone stops the yellow plan and shows the red plan, also once the check screen closes. */
    @Test
    public void redCheckSwitchesToRedPlan() throws Exception {
        AppHost.signedUp("Ann");
        planSetUp();
        // Stage 4 is stored before launch so the peak-flow check the clicks below need is on
        // screen without running the earlier steps.
        MDModel.getInstance(app).user.actionPlanStage = 4;
        MDModel.getInstance(app).saveUser(MDModel.getInstance(app).user);
        Activity tabs = AppHost.launch();

        AppHost.click(tabs, R.id.action_plan_pf_btn);
        AppHost.clickText(tabs, "1");
        AppHost.clickText(tabs, "0");
        AppHost.clickText(tabs, "0");
        tabs.onBackPressed();
        AppHost.idle();
        // 100 is 20% of the best of 500, which the test expects to count as red.
        AppHost.click(tabs, R.id.action_plan_save);
        assertEquals("You are in the red zone. Do you want to disable yellow action plan?", answerDialog());
        // Answering the alert stops the plan, setting the stage back to -1, and the tab shows the
        // red plan's emergency call.
        assertEquals(-1, MDModel.getInstance(app).user.actionPlanStage);
        assertTrue(AppHost.texts(tabs).contains("Call Emergency"));
    }
}
