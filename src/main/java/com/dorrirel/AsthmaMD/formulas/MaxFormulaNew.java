/*
 * Computes predicted peak flow (PEF) and FEV values from age, height and sex, plus an ethnicity
 * group for FEV. maxPEF is a single closed-form exponential of age and height. maxFEVForAge first
 * clamps age to 3..95. It then exponentiates a sum of an intercept, a log-height term, a log-age
 * term, a per-group offset from the ethnicity arrays and an age-dependent term read from the
 * quarter-year spline tables, each chosen by sex. The two name methods return localized labels to
 * show next to the values. All state is static tables that this class only reads, so calls need no
 * setup and no particular order.
 */
package com.dorrirel.AsthmaMD.formulas;

import com.dorrirel.AsthmaMD.utils.Lang;

public class MaxFormulaNew {

    /**
     * Offsets added inside the FEV exponent, indexed by FormulaEthnicity.getValue(), so this
     * array's order must match the enum values 0..4; index 0 adds nothing.
     */
    static float s_fev_male_ethnicity_coeff[] = {0.0000f, -0.1589f, -0.0351f, -0.0881f, -0.0708f};
    /**
     * Same layout as the male array; coeffForEthnicity picks between the two by sex.
     */
    static float s_fev_female_ethnicity_coeff[] = {0.0000f, -0.1484f, -0.0149f, -0.1208f, -0.0708f};

