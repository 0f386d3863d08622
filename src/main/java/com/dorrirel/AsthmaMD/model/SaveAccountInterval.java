/*
 * Choices for how long a saved account session lasts, coded 0 to 3 and written by Gson as those
 * code strings; getSessionInterval turns each choice into milliseconds.
 */
package com.dorrirel.AsthmaMD.model;

import com.google.gson.annotations.SerializedName;

public enum SaveAccountInterval {
    @SerializedName("0")
    SAVE_FOR_DAY (0),

    @SerializedName("1")
    SAVE_FOR_WEEK (1),

    @SerializedName("2")
    SAVE_FOR_MONTH (2),

    @SerializedName("3")
    SAVE_FOR_YEAR (3);

    private final int value;
    private SaveAccountInterval(int value) {
        this.value = value;
    }

    public static SaveAccountInterval fromInteger(int x) {
        switch(x) {
            case 0:
                return SAVE_FOR_DAY;
            case 1:
                return SAVE_FOR_WEEK;
            case 2:
                return SAVE_FOR_MONTH;
            case 3:
                return SAVE_FOR_YEAR;
        }
        // Unknown codes fall back to the longest choice, SAVE_FOR_YEAR.
        return SAVE_FOR_YEAR;
    }

    public int getValue() {
        return value;
    }

    public static long getSessionInterval(SaveAccountInterval interval) {

        // This is 360 days: 30 × 24 × 3600 × 1000 × 12 = 31,104,000,000 ms, and the leading long
        // literal keeps the product from overflowing int. SAVE_FOR_YEAR keeps this value through
        // the default branch.
        long sessionMillis = 30l * 24 * 3600 * 1000 * 12 ;

        switch (interval) {

            case SAVE_FOR_DAY:
                sessionMillis = 24 * 3600 * 1000;
                break;

            case SAVE_FOR_WEEK:
                sessionMillis = 7l * 24 * 3600 * 1000;
                break;

            case SAVE_FOR_MONTH:
                sessionMillis = 30l * 24 * 3600 * 1000;
                break;

            default:
                break;
        }

        return sessionMillis;
    }
}
