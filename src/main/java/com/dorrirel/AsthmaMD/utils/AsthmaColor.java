/*
 * Three public static RGB color values, green, yellow and red, shared across the app.
 */
package com.dorrirel.AsthmaMD.utils;

import android.graphics.Color;

public class AsthmaColor {
        public static int GREEN = Color.rgb(98, 166, 0);
        public static int YELLOW = Color.rgb(255, 168, 0);
        public static int RED = Color.rgb(210, 21, 21);
}
