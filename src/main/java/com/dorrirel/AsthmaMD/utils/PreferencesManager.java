/*
 * Wraps one SharedPreferences file for app settings and routes credential fields through a
 * SecurePreferences store whose key string is regenerated from a seed on each construction. The
 * seed is the first-run timestamp saved in plain preferences, so the key string depends only on
 * that stored value. On first construction it records the timestamp, builds the secure store, and
 * copies older plain email and password entries into it before removing the plain keys. Other
 * values, such as the last user id, the migration flag, the session interval and the reboot flag,
 * stay in plain preferences.
 */
package com.dorrirel.AsthmaMD.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.Random;

/**
 * Singleton class to store preferences
 */
public class PreferencesManager {
    private static final String EMAIL_KEY = "default_user_email";
    private static final String PASSWORD_KEY = "default_user_password";
    private static final String START_DATE_KEY = "big_long";

    private static final String ACCOUNT_EMAIL_KEY = "ACCOUNT_EMAIL";
    private static final String ACCOUNT_PASSWORD_KEY = "ACCOUNT_PASSWORD";

    private static final String MODEL_NEED_MIGRATION_KEY = "model_need_migration";

    private static final String ACCOUNT_INTERVAL_KEY = "ACCOUNT_INTERVAL";
    private static final String NEED_LOAD_REMINDERS_AFTER_BOOT = "NEED_LOAD_REMINDERS_AFTER_BOOT";
    private static final String LAST_USER_ID_KEY = "last_user_id";

    private static final String PREFS_NAME = "AsthmaPrefs";

    /**
     * Built on the first getInstance call and reused after that, so the context passed first is
     * the one kept.
     */
    private static PreferencesManager instance;
    private Context context;
    private final SecurePreferences securePrefs;

    /**
     * Length of the generated key string.
     */
    private static final int MAX_LENGTH = 25;

    @NonNull
    public static PreferencesManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }
        return instance;
    }

    /**
     * Produces 25 characters, each nextInt(96)+32, so codes 32 to 127. The same seed always gives
     * the same string because Random is deterministic for a fixed seed.
     */
    private static String random(long seed) {
        Random generator = new Random(seed);
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = MAX_LENGTH;
        char tempChar;
        for (int i = 0; i < randomLength; i++) {
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    private PreferencesManager(Context context) {
        this.context = context;
        // A zero start date means no timestamp was stored yet. Saving it before seeding makes the
        // seed non-zero and keeps it identical on later constructions.
        if (getStartDate() == 0) {
            saveStartDate();
            securePrefs = new SecurePreferences(context, PREFS_NAME, random(getStartDate()), true);
            // Migration runs only on this first path, after securePrefs is assigned, because the
            // save methods write through it.
            updateSavedFields();
        }
        else{
            securePrefs = new SecurePreferences(context, PREFS_NAME, random(getStartDate()), true);
        }
    }

    /**
     * For each of four credential keys, reads the plain value, writes it through the matching
     * secure save method and then deletes the plain entry.
     */
    private void updateSavedFields() {
        String email = getAccountEmail();
        if(email != null){
            saveAccountEmail(email);
            removeKey(ACCOUNT_EMAIL_KEY);
        }
        String password = getAccountPassword();
        if(password != null){
            saveAccountPassword(password);
            removeKey(ACCOUNT_PASSWORD_KEY);
        }

        email = getDefaulUserEmail();
        if(email != null){
            saveDefaultUserEmail(email);
            removeKey(EMAIL_KEY);
        }
        password = getDefaulUserPassword();
        if(password != null){
            saveDefaultUserPassword(password);
            removeKey(PASSWORD_KEY);
        }
    }

    private void removeKey(String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the removal is on disk before the constructor returns.
        editor.remove(key).commit();
    }

    private void saveStartDate() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(START_DATE_KEY, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns 0 when no start date has been saved, which the constructor treats as the first run.
     */
    private long getStartDate() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(START_DATE_KEY, 0);
    }

    public void saveModelNeedMigration(boolean need){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(MODEL_NEED_MIGRATION_KEY, need);
        editor.commit();
    }

    public boolean getModelNeedMigrationKey(){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(MODEL_NEED_MIGRATION_KEY, false);
    }

    public void saveDefaultUserEmail(String newEmail) {
        securePrefs.put(EMAIL_KEY, newEmail);
    }

    /**
     * V2 getters read the secure store; the private getters without the suffix read the older
     * plain entries under the same key names.
     */
    public String getDefaultUserEmailV2() {
        return securePrefs.getString(EMAIL_KEY);
    }

    private String getDefaulUserEmail() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(EMAIL_KEY, "");
    }

    public void saveDefaultUserPassword(String newPassword) {
        securePrefs.put(PASSWORD_KEY, newPassword);
    }

    public String getDefaultUserPasswordV2() {
        return securePrefs.getString(PASSWORD_KEY);
    }

    private String getDefaulUserPassword() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PASSWORD_KEY, "");
    }


    public void saveLastUserID(int lastUserID) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_USER_ID_KEY, lastUserID);
        editor.commit();
    }

    public int getLastUserID() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no id has been saved.
        return prefs.getInt(LAST_USER_ID_KEY, 0);
    }


    /**
     * Account credentials go to the secure store under the ACCOUNT_ keys, separate from the
     * default user's EMAIL_KEY and PASSWORD_KEY entries.
     */
    public void saveAccountEmail(String email) {
        securePrefs.put(ACCOUNT_EMAIL_KEY, email);
    }

    @NonNull
    public String getAccountEmailV2() {
        return securePrefs.getString(ACCOUNT_EMAIL_KEY);
    }

    @Deprecated
    private String getAccountEmail() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(ACCOUNT_EMAIL_KEY, "");
    }

    public void saveAccountPassword(String password) {
        securePrefs.put(ACCOUNT_PASSWORD_KEY, password);
    }

    @NonNull
    public String getAccountPasswordV2() {
        return securePrefs.getString(ACCOUNT_PASSWORD_KEY);
    }

    @Deprecated
    private String getAccountPassword() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(ACCOUNT_PASSWORD_KEY, "");
    }

    public void saveAccountInterval(@NonNull Date interval) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long millis = interval.getTime();
        editor.putLong(ACCOUNT_INTERVAL_KEY, millis);
        editor.commit();
    }

    /**
     * Stored as epoch milliseconds, with 0 marking unset and yielding null, so a Date of exactly
     * the epoch also reads back as null.
     */
    @Nullable
    public Date getAccountInterval() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long milliseconds = prefs.getLong(ACCOUNT_INTERVAL_KEY, 0);
        return milliseconds == 0 ? null : new Date(milliseconds);
    }


    /**
     * False until setNeedLoadRemindersAfterReboot(true) has been called.
     */
    public boolean getNeedLoadRemindersAfterReboot() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(NEED_LOAD_REMINDERS_AFTER_BOOT, false);
    }

    public void setNeedLoadRemindersAfterReboot(boolean isNeedLoad) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NEED_LOAD_REMINDERS_AFTER_BOOT, isNeedLoad);
        editor.commit();
    }

}
