/*
 * Exercises the model layer directly, without screens. Each test starts from AppHost.freshInstall,
 * which drops the app's cached singletons, and then takes MDModel from the Robolectric
 * application. The tests check five things: a user and a record written through MDModel come back
 * through its database, user JSON carries the names transformed by the user's key, medication
 * enums survive their JSON, and saved credentials outlive a new PreferencesManager. The last two
 * check the known medications read from the asset file, and that R's compiled ids equal what a
 * lookup by name returns from the packed resources.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.Context;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The model layer as the app uses it: database, user JSON, preferences, assets, resource ids. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private Context context;
    private MDModel model;

    @Before
    public void setUp() throws Exception {
        // freshInstall must run before getInstance, or the model cached by an earlier test in the
        // shared class loader would come back.
        AppHost.freshInstall();
        context = RuntimeEnvironment.getApplication();
        model = MDModel.getInstance(context);
    }

    @Test
    public void userAndRecordRoundTripThroughTheDatabase() throws Exception {
        // loginDefaultUser gives model.user a value; every line below reads or writes through it.
        model.loginDefaultUser();
        // The name holds a non-ASCII letter, so the round trip also covers character encoding.
        model.user.setFirstName("Zoë");
        model.user.maxPef = 480;
        model.saveUser(model.user);
        MDRecord record = new MDRecord();
        record.peakFlow = 350;
        record.symptoms.add("Cough");
        model.addRecord(record);

        // A new MDUser with only email and password set is filled in by parentUser, so the name
        // and maxPef asserted below must come from what saveUser stored.
        MDUser stored = new MDUser();
        stored.email = model.user.email;
        stored.password = model.user.password;
        model.getDB().parentUser(stored);
        assertEquals("Zoë", stored.getFirstName());
        assertEquals(480, stored.maxPef);
        // Exactly one record is expected because the install is fresh and only one was added.
        List<MDRecord> records = model.getDB().recordsForUser(stored);
        assertEquals(1, records.size());
        assertEquals(350, records.get(0).peakFlow);
        assertEquals("Cough", records.get(0).symptoms.get(0));
    }

    @Test
    public void namesTravelEncryptedWithTheUserKey() throws Exception {
        MDUser user = new MDUser();
        // Any key will do: the test needs only the same key on both sides.
        user.key = "a key from the server";
        user.setFirstName("Ann");
        user.setLastName("Lee");
        JSONObject json = MDUser.userToJSON(user);
        // The stored field must differ from the plain name, and reading it back with the same key
        // must restore both names.
        assertNotEquals("Ann", json.getString("firstname"));

        MDUser read = new MDUser();
        read.key = user.key;
        MDUser.userFromJSON(read, json);
        assertEquals("Ann", read.getFirstName());
        assertEquals("Lee", read.getLastName());
    }

    @Test
    public void medicationEnumsSurviveTheirJson() throws Exception {
        MDMedication med = new MDMedication();
        med.medicationZone = MDMedication.MedicationZone.YELLOW;
        med.medicationType = MDMedication.MedicationType.ASTHMA_CONTROL;
        // Both enum fields must survive jsonFromMedication followed by medicationFromJSON.
        MDMedication read = MDMedication.medicationFromJSON(MDMedication.jsonFromMedication(med));
        assertEquals(MDMedication.MedicationZone.YELLOW, read.medicationZone);
        assertEquals(MDMedication.MedicationType.ASTHMA_CONTROL, read.medicationType);
    }

    @Test
    public void accountSurvivesANewPreferencesManager() throws Exception {
        PreferencesManager.getInstance(context).saveAccountEmail("ann@example.com");
        PreferencesManager.getInstance(context).saveAccountPassword("secret1");
        // Saving the account leaves the default user email empty, and the next line checks that no
        // value in the "AsthmaPrefs" file equals the password as typed.
        assertEquals("", PreferencesManager.getInstance(context).getDefaultUserEmailV2());
        assertFalse(context.getSharedPreferences("AsthmaPrefs", 0).getAll().containsValue("secret1"));

        // A second freshInstall drops the PreferencesManager singleton, so getInstance below
        // builds a new one that has to read the account back from storage.
        AppHost.freshInstall();
        assertEquals("ann@example.com", PreferencesManager.getInstance(context).getAccountEmailV2());
        assertEquals("secret1", PreferencesManager.getInstance(context).getAccountPasswordV2());
    }

    @Test
    public void knownMedicationsComeFromTheAssetFile() throws Exception {
        model.loginDefaultUser();
        List<MDMedication> meds = model.knownMedications();
        MDMedication montelukast = null;
        for (MDMedication med : meds) {
            if (med.name.equals("Montelukast")) montelukast = med;
        }
        assertEquals(MDMedication.MedicationType.ASTHMA_CONTROL, montelukast.medicationType);
        assertEquals(2, montelukast.medicationForms.size());
        // A delta of 0 demands exactly 10 for the first form's default strength.
        assertEquals(10f, montelukast.medicationForms.get(0).defaultStrength, 0f);
        assertTrue(meds.get(0).takenAsNeededCheckbox);
    }

    @Test
    public void committedIdsMatchThePackedResources() throws Exception {
        // Walks every nested class of R and compares each field's compiled int with the id that
        // getIdentifier returns for that name and type, for example "layout/main".
        for (Class<?> type : R.class.getClasses()) {
            // styleable holds int arrays, on which getInt would throw; its first Slice entry is
            // checked on its own below.
            if (type == R.styleable.class) continue;
            for (Field field : type.getFields()) {
                int id = context.getResources().getIdentifier(field.getName(), type.getSimpleName(), context.getPackageName());
                // An id of 0 means the packed resources have no such name under that type, so
                // there is nothing to compare; names the number picker also defines are skipped.
                if (id != 0 && !definedByNumberPicker(type, field.getName())) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                }
            }
        }
        // The first entry of the Slice styleable must be the borderColor attribute's id.
        assertEquals(R.styleable.Slice[0], R.attr.borderColor);
        assertEquals(R.layout.main, context.getResources().getIdentifier("main", "layout", context.getPackageName()));
    }

    /** The number picker's res is packed as it comes, under ids its own R holds. */
    private static boolean definedByNumberPicker(Class<?> type, String name) {
        try {
            // The binary name with '$', for example R$id, is what Class.forName needs. A missing
            // type throws ClassNotFoundException and a missing name throws NoSuchFieldException;
            // both are ReflectiveOperationExceptions and mean false.
            Class.forName("net.simonvt.numberpicker.R$" + type.getSimpleName()).getField(name);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
