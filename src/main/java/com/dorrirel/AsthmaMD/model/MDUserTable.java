/*
 * Defines the SQLite layout of the user table and converts between an MDUser and its row in both
 * directions. QUERY_CREATE_TABLE builds the table from the column-name constants.
 * prepareContentValuesForUser flattens a user into ContentValues for an insert or update, and
 * readUserFromCursor rebuilds the fields from one cursor row. Lists are kept as TEXT produced by
 * helper serializers, dates as epoch milliseconds, flags as 0/1 integers and enums as their
 * integer values. readUserFromCursor reads by position, so it only works on a cursor whose columns
 * follow COMMON_USER_COLUMNS in that exact order.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * This class is used as a namespace for User column definition in SQL database
 */

public class MDUserTable {

    public final static String USER_TABLE_NAME = "user";

    /**
     * Primary key column. It is absent from COMMON_USER_COLUMNS and from the values built below,
     * so as an INTEGER PRIMARY KEY SQLite assigns it on insert and those values never overwrite
     * it.
     */
    public final static String USER_COLUMN_ID = "id";
    public final static String USER_COLUMN_EMAIL = "email";
    public final static String USER_COLUMN_PASSWORD = "password";
    public final static String USER_COLUMN_FIRST_NAME = "firstname";
    public final static String USER_COLUMN_LAST_NAME = "lastname";
    public final static String USER_COLUMN_HEIGHT = "height";
    /**
     * Holds the birth date as epoch milliseconds; 0 stands for no birth date, and it reads back as
     * new Date(0) rather than null.
     */
    public final static String USER_COLUMN_DOB = "dob";
    /**
     * Declared REAL and read with getFloat, unlike maxPef, which is an INTEGER read with getInt.
     */
    public final static String USER_COLUMN_MAX_FEV = "maxFev";
    public final static String USER_COLUMN_MAX_PEF = "maxPef";
    public final static String USER_COLUMN_IS_MALE = "isMale";
    public final static String USER_COLUMN_CUSTOM_TRIGGERS = "customTriggers";
    public final static String USER_COLUMN_UPDATE_AT = "updatedAt";
    public final static String USER_COLUMN_FEV1_ENABLED = "fev1Enabled";
    public final static String USER_COLUMN_NOTES_ENABLED = "notesEnabled";
    public final static String USER_COLUMN_OXIMETRY_ENABLED = "oximetryEnabled";
    public final static String USER_COLUMN_ETHNICITY = "etnicity";
    public final static String USER_COLUMN_HEIGHT_MEASUREMENTS_UNITS = "heightMeasurementUnits";
    public final static String USER_COLUMN_ZONE_CALCULATION_TYPE_PEF = "zoneCalculationTypePef";
    public final static String USER_COLUMN_ZONE_CALCULATION_TYPE_FEV1 = "zoneCalculationTypeFev1";
    public final static String USER_COLUMN_PARENT_ID = "parentId";
    public final static String USER_COLUMN_CHILD_UID = "childUid";
    public final static String USER_COLUMN_MEDICATIONS = "medications";
    public final static String USER_COLUMN_CUSTOM_MEDICATIONS = "customMedications";
    /**
     * 0/1 flag that SyncOperation clears and saves back after a user has been sent to the server.
     */
    public final static String USER_COLUMN_DIRTY = "dirty";
    public final static String USER_COLUMN_ACTION_PLAN_ITEMS = "actionPlanItems";
    public final static String USER_COLUMN_ACTION_PLAN_STAGE = "actionPlanStage";
    public final static String USER_COLUMN_USER_PHONE_NUMBER = "userPhoneNumber";
    public final static String USER_COLUMN_DOCTOR_PHONE_NUMBER = "doctorPhoneNumber";
    public final static String USER_COLUMN_CONTACTS = "contacts";
    public final static String USER_COLUMN_PSP_CODE = "pspCode";
    /**
     * Projection order that readUserFromCursor depends on: 29 columns without id, from email at
     * index 0 to pspCode at index 28. A new column must be added here and read at the same
     * position there.
     */
    public final static String[] COMMON_USER_COLUMNS = new String[]{
            USER_COLUMN_EMAIL,
            USER_COLUMN_PASSWORD,
            USER_COLUMN_FIRST_NAME,
            USER_COLUMN_LAST_NAME,
            USER_COLUMN_HEIGHT,
            USER_COLUMN_DOB,
            USER_COLUMN_MAX_FEV,
            USER_COLUMN_MAX_PEF,
            USER_COLUMN_IS_MALE,
            USER_COLUMN_CUSTOM_TRIGGERS,
            USER_COLUMN_UPDATE_AT,
            USER_COLUMN_FEV1_ENABLED,
            USER_COLUMN_NOTES_ENABLED,
            USER_COLUMN_OXIMETRY_ENABLED,
            USER_COLUMN_ETHNICITY,
            USER_COLUMN_HEIGHT_MEASUREMENTS_UNITS,
            USER_COLUMN_ZONE_CALCULATION_TYPE_PEF,
            USER_COLUMN_ZONE_CALCULATION_TYPE_FEV1,
            USER_COLUMN_PARENT_ID,
            USER_COLUMN_CHILD_UID,
            USER_COLUMN_DIRTY,
            USER_COLUMN_MEDICATIONS,
            USER_COLUMN_CUSTOM_MEDICATIONS,
            USER_COLUMN_ACTION_PLAN_ITEMS,
            USER_COLUMN_ACTION_PLAN_STAGE,
            USER_COLUMN_USER_PHONE_NUMBER,
            USER_COLUMN_DOCTOR_PHONE_NUMBER,
            USER_COLUMN_CONTACTS,
            USER_COLUMN_PSP_CODE
    };

