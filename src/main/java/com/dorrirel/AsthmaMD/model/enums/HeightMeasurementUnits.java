/*
 * Units for showing height, coded 0 to 3, where code 0 is the localized choice; Gson uses the code
 * string as each constant's JSON name.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;

public enum HeightMeasurementUnits {

    @SerializedName("0")
    HEIGHT_MEASUREMENT_UNITS_LOCALIZED (0),
    @SerializedName("1")
    HEIGHT_MEASUREMENT_UNITS_CM (1),
    @SerializedName("2")
    HEIGHT_MEASUREMENT_UNITS_INCH (2),
    @SerializedName("3")
    HEIGHT_MEASUREMENT_UNITS_FT_INCH (3);

    private final int value;

    private HeightMeasurementUnits(int typeValue) {
        value = typeValue;
    }

    public static HeightMeasurementUnits fromInteger(int x) {
        switch (x) {
            case 0:
                return HEIGHT_MEASUREMENT_UNITS_LOCALIZED;
            case 1:
                return HEIGHT_MEASUREMENT_UNITS_CM;
            case 2:
                return HEIGHT_MEASUREMENT_UNITS_INCH;
            case 3:
                return HEIGHT_MEASUREMENT_UNITS_FT_INCH;
        }
        // Unknown codes become HEIGHT_MEASUREMENT_UNITS_CM rather than the code-0 localized
        // choice, so a bad value still gives a fixed unit.
        return HEIGHT_MEASUREMENT_UNITS_CM;
    }

    public int getValue() {
        return value;
    }
}
