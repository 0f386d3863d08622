/*
 * Holds the app's in-memory session state as a process-wide singleton and connects the local
 * MDDatabase, the remote MDGaeClient and stored preferences. The default-user, signup and login
 * paths each end in loginLocallyUser, which loads the parent account, its children and the
 * selected profile. switchUser then loads that profile's records, and resort rebuilds the per-day
 * grouping that previousRecord reads. Edits to users and records are flagged dirty and written to
 * the database first; new children and record changes are then mirrored into the in-memory lists.
 * sync runs SyncOperation tasks on a shared single-thread executor, and medication lists are
 * parsed from asset files and cached.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import junit.framework.Assert;

/**
 * Serves as our interface between network, db and interface
 */
public class MDModel {
    public enum SaveAccountInterval {
        @SerializedName("0") SAVE_FOR_DAY(0), @SerializedName("1") SAVE_FOR_WEEK(1), @SerializedName("2") SAVE_FOR_MONTH(2), @SerializedName("3") SAVE_FOR_YEAR(
                3);

        private final int value;

        /**
         * Any code outside 0 to 3, such as -1 or 7, falls back to SAVE_FOR_YEAR instead of
         * failing.
         */
        public static SaveAccountInterval fromInteger(int intValue) {
            switch (intValue) {
                case 0:
                    return SAVE_FOR_DAY;
                case 1:
                    return SAVE_FOR_WEEK;
                case 2:
                    return SAVE_FOR_MONTH;
                case 3:
                    return SAVE_FOR_YEAR;
                default:
                    return SAVE_FOR_YEAR;
            }
        }

        SaveAccountInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    };

    /**
     * Created on the first getInstance call; context is stored only then, so contexts passed to
     * later calls are ignored.
     */
    private static MDModel ourInstance;
    private MDDatabase db;
    /**
     * The profile whose records are loaded: either parent itself or one of its children.
     */
    public MDUser user = null;
    /**
     * The logged-in account; loginLocallyUser leaves it null when the database lookup fails, and
     * switchUser requires it to be set.
     */
    public MDUser parent;
    public List<MDUser> children;
    public List<MDRecord> records;
    /**
     * Derived from records by resort: records split into one list per calendar day, in date order.
     * It must be rebuilt whenever records changes.
     */
    public List<List<MDRecord>> recordsByDate;
    /**
     * Static and single-threaded, so sync operations started through sync and syncFull run one
     * after another rather than in parallel.
     */
    private static ExecutorService executorService;
    private Context context;
    public static String SHARED_PREFERENCES_KEY = "AsthmaMDPreferences";

    @NonNull
    public static MDModel getInstance(@NonNull Context context) {
        // The context is assigned after construction because the constructor only uses it to open
        // the database.
        if (ourInstance == null) {
            ourInstance = new MDModel(context);
            ourInstance.context = context;
        }
        return ourInstance;
    }

    public MDDatabase getDB() {
        return db;
    }

