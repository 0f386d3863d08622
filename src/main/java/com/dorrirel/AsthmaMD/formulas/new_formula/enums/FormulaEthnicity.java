/*
 * Lists the ethnic groups a formula can take, each with a fixed code from 0 to 4. fromInteger
 * turns a stored code back into a constant, and getValue gives the code.
 */
package com.dorrirel.AsthmaMD.formulas.new_formula.enums;

public enum FormulaEthnicity {

    FORMULA_ETHNICITY_WHITE (0),
    FORMULA_ETHNICITY_AF_AM (1),
    FORMULA_ETHNICITY_NE_ASIA (2),
    FORMULA_ETHNICITY_SE_ASIA (3),
    FORMULA_ETHNICITY_OTHER (4);

    private final int value;

    private FormulaEthnicity(int value) {
        this.value = value;
    }

    public static FormulaEthnicity fromInteger(int x) {
        switch(x) {
            case 0:
                return FORMULA_ETHNICITY_WHITE;
            case 1:
                return FORMULA_ETHNICITY_AF_AM;
            case 2:
                return FORMULA_ETHNICITY_NE_ASIA;
            case 3:
                return FORMULA_ETHNICITY_SE_ASIA;
            case 4:
                return FORMULA_ETHNICITY_OTHER;
        }
        // Any code outside 0 to 4, negative ones included, falls back to FORMULA_ETHNICITY_WHITE
        // rather than failing.
        return FORMULA_ETHNICITY_WHITE;
    }

    public int getValue() {
        return value;
    }

}
