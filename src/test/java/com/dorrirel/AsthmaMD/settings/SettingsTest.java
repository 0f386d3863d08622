/*
 * Drives the Settings tab as a user would. setUp makes a fresh install, signs up "Sam", launches
 * the tabs, waits for the start's sync to show the name and opens tab 4, the Settings tab. Helpers
 * click switches and buttons, type digits on the maximum keypad, press dialog buttons and, after
 * Save, wait for the progress gate container to empty. Tests then read MDModel's user,
 * SettingsTabFragment.currentUser and PeakFlowColor to check what was saved and how zones colour
 * readings. They also cover PSP codes, share list edits, switching users, help pages and the video
 * link.
 */
package com.dorrirel.AsthmaMD.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.MaxFormulaNew;
import com.dorrirel.AsthmaMD.formulas.PeakFlowColor;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.fragments.SettingsTabFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Activity tabs;

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
        AppHost.signedUp("Sam");
        tabs = AppHost.launch();
        // Waiting for "Sam" makes sure the sync has ended before Settings opens.
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Sam"));
        tab(4);
    }

    private void tab(int index) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
        // Lets the tab switch's posted work run before the test reads the screen.
        AppHost.idle();
    }

    private static MDModel model() {
        return MDModel.getInstance(RuntimeEnvironment.getApplication());
    }

    private boolean saveEnabled() {
        // The right navigation button is Save; its enabled state is what these tests read as
        // "something changed".
        return tabs.findViewById(R.id.navigationButtonRight).isEnabled();
    }

    /** Presses a button (Save, or a dialog's), then lets the upload behind the progress gate end. */
    private void untilGateGone() throws Exception {
        AppHost.idle();
        // While the upload runs, a gate fragment sits in gateFragmentContainer; no children left
        // means it has ended. waitFor idles the looper between checks.
        AppHost.waitFor(() -> ((ViewGroup) tabs.findViewById(R.id.gateFragmentContainer)).getChildCount() == 0);
    }

    private static void press(int dialogButton) {
        // Presses the button on the last dialog Robolectric recorded, so a dialog must already
        // have been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(dialogButton).performClick();
        AppHost.idle();
    }

    /**
     * Opens the zone screen and its keypad and types each digit by clicking the button that shows
     * it. It then goes Back to the zone screen and returns to Settings, leaving Save to the
     * caller.
     */
    private void setMaximum(int zoneButton, String digits) {
        AppHost.click(tabs, zoneButton);
        AppHost.click(tabs, R.id.setMaximumButton);
        for (char digit : digits.toCharArray()) {
            AppHost.clickText(tabs, String.valueOf(digit));
        }
        AppHost.clickText(tabs, "Back");
        AppHost.clickText(tabs, "Settings");
    }

    @Test
    public void switchesAreSavedAndShowTheEnterDataRows() throws Exception {
        // A fresh Settings screen starts with Save disabled.
        assertFalse(saveEnabled());
        AppHost.click(tabs, R.id.notesSwitch);
        assertTrue(saveEnabled());
        AppHost.click(tabs, R.id.FEVSwitch);
        AppHost.click(tabs, R.id.pulseOximetrySwitch);
        AppHost.clickText(tabs, "Save");
        untilGateGone();
        // Save turns off again after the upload, because nothing now differs from the saved user.
        assertFalse(saveEnabled());
        MDUser user = model().user;
        assertTrue(user.notesEnabled && user.fev1Enabled && user.oximetryEnabled);
        // Tab 0 is Enter Data; all three rows must be shown once the switches are saved.
        tab(0);
        assertTrue(tabs.findViewById(R.id.enter_data_notes).isShown());
        assertTrue(tabs.findViewById(R.id.enter_data_fev).isShown());
        assertTrue(tabs.findViewById(R.id.enter_data_oximetry).isShown());
    }

    @Test
    public void saveIsEnabledOnlyWhileSomethingChanged() {
        AppHost.click(tabs, R.id.notesSwitch);
        assertTrue(saveEnabled());
        // Turning the same switch back returns to the saved state, so Save must go off again
        // rather than stay on once anything was touched.
        AppHost.click(tabs, R.id.notesSwitch);
        assertFalse(saveEnabled());
    }

    @Test
    public void zoneMaximumsAndFormulasSetTheReadingColours() throws Exception {
        setMaximum(R.id.changePEFzoneButton, "450");
        // The FEV-1 keypad's "45" is stored as 4.5 L, as the assertion on maxFev below shows.
        setMaximum(R.id.changeFEV1zoneButton, "45");
        AppHost.clickText(tabs, "Save");
        untilGateGone();
        MDUser user = model().user;
        assertEquals(MDUser.ZoneCalculationType.ZONE_CALCULATION_MAX, user.zoneCalculationTypePef);
        assertEquals(450, user.maxPef);
        assertEquals(4.5f, user.maxFev, 0.001f);
        PeakFlowColor colors = new PeakFlowColor(user);
        // Against a maximum of 450, 400 is about 89 % and 300 about 67 %; against 4.5 L, 4.0 L is
        // about 89 %.
        assertEquals("WELL", colors.text(400));
        assertEquals("WORSE", colors.text(300));
        assertEquals("WELL", colors.textFev(4.0f));

        // `user` is the object read before this Save, so the assertion below relies on Save
        // updating model().user in place.
        AppHost.click(tabs, R.id.changePEFzoneButton);
        AppHost.click(tabs, R.id.useFormula1Button);
        AppHost.clickText(tabs, "Settings");
        AppHost.clickText(tabs, "Save");
        untilGateGone();
        assertEquals(MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_A, user.zoneCalculationTypePef);
        // Age in whole years of 365 days, leap days ignored: 30 × 365 + 100 days, for example,
        // gives 30.
        int age = (int) ((System.currentTimeMillis() - user.dob.getTime()) / 1000 / (365 * 24 * 3600));
        // colors was built before the switch to formula A, and maxPF must reflect the user's
        // current zone type.
        assertEquals((int) MaxFormulaNew.maxPEF(age, user.height, user.isMale), colors.maxPF());
    }

    /** The system re-creates the tabs while the maximum keypad is open: Settings comes back. */
    @Test
    public void theMaximumKeypadOutlivesARecreatedActivity() {
        AppHost.click(tabs, R.id.changePEFzoneButton);
        AppHost.click(tabs, R.id.setMaximumButton);
        // recreate hands back a new activity, so tabs must be reassigned; the old instance is no
        // longer the one shown.
        tabs = AppHost.recreate(tabs);
        assertTrue(AppHost.texts(tabs).contains("Change PEF zone"));
    }

    /** Formula A's FEV-1 best for a 35-year-old 160 cm woman is a few litres, so 1.0 L is critical. */
    @Test
    public void fevFormulaAFitsAWoman() throws Exception {
        MDUser user = model().user;
        user.isMale = false;
        user.height = 160;
        // 35 × 365 + 100 days keeps the 365-day age at 35, since 35 years hold fewer than 100 leap
        // days. The L keeps about 1.1e12 ms from overflowing int.
        user.dob = new Date(System.currentTimeMillis() - (35L * 365 + 100) * 24 * 3600 * 1000);
        AppHost.click(tabs, R.id.changeFEV1zoneButton);
        AppHost.click(tabs, R.id.useFormula1Button);
        AppHost.clickText(tabs, "Settings");
        AppHost.clickText(tabs, "Save");
        untilGateGone();
        PeakFlowColor colors = new PeakFlowColor(user);
        // Only a range is asserted, and 1.0 L is under half of any best in that range.
        assertTrue(colors.maxFEV() > 2.0f && colors.maxFEV() < 3.5f);
        assertEquals("CRITICAL", colors.textFev(1.0f));
    }

    /** Formula B reads the adult table by age and height, also for a user past 68. */
    @Test
    public void pefFormulaBFitsAManOfThirtyAndOfSeventyFive() throws Exception {
        MDUser user = model().user;
        user.isMale = true;
        user.height = 178;
        // 30 × 365 + 100 days gives an age of 30, in the same way as above.
        user.dob = new Date(System.currentTimeMillis() - (30L * 365 + 100) * 24 * 3600 * 1000);
        AppHost.click(tabs, R.id.changePEFzoneButton);
        AppHost.click(tabs, R.id.useFormula2Button);
        AppHost.clickText(tabs, "Settings");
        AppHost.clickText(tabs, "Save");
        untilGateGone();
        PeakFlowColor colors = new PeakFlowColor(user);
        assertEquals(637, colors.maxPF());

        // Changing dob alone is enough, with no second Save: maxPF reads the age each time it is
        // called.
        user.dob = new Date(System.currentTimeMillis() - (75L * 365 + 100) * 24 * 3600 * 1000);
        assertEquals(532, colors.maxPF());
    }

    @Test
    public void cancelInTheZoneScreenKeepsTheZone() {
        AppHost.click(tabs, R.id.changePEFzoneButton);
        AppHost.click(tabs, R.id.useFormula2Button);
        // Cancel after choosing formula B must leave nothing to save.
        AppHost.clickText(tabs, "Cancel");
        assertFalse(saveEnabled());

        AppHost.click(tabs, R.id.changePEFzoneButton);
        AppHost.click(tabs, R.id.setMaximumButton);
        AppHost.clickText(tabs, "4");
        AppHost.clickText(tabs, "8");
        AppHost.clickText(tabs, "0");
        AppHost.clickText(tabs, "Back");
        // Cancel after a typed maximum of 480 must also leave nothing to save.
        AppHost.clickText(tabs, "Cancel");
        assertFalse(saveEnabled());
        // currentUser is a static field of SettingsTabFragment holding the user being edited;
        // neither cancel may move it off formula A.
        assertEquals(MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_A, SettingsTabFragment.currentUser.zoneCalculationTypePef);
    }

    /** From Settings: after a switch the screen works on the new user's settings. */
    @Test
    public void switchingUserShowsTheNewUsersSettings() throws Exception {
        // Sam first saves a maximum of 520, so the kid's maxPef of 0 below shows the screen no
        // longer holds Sam's value.
        setMaximum(R.id.changePEFzoneButton, "520");
        AppHost.clickText(tabs, "Save");
        untilGateGone();
        MDUser kid = new MDUser();
        kid.setFirstName("Kid");
        kid.setLastName("Lee");
        // addChild adds a second user to the account without going through the screens.
        model().addChild(kid);
        AppHost.clickText(tabs, "Change user");
        View row = AppHost.findText(tabs.getWindow().getDecorView(), "Kid Lee");
        // Climbs from the text to the first clickable parent, the list row, as Screens.tap does.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Switching user also runs behind the gate, and afterwards the screen must show the kid's
        // settings with Save off.
        untilGateGone();
        assertEquals("Kid", model().user.getFirstName());
        assertEquals(0, SettingsTabFragment.currentUser.maxPef);
        assertFalse(saveEnabled());
    }

    @Test
    public void aListedPspCodeSwitchesTheMedicationsAndCanBeCancelled() throws Exception {
        // With no PSP code, the known list starts with "Albuterol HFA".
        assertEquals("Albuterol HFA", model().knownMedications().get(0).name);
        AppHost.click(tabs, R.id.pspCodeButton);
        ((EditText) tabs.findViewById(R.id.edit_user_psp_code)).setText("PSP1002");
        // Leaving the PSP screen with a code entered brings up a confirmation dialog.
        AppHost.clickText(tabs, "Settings");
        press(AlertDialog.BUTTON_POSITIVE);
        untilGateGone();
        assertEquals("PSP1002", model().user.pspCode);
        assertTrue(AppHost.texts(tabs).contains("PSP1002"));
        // An accepted code changes the known medications list itself.
        assertEquals("Salbutamol", model().knownMedications().get(0).name);

        AppHost.click(tabs, R.id.pspCodeButton);
        // Turning the PSP switch off and confirming must clear the code to an empty string.
        AppHost.click(tabs, R.id.pspSwitch);
        press(AlertDialog.BUTTON_POSITIVE);
        untilGateGone();
        assertEquals("", model().user.pspCode);
    }

    @Test
    public void anUnknownPspCodeIsRefused() {
        AppHost.click(tabs, R.id.pspCodeButton);
        ((EditText) tabs.findViewById(R.id.edit_user_psp_code)).setText("PSP9999");
        AppHost.clickText(tabs, "Settings");
        // An unknown code brings up this dialog message at once, with no gate to wait for, and
        // also empties the field.
        assertEquals("Unknown PSP Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", model().user.pspCode);
        assertEquals("", ((EditText) tabs.findViewById(R.id.edit_user_psp_code)).getText().toString());
    }

    @Test
    public void peopleAddedToTheShareListAreKeptBySave() throws Exception {
        AppHost.click(tabs, R.id.sharingButton);
        // Each pass enters an email, submits it, then enters a name and shares, and waits until
        // the name is listed.
        for (String name : new String[] {"Dr Who", "Ms School"}) {
            AppHost.clickText(tabs, "+ Add people to share");
            ((EditText) tabs.findViewById(R.id.recipientEmail)).setText(name.replace(" ", "") + "@example.com");
            AppHost.click(tabs, R.id.submitButton);
            ((EditText) tabs.findViewById(R.id.recipientName)).setText(name);
            AppHost.click(tabs, R.id.drRnBtn);
            AppHost.click(tabs, R.id.shareButton);
            AppHost.waitFor(() -> AppHost.texts(tabs).contains(name));
        }
        ((ViewGroup) tabs.findViewById(R.id.namesLayout)).getChildAt(1).findViewById(R.id.userSwitch).performClick();
        AppHost.clickText(tabs, "Edit");
        // In edit mode this removes Dr Who, as the assertion after Done checks.
        AppHost.click(tabs, R.id.deleteUserButton);
        AppHost.clickText(tabs, "Done");
        assertFalse(AppHost.texts(tabs).contains("Dr Who"));
        AppHost.clickText(tabs, "Settings");
        AppHost.clickText(tabs, "Save");
        untilGateGone();
        // Contacts are kept on the user as JSON and parsed here, and only Ms School, switched off,
        // must remain.
        List<MDSharePerson> kept = MDSharePerson.contactsJSONToShareContacts(model().user.getContacts());
        assertEquals(1, kept.size());
        assertEquals("Ms School", kept.get(0).name);
        assertFalse(kept.get(0).enabled);
    }

    @Test
    public void helpPagesOpenFromAssetsAndVideosGoToTheViewer() throws Exception {
        int[] buttons = {R.id.AsthmaMDFAQsButton, R.id.AboutAsthmaMDButton, R.id.LicenseAgreementButton};
        String[] titles = {"AsthmaMD FAQs", "About AsthmaMD", "License agreement"};
        String[] headings = {"FAQs", "About this app", "License agreement"};
        for (int i = 0; i < buttons.length; i++) {
            AppHost.click(tabs, buttons[i]);
            assertTrue(AppHost.texts(tabs).contains(titles[i]));
            String url = shadowOf((WebView) tabs.findViewById(R.id.webViewFrag)).getLastLoadedUrl();
            // The delimiter "\\A" matches only at the start of input, so next() returns the whole
            // file as one token.
            String page = new Scanner(tabs.getAssets().open(url.substring("file:///android_asset/".length()))).useDelimiter("\\A").next();
            assertTrue(page.contains("<h1>" + headings[i] + "</h1>"));
            AppHost.clickText(tabs, "Settings");
        }
        AppHost.click(tabs, R.id.VideoTutorialsButton);
        AppHost.click(tabs, R.id.appTutorialButton);
        // The tutorial button starts an ACTION_VIEW intent for the video address instead of
        // playing it inside the app.
        Intent viewer = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://www.youtube.com/watch?v=KFPZChV59SM", viewer.getDataString());
    }
}