    private MDModel(Context context) {
        db = new MDDatabase(context);
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Drops the loaded account data and blanks the saved account credentials, which makes later
     * loadAccount calls return false.
     */
    public void logout() {
        parent = null;
        children = null;
        records = null;
        recordsByDate = null;
        PreferencesManager.getInstance(context).saveAccountEmail("");
        PreferencesManager.getInstance(context).saveAccountPassword("");
    }

    /**
     * Reuses the stored default credentials when both are non-empty. Otherwise it creates a random
     * email and password, inserts the user and stores both, so later launches find the same local
     * account.
     */
    public void loginDefaultUser() throws DBException {
        MDUser user = new MDUser();
        user.isDefault = true;
        user.email = PreferencesManager.getInstance(context).getDefaultUserEmailV2();
        user.password = PreferencesManager.getInstance(context).getDefaultUserPasswordV2();
        if (user.email.length() == 0 || user.password.length() == 0) {
            user.email = randomString();
            user.password = randomString();
            db.insertUser(user);
            PreferencesManager.getInstance(context).saveDefaultUserEmail(user.email);
            PreferencesManager.getInstance(context).saveDefaultUserPassword(user.password);
        }
        loginLocallyUser(user);
    }

    /**
     * A failed parent lookup returns quietly with parent and user both null, and callers detect
     * this by checking parent. On success the last selected child is restored when its id matches;
     * otherwise the parent itself becomes the selected profile.
     */
    public void loginLocallyUser(@NonNull MDUser user) throws DBException {
        parent = null;
        this.user = null;
        try {
            db.parentUser(user);
        } catch (DBException exception) {
            return;
        }
        parent = user;
        children = db.children(parent);
        int lastId = PreferencesManager.getInstance(context).getLastUserID();
        // Only children are searched, so a saved id belonging to the parent, or to a child that no
        // longer exists, leaves the parent selected.
        if (lastId > 0) {
            for (MDUser child : children) {
                if (child.dbId == lastId) {
                    user = child;
                    break;
                }
            }
        }
        switchUser(user);
        // Saved after switchUser succeeds, so a rejected switch does not overwrite the previous
        // choice.
        PreferencesManager.getInstance(context).saveLastUserID(user.dbId);
    }

    public void switchUser(MDUser user) throws DBException {
        // Allows only the parent or one of its direct children. parent must be non-null here,
        // because its dbId is read whenever user is not parent.
        if ((user != parent) && (user.parentId != parent.dbId)) {
            Log.e("switch user error", "wrong user");
            throw new DBException();
        }
        this.user = user;
        records = db.recordsForUser(this.user);
        resort();
    }

    /**
     * The assert limits signup to top-level accounts. Remote signup, local insert and local login
     * run in that order on a background thread, and the first failure stops the chain.
     * onPostExecute runs on the main thread and passes the stored exception to the callback, or
     * null on success.
     */
    public void signupWithUser(final MDUser user, final OperationCallback callback) {
        Assert.assertEquals(0, user.parentId);
        AsyncTask<Void, Void, Boolean> signupTask = new AsyncTask<Void, Void, Boolean>() {
            APIException exception;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    MDGaeClient.signupWithUser(user);
                } catch (APIException signUpException) {
                    exception = signUpException;
                    signUpException.printStackTrace();
                    return null;
                }
                try {
                    db.insertUser(user);
                } catch (DBException databaseException) {
                    exception = new APIException("Database error");
                    databaseException.printStackTrace();
                    return null;
                }
                try {
                    // A failure here is only reported; the user row inserted just before stays in
                    // the database.
                    loginLocallyUser(user);
                } catch (DBException databaseException) {
                    exception = new APIException("Database error");
                    databaseException.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (callback != null) {
                    callback.operationCompleted(isCancelled(), exception);
                }
            }
        };
        signupTask.execute();
    }

    /**
     * Remote login must succeed before anything local happens. A user known to the server but
     * missing locally is inserted as dirty, and an error from that insert is only printed. Local
     * login then runs, and an empty parent afterwards is reported to the callback as a database
     * error.
     */
    public void loginWithUser(final MDUser user, final OperationCallback callback) {
        Assert.assertEquals(0, user.parentId);
        AsyncTask<Void, Void, Boolean> loginTask = new AsyncTask<Void, Void, Boolean>() {
            APIException exception;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    MDGaeClient.loginWithUser(user);
                } catch (APIException loginException) {
                    exception = loginException;
                    return false;
                }
                try {
                    db.parentUser(user);
                } catch (DBException databaseException) {
                    // Marked dirty so that a later sync treats this freshly inserted local copy as
                    // changed.
                    user.dirty = true;
                    try {
                        db.insertUser(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    loginLocallyUser(user);
                    // loginLocallyUser swallows a failed parent lookup and leaves parent null, so
                    // the result is checked here.
                    if (parent == null) {
                        exception = new APIException("Database error");
                    }
                } catch (DBException databaseException) {
                    exception = new APIException("Database error");
                    databaseException.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (callback != null) {
                    callback.operationCompleted(isCancelled(), exception);
                }
            }
        };
        loginTask.execute();
    }

    /**
     * A default (local-only) parent always takes the full sync path. Other accounts get an
     * incremental operation that shares this model's database. The started operation is returned
     * to the caller.
     */
    public SyncOperation sync(OperationCallback callback) {
        SyncOperation operation = null;
        if (parent.isDefault) {
            operation = syncFull(callback);
        } else {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
            operation = SyncOperation.syncOperation(context, callback);
            operation.db = this.db;
            // executeOnExecutor exists only from API level 11; older systems fall back to execute.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                operation.executeOnExecutor(executorService);
            } else {
                operation.execute();
            }
        }
        return operation;
    }

