/*
 * Kinds of step in an action plan, coded 1 to 5. Gson reads and writes each constant as its code
 * string, and fromInteger and getValue convert between constant and code.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum ActionPlanItemType implements Serializable {

    @SerializedName("1")
    TEXT (1),
    @SerializedName("2")
    START (2),
    @SerializedName("3")
    CHECK (3),
    @SerializedName("4")
    MED (4),
    @SerializedName("5")
    WAIT (5);

    private final int value;
    private ActionPlanItemType(int value) {
        this.value = value;
    }

    public static ActionPlanItemType fromInteger(int x) {
        switch(x) {
            case 1:
                return TEXT;
            case 2:
                return START;
            case 3:
                return CHECK;
            case 4:
                return MED;
            case 5:
                return WAIT;
        }
        // Codes outside 1 to 5, including 0, become TEXT.
        return TEXT;
    }

    public int getValue() {
        return value;
    }
}
