/*
 * Drives medication reminders end to end. Each test makes a fresh install and a signed-up user
 * "Ann", adds a controller medication from the known list, launches the tabs and works on tab 2,
 * the medication list; switching back to tab 0 comes before each alarm count. Robolectric's alarm
 * and notification shadows expose the scheduled alarms. A saved alarm intent is handed to
 * ReminderService to raise the notification, whose content intent is then started as a tap would
 * start it. Other tests cover a reminder time surviving a restart and reaching the server,
 * rescheduling on boot, landscape adherence clocks and the one-shot action plan alarm.
 */
package com.dorrirel.AsthmaMD.reminders;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.services.ReminderService;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    /** Ann's controller medication, added as the medication settings screen adds one. */
    private MDMedication addControllerMed() throws Exception {
        // signedUp ran first in every caller, so model.user is Ann here.
        MDModel model = MDModel.getInstance(app);
        MDMedication med = null;
        for (MDMedication known : model.knownMedications()) {
            // Takes a copy of the known entry, if more than one matches the last one wins, and
            // below sets the fields the settings screen sets.
            if (known.name.equals("Fluticasone HFA")) med = known.copy();
        }
        med.added = true;
        // With this frequency of 2 and no reminder set by hand, aReminderSwitchedOffIsCancelled
        // and bootSetsTheAlarmsAgain expect two alarms after one visit to the tab.
        med.frequency = 2;
        med.selectedDose = 2;
        med.selectedFormType = med.medicationForms.get(0).formType;
        model.user.medications.add(med);
        model.saveUser(model.user);
        return med;
    }

    private static void openTab(Activity tabs, int index) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        // Lets the work posted by the tab switch run before the caller reads the screen.
        AppHost.idle();
    }

    @Test
    public void reminderSetRaisesNotificationThatOpensMedicationList() throws Exception {
        AppHost.signedUp("Ann");
        addControllerMed();
        Activity tabs = AppHost.launch();
        // Tab 2 lists the user's medications, as the next assertion checks.
        openTab(tabs, 2);
        assertTrue(AppHost.texts(tabs).contains("Fluticasone HFA"));

        remindOnceAt930(tabs);

        // The tab is left before the alarms are read; the count and times below are taken after
        // this switch.
        openTab(tabs, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Once a day at 9:30 leaves exactly one alarm, and its trigger time is read in the default
        // time zone.
        assertEquals(1, set.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(set.get(0).getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // getSavedIntent gives the intent the PendingIntent wraps, and it is delivered straight to
        // ReminderService as the alarm would deliver it, with start id 1.
        Intent fired = shadowOf(set.get(0).operation).getSavedIntent();
        Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Medication notification. Fluticasone HFA", shadowOf(shown.get(0)).getContentText().toString());

        // The notification's content intent must open TabHostActivity on the medication list,
        // shown by the "Add/edit medications" text.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Activity opened = AppHost.start(TabHostActivity.class, tap);
        assertTrue(AppHost.texts(opened).contains("Add/edit medications"));
        assertTrue(AppHost.texts(opened).contains("Fluticasone HFA"));
    }

    /** The slider at "once a day", then the first time set to 9:30 in the time picker. */
    private static void remindOnceAt930(Activity tabs) {
        ((SeekBar) tabs.findViewById(R.id.reminderSlider)).setProgress(1);
        // Progress 1 is the "once a day" position; after idle the list shows a "First" row for the
        // single time.
        AppHost.idle();
        assertTrue(AppHost.texts(tabs).contains("First"));
        ((ViewGroup) tabs.findViewById(R.id.calendarList)).getChildAt(0).performClick();
        AppHost.idle();
        // The picker is a platform fragment tagged "timePicker", so it is found through
        // getFragmentManager, not through the support manager.
        View picker = tabs.getFragmentManager().findFragmentByTag("timePicker").getView();
        // The TimePicker is the first child of the first child of the fragment's root view, so
        // this line depends on that dialog's layout.
        TimePicker time = (TimePicker) ((ViewGroup) ((ViewGroup) picker).getChildAt(0)).getChildAt(0);
        time.setHour(9);
        time.setMinute(30);
        // android.R.id.button1 is the dialog's positive button, which confirms the chosen time.
        picker.findViewById(android.R.id.button1).performClick();
        AppHost.idle();
    }

    /** A reminder time set in one run is still there after the next start, here and, through the start's sync, on the server. */
    @Test
    public void aReminderTimeOutlivesARestart() throws Exception {
        // ann keeps the email and password used for the direct server login below.
        MDUser ann = AppHost.signedUp("Ann");
        addControllerMed();
        Activity tabs = AppHost.launch();
        // Waiting for the name makes sure the start's sync has ended before the reminder is set.
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Ann"));
        openTab(tabs, 2);
        remindOnceAt930(tabs);
        openTab(tabs, 0);

        // freshInstall drops only the singletons; Robolectric keeps the app data within one test,
        // so the next launch reads what the first run stored.
        AppHost.freshInstall(); // the app starts again
        MDModel model = MDModel.getInstance(app);
        Activity again = AppHost.launch();
        // The launch shows a fragment tagged "progress_gate_fragment" while it syncs; once it is
        // gone, model.user holds the synced user.
        AppHost.waitFor(() -> ((FragmentActivity) again).getSupportFragmentManager().findFragmentByTag("progress_gate_fragment") == null);
        // The time is stored as a string, here "9:30" with no leading zero for the hour.
        assertEquals(Arrays.asList("9:30"), model.user.medications.get(0).reminderTimes);
        MDUser onServer = new MDUser();
        onServer.email = ann.email;
        onServer.password = ann.password;
        // A separate MDUser logs in through MDGaeClient directly, so what it holds comes from the
        // server and not from the app's model.
        MDGaeClient.loginWithUser(onServer);
        MDGaeClient.updateUser(onServer); // sends nothing newer, so the reply is the server's copy
        assertEquals(Arrays.asList("9:30"), onServer.medications.get(0).reminderTimes);
    }

    /** A reminder slid to Off is no longer set once the tab is left. */
    @Test
    public void aReminderSwitchedOffIsCancelled() throws Exception {
        AppHost.signedUp("Ann");
        addControllerMed();
        Activity tabs = AppHost.launch();
        openTab(tabs, 2);
        openTab(tabs, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One visit to the tab with this setup sets two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());

        openTab(tabs, 2);
        ((SeekBar) tabs.findViewById(R.id.reminderSlider)).setProgress(0);
        // Progress 0 is Off; the cancel is expected only once the tab is left, so the count comes
        // after the switch to tab 0.
        AppHost.idle();
        openTab(tabs, 0);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    private void addRecordTaking(MDMedication med, int doses, int daysAgo) throws Exception {
        MDRecord record = new MDRecord();
        // 24L makes the product a long: in int arithmetic 2^31 ms is about 24.8 days, so any
        // daysAgo of 25 or more would overflow. For 7 days the product is 604,800,000 ms.
        record.date = new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000);
        MDMedication taken = med.copy();
        // With a frequency of 2, one dose today is half the day's doses and two doses seven days
        // ago are all of them.
        taken.dosesTaken = doses;
        record.medications.add(taken);
        MDModel.getInstance(app).addRecord(record);
    }

    @Test
    public void landscapeShowsTwoWeeksOfAdherence() throws Exception {
        AppHost.signedUp("Ann");
        MDMedication med = addControllerMed();
        addRecordTaking(med, 1, 0);
        addRecordTaking(med, 2, 7);
        Activity tabs = AppHost.launch();
        openTab(tabs, 2);

        // "+land" adds landscape to the current qualifiers. The activity is not recreated, so
        // onConfigurationChanged is called by hand to deliver the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        tabs.onConfigurationChanged(tabs.getResources().getConfiguration());
        AppHost.idle();
        assertTrue(AppHost.texts(tabs).containsAll(Arrays.asList("Current Week", "Previous Week", "Overall Adherence")));
        assertEquals(View.GONE, tabs.findViewById(R.id.reminderListView).getVisibility());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so today is 0 to 6. The clock views are tagged
        // 1000 plus that day for the current week and 2000 plus it for the previous week.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Clocks fill on a scale of 360: one dose of two today gives 180, and two of two a week
        // ago give 360.
        assertEquals(180, ((ProgressBar) tabs.findViewById(R.id.adheranceLayout).findViewWithTag(1000 + today).findViewById(R.id.clock_progress)).getProgress());
        assertEquals(360, ((ProgressBar) tabs.findViewById(R.id.adheranceLayout).findViewWithTag(2000 + today).findViewById(R.id.clock_progress)).getProgress());
        // The ratios 0.5 and 1.0 add up to 1.5, spread over 8 + today days: the 7 days of the
        // previous week plus today + 1 days of this week. On a Wednesday (today = 3) this is 360 *
        // 1.5 / 11 = 49.09, which the int cast truncates to 49.
        assertEquals((int) (360 * 1.5f / (8 + today)), ((ProgressBar) tabs.findViewById(R.id.overallClockProgress)).getProgress());
    }

    @Test
    public void bootSetsTheAlarmsAgain() throws Exception {
        AppHost.signedUp("Ann");
        addControllerMed();
        Activity tabs = AppHost.launch();
        openTab(tabs, 2);
        openTab(tabs, 0);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        // reset clears the recorded alarms, so the count below sees only what the boot broadcast
        // sets; freshInstall drops the singletons as a reboot would.
        ShadowAlarmManager.reset();
        AppHost.freshInstall();
        // The broadcast reaches the app's boot receiver, and idle lets it run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void actionPlanAlarmFiresOnce() throws Exception {
        AppHost.signedUp("Ann");
        AppHost.launch();
        // The alarm is set one minute ahead, for the signed-up user.
        ReminderHelper.setActionPlanAlarm(app, new Date(System.currentTimeMillis() + 60000), MDModel.getInstance(app).user);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ReminderService.ACTION_PLAN_NOTIFICATON_ID);
        assertEquals("How are you?", shadowOf(shown).getContentText().toString());
        // After firing, no alarm is left, so the action plan alarm does not repeat.
        assertEquals(0, alarms.getScheduledAlarms().size());
        Activity opened = AppHost.start(TabHostActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        // The content intent must open the tabs on the tab tagged "actionPlan".
        assertEquals("actionPlan", ((TabHost) opened.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }
}
