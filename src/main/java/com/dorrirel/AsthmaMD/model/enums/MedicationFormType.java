/*
 * Forms a medication comes in, coded 0 to 6 and serialized by Gson under those code strings.
 * fromInteger maps codes back and returns LIQUID for any code outside that range.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;

public enum MedicationFormType {

    @SerializedName("0")
    LIQUID (0),
    @SerializedName("1")
    VIAL (1),
    @SerializedName("2")
    PILLS (2),
    @SerializedName("3")
    SPRAY (3),
    @SerializedName("4")
    TAB (4),
    @SerializedName("5")
    TSP (5),
    @SerializedName("6")
    PUFF (6);

    private final int value;

    private MedicationFormType(int value) {
        this.value = value;
    }

    public static MedicationFormType fromInteger(int x) {
        switch(x) {
            case 0:
                return LIQUID;
            case 1:
                return VIAL;
            case 2:
                return PILLS;
            case 3:
                return SPRAY;
            case 4:
                return TAB;
            case 5:
                return TSP;
            case 6:
                return PUFF;
        }
        return LIQUID;
    }
    public int getValue() {
        return value;
    }

    /**
     * Delegates to Enum.toString, so the result is the constant's declared name, such as PUFF, and
     * not its code.
     */
    @Override
    public String toString() {

        return super.toString();
    }
}
