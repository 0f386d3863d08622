package com.dorrirel.AsthmaMD.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * String values kept encrypted with secureKey in a SharedPreferences file. With encryptKeys the
 * key names are stored hashed too, so they never clash with the plain keys of the same file.
 */
public class SecurePreferences {
    private static final String LOG_TAG = "SecurePreferences";

    private final SharedPreferences preferences;
    private final String secureKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String prefsName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.secureKey = secureKey;
        this.encryptKeys = encryptKeys;
    }

    public void put(String key, String value) {
        try {
            if (value == null) {
                preferences.edit().remove(storedKey(key)).commit();
            } else {
                preferences.edit().putString(storedKey(key), EncryptHelper.encode(secureKey, value)).commit();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "put " + key, e);
        }
    }

    /**
     * Returns "" for a key never put, or one that can't be read back.
     */
    public String getString(String key) {
        try {
            String stored = preferences.getString(storedKey(key), null);
            return stored == null ? "" : EncryptHelper.decode(secureKey, stored);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getString " + key, e);
            return "";
        }
    }

    private String storedKey(String key) throws Exception {
        return encryptKeys ? EncryptHelper.hash(secureKey, key) : key;
    }
}
