package com.dorrirel.AsthmaMD.formulas.old_formula;

import com.dorrirel.AsthmaMD.utils.Lang;

public final class MaxFormulaOld {

    /**
     * Paired by index with s_pef_children_value; both must keep the same length of 24 entries.
     */
    static int[] s_pef_children_height = new int[] {
            109, 112, 114, 117, 119, 122, 124, 127, 130, 132, 135, 137,
            140, 142, 145, 147, 150, 152, 155, 157, 160, 163, 165, 168 };

    static int[] s_pef_children_value = new int[] {
            147, 160, 173, 187, 200, 214, 227, 240, 254, 267, 280, 293,
            307, 320, 334, 347, 360, 373, 387, 400, 413, 427, 440, 454 };

    static int[] s_pef_adult_male_age = new int[] {
            20, 25, 30, 35, 40,
            45, 50, 55, 60, 65,
            70, 75 };

    static int[] s_pef_adult_female_age = new int[] {
            20, 25, 30, 35, 40,
            45, 50, 55, 60, 65,
            70, 75 };

    static int[] s_pef_adult_male_height = new int[] {
            152, 165, 178, 191, 203 };

    static int[] s_pef_adult_female_height = new int[] {
            140, 152, 165, 178, 191 };

    /**
     * One row per entry of s_pef_adult_male_age and one column per entry of
     * s_pef_adult_male_height, matching the layout flatten produces.
     */
    static int[][] s_pef_adult_male_value = new int[][] { // by height by age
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
            {496, 515, 532, 547, 560}
    };

    static int[][] s_pef_adult_female_value =  new int[][] { // by height by age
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
            {377, 391, 402, 413, 422}
    };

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
     * Calculate PEF using the formula from Voter KZ. Pediatr Rev 1996
     * available test for one dimension
     * @param cm patient's height in cm
     * @return PEF in litres/min
     */
    public static int pediatricMaxPEFForHeight(int cm) {
        int resHeight = s_pef_children_height[0];
        int res = s_pef_children_value[0];
        // Picks the nearest table height. Heights outside the table clamp to an end, so 200 cm
        // gives 454.
        for(int i = 1; i < s_pef_children_height.length; i++) {
            int height = s_pef_children_height[i];
            // The strict comparison keeps the earlier entry on a tie: 113 cm is equally near 112
            // and 114 and yields 160.
            if(Math.abs(cm - resHeight) > Math.abs(cm - height)) {
                resHeight = height;
                res = s_pef_children_value[i];
            }
        }
        return res;
    }

    /**
     *
     * @param years  user age in years
     * @param heightInCm user height in centimeters
     * @param ages table ages
     * @param lengthOfAges number of entries in ages
     * @param heights table heights
     * @param lengthOfHeights number of entries in heights
     * @param pefAdultArray PEF table stored row by row, lengthOfHeights values per age
     * @return PEF for the closest age and height
     */
    public static int adultMaxPEFForAge(int years, int heightInCm, int[] ages, int lengthOfAges, int[] heights,
                                        int lengthOfHeights, int[] pefAdultArray) {

        // find age closest to 'years'
        int ageIndex = 0;
        // Needs lengthOfAges and lengthOfHeights of at least 1, and pefAdultArray holding
        // lengthOfAges * lengthOfHeights values. Ties keep the lower index.
        for(int i = 1; i < lengthOfAges; i++) {
            int age = ages[i];
            if(Math.abs(years - ages[ageIndex]) > Math.abs(years - age)) {
                ageIndex = i;
            }
        }

        // find height closest to 'heightInCm'
        int heightIndex = 0;
        for(int i = 1; i < lengthOfHeights; i++) {
            int height = heights[i];
            if(Math.abs(heightInCm - heights[heightIndex]) > Math.abs(heightInCm - height)) {
                heightIndex = i;
            }
        }

        // Row-major index: age 42 picks 40 (index 4) and male height 170 picks 165 (index 1),
        // giving 4 * 5 + 1 = 21, which is 620.
        return pefAdultArray[heightIndex + (ageIndex * lengthOfHeights)];
    }

    /**
     * Calculate PEF for adult using formula from Nunn, AJ, Gregg I. Britt Med J 1989
     * @param years age in years
     * @param heightInCm patient's height in cm
     * @return maximum PEF in litres/min for year and height
     */
    public static int adultMaxPEFForAge(int years, int heightInCm, boolean isMale) {

        // The table is flattened afresh on every call.
        return isMale ?
                adultMaxPEFForAge(years, heightInCm,
                        s_pef_adult_male_age, s_pef_adult_male_age.length,
                        s_pef_adult_male_height, s_pef_adult_male_height.length, // for males
                        flatten(s_pef_adult_male_value)) :
                adultMaxPEFForAge(years, heightInCm,
                        s_pef_adult_female_age, s_pef_adult_female_age.length,
                        s_pef_adult_female_height, s_pef_adult_female_height.length, // for females
                        flatten(s_pef_adult_female_value));
    }

    // lays the table rows out one after another
    private static int[] flatten(int[][] table) {
        // Every row is assumed to have the first row's length; an empty table throws here.
        int rowLength = table[0].length;
        int[] flat = new int[table.length * rowLength];
        for(int row = 0; row < table.length; row++) {
            System.arraycopy(table[row], 0, flat, row * rowLength, rowLength);
        }
        return flat;
    }

    /**
     * Liters from Berglund et al. Acta Med Scand. 1963
     * @param heighInCm patient's height in cm
     * @param years age in years
     * @return predicted FEV
     */
    public static float maxFEVForHeight(int heighInCm, int years, boolean isMale) {

        // Result is in litres and is neither rounded nor clamped. A 175 cm male aged 40 gives 6.02
        // - 1.32 - 1 = 3.70.
        return isMale ?
                0.0344f * heighInCm - 0.033f * years - 1f :
                0.0267f * heighInCm - 0.028f * years - 0.54f;
    }
}
