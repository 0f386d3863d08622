/*
 * Reminder modes coded 0 to 2 and serialized by Gson as those code strings.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;

public enum ReminderType {

    @SerializedName("0")
    AS_PRESCRIBED (0),
    @SerializedName("1")
    ONCE_A_DAY (1),
    @SerializedName("2")
    SWITCHED_OFF (2);

    private final int value;

    private ReminderType(int value) {
        this.value = value;
    }

    public static ReminderType fromInteger(int x) {
        switch(x) {
            case 0:
                return AS_PRESCRIBED;
            case 1:
                return ONCE_A_DAY;
            case 2:
                return SWITCHED_OFF;
        }
        // Unknown codes turn reminders off by returning SWITCHED_OFF rather than the code-0
        // constant.
        return SWITCHED_OFF;
    }

    public int getValue() {
        return value;
    }
}