    /**
     * Email and password are NOT NULL, so an insert whose values carry null for either fails. The
     * column order here differs from COMMON_USER_COLUMNS, so positional reads need a query that
     * lists that array rather than relying on the table's own order.
     */
    public final static String QUERY_CREATE_TABLE = "CREATE TABLE " + USER_TABLE_NAME +
            "(" + USER_COLUMN_ID + " INTEGER PRIMARY KEY, " +
            USER_COLUMN_EMAIL + " TEXT NOT NULL, " +
            USER_COLUMN_PASSWORD + " TEXT NOT NULL, " +
            USER_COLUMN_FIRST_NAME + " TEXT, " +
            USER_COLUMN_LAST_NAME + " TEXT, " +
            USER_COLUMN_HEIGHT + " INTEGER, " +
            USER_COLUMN_DOB + " INTEGER, " +
            USER_COLUMN_MAX_FEV + " REAL, " +
            USER_COLUMN_MAX_PEF + " INTEGER, " +
            USER_COLUMN_IS_MALE + " INTEGER, " +
            USER_COLUMN_CUSTOM_TRIGGERS + " TEXT, " +
            USER_COLUMN_UPDATE_AT + " INTEGER, " +
            USER_COLUMN_FEV1_ENABLED + " INTEGER, " +
            USER_COLUMN_NOTES_ENABLED + " INTEGER, " +
            USER_COLUMN_OXIMETRY_ENABLED + " INTEGER, " +
            USER_COLUMN_ETHNICITY + " INTEGER, " +
            USER_COLUMN_HEIGHT_MEASUREMENTS_UNITS + " INTEGER, " +
            USER_COLUMN_ZONE_CALCULATION_TYPE_PEF + " INRTEGER, " +
            USER_COLUMN_ZONE_CALCULATION_TYPE_FEV1 + " INRTEGER, " +
            USER_COLUMN_PARENT_ID + " INTEGER, " +
            USER_COLUMN_CHILD_UID + " INTEGER, " +
            USER_COLUMN_MEDICATIONS + " TEXT, " +
            USER_COLUMN_DIRTY + " INTEGER, " +
            USER_COLUMN_ACTION_PLAN_ITEMS + " TEXT, " +
            USER_COLUMN_ACTION_PLAN_STAGE + " INTEGER, " +
            USER_COLUMN_USER_PHONE_NUMBER + " TEXT, " +
            USER_COLUMN_DOCTOR_PHONE_NUMBER + " TEXT, " +
            USER_COLUMN_CONTACTS + " TEXT, " +
            USER_COLUMN_CUSTOM_MEDICATIONS + " TEXT, " +
            USER_COLUMN_PSP_CODE + " TEXT )";

