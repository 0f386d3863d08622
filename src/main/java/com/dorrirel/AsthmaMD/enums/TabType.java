/*
 * Lists five tabs, each with a fixed integer from 0 to 4 that getValue returns.
 */
package com.dorrirel.AsthmaMD.enums;

public enum TabType {
    ENTER_DATA_SCREEN(0),
    DIARY_CHART(1),
    REMINDERS(2),
    ACTION_PLAN(3),
    SETTINGS(4);

    private int value;

    TabType(int intTabType) {
        this.value = intTabType;
    }

    public int getValue() {
        return value;
    }

}
