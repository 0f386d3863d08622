/*
 * Covers the medication list reached from Enter Data. A known medication is added with its
 * strength and dose turned from their defaults, and custom medications are added or refused. The
 * stored medication is read back from the database, while custom ones are checked on the model's
 * in-memory user.
 */
package com.dorrirel.AsthmaMD.enterdata;

import android.app.Activity;
import android.widget.EditText;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The medication list, reached from the Enter Data tab. */
@RunWith(RobolectricTestRunner.class)
public class MedicationListTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
    }

    @Test
    public void knownMedicationIsAddedWithItsStrengthAndDoseAndACustomOneToo() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        AppHost.click(tabs, R.id.enter_data_medications);
        Screens.tap(tabs, "SIMPLE PRESCRIPTION");
        Screens.tap(tabs, "Fluticasone HFA");
        // Strength is turned one step up and dosage one step down. The assertions below expect 220
        // and 1 for this medication.
        Screens.turn(tabs, R.id.medication_strength, 1);
        Screens.turn(tabs, R.id.medication_dosage, -1);
        Screens.tap(tabs, "Add");

        assertTrue(AppHost.texts(tabs).contains("Added"));
        // A fresh MDUser holding only the credentials is filled by parentUser. The check therefore
        // reads what was stored, not the live model object.
        MDUser stored = new MDUser();
        stored.email = Screens.model().user.email;
        stored.password = Screens.model().user.password;
        Screens.model().getDB().parentUser(stored);
        MDMedication med = stored.medications.get(0);
        assertEquals("Fluticasone HFA", med.name);
        assertEquals(220f, med.selectedStrength, 0f);
        assertEquals(1f, med.selectedDose, 0f);

        // The custom form takes a name and a dosage. Done adds the entry, and it then appears in
        // the list.
        Screens.tap(tabs, "Add Custom Medication");
        ((EditText) tabs.findViewById(R.id.medication_name_text)).setText("Herbal tea");
        ((EditText) tabs.findViewById(R.id.medication_dosage_text)).setText("5");
        Screens.tap(tabs, "Done");
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Herbal tea"));
        assertEquals("Herbal tea", Screens.model().user.customMedications.get(0).name);

        // Going back returns to Enter Data. Its medication row now lists the added medication next
        // to the Add/edit medications entry.
        Screens.back(tabs);
        assertTrue(AppHost.texts(tabs).contains("Fluticasone HFA"));
        assertTrue(AppHost.texts(tabs).contains("Add/edit medications"));
    }

    @Test
    public void customMedicationNeedsAName() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        AppHost.click(tabs, R.id.enter_data_medications);
        Screens.tap(tabs, "SIMPLE PRESCRIPTION");
        Screens.tap(tabs, "Add Custom Medication");
        ((EditText) tabs.findViewById(R.id.medication_dosage_text)).setText("5");
        Screens.tap(tabs, "Done");
        assertEquals("Please, fill the medication name", Screens.dialogMessage());
        assertTrue(Screens.model().user.customMedications.isEmpty());

        ((EditText) tabs.findViewById(R.id.medication_name_text)).setText("Herbal tea");
        ((EditText) tabs.findViewById(R.id.medication_dosage_text)).setText(".");
        Screens.tap(tabs, "Done");
        assertEquals("Please, fill the dosage", Screens.dialogMessage());
        assertTrue(Screens.model().user.customMedications.isEmpty());
    }
}
