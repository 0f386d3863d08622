/*
 * Drives sign-up, log-in, session expiry, password reset, user switching, child creation and
 * record sync through the app's screens under Robolectric. It then checks both the local model and
 * the server's copy through MDGaeClient. Each test starts from AppHost.freshInstall, and model is
 * fetched again after each reinstall so it reads the instance the relaunched app uses. The private
 * helpers type into fields, work the date and height pickers and wait for the sync's progress
 * fragment to go.
 */
package com.dorrirel.AsthmaMD.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs through the first-start modal and the Change user screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private MDModel model;

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
        // Fetched after freshInstall so the assertions read the same model the launched app uses.
        model = MDModel.getInstance(RuntimeEnvironment.getApplication());
    }

    /** First start, "New AsthmaMD users", both create-user screens, then the tabs show the name. */
    @Test
    public void signUp() throws Exception {
        Activity tabs = AppHost.launch();
        Activity modal = AppHost.followStarted(tabs);
        AppHost.clickText(modal, "New AsthmaMD users");
        // nanoTime makes the address new on each run, so every run signs up an email the server
        // has not seen.
        String email = "bea" + System.nanoTime() + "@example.com";
        type(modal, R.id.create_user_first_name, "Bea");
        type(modal, R.id.create_user_last_name, "Lee");
        type(modal, R.id.create_user_email, email);
        type(modal, R.id.create_user_password, "secret1");
        // SAVE leads from the first create-user screen to the second, which holds the picker
        // buttons used next.
        AppHost.clickText(modal, "SAVE");

        AppHost.click(modal, R.id.create_user_second_dob_btn);
        pickDate(1990, Calendar.MAY, 17);
        AppHost.clickText(modal, "Female");
        AppHost.click(modal, R.id.create_user_second_height_btn);
        pick160cm(modal);
        // The peak-flow keypad takes digits one at a time, and Back closes it.
        AppHost.click(modal, R.id.create_user_second_pf_btn);
        AppHost.clickText(modal, "4");
        AppHost.clickText(modal, "5");
        AppHost.clickText(modal, "0");
        modal.onBackPressed();
        AppHost.click(modal, R.id.create_user_second_fev_btn);
        AppHost.clickText(modal, "3");
        modal.onBackPressed();
        AppHost.click(modal, R.id.create_user_second_etnicity_btn);
        AppHost.click(modal, R.id.picker_etnicity_hispanic_layout);
        modal.onBackPressed();
        // After DONE the modal finishes, its result is handed to the tabs and the tabs are shown
        // again, as happens when a modal closes.
        AppHost.clickText(modal, "DONE");
        AppHost.waitFor(modal::isFinishing);
        AppHost.returnResult(tabs, modal, 10);
        AppHost.coverAndShow(tabs);

        // The stored values trace back to the picks above: Female clears isMale, 4-5-0 gives 450
        // and the height wheels give 160.
        MDUser stored = model.parent;
        assertEquals("Bea", stored.getFirstName());
        assertFalse(stored.isMale);
        assertEquals(450, stored.maxPef);
        assertEquals(MDUser.UserEthnicity.ETHNICITY_HISPANIC, stored.etnicity);
        assertEquals(160, stored.height);
        Calendar dob = Calendar.getInstance();
        dob.setTime(stored.dob);
        assertEquals(1990, dob.get(Calendar.YEAR));
        // A separate MDUser logging in with the same email and password shows the account exists
        // on the server, not only on this install.
        MDUser again = new MDUser();
        again.email = email;
        again.password = "secret1";
        MDGaeClient.loginWithUser(again);
        assertNotNull(again.token);
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Bea"));
    }

    @Test
    public void emptyFirstNameStopsSignUp() throws Exception {
        Activity modal = AppHost.followStarted(AppHost.launch());
        AppHost.clickText(modal, "New AsthmaMD users");
        AppHost.clickText(modal, "SAVE");
        // The empty first name is rejected on the first screen, with the alert's message read
        // through Robolectric's shadow.
        assertEquals("Need to fill first name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Still on the first screen: its SAVE button is present and the second screen's DONE is
        // not.
        assertNotNull(modal.findViewById(R.id.create_user_save_btn));
        assertNull(modal.findViewById(R.id.create_user_second_done));
    }

    /** "Register Later..." makes a default user; the tabs open and stay open, and after a restart its records reach the server. */
    @Test
    public void registerLater() throws Exception {
        Activity tabs = AppHost.launch();
        Activity modal = AppHost.followStarted(tabs);
        AppHost.clickText(modal, "New AsthmaMD users");
        AppHost.clickText(modal, "Register Later...");
        // The positive button confirms the alert that Register Later raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(modal::isFinishing);
        AppHost.returnResult(tabs, modal, 10);
        AppHost.coverAndShow(tabs);

        assertTrue(model.parent.isDefault);
        // The test expects a positive dbId, meaning the default user was written to the local
        // database.
        assertTrue(model.parent.dbId > 0);
        assertNull(AppHost.followStarted(tabs));

        // Unlike recordsComeBackOnAFreshInstall, this test clears neither the preferences nor the
        // database before relaunching, so the default user is expected to survive.
        AppHost.freshInstall(); // the app starts again
        model = MDModel.getInstance(RuntimeEnvironment.getApplication());
        Activity again = AppHost.launch();
        assertNull(AppHost.followStarted(again));
        // Lets the sync started by the launch finish before data is entered.
        waitSynced(again);
        assertTrue(model.parent.isDefault);
        AppHost.click(again, R.id.enter_data_peak_flow);
        AppHost.clickText(again, "3");
        AppHost.clickText(again, "2");
        AppHost.clickText(again, "0");
        again.onBackPressed();
        AppHost.clickText(again, "Save");
        waitSynced(again);
        // The entered record no longer being dirty means it was sent.
        assertFalse("pushed to the server", model.records.get(0).dirty);
    }

    /** Log in on a fresh install with an account the server knows; a wrong password shows its message. */
    @Test
    public void logIn() throws Exception {
        // The account is made directly on the server, so this install has none and must log in.
        String email = serverAccount("Cleo");
        Activity tabs = AppHost.launch();
        Activity modal = AppHost.followStarted(tabs);
        AppHost.clickText(modal, "Existing AsthmaMD users");
        type(modal, R.id.login_email, email);
        type(modal, R.id.login_password, "wrong12");
        AppHost.clickText(modal, "LOGIN");
        // The server's answer may come later, so the check waits until an alert exists.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(modal, R.id.login_password, "secret1");
        // The chosen period sets how long the session lasts, which is checked through the account
        // interval below.
        AppHost.clickText(modal, "1 week");
        AppHost.clickText(modal, "LOGIN");
        AppHost.waitFor(modal::isFinishing);
        AppHost.returnResult(tabs, modal, 10);
        AppHost.coverAndShow(tabs);
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Cleo"));
        // Example: one week is 604,800,000 ms, which over 86,400,000 ms per day is 7.0; rounding
        // absorbs the time the test itself took.
        long left = PreferencesManager.getInstance(tabs).getAccountInterval().getTime() - System.currentTimeMillis();
        assertEquals(7, Math.round(left / 86400000.0)); // "1 week"
    }

    /** A second start keeps the user logged in; once the session has expired, first start comes back. */
    @Test
    public void sessionKeepsAndExpires() throws Exception {
        AppHost.signedUp("Dan");
        Activity tabs = AppHost.launch();
        assertNull(AppHost.followStarted(tabs));
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Dan"));

        // Moving the session end one second into the past makes the stored session expired.
        PreferencesManager.getInstance(tabs).saveAccountInterval(new Date(System.currentTimeMillis() - 1000));
        // Showing the tabs again is where the test expects the expiry to be noticed and the
        // first-start modal requested.
        AppHost.coverAndShow(tabs);
        Activity modal = AppHost.followStarted(tabs);
        assertTrue(AppHost.texts(modal).contains("New AsthmaMD users"));
    }

    /** "Reset Password" with an email the server knows reports success. */
    @Test
    public void resetPassword() throws Exception {
        String email = serverAccount("Eve");
        Activity modal = AppHost.followStarted(AppHost.launch());
        AppHost.clickText(modal, "Reset Password");
        type(modal, R.id.reset_password_password_field, email);
        AppHost.clickText(modal, "RESET");
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Email sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** "Change user" on Enter Data switches to another user of the account; LOG OUT brings back first start. */
    @Test
    public void switchUserAndLogOut() throws Exception {
        AppHost.signedUp("Ann");
        MDUser tom = new MDUser();
        tom.setFirstName("Tom");
        tom.setLastName("Lee");
        // Tom is added to the model before launch so Change user lists him beside Ann.
        model.addChild(tom);
        Activity tabs = AppHost.launch();
        waitSynced(tabs);
        AppHost.clickText(tabs, "Change user");
        // The row's text view is not the clickable one, so tapRow climbs up to the row.
        tapRow(tabs, "Tom Lee");
        waitSynced(tabs);
        assertEquals("Tom", model.user.getFirstName());
        // The switch is also stored in the preferences as the last user ID.
        assertEquals(model.user.dbId, PreferencesManager.getInstance(tabs).getLastUserID());
        assertTrue(AppHost.texts(tabs).contains("Tom"));

        AppHost.clickText(tabs, "Change user");
        AppHost.clickText(tabs, "LOG OUT");
        // LOG OUT asks for confirmation before it acts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(AppHost.followStarted(tabs)).contains("New AsthmaMD users"));
        // Logging out leaves the stored account email empty.
        assertEquals("", PreferencesManager.getInstance(tabs).getAccountEmailV2());
    }

    /** "+ Add User" makes a child that reaches the server; an edited profile reaches it too. */
    @Test
    public void addChildAndEditProfile() throws Exception {
        MDUser ann = AppHost.signedUp("Ann");
        Activity tabs = AppHost.launch();
        waitSynced(tabs);
        AppHost.clickText(tabs, "Change user");
        // The label has three spaces after the plus and must be matched exactly.
        AppHost.clickText(tabs, "+   Add User");
        type(tabs, R.id.edit_user_first_name, "Kim");
        type(tabs, R.id.edit_user_last_name, "Lee");
        AppHost.click(tabs, R.id.edit_user_second_dob_btn);
        pickDate(2015, Calendar.JUNE, 1);
        AppHost.click(tabs, R.id.edit_user_second_height_btn);
        pick160cm(tabs);
        AppHost.clickText(tabs, "Female");
        AppHost.clickText(tabs, "DONE");
        waitSynced(tabs);
        assertEquals("Kim", model.user.getFirstName());
        // serverCopy logs in afresh, so this reads the child as the server has it rather than from
        // the local model.
        assertEquals("Kim", serverCopy(ann, model.user.childUid).getFirstName());

        AppHost.clickText(tabs, "Change user");
        AppHost.clickText(tabs, "Edit");
        tapRow(tabs, "Kim Lee");
        type(tabs, R.id.edit_user_first_name, "Kimmy");
        AppHost.clickText(tabs, "DONE");
        waitSynced(tabs);
        MDUser edited = serverCopy(ann, model.user.childUid);
        assertEquals("Kimmy", edited.getFirstName());
        // Female was picked at creation and the edit only renames, so the server copy must still
        // not be male.
        assertFalse("an edit keeps the gender", edited.isMale);
    }

    /** A record entered on one install is on the server and comes back on a fresh install after logging in. */
    @Test
    public void recordsComeBackOnAFreshInstall() throws Exception {
        MDUser fay = AppHost.signedUp("Fay");
        Activity tabs = AppHost.launch();
        waitSynced(tabs);
        AppHost.click(tabs, R.id.enter_data_peak_flow);
        AppHost.clickText(tabs, "3");
        AppHost.clickText(tabs, "2");
        AppHost.clickText(tabs, "0");
        tabs.onBackPressed();
        AppHost.clickText(tabs, "Save");
        waitSynced(tabs);
        // Save followed by the sync leaves the record not dirty, meaning it reached the server.
        assertFalse(model.records.get(0).dirty);

        Context context = RuntimeEnvironment.getApplication();
        // Clearing the AsthmaPrefs file and the database before freshInstall leaves nothing local,
        // so the record can only come back from the server.
        context.getSharedPreferences("AsthmaPrefs", 0).edit().clear().commit();
        context.deleteDatabase("asthmamd.sqlite3");
        AppHost.freshInstall();
        model = MDModel.getInstance(context);
        Activity tabs2 = AppHost.launch();
        Activity modal = AppHost.followStarted(tabs2);
        AppHost.clickText(modal, "Existing AsthmaMD users");
        // fay keeps the email and password that signedUp made, and this log-in reuses them.
        type(modal, R.id.login_email, fay.email);
        type(modal, R.id.login_password, fay.password);
        AppHost.clickText(modal, "LOGIN");
        AppHost.waitFor(modal::isFinishing);
        // Exactly one record, holding the 320 entered, must be in both the model and the database
        // for the user.
        assertEquals(1, model.records.size());
        assertEquals(320, model.records.get(0).peakFlow);
        assertEquals(1, model.getDB().recordsForUser(model.user).size());
    }

    /** A tap on a row's text lands on the row, the nearest clickable view around it. */
    private static void tapRow(Activity activity, String text) {
        View view = AppHost.findText(activity.getWindow().getDecorView(), text);
        // Walks up from the text to the first clickable ancestor; a text view that is itself
        // clickable is clicked directly.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** Waits until the sync behind the progress gate has ended and the gate is gone. */
    private static void waitSynced(Activity tabs) throws Exception {
        // The sync shows a fragment tagged progress_gate_fragment; once it is gone, the sync is
        // over.
        AppHost.waitFor(() -> ((FragmentActivity) tabs).getSupportFragmentManager()
                .findFragmentByTag("progress_gate_fragment") == null);
    }

    /** The child's profile as the server keeps it, read as another install would. */
    private static MDUser serverCopy(MDUser parent, int childUid) throws Exception {
        // A new login object gets its own token, leaving the parent object untouched.
        MDUser login = new MDUser();
        login.email = parent.email;
        login.password = parent.password;
        MDGaeClient.loginWithUser(login);
        MDUser child = new MDUser();
        child.childUid = childUid;
        // With only childUid set, the child object is then filled from the server by loginChild
        // and updateUser, as the asserts use it.
        MDGaeClient.loginChild(child, login);
        MDGaeClient.updateUser(child);
        return child;
    }

    /** An account made on another install: signed up and its profile sent, as the app's sync sends it. */
    private static String serverAccount(String firstName) throws Exception {
        MDUser user = new MDUser();
        // The lowercased name plus nanoTime keeps the address unique per run.
        user.email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
        user.password = "secret1";
        MDGaeClient.signupWithUser(user);
        user.setFirstName(firstName);
        // The user object has only an email and a password at sign-up, so the name is set
        // afterwards and sent with updateUser.
        MDGaeClient.updateUser(user);
        return user.email;
    }

    /**
     * setText fills the field directly, with no keyboard or focus change.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The date dialog: its DatePicker sits beside its Done button. */
    private static void pickDate(int year, int month, int day) {
        // button1 is the dialog's positive button, and its parent's first child is expected to be
        // the DatePicker.
        View done = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        ((DatePicker) ((ViewGroup) done.getParent()).getChildAt(0)).updateDate(year, month, day);
        done.performClick();
        AppHost.idle();
    }

    /** Height picker: units to cm, then 1-6-0 on the digit wheels; Back closes it. */
    private static void pick160cm(Activity activity) {
        NumberPicker unit = (NumberPicker) activity.findViewById(R.id.picker_height_fourth);
        // Steps count from the current value: a wheel at 0 takes 2 steps, one at 2 takes none, and
        // a negative count runs no loop in spin.
        spin(unit, 2 - unit.getValue());
        // These counts reach 1 and 6 only if the digit wheels start at 0; the third digit is left
        // as it is.
        spin((NumberPicker) activity.findViewById(R.id.picker_height_first), 1);
        spin((NumberPicker) activity.findViewById(R.id.picker_height_second), 6);
        activity.onBackPressed();
        AppHost.idle();
    }

    /** Turns the wheel `steps` rows on with the D-pad, as a keyboard user does. */
    private static void spin(NumberPicker picker, int steps) {
        // Each step is one DOWN press and release, which moves the wheel on by one row.
        for (int i = 0; i < steps; i++) {
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            // 30 frames of 20 ms give the wheel 600 ms of main-looper time per step, and
            // computeScroll moves its scroller on each frame.
            for (int frame = 0; frame < 30; frame++) { // the frames the wheel animates in
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                picker.computeScroll();
            }
        }
    }
}
