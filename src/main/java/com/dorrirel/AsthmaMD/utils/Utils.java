/*
 * Static helpers for locale-dependent date and time text, a connectivity check, and conversion
 * between string lists and JSON array text. Others map a selected button index to a session
 * interval and join localized symptom or trigger keys into one line. Each date formatter returns
 * an empty string for a null date instead of throwing.
 */
package com.dorrirel.AsthmaMD.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dorrirel.AsthmaMD.model.MDModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {
    @NonNull
    public static String formatBirthDate(@Nullable Date date) {
        return formatDateWithoutTime(date);
    }

    @NonNull
    public static String formatDateWithoutTime(@Nullable Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            // Uses the default locale's default date style, with no time part.
            DateFormat format = DateFormat.getDateInstance();
            result = format.format(date);
        }
        return result;
    }

    @NonNull
    public static String formatDateWithTime(@Nullable Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            // Medium date plus short time in the default locale.
            DateFormat format = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT);
            result = format.format(date);
        }
        return result;
    }

    @NonNull
    public static String getShortTimeForm(@Nullable Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            result = format.format(date);
        }

        return result;
    }



    public static boolean isNetworkConnected(@NonNull Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // True only when there is an active network and it reports connected; no active network
        // gives false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return !(netInfo == null || !netInfo.isConnected());
    }

    @NonNull
    public static String jsonFromStringList(@Nullable List<String> list) {
        String result;
        // Null and empty lists both produce "[]", so jsonToStringList reads either back as an
        // empty list.
        if (list == null || list.size() == 0) {
            result = "[]";
        } else {
            JSONArray arr = new JSONArray();
            for (String item: list) {
                arr.put(item);
            }
            result = arr.toString();
        }
        return result;
    }

    @NonNull
    public static ArrayList<String> jsonToStringList(@Nullable String jsonStr) {
        ArrayList<String> list = new ArrayList<>();

        if (jsonStr != null && jsonStr.length() != 0) {
            try {
                JSONArray arr = new JSONArray(jsonStr);
                for (int i = 0 ; i < arr.length(); ++i) {
                    // Each element is turned into text with toString, so [1,"a"] yields "1" and
                    // "a", and a nested array or object yields its JSON text.
                    list.add(arr.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;

    }

    /**
     * Button index 0 maps to interval 1, index 1 to 2, and so on.
     */
    public static MDModel.SaveAccountInterval getSessionInterval(int selectedButtonIndex) {
        final int intervalForButtonIndex = SaveAccountIntervalIntFromSelectedButtonIndex(selectedButtonIndex);
        return MDModel.SaveAccountInterval.fromInteger(intervalForButtonIndex);
    }

    private static int SaveAccountIntervalIntFromSelectedButtonIndex(int selectedButtonIndex) {
        return selectedButtonIndex + 1; //we add 1, because SaveAccountInterval enumeration starts from 1, onother words we have no zero item of SaveAccountInterval
    }

    public static String createSymptomsString(List<String> symptoms, String delimeter) {
        // Stays null until the first symptom, which marks where no delimiter is written; an empty
        // list therefore returns "".
        StringBuilder sympString = null;
        for (String symptom:symptoms) {
            if (sympString == null) {
                //without delimetr
                sympString = new StringBuilder(Lang.localizedStringForKey(symptom));
            } else {
                // Later items are prefixed by the delimiter and a space, so with delimiter "," two
                // keys give "first, second" in their localized forms.
                sympString.append(delimeter + " " + Lang.localizedStringForKey(symptom));
            }
        }
        String finalString = "";
        if (sympString != null && sympString.length() != 0) {
            finalString = sympString.toString();
        }
        return finalString;
    }

    /**
     * Joins localized trigger keys with ", " and no trailing separator, so three keys give "x, y,
     * z".
     */
    public static String getTriggersString(List<String> triggers) {
        String result = "";
        for (int i = 0; i < triggers.size(); ++i) {
            result += Lang.localizedStringForKey(triggers.get(i));
            if (i < triggers.size() - 1) {
                result += ", ";
            }
        }
        return result;
    }
}
