/*
 * Drives the Diary-chart tab's Send Report flow. A signed-up user with one stored record first
 * tries to send with no recipient, then adds a doctor through the two share modals and sends
 * again. Each step is checked by the message of the latest alert dialog or by the texts on screen.
 * At the end the model user's stored contacts are decoded to confirm the recipient's email, name
 * and share type.
 */
package com.dorrirel.AsthmaMD.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TabHost;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.model.MDUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Diary-chart → Send Report, adding a recipient through the two share modals. */
@RunWith(RobolectricTestRunner.class)
public class SendReportTest {

    /**
     * Set by openDiary and read inside the waitFor lambdas, so a test must call openDiary before
     * using it.
     */
    private Activity tabs;

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
    }

    /**
     * Signs up the user and launches the tabs. It waits until the name is shown before clicking
     * the second tab, so the click does not race the launch.
     */
    private void openDiary(String name) throws Exception {
        AppHost.signedUp(name);
        tabs = AppHost.launch();
        AppHost.waitFor(() -> AppHost.texts(tabs).contains(name));
        TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
        tabHost.getTabWidget().getChildAt(1).performClick();
        AppHost.idle();
    }

    /**
     * Returns an empty string when no alert has been shown, so callers compare plain strings
     * without a null check.
     */
    private static String lastAlert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void reportIsSentToAnAddedRecipient() throws Exception {
        openDiary("Sam");
        // A bare record with only a peak flow of 350, added through the model so there is
        // something to report.
        MDRecord record = new MDRecord();
        record.peakFlow = 350;
        MDModel.getInstance(RuntimeEnvironment.getApplication()).addRecord(record);
        // The first click opens the report screen. The upper-case button then tries to send with
        // no recipient, which must raise the no-recipient alert.
        AppHost.clickText(tabs, "Send Report");
        AppHost.clickText(tabs, "SEND REPORT");
        assertEquals("No recepient to send report to", lastAlert());

        // SUBMIT with an empty email is refused. Once an email is typed, SUBMIT moves on to the
        // modal for the name and type.
        AppHost.clickText(tabs, "+ Add people to share");
        AppHost.clickText(tabs, "SUBMIT");
        assertEquals("Need to fill email", lastAlert());
        ((EditText) tabs.findViewById(R.id.recipientEmail)).setText("dr.who@example.com");
        AppHost.clickText(tabs, "SUBMIT");
        ((EditText) tabs.findViewById(R.id.recipientName)).setText("Dr Who");
        AppHost.clickText(tabs, "Dr / Rn");
        AppHost.clickText(tabs, "SHARE");
        // Runs the main looper for a second so the share modal can close and its title disappear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(AppHost.texts(tabs).contains("SHARE YOUR ASTHMA RECORD"));

        AppHost.clickText(tabs, "SEND REPORT");
        // lastAlert keeps returning the latest dialog even after it closes, so the wait matches
        // the exact success text.
        AppHost.waitFor(() -> lastAlert().equals("1 recipient(s) was notified to view your asthma record"));
        MDUser user = MDModel.getInstance(RuntimeEnvironment.getApplication()).user;
        List<MDSharePerson> contacts = MDSharePerson.contactsJSONToShareContacts(user.getContacts());
        assertEquals("dr.who@example.com", contacts.get(0).email);
        assertEquals("Dr Who", contacts.get(0).name);
        assertEquals(MDSharePerson.SHARE_TYPE_DOCTOR, contacts.get(0).type);
    }
}