    /**
     * 369 entries, where index i is age 3 + i/4, so the last index 368 is age 95, the upper clamp
     * in maxFEVForAge. It must stay the same length as the female table, because msplineForAge
     * bounds both tables by this array's length.
     */
    static float s_fev_male_mspline[] = {
            -0.1133f, -0.1073f,  -0.1011f,  -0.0951f,  -0.0893f,  -0.0841f,  -0.0799f,  -0.0769f,  -0.0752f,  -0.0750f,
            -0.0758f, -0.0771f,  -0.0787f,  -0.0803f,  -0.0816f,  -0.0823f,  -0.0822f,  -0.0815f,  -0.0804f,  -0.0792f,
            -0.0778f, -0.0763f,  -0.0745f,  -0.0721f,  -0.0691f,  -0.0658f,  -0.0622f,  -0.0586f,  -0.0549f,  -0.0513f,
            -0.0476f, -0.0437f,  -0.0395f,  -0.0350f,  -0.0299f,  -0.0241f,  -0.0176f,  -0.0101f,  -0.0019f,  0.0071f,
            0.0169f,  0.0274f,   0.0384f,   0.0497f,   0.0612f,   0.0728f,   0.0844f,   0.0958f,   0.1068f,   0.1175f,
            0.1276f,  0.1371f,   0.1460f,   0.1542f,   0.1616f,   0.1684f,   0.1744f,   0.1798f,   0.1845f,   0.1887f,
            0.1924f,  0.1956f,   0.1984f,   0.2008f,   0.2029f,   0.2046f,   0.2060f,   0.2072f,   0.2081f,   0.2087f,
            0.2090f,  0.2092f,   0.2091f,   0.2089f,   0.2084f,   0.2079f,   0.2071f,   0.2063f,   0.2053f,   0.2042f,
            0.2030f,  0.2016f,   0.2002f,   0.1987f,   0.1970f,   0.1954f,   0.1936f,   0.1918f,   0.1899f,   0.1880f,
            0.1861f,  0.1841f,   0.1821f,   0.1801f,   0.1781f,   0.1760f,   0.1739f,   0.1718f,   0.1697f,   0.1677f,
            0.1656f,  0.1635f,   0.1615f,   0.1594f,   0.1574f,   0.1554f,   0.1534f,   0.1514f,   0.1495f,   0.1475f,
            0.1455f,  0.1436f,   0.1417f,   0.1397f,   0.1378f,   0.1359f,   0.1340f,   0.1321f,   0.1302f,   0.1283f,
            0.1265f,  0.1246f,   0.1227f,   0.1209f,   0.1190f,   0.1172f,   0.1153f,   0.1135f,   0.1116f,   0.1097f,
            0.1078f,  0.1059f,   0.1040f,   0.1021f,   0.1001f,   0.0982f,   0.0962f,   0.0943f,   0.0923f,   0.0903f,
            0.0883f,  0.0863f,   0.0843f,   0.0823f,   0.0803f,   0.0782f,   0.0762f,   0.0742f,   0.0721f,   0.0700f,
            0.0680f,  0.0659f,   0.0638f,   0.0617f,   0.0596f,   0.0575f,   0.0554f,   0.0533f,   0.0511f,   0.0490f,
            0.0469f,  0.0448f,   0.0427f,   0.0406f,   0.0386f,   0.0365f,   0.0344f,   0.0323f,   0.0302f,   0.0281f,
            0.0261f,  0.0240f,   0.0219f,   0.0198f,   0.0177f,   0.0156f,   0.0135f,   0.0114f,   0.0093f,   0.0072f,
            0.0050f,  0.0029f,   0.0007f,  -0.0015f,  -0.0036f,  -0.0058f,  -0.0080f,  -0.0103f,  -0.0125f,  -0.0147f,
            -0.0170f, -0.0193f,  -0.0216f,  -0.0239f,  -0.0262f,  -0.0285f,  -0.0309f,  -0.0332f,  -0.0356f,  -0.0380f,
            -0.0404f, -0.0428f,  -0.0453f,  -0.0478f,  -0.0502f,  -0.0527f,  -0.0552f,  -0.0578f,  -0.0603f,  -0.0629f,
            -0.0654f, -0.0680f,  -0.0706f,  -0.0732f,  -0.0759f,  -0.0785f,  -0.0812f,  -0.0839f,  -0.0866f,  -0.0893f,
            -0.0920f, -0.0947f,  -0.0975f,  -0.1002f,  -0.1030f,  -0.1058f,  -0.1086f,  -0.1114f,  -0.1143f,  -0.1171f,
            -0.1199f, -0.1228f,  -0.1257f,  -0.1286f,  -0.1315f,  -0.1344f,  -0.1373f,  -0.1402f,  -0.1431f,  -0.1461f,
            -0.1490f, -0.1519f,  -0.1549f,  -0.1578f,  -0.1608f,  -0.1638f,  -0.1667f,  -0.1697f,  -0.1727f,  -0.1757f,
            -0.1786f, -0.1816f,  -0.1846f,  -0.1876f,  -0.1906f,  -0.1936f,  -0.1966f,  -0.1996f,  -0.2026f,  -0.2056f,
            -0.2086f, -0.2116f,  -0.2147f,  -0.2177f,  -0.2207f,  -0.2237f,  -0.2267f,  -0.2298f,  -0.2328f,  -0.2358f,
            -0.2388f, -0.2418f,  -0.2449f,  -0.2479f,  -0.2509f,  -0.2539f,  -0.2569f,  -0.2599f,  -0.2630f,  -0.2660f,
            -0.2690f, -0.2720f,  -0.2750f,  -0.2780f,  -0.2810f,  -0.2840f,  -0.2869f,  -0.2899f,  -0.2929f,  -0.2959f,
            -0.2989f, -0.3018f,  -0.3048f,  -0.3077f,  -0.3107f,  -0.3136f,  -0.3166f,  -0.3195f,  -0.3224f,  -0.3253f,
            -0.3282f, -0.3311f,  -0.3340f,  -0.3369f,  -0.3398f,  -0.3427f,  -0.3455f,  -0.3484f,  -0.3512f,  -0.3541f,
            -0.3569f, -0.3597f,  -0.3625f,  -0.3654f,  -0.3682f,  -0.3709f,  -0.3737f,  -0.3765f,  -0.3793f,  -0.3820f,
            -0.3848f, -0.3875f,  -0.3903f,  -0.3930f,  -0.3957f,  -0.3984f,  -0.4011f,  -0.4038f,  -0.4065f,  -0.4092f,
            -0.4119f, -0.4145f,  -0.4172f,  -0.4198f,  -0.4225f,  -0.4251f,  -0.4277f,  -0.4303f,  -0.4329f,  -0.4355f,
            -0.4381f, -0.4407f,  -0.4433f,  -0.4459f,  -0.4484f,  -0.4510f,  -0.4536f,  -0.4561f,  -0.4586f,  -0.4612f,
            -0.4637f, -0.4662f,  -0.4687f,  -0.4712f,  -0.4737f,  -0.4762f,  -0.4787f,  -0.4811f,  -0.4836f,  -0.4861f,
            -0.4885f, -0.4910f,  -0.4934f,  -0.4959f,  -0.4983f,  -0.5007f,  -0.5031f,  -0.5055f,  -0.5079f};

