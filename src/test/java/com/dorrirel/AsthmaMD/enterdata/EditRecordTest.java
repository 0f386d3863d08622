/*
 * Edits an existing record. A peak flow of 300 from two days ago is opened from the Diary list by
 * its Worse label, changed to 420 on the Enter Data screen and saved. The database must still hold
 * one record with the same uid and the new value, and the list must then show Well.
 */
package com.dorrirel.AsthmaMD.enterdata;

import android.app.Activity;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A past record, tapped in the Diary list, edited on the Enter Data screen. */
@RunWith(RobolectricTestRunner.class)
public class EditRecordTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
    }

    @Test
    public void tappedRecordIsChangedInPlace() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        MDRecord past = Screens.record(2, 300, null);
        Screens.tap(tabs, "Diary-chart");
        // Tapping the record's zone label opens it for editing, which the Cancel button shows.
        Screens.tap(tabs, "Worse");
        assertTrue(AppHost.texts(tabs).contains("Cancel"));

        AppHost.click(tabs, R.id.enter_data_peak_flow);
        // Three presses of the keypad back key clear the three digits of 300 before 420 is typed.
        for (int i = 0; i < 3; i++) {
            AppHost.click(tabs, R.id.keyboard_back);
        }
        Screens.tap(tabs, "4");
        Screens.tap(tabs, "2");
        Screens.tap(tabs, "0");
        Screens.back(tabs);
        Screens.tap(tabs, "Save");
        assertEquals("Record is saved", Screens.dialogMessage());

        List<MDRecord> stored = Screens.model().getDB().recordsForUser(Screens.model().user);
        assertEquals(1, stored.size());
        assertEquals(past.uid, stored.get(0).uid);
        assertEquals(420, stored.get(0).peakFlow);
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Well"));
        assertTrue(AppHost.texts(tabs).contains("1 W"));
    }
}
