/*
 * Creates and migrates the local SQLite file holding a user table and a record table. The user
 * table holds profile, settings and text columns such as contacts and medications, and the record
 * table holds dated measurements keyed by userId. SQLiteOpenHelper calls onCreate when the file
 * does not exist yet. It calls onUpgrade when the version stored in the file is lower than the
 * DATABASE_VERSION passed to the super constructor.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

public class MDDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Renaming this makes the helper open a different, empty database file instead of the existing
     * one.
     */
    private static final String DATABASE_NAME = "asthmamd.sqlite3";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on installs with a lower stored
     * version, and onUpgrade has branches for stored versions 1, 2 and 3.
     */
    private static final int DATABASE_VERSION = 4;

    public MDDatabaseHelper(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {

        // Fresh installs get the full current user schema from here, so a column added in
        // onUpgrade has to appear here as well for both paths to end with the same columns.
        String createTableQuery = "CREATE TABLE user(" +
                "id INTEGER PRIMARY KEY, " +
                "email TEXT NOT NULL, " +
                "password TEXT NOT NULL, " +
                "firstname TEXT, " +
                "lastname TEXT, " +
                "height INTEGER, " +
                "dob INTEGER, " +
                "maxFev REAL, " +
                "maxPef INTEGER, " +
                "isMale INTEGER, " +
                "customTriggers TEXT, " +
                "updatedAt INTEGER, " +
                "fev1Enabled INTEGER, " +
                "notesEnabled INTEGER, " +
                "oximetryEnabled INTEGER, " +
                "etnicity INTEGER, " +
                "heightMeasurementUnits INTEGER, " +
                "zoneCalculationTypePef INRTEGER, " +
                "zoneCalculationTypeFev1 INRTEGER, " +
                "parentId INTEGER, " +
                "childUid INTEGER, " +
                "medications TEXT, " +
                "dirty INTEGER, " +
                "actionPlanItems TEXT, " +
                "actionPlanStage INTEGER, " +
                "userPhoneNumber TEXT, " +
                "doctorPhoneNumber TEXT, " +
                "contacts TEXT, " +
                "customMedications TEXT, " +
                "pspCode TEXT " +
                ")";
        db.execSQL(createTableQuery);

        // The userId column is a plain integer, and no foreign key to user.id is declared.
        createTableQuery = "CREATE TABLE record(" +
                "id INTEGER PRIMARY KEY, " +
                "userId INTEGER, " +
                "date INTEGER NOT NULL, " +
                "updatedAt INTEGER, " +
                "gaeId INTEGER, " +
                "peakFlow INTEGER, " +
                "height INTEGER, " +
                "fev1 REAL, " +
                "symptoms TEXT, " +
                "triggers TEXT, " +
                "notes TEXT, " +
                "dirty INTEGER, " +
                "uid INTEGER, " +
                "medications TEXT, " +
                "oximetry INTEGER, " +
                "maxPf INTEGER" +
                ")";
        db.execSQL(createTableQuery);
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each branch matches one exact stored version and runs only its own statements, with no
        // fall-through into later branches.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE user ADD COLUMN pspCode TEXT DEFAULT ``");
            db.execSQL("ALTER TABLE user ADD COLUMN customMedications TEXT DEFAULT ``");

            // reset medications of every user
            ContentValues cv = new ContentValues();
            cv.put("medications", "");
            // The null where clause matches every row, so medications is overwritten for all
            // users.
            db.update("user", cv, null, null);
        }
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE user ADD COLUMN pspCode TEXT DEFAULT ``");
            // reset medications of every user
            ContentValues cv = new ContentValues();
            cv.put("medications", "");
            db.update("user", cv, null, null);
        }
        // A version 3 database only gains the pspCode column, and its medications are left as they
        // were.
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE user ADD COLUMN pspCode TEXT DEFAULT ``");
        }

    }

}
