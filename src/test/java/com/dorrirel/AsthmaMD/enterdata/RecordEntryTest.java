/*
 * Drives the Enter Data tab. Each test launches with a maximum peak flow, which saved records
 * carry as 500. Values are typed through the keypads and the symptom, trigger and date screens,
 * then saved. The tests then inspect the dialog message and the records stored for the user. They
 * cover a full save with sync, an empty save, rows shown only when FEV-1 or oximetry is enabled,
 * keypad and zone-border handling, a peak flow above the maximum, and a re-created activity.
 */
package com.dorrirel.AsthmaMD.enterdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A diary entry recorded on the Enter Data tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordEntryTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
    }

    @Test
    public void enteredValuesAreSavedAndSynced() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();

        // Digits go in on the keypad screen opened from the row. Going back returns to Enter Data
        // with the value in place.
        AppHost.click(tabs, R.id.enter_data_peak_flow);
        Screens.tap(tabs, "4");
        Screens.tap(tabs, "5");
        Screens.tap(tabs, "0");
        Screens.back(tabs);
        AppHost.click(tabs, R.id.enter_data_symptoms);
        Screens.tap(tabs, "Can do usual activities");
        Screens.back(tabs);
        AppHost.click(tabs, R.id.enter_data_triggers);
        Screens.tap(tabs, "Dust");
        // A custom trigger is created and then swiped away before saving. Only the listed Dust
        // trigger ends up on the record, and customTriggers is empty again.
        Screens.tap(tabs, "+ Add trigger");
        ((EditText) tabs.findViewById(R.id.trigger_text)).setText("Cat hair");
        Screens.tap(tabs, "Create Trigger");
        assertEquals(Arrays.asList("Cat hair"), Screens.model().user.customTriggers);
        Screens.swipe(tabs, "Cat hair");
        assertFalse(AppHost.texts(tabs).contains("Cat hair"));
        assertTrue(Screens.model().user.customTriggers.isEmpty());
        Screens.back(tabs);
        AppHost.click(tabs, R.id.enter_data_date);
        AppHost.click(tabs, R.id.dateEditText);
        // The DatePicker is taken as the first child of the positive button's parent in the latest
        // dialog. It is set to yesterday before OK, so the stored date can be checked by day.
        Dialog calendar = ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) ((ViewGroup) calendar.findViewById(android.R.id.button1).getParent()).getChildAt(0))
                .updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        calendar.findViewById(android.R.id.button1).performClick();
        Screens.back(tabs);
        assertTrue(AppHost.texts(tabs).containsAll(Arrays.asList("450", "Can do usual activities", "Dust")));

        Screens.tap(tabs, "Save");
        assertEquals("Record is saved", Screens.dialogMessage());
        // After a save the form is reset for the next record. Its date row starts with today's
        // medium-format date, not yesterday's.
        String dateRow = ((TextView) tabs.findViewById(R.id.enter_data_date_value)).getText().toString();
        assertTrue("the next record's date", dateRow.startsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
        List<MDRecord> stored = Screens.model().getDB().recordsForUser(Screens.model().user);
        assertEquals(1, stored.size());
        MDRecord record = stored.get(0);
        assertEquals(450, record.peakFlow);
        // 500 is the maximum set up at launch and copied onto the record.
        assertEquals(500, record.maxPf);
        assertEquals(Arrays.asList("Can do usual activities"), record.symptoms);
        assertEquals(Arrays.asList("Dust"), record.triggers);
        // dirty false shows the record was pushed to the server after the save.
        assertFalse("pushed to the server", record.dirty);
        // Compared by calendar day, because the stored time of day need not match the picker's.
        assertTrue(MDModel.isSameDay(yesterday.getTime(), record.date));
    }

    /** The system re-creates the tabs (a killed process, a changed setting) while the date screen is open. */
    @Test
    public void theDateScreenOutlivesARecreatedActivity() throws Exception {
        // Opens the date screen, then re-creates the tabs. The returned activity replaces the old
        // one and must show a Peak Flow text again.
        Activity tabs = Screens.launchWithMaxPef();
        AppHost.click(tabs, R.id.enter_data_date);
        tabs = AppHost.recreate(tabs);
        assertTrue(AppHost.texts(tabs).contains("Peak Flow"));
    }

    @Test
    public void savingNothingAsksForAValue() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        Screens.tap(tabs, "Save");
        // With no peak flow, FEV-1, medication or symptom, the save is refused and nothing is
        // stored.
        assertEquals("Please select peak flow, fev1, medication or symptoms", Screens.dialogMessage());
        assertTrue(Screens.model().getDB().recordsForUser(Screens.model().user).isEmpty());
    }

    @Test
    public void fevAndOximetryRowsShowOnlyWhenEnabled() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        assertFalse(AppHost.texts(tabs).contains("FEV-1"));
        assertFalse(AppHost.texts(tabs).contains("Oximetry"));
        // The flags are set on the in-memory user after launch. Switching to Diary-chart and back
        // makes Enter Data show the two rows.
        Screens.model().user.fev1Enabled = true;
        Screens.model().user.oximetryEnabled = true;
        Screens.tap(tabs, "Diary-chart");
        Screens.tap(tabs, "Enter Data");
        assertTrue(AppHost.texts(tabs).containsAll(Arrays.asList("FEV-1", "Oximetry")));
    }

    /** A reading on the yellow border is yellow; the keypads take 100 % and delete the last digit. */
    @Test
    public void bordersAndKeypads() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        Screens.model().user.fev1Enabled = true;
        Screens.model().user.oximetryEnabled = true;
        Screens.tap(tabs, "Diary-chart");
        Screens.tap(tabs, "Enter Data");
        // FEV-1 keypad: 3 and 5, then the back key deletes the 5. The remaining 3 is stored as
        // 0.3, as asserted below.
        AppHost.click(tabs, R.id.enter_data_fev);
        Screens.tap(tabs, "3");
        Screens.tap(tabs, "5");
        AppHost.click(tabs, R.id.keyboard_back);
        Screens.back(tabs);
        AppHost.click(tabs, R.id.enter_data_oximetry);
        // The oximetry keypad accepts the full 100, which is stored as 100.
        Screens.tap(tabs, "1");
        Screens.tap(tabs, "0");
        Screens.tap(tabs, "0");
        Screens.back(tabs);
        AppHost.click(tabs, R.id.enter_data_peak_flow);
        // 250 sits on the border the test's description calls yellow. The save answers with the
        // not-well-controlled warning.
        Screens.tap(tabs, "2");
        Screens.tap(tabs, "5");
        Screens.tap(tabs, "0");
        Screens.back(tabs);
        Screens.tap(tabs, "Save");

        assertEquals("It seems that your asthma is not well controlled, please contact your healthcare provider.",
                Screens.dialogMessage());
        MDRecord record = Screens.model().getDB().recordsForUser(Screens.model().user).get(0);
        assertEquals(0.3f, record.fev1, 0.001f);
        assertEquals(100, record.oximetry);
    }

    @Test
    public void peakFlowAboveTheMaximumIsStoredOnceAndMayBecomeTheMaximum() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        AppHost.click(tabs, R.id.enter_data_peak_flow);
        Screens.tap(tabs, "5");
        Screens.tap(tabs, "5");
        Screens.tap(tabs, "0");
        Screens.back(tabs);
        Screens.tap(tabs, "Save");
        // The return value is ignored. The new-maximum question is then read from the first dialog
        // shown.
        Screens.dialogMessage();
        AlertDialog newMaximum = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("This peak flow is above your Highest Peak Flow. Make it your new Highest Peak Flow?",
                shadowOf(newMaximum).getMessage().toString());
        assertEquals("Set Maximum", newMaximum.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        newMaximum.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting until three dialogs have been shown lets the work started by Set Maximum finish.
        // The record must still be stored once, and 550 must become the user's maximum.
        AppHost.waitFor(() -> ShadowDialog.getShownDialogs().size() == 3);

        assertEquals(1, Screens.model().getDB().recordsForUser(Screens.model().user).size());
        assertEquals(550, Screens.model().user.maxPef);
    }
}
