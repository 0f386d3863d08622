/*
 * Checks what a launch shows in two starting states, each after a fresh install. With no account,
 * the tab activity asks once for the first-start modal, which offers both choices. With a stored
 * account, no modal is asked for, five tabs open and the user's name appears.
 */
package com.dorrirel.AsthmaMD;

import android.app.Activity;
import android.widget.TabHost;

import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ModalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
    }

    @Test
    public void freshInstallOpensTheFirstStartScreen() throws Exception {
        Activity tabs = AppHost.launch();
        assertTrue(tabs instanceof TabHostActivity);
        Activity modal = AppHost.followStarted(tabs);
        assertTrue(modal instanceof ModalActivity);
        assertTrue(AppHost.texts(modal).contains("New AsthmaMD users"));
        assertTrue(AppHost.texts(modal).contains("Existing AsthmaMD users"));
        // A second followStarted on the same tabs returning null shows the modal was requested
        // only once.
        assertNull("first start is asked for once", AppHost.followStarted(tabs));
    }

    @Test
    public void storedAccountOpensTheFiveTabs() throws Exception {
        AppHost.signedUp("Ann");
        Activity tabs = AppHost.launch();
        assertNull(AppHost.followStarted(tabs));
        TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
        assertEquals(5, tabHost.getTabWidget().getTabCount());
        assertNotNull(AppHost.findText(tabHost, "Settings"));
        // The name is expected to appear only after loading, so the test waits for it instead of
        // asserting at once.
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Ann"));
    }
}