    /**
     * Same 369-entry quarter-year layout as the male table, read with the same indices.
     */
    static float s_fev_female_mspline[] = {
            -0.2311f, -0.2170f,  -0.2040f,  -0.1922f,  -0.1817f,  -0.1727f,  -0.1651f,  -0.1592f,  -0.1548f,  -0.1518f,
            -0.1494f, -0.1474f,  -0.1452f,  -0.1426f,  -0.1393f,  -0.1354f,  -0.1310f,  -0.1264f,  -0.1217f,  -0.1171f,
            -0.1125f, -0.1076f,  -0.1022f,  -0.0963f,  -0.0897f,  -0.0825f,  -0.0747f,  -0.0663f,  -0.0573f,  -0.0479f,
            -0.0380f, -0.0278f,  -0.0172f,  -0.0063f,   0.0048f,   0.0161f,   0.0274f,   0.0386f,   0.0496f,   0.0604f,
            0.0709f,  0.0810f,   0.0907f,   0.0999f,   0.1086f,   0.1168f,   0.1244f,   0.1315f,   0.1379f,   0.1438f,
            0.1492f,  0.1540f,   0.1583f,   0.1621f,   0.1655f,   0.1684f,   0.1711f,   0.1733f,   0.1753f,   0.1770f,
            0.1785f,  0.1797f,   0.1808f,   0.1816f,   0.1823f,   0.1829f,   0.1833f,   0.1837f,   0.1839f,   0.1841f,
            0.1842f,  0.1842f,   0.1841f,   0.1840f,   0.1838f,   0.1835f,   0.1832f,   0.1828f,   0.1823f,   0.1818f,
            0.1812f,  0.1806f,   0.1799f,   0.1792f,   0.1785f,   0.1777f,   0.1769f,   0.1761f,   0.1753f,   0.1745f,
            0.1737f,  0.1729f,   0.1721f,   0.1713f,   0.1705f,   0.1697f,   0.1690f,   0.1682f,   0.1674f,   0.1666f,
            0.1658f,  0.1650f,   0.1642f,   0.1634f,   0.1625f,   0.1617f,   0.1608f,   0.1599f,   0.1590f,   0.1581f,
            0.1572f,  0.1562f,   0.1553f,   0.1543f,   0.1533f,   0.1523f,   0.1512f,   0.1501f,   0.1490f,   0.1479f,
            0.1467f,  0.1456f,   0.1444f,   0.1431f,   0.1418f,   0.1406f,   0.1392f,   0.1379f,   0.1365f,   0.1351f,
            0.1337f,  0.1322f,   0.1308f,   0.1292f,   0.1277f,   0.1262f,   0.1246f,   0.1230f,   0.1214f,   0.1197f,
            0.1180f,  0.1164f,   0.1147f,   0.1129f,   0.1112f,   0.1094f,   0.1076f,   0.1058f,   0.1040f,   0.1022f,
            0.1003f,  0.0985f,   0.0966f,   0.0947f,   0.0928f,   0.0909f,   0.0889f,   0.0870f,   0.0850f,   0.0830f,
            0.0811f,  0.0791f,   0.0771f,   0.0751f,   0.0731f,   0.0710f,   0.0690f,   0.0670f,   0.0650f,   0.0630f,
            0.0609f,  0.0589f,   0.0568f,   0.0548f,   0.0527f,   0.0507f,   0.0486f,   0.0465f,   0.0445f,   0.0424f,
            0.0403f,  0.0382f,   0.0361f,   0.0339f,   0.0318f,   0.0297f,   0.0275f,   0.0254f,   0.0232f,   0.0210f,
            0.0188f,  0.0166f,   0.0144f,   0.0122f,   0.0099f,   0.0077f,   0.0054f,   0.0032f,   0.0009f,  -0.0014f,
            -0.0037f, -0.0061f,  -0.0084f,  -0.0108f,  -0.0131f,  -0.0155f,  -0.0179f,  -0.0203f,  -0.0227f,  -0.0252f,
            -0.0276f, -0.0301f,  -0.0326f,  -0.0350f,  -0.0375f,  -0.0401f,  -0.0426f,  -0.0451f,  -0.0477f,  -0.0503f,
            -0.0529f, -0.0555f,  -0.0581f,  -0.0607f,  -0.0634f,  -0.0660f,  -0.0687f,  -0.0714f,  -0.0741f,  -0.0768f,
            -0.0795f, -0.0822f,  -0.0850f,  -0.0878f,  -0.0905f,  -0.0933f,  -0.0961f,  -0.0989f,  -0.1018f,  -0.1046f,
            -0.1075f, -0.1103f,  -0.1132f,  -0.1161f,  -0.1190f,  -0.1219f,  -0.1249f,  -0.1278f,  -0.1308f,  -0.1338f,
            -0.1368f, -0.1398f,  -0.1428f,  -0.1458f,  -0.1488f,  -0.1519f,  -0.1550f,  -0.1580f,  -0.1611f,  -0.1642f,
            -0.1674f, -0.1705f,  -0.1736f,  -0.1768f,  -0.1799f,  -0.1831f,  -0.1863f,  -0.1895f,  -0.1926f,  -0.1958f,
            -0.1991f, -0.2023f,  -0.2055f,  -0.2087f,  -0.2120f,  -0.2152f,  -0.2184f,  -0.2217f,  -0.2249f,  -0.2282f,
            -0.2315f, -0.2347f,  -0.2380f,  -0.2413f,  -0.2445f,  -0.2478f,  -0.2511f,  -0.2543f,  -0.2576f,  -0.2609f,
            -0.2642f, -0.2674f,  -0.2707f,  -0.2740f,  -0.2773f,  -0.2805f,  -0.2838f,  -0.2871f,  -0.2903f,  -0.2936f,
            -0.2968f, -0.3001f,  -0.3033f,  -0.3065f,  -0.3098f,  -0.3130f,  -0.3162f,  -0.3194f,  -0.3226f,  -0.3258f,
            -0.3290f, -0.3322f,  -0.3354f,  -0.3386f,  -0.3417f,  -0.3449f,  -0.3480f,  -0.3512f,  -0.3543f,  -0.3574f,
            -0.3606f, -0.3637f,  -0.3668f,  -0.3699f,  -0.3730f,  -0.3760f,  -0.3791f,  -0.3822f,  -0.3852f,  -0.3883f,
            -0.3913f, -0.3944f,  -0.3974f,  -0.4004f,  -0.4034f,  -0.4064f,  -0.4094f,  -0.4124f,  -0.4153f,  -0.4183f,
            -0.4213f, -0.4242f,  -0.4272f,  -0.4301f,  -0.4330f,  -0.4359f,  -0.4389f,  -0.4418f,  -0.4446f,  -0.4475f,
            -0.4504f, -0.4533f,  -0.4561f,  -0.4590f,  -0.4618f,  -0.4647f,  -0.4675f,  -0.4703f,  -0.4732f,  -0.4760f,
            -0.4788f, -0.4816f,  -0.4844f,  -0.4871f,  -0.4899f,  -0.4927f,  -0.4954f,  -0.4982f,  -0.5009f};

