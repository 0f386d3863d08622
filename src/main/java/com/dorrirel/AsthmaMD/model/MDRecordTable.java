/*
 * Maps MDRecord to rows of the SQLite record table and back. prepareContentValuesForRecord turns a
 * record into column values for an insert or update. readRecordFromCursor fills a record from a
 * row whose columns come in COMMON_RECORD_COLUMNS order, so both methods must change together with
 * that array and the CREATE statement. Dates are stored as epoch seconds and string lists as JSON
 * text. The id column is never written here, and lat, lon, dbId and the per-section heights have
 * no column.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.Date;

public class MDRecordTable {
    public final static String RECORD_TABLE_NAME = "record";
    public final static String RECORD_COLUMN_ID = "id";
    public final static String RECORD_COLUMN_USER_ID = "userId";
    public final static String RECORD_COLUMN_DATE = "date";
    public final static String RECORD_COLUMN_UPDATE_AT = "updatedAt";
    public final static String RECORD_COLUMN_GAE_ID = "gaeId";
    public final static String RECORD_COLUMN_PEAK_FLOW = "peakFlow";
    public final static String RECORD_COLUMN_HEIGHT = "height";
    public final static String RECORD_COLUMN_FEV1 = "fev1";
    public final static String RECORD_COLUMN_SYMPTOMS = "symptoms";
    public final static String RECORD_COLUMN_TRIGGERS = "triggers";
    public final static String RECORD_COLUMN_NOTES = "notes";
    public final static String RECORD_COLUMN_DIRTY = "dirty";
    public final static String RECORD_COLUMN_UID = "uid";
    public final static String RECORD_COLUMN_OXIMETRY = "oximetry";
    public final static String RECORD_COLUMN_MAX_PF = "maxPf";
    public final static String RECORD_COLUMN_MEDICATIONS = "medications";

    /**
     * id is INTEGER PRIMARY KEY, so SQLite assigns it when a row is inserted without one. The
     * column order here differs from COMMON_RECORD_COLUMNS, which puts oximetry before
     * medications.
     */
    public final static String QUERY_CREATE_TABLE = "CREATE TABLE record(id INTEGER PRIMARY KEY, userId INTEGER, date INTEGER NOT NULL, updatedAt INTEGER, gaeId INTEGER, peakFlow INTEGER, height INTEGER, fev1 REAL, symptoms TEXT, triggers TEXT, notes TEXT, dirty INTEGER, uid INTEGER, medications TEXT, oximetry INTEGER, maxPf INTEGER)";

    /**
     * Projection order for reading records; readRecordFromCursor depends on these positions, so
     * adding a column means adding its index there too.
     */
    public final static String COMMON_RECORD_COLUMNS[] = {
            RECORD_COLUMN_USER_ID,
            RECORD_COLUMN_DATE,
            RECORD_COLUMN_UPDATE_AT,
            RECORD_COLUMN_GAE_ID,
            RECORD_COLUMN_PEAK_FLOW,
            RECORD_COLUMN_HEIGHT,
            RECORD_COLUMN_FEV1,
            RECORD_COLUMN_SYMPTOMS,
            RECORD_COLUMN_TRIGGERS,
            RECORD_COLUMN_NOTES,
            RECORD_COLUMN_DIRTY,
            RECORD_COLUMN_UID,
            RECORD_COLUMN_OXIMETRY,
            RECORD_COLUMN_MEDICATIONS,
            RECORD_COLUMN_MAX_PF};

    @NonNull
    public static ContentValues prepareContentValuesForRecord(@NonNull MDRecord record) {
        String medications = MDMedication.medicationsStringFromArray(record.medications);

        ContentValues cv = new ContentValues();
        cv.put(RECORD_COLUMN_USER_ID, record.userId);
        // Whole seconds, as in the JSON form, so milliseconds are dropped.
        cv.put(RECORD_COLUMN_DATE, record.date.getTime() / 1000);
        cv.put(RECORD_COLUMN_UPDATE_AT, record.updatedAt.getTime() / 1000);
        cv.put(RECORD_COLUMN_GAE_ID, record.gaeId);
        cv.put(RECORD_COLUMN_PEAK_FLOW, record.peakFlow);
        cv.put(RECORD_COLUMN_HEIGHT, record.height);
        cv.put(RECORD_COLUMN_FEV1, record.fev1);
        cv.put(RECORD_COLUMN_SYMPTOMS, Utils.jsonFromStringList(record.symptoms));
        cv.put(RECORD_COLUMN_TRIGGERS, Utils.jsonFromStringList(record.triggers));
        cv.put(RECORD_COLUMN_NOTES, record.notes);
        // The boolean is stored as an integer, which the reader turns back into true only when it
        // equals 1.
        cv.put(RECORD_COLUMN_DIRTY, record.dirty);
        cv.put(RECORD_COLUMN_UID, record.uid);
        cv.put(RECORD_COLUMN_MEDICATIONS, medications);
        cv.put(RECORD_COLUMN_OXIMETRY, record.oximetry);
        cv.put(RECORD_COLUMN_MAX_PF, record.maxPf);

        return cv;
    }

    public static void readRecordFromCursor(@NonNull MDRecord record, @NonNull Cursor cur) {
        // Indices follow COMMON_RECORD_COLUMNS, not the table definition: 13 is medications and 14
        // is maxPf.
        record.userId = cur.getInt(0);
        // Multiplying by 1000L restores milliseconds in long arithmetic, so a stored 90 becomes
        // 90,000 ms.
        record.date = new Date(cur.getInt(1) * 1000L);
        record.updatedAt = new Date(cur.getInt(2) * 1000L);
        record.gaeId = cur.getLong(3);
        record.peakFlow = cur.getInt(4);
        record.height = cur.getInt(5);
        record.fev1 = cur.getFloat(6);
        record.symptoms = Utils.jsonToStringList(cur.getString(7));
        record.triggers = Utils.jsonToStringList(cur.getString(8));
        record.notes = cur.getString(9);
        record.dirty = cur.getInt(10) == 1;
        record.uid = cur.getInt(11);
        record.oximetry = cur.getInt(12);
        record.maxPf = cur.getInt(14);

        String medsPlain = cur.getString(13);
        // A NULL medications column is handed to the parser as an empty string.
        if (medsPlain == null) {
            medsPlain = "";
        }
        record.medications = MDMedication.medicationsArrayFromString(medsPlain);
    }
}
