/*
 * Ethnic groups a user can pick, coded 1 to 10, with Gson writing each as its code string.
 * fromInteger and getValue convert between code and constant, and getString gives the label shown
 * to the user in the current language.
 */
package com.dorrirel.AsthmaMD.model.enums;

import com.google.gson.annotations.SerializedName;
import com.dorrirel.AsthmaMD.utils.Lang;

public enum UserEthnicity {

    @SerializedName("1")
    ETHNICITY_WHITE (1),

    @SerializedName("2")
    ETHNICITY_BLACK (2),

    @SerializedName("3")
    ETHNICITY_ASIAN (3),

    @SerializedName("4")
    ETHNICITY_AFRICAN (4),

    @SerializedName("5")
    ETHNICITY_ARAB (5),

    @SerializedName("6")
    ETHNICITY_ASIAN_SOUTH_ASIAN (6),

    @SerializedName("7")
    ETHNICITY_ASIAN_FAR_EAST_ASIAN (7),

    @SerializedName("8")
    ETHNICITY_EUROPEAN (8),

    @SerializedName("9")
    ETHNICITY_HISPANIC (9),

    @SerializedName("10")
    ETHNICITY_OTHER_OR_NOT_LISTED (10);

    /**
     * Code stored for each constant; it matches the SerializedName string of that constant.
     */
    private final int value;

    private UserEthnicity(int value) {
        this.value = value;
    }

    /**
     * Codes start at 1, so 0 is not a valid code here; it and every other code outside 1 to 10 map
     * to ETHNICITY_WHITE.
     */
    public static UserEthnicity fromInteger(int x) {
        switch(x) {
            case 1:
                return ETHNICITY_WHITE;
            case 2:
                return ETHNICITY_BLACK;
            case 3:
                return ETHNICITY_ASIAN;
            case 4:
                return ETHNICITY_AFRICAN;
            case 5:
                return ETHNICITY_ARAB;
            case 6:
                return ETHNICITY_ASIAN_SOUTH_ASIAN;
            case 7:
                return ETHNICITY_ASIAN_FAR_EAST_ASIAN;
            case 8:
                return ETHNICITY_EUROPEAN;
            case 9:
                return ETHNICITY_HISPANIC;
            case 10:
                return ETHNICITY_OTHER_OR_NOT_LISTED;
        }
        return ETHNICITY_WHITE;
    }
    public int getValue() {
        return value;
    }

    /**
     * Looks up the localized label by passing an English key to Lang.localizedStringForKey. Every
     * constant has its own case, so the result always comes from that lookup.
     */
    public String getString() {

        String s = "";

        switch (this) {
            case ETHNICITY_WHITE:
                s = Lang.localizedStringForKey("White");
                break;
            case ETHNICITY_BLACK:
                s = Lang.localizedStringForKey("Black");
                break;
            // ETHNICITY_ASIAN uses the key "Asian - Other", which keeps it apart from the South
            // Asian and Far East Asian entries.
            case ETHNICITY_ASIAN:
                s = Lang.localizedStringForKey("Asian - Other");
                break;
            case ETHNICITY_AFRICAN:
                s = Lang.localizedStringForKey("African");
                break;
            case ETHNICITY_ARAB:
                s = Lang.localizedStringForKey("Arab");
                break;

            case ETHNICITY_ASIAN_SOUTH_ASIAN:
                s = Lang.localizedStringForKey("Asian - South Asian");
                break;
            case ETHNICITY_ASIAN_FAR_EAST_ASIAN:
                s = Lang.localizedStringForKey("Asian - Far East Asian");
                break;
            case ETHNICITY_EUROPEAN:
                s = Lang.localizedStringForKey("European");
                break;
            case ETHNICITY_HISPANIC:
                s = Lang.localizedStringForKey("Hispanic");
                break;
            case ETHNICITY_OTHER_OR_NOT_LISTED:
                s = Lang.localizedStringForKey("Other or not listed");
                break;
        }

        return s;
    }

}
