/*
 * Provides the fixed trigger names localized for display, in the same order as their keys.
 */
package com.dorrirel.AsthmaMD.model;

import com.dorrirel.AsthmaMD.utils.Lang;

public final class MDStaticTriggers {
    private static final String[] STATIC_TRIGGERS_KEYS = {
            "Dust",
            "Exercise",
            "Pollen",
            "Pollution",
            "Smoke",
            "Strong Odor",
            "Viral Illness",
            "Weather Condition"};

    public static String[] STATIC_TRIGGERS;

    static {
        // Runs once, at class initialization, so the array keeps the strings Lang returned at that
        // moment.
        STATIC_TRIGGERS = new String[STATIC_TRIGGERS_KEYS.length];
        int i = 0;
        for (String key : STATIC_TRIGGERS_KEYS) {
            STATIC_TRIGGERS[i] = Lang.localizedStringForKey(key);
            ++i;
        }
    }
}
