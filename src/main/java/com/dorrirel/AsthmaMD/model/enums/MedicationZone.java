/*
 * Zones a medication belongs to, coded 0 to 2 and stored by Gson as those code strings.
 * fromInteger maps codes back and gives GREEN for any code it does not know.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Medication zone
 */
public enum MedicationZone {
    @SerializedName("0")
    GREEN (0),
    @SerializedName("1")
    YELLOW (1),
    @SerializedName("2")
    RED (2);

    private final int value;

    private MedicationZone(int typeValue) {
        this.value = typeValue;
    }

    public static MedicationZone fromInteger(int x) {
        switch(x) {
            case 0:
                return GREEN;
            case 1:
                return YELLOW;
            case 2:
                return RED;
        }
        return GREEN;
    }
    public int getValue() {
        return value;
    }
}
