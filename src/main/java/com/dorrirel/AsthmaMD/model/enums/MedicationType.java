/*
 * Sorts medications as rescue, control or other, with codes 0 to 2 that Gson uses as JSON names.
 * fromInteger returns ASTHMA_RESCUE for any code outside that range.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;

public enum MedicationType {

    @SerializedName("0")
    ASTHMA_RESCUE (0),
    @SerializedName("1")
    ASTHMA_CONTROL (1),
    @SerializedName("2")
    OTHER (2);

    private final int value;

    private MedicationType(int value) {
        this.value = value;
    }

    public static MedicationType fromInteger(int x) {
        switch(x) {
            case 0:
                return ASTHMA_RESCUE;
            case 1:
                return ASTHMA_CONTROL;
            case 2:
                return OTHER;
        }
        return ASTHMA_RESCUE;
    }
    public int getValue() {
        return value;
    }
}
