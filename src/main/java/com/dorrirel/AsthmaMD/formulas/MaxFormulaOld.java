/*
 * Gives predicted peak flow from fixed lookup tables and FEV from a linear formula. Children's PEF
 * takes the value paired with the nearest listed height. Adult PEF finds the nearest listed age
 * and the nearest listed height, flattens that sex's 2-D table into one row-major array and reads
 * the matching cell. Nothing is interpolated, so results jump from one table value to the next.
 */
package com.dorrirel.AsthmaMD.formulas;

import com.dorrirel.AsthmaMD.utils.Lang;

public class MaxFormulaOld {


    /**
     * Parallel to s_pef_children_value: entry i of the two arrays belongs together, 24 entries
     * each.
     */
    static int s_pef_children_height[] =    {109, 112, 114, 117, 119, 122, 124, 127, 130, 132, 135, 137,
                                             140, 142, 145, 147, 150, 152, 155, 157, 160, 163, 165, 168};


    static int s_pef_children_value[] =     {147, 160, 173, 187, 200, 214, 227, 240, 254, 267, 280, 293,
                                             307, 320, 334, 347, 360, 373, 387, 400, 413, 427, 440, 454};

    /**
     * Row keys for the adult value tables: row r belongs to age entry r, and column c of each row
     * belongs to height entry c.
     */
    static int s_pef_adult_male_age[] = {20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75};
    static int s_pef_adult_female_age[] = {20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75};

    static int s_pef_adult_male_height[] = {152, 165, 178, 191, 203};
    static int s_pef_adult_female_height[] = {140, 152, 165, 178, 191};

    static int s_pef_adult_male_value[][] = {
            {554, 575, 594, 611, 626},
            {580, 603, 622, 640, 656},
            {594, 617, 637, 655, 672},
            {599, 622, 643, 661, 677},
            {597, 620, 641, 659, 675},
            {591, 613, 633, 651, 668},
            {580, 602, 622, 640, 656},
            {566, 588, 608, 625, 640},
            {551, 572, 591, 607, 622},
            {533, 554, 572, 588, 603},
            {515, 535, 552, 568, 582},
            {496, 515, 532, 547, 560},
    };

    static int s_pef_adult_female_value[][] = {
            {444, 460, 474, 486, 497},
            {455, 471, 485, 497, 509},
            {458, 475, 489, 502, 513},
            {458, 474, 488, 501, 512},
            {453, 469, 483, 496, 507},
            {446, 462, 476, 488, 499},
            {437, 453, 466, 478, 489},
            {427, 442, 455, 467, 477},
            {415, 430, 443, 454, 464},
            {403, 417, 430, 441, 451},
            {390, 404, 416, 427, 436},
            {377, 391, 402, 413, 422},
    };


    /**********************PEF*******************************/

    public static String pediatricPEFFormulaName() {
        return Lang.localizedStringForKey("Voter KZ. Pediatr Rev 1996");
    }

    public static String adultPEFFormulaName() {
        return Lang.localizedStringForKey("Nunn, AJ, Gregg I. Britt Med J 1989");
    }
    public static String fevFormulaName() {
        return Lang.localizedStringForKey("Berglund et al. Acta Med Scand. 1963");
    }

    /**
     * Nearest-height search. Ties keep the earlier, shorter entry because the comparison is
     * strict: 113 cm is 1 away from both 112 and 114 and returns 160. Heights beyond either end
     * get the end value, 147 or 454.
     */
    static public int pediatricMaxPEFForHeight(int heightInCM) {
        int resHeight = s_pef_children_height[0];
        int res = s_pef_children_value[0];

        for (int i = 1; i < s_pef_children_height.length; ++i) {
            int h = s_pef_children_height[i];
            if (Math.abs(heightInCM - resHeight) > Math.abs(heightInCM - h)) {
                resHeight = h;
                res = s_pef_children_value[i];
            }
        }

        return res;
    }

    /**
     * Requires pef to hold len_of_ages × len_of_heights values, one age row after another, with
     * each row ordered like heights. Both searches keep the earlier index on ties.
     */
    static public int adultMaxPEFForAge(int age, int heightInCM, int ages[], int len_of_ages,
                                 int heights[], int len_of_heights, int pef[]) {
        int resAge = 0;
        int i;

        for (i = 1; i < len_of_ages; ++i) {
            int a = ages[i];
            if (Math.abs(age - ages[resAge]) > Math.abs(age - a)) {
                resAge = i;
            }
        }

        int resHeight = 0;

        for (i = 1; i < len_of_heights; ++i) {
            int h = heights[i];
            if (Math.abs(heightInCM - heights[resHeight]) > Math.abs(heightInCM - h)) {
                resHeight = i;
            }
        }

        // Example, male, age 33, 180 cm: the nearest age, 35, is index 3 and the nearest height,
        // 178, is index 2, so the result is pef[2 + 3·5] = pef[17] = 643.
        return pef[resHeight + resAge * len_of_heights];
    }

    /**
     * Copies rows end to end, with row r starting at r × the first row's length; every row is
     * assumed to have that length, and an empty table throws on table[0].
     */
    private static int[] flattenRows(int[][] table) {
        int[] flat = new int[table.length * table[0].length];
        for (int r = 0; r < table.length; ++r) {
            System.arraycopy(table[r], 0, flat, r * table[0].length, table[0].length);
        }
        return flat;
    }

    /**
     * Builds a new flattened copy of the chosen table on every call, then does the lookup.
     */
    static public int adultMaxPEFForAge(int age, int heightInCM, boolean isMale) {
        return isMale ? adultMaxPEFForAge(age, heightInCM, s_pef_adult_male_age, s_pef_adult_male_age.length,
                s_pef_adult_male_height, s_pef_adult_male_height.length, flattenRows(s_pef_adult_male_value))
                : adultMaxPEFForAge(age, heightInCM, s_pef_adult_female_age, s_pef_adult_female_age.length,
                s_pef_adult_female_height, s_pef_adult_female_height.length, flattenRows(s_pef_adult_female_value));
    }

    /**
     * Linear in height and age with no clamp, so short heights with high ages can give zero or
     * less. Example, male, 175 cm, 40 years: 6.02 − 1.32 − 1 = 3.70.
     */
    public static float maxFEVForHeight(int heighInCm, int ageYears, boolean isMale) {
        return isMale  ? (0.0344f * heighInCm) - (0.033f * ageYears) - 1
                : (0.0267f * heighInCm) - (0.028f * ageYears) - 0.54f;
    }
}
