/*
 * Maps the three height entry formats to the positions of the units wheel in the height picker,
 * and to the integer saved in instance state. fromInteger turns a position back into a format, and
 * any number other than 1 or 2 gives feet-and-inches.
 */
package com.dorrirel.AsthmaMD.ui.pickers.HeightPicker;

public enum  HeightSelectionFormat {
    HEIGHT_FORMAT_FT_IN(0),
    HEIGHT_FORMAT_IN(1),
    HEIGHT_FORMAT_CM(2);
    private final int value;


    private HeightSelectionFormat(int value) {
        this.value = value;
    }

    static public  HeightSelectionFormat fromInteger(int x) {
        HeightSelectionFormat format;
        switch(x) {
            case 0:
                format = HEIGHT_FORMAT_FT_IN;
                break;
            case 1:
                format = HEIGHT_FORMAT_IN;
                break;
            case 2:
                format = HEIGHT_FORMAT_CM;
                break;
            default:
                format = HEIGHT_FORMAT_FT_IN;
                break;
        }
        return format;
    }

    public int getValue(){
        return value;
    }
}