    /**
     * Each constant's value is its index into the ethnicity coefficient arrays, so adding a group
     * means extending both arrays and fromInteger together.
     */
    public enum FormulaEthnicity {
        FORMULA_ETHNICITY_WHITE(0),
        FORMULA_ETHNICITY_AF_AM(1),
        FORMULA_ETHNICITY_NE_ASIA(2),
        FORMULA_ETHNICITY_SE_ASIA(3),
        FORMULA_ETHNICITY_OTHER(4);

        private final int value;
        FormulaEthnicity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        /**
         * Maps a stored integer back to a constant; any value outside 0..4, negatives included,
         * falls back to FORMULA_ETHNICITY_WHITE instead of throwing.
         */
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
            return FORMULA_ETHNICITY_WHITE;
        }
    }

    /**********************PEF*******************************/
    public static String pefFormulaName() {
       // The key passes through Lang so the label follows the app's language.
       return Lang.localizedStringForKey("Revised Nunn and Gregg EN 13826");
    }

    public static String fevFormulaName() {
        return Lang.localizedStringForKey("GLI 2012 Regression Equation");
    }

    /**
     * Age is not clamped here, unlike in maxFEVForAge. Male example, age 30 and 175 cm:
     * exp(0.755·ln 30 − 0.021·30 − 104.1/175 + 5.16) = exp(2.568 − 0.63 − 0.595 + 5.16) =
     * exp(≈6.503), which is about 667. An age or height of 0 drives the exponent to negative
     * infinity, so the result is 0.
     */
    public static float maxPEF(float age, int heightInCM, boolean isMale) {
        return isMale
                ? (float)Math.exp(0.755f * (float)Math.log(age) - 0.021f * age - 104.1f / heightInCM + 5.16f)
                : (float)Math.exp(0.486f * (float)Math.log(age) - 0.016f * age - 76.8f / heightInCM + 5.43f);
    }

    /**********************FEV*******************************/
    private static float coeffForEthnicity(FormulaEthnicity ethn, boolean isMale) {
        // A null ethnicity throws NullPointerException when getValue is called on it.
        return isMale ? s_fev_male_ethnicity_coeff[ethn.getValue()] :
                s_fev_female_ethnicity_coeff[ethn.getValue()];
    }

    private static float coeffForAge (float age, boolean isMale) {
        // Log-age term. The female coefficient is negative, so this term shrinks as age grows for
        // women and grows for men. Callers pass an age already clamped to at least 3, so the log
        // is positive.
        return isMale ? (float)Math.log(age) * 0.0574f : (float)Math.log(age) * -0.027f;
    }

    private static float coeffForHeight(int heightInCM, boolean isMale) {
        // Height is not clamped, so a height of 0 makes this term negative infinity and the final
        // exp returns 0.
        return isMale ? (float)Math.log(heightInCM) * 2.2196f : (float)Math.log(heightInCM) * 2.1211f;
    }
    private static float intercept(boolean isMale) {
        // Constant term of the FEV exponent, chosen by sex.
        return isMale ? -10.3420f : -9.6987f;
    }

    // The spline tables hold one value per quarter year starting at age 3.
    private static float msplineForAge(float age, boolean isMale) {
        // Rounds down to the quarter-year index at or below age; age 10 gives (10 − 3) · 4 = 28.
        int idx = (int)Math.floor( (age - 3.0f) * 4.0f );
        float res = 0.0f;
        // Exact hit, when age falls on a quarter-year point: age 10 gives idx 28, and 28/4 + 3 =
        // 10, so male entry 28 (−0.0549) is used directly. Age 95 also lands here at idx 368, so
        // the interpolation branch never reads index 369 for it. The male length bounds both
        // tables because they have the same size.
        if (idx / 4.0f + 3.0f == age && idx < s_fev_male_mspline.length) {
            res = isMale ? s_fev_male_mspline[idx] : s_fev_female_mspline[idx];
        }
        else if (idx >= s_fev_male_mspline.length) {
            res = isMale ? s_fev_male_mspline[s_fev_male_mspline.length - 1] : s_fev_female_mspline[s_fev_female_mspline.length - 1];
        }
        else if (idx < 0) {
            // Reached for a negative idx that is not an exact quarter-year hit; returns the first
            // entry.
            res = isMale ? s_fev_male_mspline[0] : s_fev_female_mspline[0];
        }
        else {
            // linear interpolation between neighbouring table entries
            float res_lo = isMale ? s_fev_male_mspline[idx] : s_fev_female_mspline[idx];
            // With age clamped to at most 95 by maxFEVForAge, any age between grid points has idx
            // at most 367, so idx + 1 stays in range.
            float res_hi = isMale ? s_fev_male_mspline[idx + 1] : s_fev_female_mspline[idx + 1];

            // Fraction of a quarter year past entry idx. Example, male, age 10.1: idx =
            // floor(28.4) = 28, fraction (10.1 − 3 − 7) / 0.25 = 0.4, so res = −0.0549 + 0.4 ·
            // (−0.0513 + 0.0549) ≈ −0.0535.
            float age_hi = (age - 3.0f - (idx / 4.0f)) / 0.25f;

            res = res_lo + (res_hi - res_lo) * age_hi;
        }

        return res;
    }

    public static float maxFEVForAge(float age, int heightInCM, FormulaEthnicity ethn, boolean isMale) {
        // Clamping happens before any term is computed, so the log-age term and the spline lookup
        // both see the same age in 3..95; height and ethnicity are used as given.
        if (age < 3.0f) {
            age = 3.0f;
        }
        if (age > 95.0f) {
            age = 95.0f;
        }
        // The terms add in log space, so each one scales the result by its own exponential.
        // Example, male, white, age 10, 140 cm: −10.342 + 2.2196·ln 140 (10.968) + 0.0574·ln 10
        // (0.132) + 0 − 0.0549 gives about 0.704, and exp of that is about 2.02.
        return (float)Math.exp(intercept(isMale) + coeffForHeight(heightInCM, isMale) +
                coeffForAge(age, isMale) + coeffForEthnicity(ethn, isMale) +
                msplineForAge(age, isMale));
    }
}
