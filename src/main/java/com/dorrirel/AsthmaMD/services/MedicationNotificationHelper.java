/*
 * Records, per user and per day, which medication reminders have already come due, in a private
 * SharedPreferences file. updateProcessedNotifications builds a key for each reminder time earlier
 * than now and merges those keys into a string set. The set is stored under the user id plus
 * today's date, and getShowedNotificationsForDate reads the same set back, so both must build that
 * preference key identically. A separate long preference, not tied to any user, holds the time a
 * notification was last shown.
 */
package com.dorrirel.AsthmaMD.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.MDMedication.ReminderType;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MedicationNotificationHelper {

    /**
     * Today's date in this pattern forms part of the preference key: user id 7 gives "7 " followed
     * by the yyyy-MM-dd date.
     */
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    public static final String TIME_FORMAT_PATTERN = "HH:mm";

    public static final String PROCESSED_MED_NOTIFICATIONS = "processed_notifications";
    public static final String MED_HELPER_SHARED_PREFS_NAME = "med_prefs_helper";
    private static final String LAST_NOTIFICATION_TIME_SHOWED = "last_notification_time";

    /**
     * Both arguments must be non-null. Because the storage key contains today's date, keys pile up
     * only within one day, and each new day starts from an empty set.
     */
    public static void updateProcessedNotifications(MDUser user, List<MDMedication> meds) {
        ArrayList<ReminderKeyObject> stringsToNotification = getListOfReminderKeysWhichStartedBeforeButToday(meds);
        setProcessedNotifications(stringsToNotification, user.getDBId());
    }

    /**
     * Returns an empty set when nothing has been stored for this user today. The date is read at
     * call time, so a call just after midnight sees the new day's set. Per SharedPreferences
     * rules, callers must not modify the returned set.
     */
    public static Set<String> getShowedNotificationsForDate(Context applicationContext, int userID){
        SharedPreferences sp = applicationContext.getSharedPreferences(MED_HELPER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Locale.US keeps the digits ASCII, so this key matches the one setProcessedNotifications
        // writes whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
        String datePattern = formatter.format(new Date());
        String userPlusDatePattern = String.valueOf(userID).concat(" ").concat(datePattern);
        return sp.getStringSet(userPlusDatePattern, new HashSet<String>());
    }

    private static void setProcessedNotifications(ArrayList<ReminderKeyObject> stringsToNotification, int userID) {
        SharedPreferences sp = AppClass.applicationContext.getSharedPreferences(MED_HELPER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
        String datePattern = formatter.format(new Date());
        String userPlusDatePattern = String.valueOf(userID).concat(" ").concat(datePattern);
        // copy, since the set returned by SharedPreferences must not be modified in place
        Set<String> processedMeds = new HashSet<String>(sp.getStringSet(userPlusDatePattern, new HashSet<String>()));
        //add new
        for (ReminderKeyObject newProcessedNotification : stringsToNotification) {
            // Because this is a set, a key that was already recorded is not stored twice, and
            // re-running with the same reminders leaves the stored set as it was.
            processedMeds.add(newProcessedNotification.reminderKey);
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putStringSet(userPlusDatePattern, processedMeds).apply();
    }

    /**
     * Returns every reminder of an active medication whose time, as parsed by ReminderHelper,
     * falls before now. Each result carries a stable storage key and a locale-formatted display
     * string.
     */
    public static ArrayList<ReminderKeyObject> getListOfReminderKeysWhichStartedBeforeButToday(List<MDMedication> meds) {
        ArrayList<ReminderKeyObject> reminderKeys = new ArrayList<>();
        Date currentDate = new Date();
        SimpleDateFormat timeFormatter = new SimpleDateFormat(TIME_FORMAT_PATTERN, Locale.US);
        // check if reminder start time is before current time, select meds;
        for (MDMedication med : meds) {
            // Medications whose reminders are switched off contribute no keys.
            if (med.reminderType == ReminderType.SWITCHED_OFF)
                continue;
            for (String reminderTime : med.reminderTimes) {
                try {
                    Date medTime = ReminderHelper.getDateTimeFromString(reminderTime);
                    if (medTime.before(currentDate)) {
                        ReminderKeyObject reminderKey = new ReminderKeyObject();
                        // The storage key always uses 24-hour HH:mm, so it does not change with
                        // the device's clock setting. For example, Inhaler at 8:05 pm gives
                        // "Inhaler 20:05".
                        reminderKey.reminderKey = med.name.concat(" ").concat(timeFormatter.format(medTime));
                        // The display text follows the device's time format, so the same reminder
                        // reads "Inhaler 8:05 PM" on a 12-hour device.
                        reminderKey.stringForNotification = med.name.concat(" ").concat(DateFormat.getTimeFormat(AppClass.applicationContext).format(medTime));
                        reminderKeys.add(reminderKey);
                    }
                    // For once-a-day medications only the first reminder time counts: the loop
                    // stops after checking it, whether or not it was due. If parsing that first
                    // time throws, this break is never reached and the next time is tried.
                    if (med.reminderType == ReminderType.ONCE_A_DAY)
                        break;
                } catch (Exception e) {
                    // A time that fails to parse is skipped, and the other times and medications
                    // are still processed.
                    e.printStackTrace();
                }
            }
        }
        return reminderKeys;
    }

    /**
     * Returns 0 if no time has ever been saved.
     */
    public static long getLastNotificationShowedTimeInMillis() {
        SharedPreferences sp = AppClass.applicationContext.getSharedPreferences(MED_HELPER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getLong(LAST_NOTIFICATION_TIME_SHOWED, 0);
    }
    
    public static void saveLastNotificattionShowedTimeInMillis(long currentTimeInMillis) {
        SharedPreferences sp = AppClass.applicationContext.getSharedPreferences(MED_HELPER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(LAST_NOTIFICATION_TIME_SHOWED, currentTimeInMillis).apply();
    }

    /**
     * Pairs the key used for de-duplication in storage with the text meant for display.
     */
    public static class ReminderKeyObject {
        public String reminderKey;
        public String stringForNotification;
    }
}
