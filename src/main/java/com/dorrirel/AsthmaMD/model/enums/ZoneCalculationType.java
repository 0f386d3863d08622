/*
 * Ways to work out zones, either from a maximum or by one of two formulas, coded 0 to 2 and
 * written by Gson as code strings.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;

public enum ZoneCalculationType {

    @SerializedName("0")
    ZONE_CALCULATION_MAX(0),
    @SerializedName("1")
    ZONE_CALCULATION_FORMULA_A(1),
    @SerializedName("2")
    ZONE_CALCULATION_FORMULA_B(2);

    private final int value;

    private ZoneCalculationType(int value) {
        this.value = value;
    }

    public static ZoneCalculationType fromInteger(int x) {
        switch(x) {
            case 0:
                return ZONE_CALCULATION_MAX;
            case 1:
                return ZONE_CALCULATION_FORMULA_A;
            case 2:
                return ZONE_CALCULATION_FORMULA_B;
        }
        // Unknown codes fall back to ZONE_CALCULATION_MAX.
        return ZONE_CALCULATION_MAX;
    }

    public int getValue() {
        return value;
    }
}