    /**
     * Same scheduling as sync, but builds a full sync operation regardless of the account type.
     */
    public SyncOperation syncFull(OperationCallback callback) {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        SyncOperation operation = SyncOperation.fullSyncOperation(context, callback);
        operation.db = this.db;
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            operation.executeOnExecutor(executorService);
        } else {
            operation.execute();
        }
        return operation;
    }

    /**
     * The child is linked to the current parent and flagged dirty. It is added to children only
     * after the database insert succeeds, so a failed insert leaves the in-memory list unchanged.
     * The database exception is replaced by an APIException without a cause.
     */
    public void addChild(MDUser child) throws APIException {
        child.dirty = true;
        child.parentId = parent.dbId;
        child.childUid = createUid();
        try {
            db.insertUser(child);
            children.add(child);
        } catch (DBException exception) {
            throw new APIException();
        }
    }

    /**
     * Adds a random offset of 0 to 499 to the current millisecond time. The cast to int keeps only
     * the low 32 bits of that time.
     */
    private int createUid() {
        int next = new Random().nextInt(500);
        return (int) ((new Date()).getTime()) + next;
    }

    /**
     * Any exception from the update, not only DBException, is turned into an APIException.
     */
    public void saveUser(MDUser user) throws APIException {
        user.dirty = true;
        try {
            db.updateUser(user);
        } catch (Exception exception) {
            throw new APIException();
        }
    }

    /**
     * Requires a selected user and a loaded records list. The record is attached to the current
     * profile and stored. Only after the insert succeeds is it added to records and regrouped by
     * day.
     */
    public void addRecord(MDRecord record) throws APIException {
        record.userId = user.dbId;
        record.uid = createUid();
        record.dirty = true;
        try {
            db.insertRecord(record);
        } catch (DBException exception) {
            throw new APIException();
        }
        records.add(record);
        resort();
    }

    /**
     * After a successful update, an equal record already in the list is left in place. Otherwise
     * the entry with the same dbId is replaced by this object; if no entry matches, the list is
     * unchanged and only re-sorted.
     */
    public void saveRecord(MDRecord record) throws APIException {
        record.dirty = true;
        try {
            db.updateRecord(record);
        } catch (DBException exception) {
            throw new APIException();
        }
        if (!records.contains(record)) {
            int i = 0;
            for (MDRecord storedRecord : records) {
                if (storedRecord.dbId == record.dbId) {
                    records.set(i, record);
                    break;
                }
                i++;
            }
        }
        resort();
    }

    /**
     * Keeps one unsaved data-entry draft per profile, stored as Gson JSON under the profile's
     * dbId. A null record deletes the draft, and a dbId of -1 skips storage entirely. commit
     * writes synchronously.
     */
    public void dataEntryRecordChanged(MDRecord rec) {
        if (user != null && user.dbId != -1) {
            SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

            if (rec == null) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.remove(String.valueOf(user.dbId));
                editor.commit();
            } else {
                SharedPreferences.Editor prefsEditor = mPrefs.edit();

                Gson gson = new Gson();
                String json = gson.toJson(rec);
                prefsEditor.putString(String.valueOf(user.dbId), json);
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the draft stored by dataEntryRecordChanged, using the context passed in rather than
     * the stored one. A draft with none of FEV1, peak flow, symptoms, triggers, medications or
     * notes set is treated as no draft and returns null.
     */
    public MDRecord dataEntryRecord(Context context) {
        MDRecord rec = null;
        if (user != null && user.dbId != -1) {
            SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            String json = mPrefs.getString(String.valueOf(user.dbId), null);
            if (json != null) {
                JsonObject o = parser.parse(json).getAsJsonObject();
                rec = gson.fromJson(o, MDRecord.class);
                if (!rec.isSetFev1() && !rec.isSetPeakflow() && !rec.isSetSymptoms() && !rec.isSetTriggers() && !rec.isSetMedications(context) && !rec.isSetNotes()) {
                    rec = null;
                }
            }
        }
        return rec;
    }

    public boolean shouldShowPicker() {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        // Defaults to true until setShouldShowPicker has stored a value.
        return mPrefs.getBoolean("shouldShowPicker", true);
    }

    public void setShouldShowPicker(boolean shouldShowPicker) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean("shouldShowPicker", shouldShowPicker);
        prefsEditor.commit();
    }

    /**
     * Replaces the whole list, then rebuilds recordsByDate so the grouping matches the new
     * records.
     */
    public void forceSetRecords(List<MDRecord> updatedRecrds) {
        this.records = updatedRecrds;
        resort();
    }

    /**
     * Children have no derived grouping, so the list is simply replaced.
     */
    public void forceSetChildren(List<MDUser> updatedChildren) {
        this.children = updatedChildren;
    }

    /**
     * Stores the credentials with an expiry time. For SAVE_FOR_DAY the expiry is the current time
     * plus 86,400,000 ms.
     */
    public void saveAccountForInterval(MDUser user, SaveAccountInterval sessionInterval) {
        PreferencesManager.getInstance(context).saveAccountEmail(user.email);
        PreferencesManager.getInstance(context).saveAccountPassword(user.password);

        Date newSessionInterval = new Date(System.currentTimeMillis() + getSessionInterval(sessionInterval));
        PreferencesManager.getInstance(context).saveAccountInterval(newSessionInterval);
    }

    /**
     * Returns the length in milliseconds: a day is 86,400,000 and a week is 604,800,000, both
     * within int range. A month is 2,592,000,000, which exceeds the int maximum of 2,147,483,647,
     * so its product starts from the long 30L. SAVE_FOR_YEAR takes the default branch and gives
     * 360 days, 31,104,000,000 ms.
     */
    protected static long getSessionInterval(SaveAccountInterval accountInterval) {
        long sessionInterval;
        switch (accountInterval) {
            case SAVE_FOR_DAY:
                sessionInterval = 24 * 60 * 60 * 1000;
                break;
            case SAVE_FOR_WEEK:
                sessionInterval = 7 * 24 * 60 * 60 * 1000;
                break;
            case SAVE_FOR_MONTH:
                sessionInterval = 30L * 24 * 60 * 60 * 1000;
                break;
            default:
                sessionInterval = 360L * 24 * 60 * 60 * 1000;
        }
        return sessionInterval;
    }

    /**
     * With no stored expiry the session counts as expired. An expiry exactly equal to now is not
     * expired; only a strictly earlier one is.
     */
    public boolean isSessionExpired() {
        Date interval = PreferencesManager.getInstance(context).getAccountInterval();
        if (interval == null || interval.compareTo(new Date()) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the session has expired or either saved credential is empty. The email
     * and password are copied into the user even when they turn out empty. The user is the default
     * one when the email is the stored default user's.
     */
    public boolean loadAccount(@NonNull MDUser user) {
        Date interval = PreferencesManager.getInstance(context).getAccountInterval();
        if (interval == null || interval.compareTo(new Date()) < 0) {
            return false;
        }
        user.email = PreferencesManager.getInstance(context).getAccountEmailV2();
        user.password = PreferencesManager.getInstance(context).getAccountPasswordV2();
        user.isDefault = user.email.equals(PreferencesManager.getInstance(context).getDefaultUserEmailV2());

        if (user.email.length() > 0 && user.password.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cache filled by loadMedications, read through knownMedications and cleared by
     * resetMedications.
     */
    public List<MDMedication> medications;

    /**
     * Requires a selected user, since its PSP code picks the file. Each line has ten ';'-separated
     * fields: 0 generic name, 1 type, 2 form name, 3 form type, 4 strengths, 5 default strength, 6
     * dosages, 7 as-needed flag, 8 default dosage, 9 name. Any exception, such as a missing file,
     * a short line or an unparsable number, is logged and ends parsing, and the medications read
     * so far are returned.
     */
    public List<MDMedication> loadMedications() {

        String medicationFilePath = "Medications.txt";
        String selectedLanguage = Locale.getDefault().getLanguage();

        // An empty PSP code with a non-Arabic locale uses MedicationsUS.txt for the US country and
        // Medications.txt otherwise. A PSP code or Arabic locale uses MedicationsAR.txt.
        if (user.pspCode.equals("") && !selectedLanguage.equalsIgnoreCase("ar")) {
            if (Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
                medicationFilePath = "MedicationsUS.txt";
            }
        } else {
            medicationFilePath = "MedicationsAR.txt";
        }

        // Assigned before parsing, so the field holds the partial list if parsing stops early.
        medications = new ArrayList<>();

        try {
            InputStream is = context.getAssets().open(medicationFilePath);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            ArrayList<String> medLines = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                medLines.add(line);
            }
            in.close();
            MDMedication lastMed = null;
            for (int i = 0; i < medLines.size(); i++) {
                MDMedicationForm medicationForm = new MDMedicationForm();

                line = medLines.get(i);
                String[] values = line.split(";");

                String formTypeStr = values[3];

                // A form type outside these seven words leaves formType at its default value.
                if (formTypeStr.equalsIgnoreCase("puff")) {
                    medicationForm.formType = MDMedication.MedicationFormType.PUFF;
                } else if (formTypeStr.equalsIgnoreCase("pill")) {
                    medicationForm.formType = MDMedication.MedicationFormType.PILLS;
                } else if (formTypeStr.equalsIgnoreCase("liquid")) {
                    medicationForm.formType = MDMedication.MedicationFormType.LIQUID;
                } else if (formTypeStr.equalsIgnoreCase("tab")) {
                    medicationForm.formType = MDMedication.MedicationFormType.TAB;
                } else if (formTypeStr.equalsIgnoreCase("tsp")) {
                    medicationForm.formType = MDMedication.MedicationFormType.TSP;
                } else if (formTypeStr.equalsIgnoreCase("spray")) {
                    medicationForm.formType = MDMedication.MedicationFormType.SPRAY;
                } else if (formTypeStr.equalsIgnoreCase("vial")) {
                    medicationForm.formType = MDMedication.MedicationFormType.VIAL;
                }

                medicationForm.formName = values[2];
                medicationForm.defaultDosage = Float.parseFloat(values[8]);

                // Dosages are comma-separated plain numbers; "1,2" gives [1.0, 2.0].
                String[] dosages = values[6].split(",");
                medicationForm.dosagesArray = new ArrayList<>();
                for (String dosage : dosages) {
                    medicationForm.dosagesArray.add(Float.parseFloat(dosage));
                }

                medicationForm.strengthArray = new ArrayList<>();
                // Strengths are ':'-separated. For each one, only the part before '/' is kept and
                // stripped to digits and dots, so "100mcg/50mcg" gives 100.0. A part with no
                // digits becomes 0.
                String[] strengths = values[4].split(":");
                for (String strength : strengths) {
                    String[] sts = strength.split("/");

                    if (sts.length > 0) {
                        String st = sts[0].replaceAll("[^0-9.]", "");
                        if (st.length() == 0) {
                            st = "0";
                        }
                        medicationForm.strengthArray.add(Float.parseFloat(st));
                    }
                }

                String[] defaultStrengths = values[5].split("/");
                if (defaultStrengths.length > 0) {
                    String st = defaultStrengths[0].replaceAll("[^0-9.]", "");
                    if (st.length() == 0) {
                        st = "0";
                    }
                    medicationForm.defaultStrength = Float.parseFloat(st);
                }

                // Consecutive lines with the same name are forms of one medication
                if (lastMed == null || (!lastMed.name.equals(values[9]))) {
                    MDMedication med = new MDMedication();
                    med.genericName = values[0];
                    med.name = values[9];
                    // Only the exact string "1" marks the medication as taken as needed.
                    med.takenAsNeededCheckbox = values[7].equals("1") ? true : false;

                    String medTypeStr = values[1];
                    // A type other than Rescue, Control or Allergy leaves medicationType at its
                    // default value.
                    if (medTypeStr.equalsIgnoreCase("Rescue")) {
                        med.medicationType = MDMedication.MedicationType.ASTHMA_RESCUE;
                    } else if (medTypeStr.equalsIgnoreCase("Control")) {
                        med.medicationType = MDMedication.MedicationType.ASTHMA_CONTROL;
                    } else if (medTypeStr.equalsIgnoreCase("Allergy")) {
                        med.medicationType = MDMedication.MedicationType.OTHER;
                    }

                    med.medicationForms.add(medicationForm);
                    medications.add(med);
                    lastMed = med;
                } else {
                    MDMedication med = lastMed;
                    med.medicationForms.add(medicationForm);
                }
            }
        } catch (Exception e) {
            Log.e("AsthmaMD", "exception", e);
        }
        return medications;
    }

    /**
     * Loads the list on first use and after resetMedications; otherwise returns the cached list.
     */
    public List<MDMedication> knownMedications() {
        if (medications == null) {
            medications = loadMedications();
        }
        return medications;
    }

    /**
     * 16 secure random bytes encode to 24 Base64 characters, two of them padding. DEFAULT does not
     * set NO_WRAP, so the encoder also appends a line break.
     */
    private static String randomString() {
        byte[] b = new byte[16];
        Random r = new SecureRandom();
        r.nextBytes(b);
        return android.util.Base64.encodeToString(b, android.util.Base64.DEFAULT);
    }

    /**
     * Sorts records in place by date, ascending, then splits them into runs that share a calendar
     * day. For example, records at 9:00 and 18:00 on one day and one at 8:00 the next day become
     * two lists, of two records and one. Every record needs a non-null date for the comparator.
     */
    private void resort() {
        Comparator<MDRecord> comparator = new Comparator<MDRecord>() {
            @Override
            public int compare(MDRecord lhs, MDRecord rhs) {
                return lhs.date.compareTo(rhs.date);
            }
        };
        Collections.sort(records, comparator);
        recordsByDate = new ArrayList<>();
        Date currentDate = null;
        List<MDRecord> currentSet = new ArrayList<>();
        for (MDRecord record : records) {
            // currentDate starts null, so the first record always opens a new set; the empty
            // initial set is not added.
            if (isSameDay(record.date, currentDate)) {
                currentSet.add(record);
            } else {
                if (currentSet.size() > 0) {
                    recordsByDate.add(currentSet);
                }
                currentDate = record.date;
                currentSet = new ArrayList<>();
                currentSet.add(record);
            }
        }
        // The last day's set is still open when the loop ends, so it is added here.
        if (currentSet.size() > 0) {
            recordsByDate.add(currentSet);
        }
    }

    /**
     * Null on either side gives false. Day, month and year are read through Calendar in the
     * default time zone, so two instants can fall on one day in one zone and on different days in
     * another.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        boolean sameDay = false;

        if (date1 == null || date2 == null) {
            return sameDay;
        } else {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2
                    .get(Calendar.DAY_OF_MONTH)
                    && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                    && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

        }
        return sameDay;
    }

    /**
     * Only the same day is searched, so the first record of a day has no previous record and gets
     * null. A record not found in any day also gets null. Matching uses contains and indexOf,
     * which rely on MDRecord equality.
     */
    public MDRecord previousRecord(MDRecord rec) {
        MDRecord record = null;
        for (List<MDRecord> dayList : recordsByDate) {
            if (!dayList.contains(rec)) {
                continue;
            } else {
                int index = dayList.indexOf(rec) - 1;
                if (index >= 0) {
                    record = dayList.get(index);
                }
                break;
            }
        }
        return record;
    }

    /**
     * Compares whole lines of the codes asset exactly: case-sensitive and without trimming. A read
     * error counts as an invalid code.
     */
    public boolean isValidPSP(String code) {
        try {
            InputStream is = context.getAssets().open("codes.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line;
            boolean found = false;
            while ((line = in.readLine()) != null) {
                if (line.equals(code)) {
                    found = true;
                    break;
                }
            }
            in.close();
            return found;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The next knownMedications call then parses the asset file again, choosing it by the current
     * user and locale.
     */
    public void resetMedications() {
        medications = null;
    }
}