    /**
     * Builds the values for inserting or updating one user. Neither id nor updatedAt is among
     * them, so an update through these values leaves those two columns as they are.
     */
    @NonNull
    public static ContentValues prepareContentValuesForUser(@NonNull MDUser user) {
        String medications = MDMedication.medicationsStringFromArray(user.medications);
        String customMedications = MDMedication.medicationsStringFromArray(user.customMedications);
        // A null action plan list is replaced by an empty one so actionPlanItemsToJSON is never
        // handed null.
        List<MDActionPlanItem> actionPlanItems = user.actionPlanItems;
        if (actionPlanItems == null) {
            actionPlanItems = new ArrayList<>();
        }

        ContentValues cv = new ContentValues();
        cv.put(USER_COLUMN_EMAIL, user.email);
        cv.put(USER_COLUMN_PASSWORD, user.password);
        cv.put(USER_COLUMN_FIRST_NAME, user.getFirstName());
        cv.put(USER_COLUMN_LAST_NAME, user.getLastName());
        cv.put(USER_COLUMN_HEIGHT, user.height);
        // A missing birth date is written as 0 rather than null, matching the non-null Date that
        // readUserFromCursor always creates.
        if (user.dob == null) {
            cv.put(USER_COLUMN_DOB, 0);
        } else {
            cv.put(USER_COLUMN_DOB, user.dob.getTime());
        }
        cv.put(USER_COLUMN_MAX_FEV, user.maxFev);
        cv.put(USER_COLUMN_MAX_PEF, user.maxPef);
        // ContentValues stores booleans as 1 or 0, and readUserFromCursor turns any non-zero value
        // back into true.
        cv.put(USER_COLUMN_IS_MALE, user.isMale);
        // Custom triggers go in as a JSON array string, which Utils.jsonToStringList parses back
        // on read.
        cv.put(USER_COLUMN_CUSTOM_TRIGGERS, new JSONArray(user.customTriggers).toString());
        cv.put(USER_COLUMN_FEV1_ENABLED, user.fev1Enabled);
        cv.put(USER_COLUMN_NOTES_ENABLED, user.notesEnabled);
        cv.put(USER_COLUMN_OXIMETRY_ENABLED, user.oximetryEnabled);
        // Enums are stored as their getValue integer and rebuilt with fromInteger. getValue is
        // called directly, so these four fields must not be null here.
        cv.put(USER_COLUMN_ETHNICITY, user.etnicity.getValue());
        cv.put(USER_COLUMN_HEIGHT_MEASUREMENTS_UNITS, user.heightMeasurementUnits.getValue());
        cv.put(USER_COLUMN_ZONE_CALCULATION_TYPE_PEF, user.zoneCalculationTypePef.getValue());
        cv.put(USER_COLUMN_ZONE_CALCULATION_TYPE_FEV1, user.zoneCalculationTypeFev1.getValue());
        cv.put(USER_COLUMN_PARENT_ID, user.parentId);
        cv.put(USER_COLUMN_CHILD_UID, user.childUid);
        cv.put(USER_COLUMN_DIRTY, user.dirty);
        cv.put(USER_COLUMN_MEDICATIONS, medications);
        cv.put(USER_COLUMN_CUSTOM_MEDICATIONS, customMedications);
        cv.put(USER_COLUMN_ACTION_PLAN_ITEMS, MDActionPlanItem.actionPlanItemsToJSON(actionPlanItems));
        cv.put(USER_COLUMN_ACTION_PLAN_STAGE, user.actionPlanStage);
        cv.put(USER_COLUMN_USER_PHONE_NUMBER, user.userPhoneNumber);
        cv.put(USER_COLUMN_DOCTOR_PHONE_NUMBER, user.doctorPhoneNumber);
        // Contacts go through the getter and come back through setContacts with the same string.
        cv.put(USER_COLUMN_CONTACTS, user.getContacts());
        cv.put(USER_COLUMN_PSP_CODE, user.pspCode);
        return cv;
    }

    /**
     * Fills an existing user from the cursor's current row, which must already be positioned.
     * index goes up by one per field, so each statement consumes the next column in
     * COMMON_USER_COLUMNS order, starting with email at 0.
     */
    public static void readUserFromCursor(@NonNull MDUser user, @NonNull Cursor cur) {
        int index = 0;
        user.email = cur.getString(index++);
        user.password = cur.getString(index++);
        user.setFirstName(cur.getString(index++));
        user.setLastName(cur.getString(index++));
        user.height = cur.getInt(index++);
        // A stored 0 becomes new Date(0) here, so an absent birth date is not null after loading.
        user.dob = new Date(cur.getLong(index++));
        user.maxFev = cur.getFloat(index++);
        user.maxPef = cur.getInt(index++);
        user.isMale = cur.getInt(index++) != 0;
        user.customTriggers = Utils.jsonToStringList(cur.getString(index++));
        user.updatedAt = new Date(cur.getLong(index++));
        user.fev1Enabled = cur.getInt(index++) != 0;
        user.notesEnabled = cur.getInt(index++) != 0;
        user.oximetryEnabled = cur.getInt(index++) != 0;
        user.etnicity = MDUser.UserEthnicity.fromInteger(cur.getInt(index++));
        user.heightMeasurementUnits = MDUser.HeightMeasurementUnits.fromInteger(cur.getInt(index++));
        user.zoneCalculationTypePef = MDUser.ZoneCalculationType.fromInteger(cur.getInt(index++));
        user.zoneCalculationTypeFev1 = MDUser.ZoneCalculationType.fromInteger(cur.getInt(index++));
        user.parentId = cur.getInt(index++);
        user.childUid = cur.getInt(index++);
        user.dirty = cur.getInt(index++) != 0;
        // Both medication columns go through MDMedication.medicationsArrayFromString, the inverse
        // of the string helper used when writing.
        user.medications = MDMedication.medicationsArrayFromString(cur.getString(index++));
        user.customMedications = MDMedication.medicationsArrayFromString(cur.getString(index++));
        user.actionPlanItems = MDActionPlanItem.actionPlanItemsFromJSON(cur.getString(index++));
        user.actionPlanStage = cur.getInt(index++);
        user.userPhoneNumber = cur.getString(index++);
        user.doctorPhoneNumber = cur.getString(index++);
        user.setContacts(cur.getString(index++));
        user.pspCode = cur.getString(index++);
    }
}
