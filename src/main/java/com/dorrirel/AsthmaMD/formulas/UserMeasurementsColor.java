/*
 * Classifies asthma measurements into green, yellow and red zones. Peak flow and FEV1 limits are
 * 80% and 50% of a personal maximum. That maximum is the value stored on the user when it is above
 * zero; otherwise MaxFormulaOld or MaxFormulaNew predicts it from age, height, sex and, for FEV1
 * under the new formula, ethnicity. Oximetry uses fixed cut-offs and symptoms use the MDSymptoms
 * lists. The isRecord methods combine per-measurement checks into a whole-record verdict, while
 * the color and text methods rate one reading as an AsthmaColor value or a localized label.
 */
package com.dorrirel.AsthmaMD.formulas;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.formulas.MaxFormulaNew;
import com.dorrirel.AsthmaMD.formulas.MaxFormulaNew.FormulaEthnicity;
import com.dorrirel.AsthmaMD.formulas.MaxFormulaOld;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDSymptoms;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.MDUser.ZoneCalculationType;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class UserMeasurementsColor {
    /**
     * Lowest oximetry reading counted as green.
     */
    private final static int GREEN_BOTTOM_BORDER = 96;

    /**
     * Fraction of the maximum at or above which a reading is green; FEV1 uses it too despite the
     * PF prefix.
     */
    private static final float PF_GREEN_ZONE_COF = .8f;
    /**
     * Fraction of the maximum at or above which a reading is yellow rather than red.
     */
    private static final float PF_YELLOW_ZONE_COF = .5f;

    /**
     * Maps the stored ethnicity onto the groups MaxFormulaNew takes, with unlisted values going to
     * FORMULA_ETHNICITY_OTHER; user.etnicity must be non-null, since switching on a null enum
     * throws NullPointerException.
     */
    public static FormulaEthnicity convertEthnicity(MDUser user) {
        switch (user.etnicity) {
            case ETHNICITY_BLACK:
            case ETHNICITY_AFRICAN:
                return FormulaEthnicity.FORMULA_ETHNICITY_AF_AM;

            case ETHNICITY_ASIAN:
            case ETHNICITY_ASIAN_FAR_EAST_ASIAN:
                return FormulaEthnicity.FORMULA_ETHNICITY_NE_ASIA;

            case ETHNICITY_ASIAN_SOUTH_ASIAN:
                return FormulaEthnicity.FORMULA_ETHNICITY_SE_ASIA;

            case ETHNICITY_WHITE:
            case ETHNICITY_ARAB:
            case ETHNICITY_EUROPEAN:
            case ETHNICITY_HISPANIC:
                return FormulaEthnicity.FORMULA_ETHNICITY_WHITE;
            default:
                return FormulaEthnicity.FORMULA_ETHNICITY_OTHER;
        }
    }

    /**
     * Green needs FEV1, peak flow, symptoms and oximetry all green at once, so a record with any
     * of fev1, peakFlow or oximetry left at 0 is never green.
     */
    public static boolean isRecordGreen(@NonNull MDUser user, @NonNull MDRecord record) {
        return !allMeasurementsIsZero(record) && checkFev1InGreenZone(user, record) && checkPeakFlowInGreenZone(user, record) &&
                checkSymptomsInGreenZone(record) && checkOximetryInGreenZone(record);
    }

    /**
     * Oximetry and symptom checks test only for not green, so red oximetry or a red symptom also
     * makes a record yellow. A record can be both yellow and red, so callers choose the
     * precedence.
     */
    public static boolean isRecordYellow(@NonNull MDUser user, @NonNull MDRecord record) {
        return !allMeasurementsIsZero(record) && (checkFev1InYellowZone(user, record) || checkPeakFlowInYellowZone(user, record)
                || checkSymptomsInYellowZone(record) || checkOximetryInYellowZone(record));
    }

    /**
     * Only FEV1 and peak flow below the yellow limit make a record red; oximetry and symptoms
     * never do here.
     */
    public static boolean isRecordRed(@NonNull MDUser user, @NonNull MDRecord record) {
        return !allMeasurementsIsZero(record) && (checkFev1InRedZone(user, record) || checkPeakFlowInRedZone(user, record));
    }


    private static boolean checkOximetryInGreenZone(@NonNull MDRecord record) {
        return record.oximetry > 0 && colorOximetry(record.oximetry) == AsthmaColor.GREEN;
    }

    private static boolean checkSymptomsInGreenZone(@NonNull MDRecord record) {
        // A null list passes, so a record without symptoms can still be green, but an empty list
        // fails.
        return (record.symptoms == null || (record.symptoms.size() > 0 && colorSymptoms(record.symptoms) == AsthmaColor.GREEN));
    }

    private static boolean checkPeakFlowInGreenZone(@NonNull MDUser user, @NonNull MDRecord record) {
        return record.peakFlow > 0 && record.peakFlow >= pfGreenZone(user);
    }

    private static boolean checkFev1InGreenZone(@NonNull MDUser user, @NonNull MDRecord record) {
        return record.fev1 > 0 && record.fev1 >= fevGreenZone(user);
    }


    private static boolean checkOximetryInYellowZone(@NonNull MDRecord record) {
        return record.oximetry > 0 && colorOximetry(record.oximetry) != AsthmaColor.GREEN;
    }

    private static boolean checkSymptomsInYellowZone(@NonNull MDRecord record) {
        return record.symptoms != null && record.symptoms.size() > 0 && colorSymptoms(record.symptoms) != AsthmaColor.GREEN;
    }

    private static boolean checkPeakFlowInYellowZone(@NonNull MDUser user, @NonNull MDRecord record) {
        // Half-open band from 50% up to but not including 80% of the maximum. For example, maxPF
        // 500 gives limits 250 and 400, so readings 250 to 399 are yellow.
        return record.peakFlow > 0 && record.peakFlow >= pfYellowZone(user) && record.peakFlow < pfGreenZone(user);
    }

    private static boolean checkFev1InYellowZone(@NonNull MDUser user, @NonNull MDRecord record) {
        return record.fev1 > 0 && record.fev1 >= fevYellowZone(user) && record.fev1 < fevGreenZone(user);
    }


    private static boolean checkPeakFlowInRedZone(@NonNull MDUser user, @NonNull MDRecord record) {
        return record.peakFlow > 0 && record.peakFlow < pfYellowZone(user);
    }

    private static boolean checkFev1InRedZone(@NonNull MDUser user, @NonNull MDRecord record) {
        return record.fev1 > 0 && record.fev1 < fevYellowZone(user);
    }

    /**
     * True when nothing was recorded, which keeps all three isRecord methods false for such a
     * record.
     */
    private static boolean allMeasurementsIsZero(@NonNull MDRecord record) {
        return record.fev1 == 0 && record.peakFlow == 0 && (record.symptoms == null || record.symptoms.size() == 0) && record.oximetry == 0;
    }

    /**
     * Fev - Forced Expiratory Volume in 1 second.
     */
    public static float fevGreenZone(MDUser user) {
        // Kept as float, unlike pfGreenZone, which truncates to int.
        return maxFEV(user) * PF_GREEN_ZONE_COF;
    }

    public static float fevYellowZone(MDUser user) {
        return maxFEV(user) * PF_YELLOW_ZONE_COF;
    }

    public static int color(MDUser user, int peakFlow) {
        // With maxPF 500, readings of 400 and up are green, 250 to 399 yellow and below 250 red;
        // each call recomputes maxPF from the user.
        return peakFlow >= pfGreenZone(user) ? AsthmaColor.GREEN : (peakFlow >= pfYellowZone(user) ? AsthmaColor.YELLOW : AsthmaColor.RED);
    }

    public static int colorOximetry(int oximetry) {
        // Readings of 96 and up are green, 92 to 95 yellow and lower red; textOximetry uses the
        // same cut-offs.
        return oximetry >= GREEN_BOTTOM_BORDER ? AsthmaColor.GREEN : (oximetry >= 92 ? AsthmaColor.YELLOW : AsthmaColor.RED);
    }


    @NonNull
    public static String text(MDUser user, int peakFlow) {
        // Uses the same limits as color, so the label and color for one reading agree.
        return peakFlow >= pfGreenZone(user) ? Lang.localizedStringForKey("WELL") :
                (peakFlow >= pfYellowZone(user) ? Lang.localizedStringForKey("WORSE") : Lang.localizedStringForKey("CRITICAL"));
    }

    @NonNull
    public static String textOximetry(int oximetry) {
        return oximetry >= GREEN_BOTTOM_BORDER ? Lang.localizedStringForKey("WELL") :
                (oximetry >= 92 ? Lang.localizedStringForKey("WORSE") : Lang.localizedStringForKey("CRITICAL"));
    }


    public static int colorFev(MDUser user, float fev) {
        return fev >= fevGreenZone(user) ? AsthmaColor.GREEN : (fev >= fevYellowZone(user) ? AsthmaColor.YELLOW : AsthmaColor.RED);
    }

    @NonNull
    public static String textFev(MDUser user, float fev) {
        return fev >= fevGreenZone(user) ? Lang.localizedStringForKey("WELL") :
                (fev >= fevYellowZone(user) ? Lang.localizedStringForKey("WORSE") : Lang.localizedStringForKey("CRITICAL"));
    }

    /**
     * The most severe list is checked first, so one red symptom outweighs any number of green
     * ones. A null list counts as green. An empty list, or one with no listed symptom, returns -1
     * rather than a color.
     */
    public static int colorSymptoms(List<String> symptoms) {
        if (symptoms != null) {
            for (String redSymptom : MDSymptoms.RED_SYMPTOMS) {
                if (symptoms.indexOf(redSymptom) >= 0) {
                    return AsthmaColor.RED;
                }
            }
            for (String yellowSymptom : MDSymptoms.YELLOW_SYMPTOMS) {
                if (symptoms.indexOf(yellowSymptom) >= 0) {
                    return AsthmaColor.YELLOW;
                }
            }
            for (String greenSymptom : MDSymptoms.GREEN_SYMPTOMS) {
                if (symptoms.indexOf(greenSymptom) >= 0) {
                    return AsthmaColor.GREEN;
                }
            }
            return -1;
        }
        return AsthmaColor.GREEN;
    }

    public static float maxFEV(MDUser user) {
        // A null user gives a maximum of 0, so both FEV1 limits are 0 and any positive reading
        // rates green.
        if (user == null) {
            return 0;
        }

        Date dateNow = new Date();
        // Whole years from dob using 365-day years, truncated. Leap days are ignored, so the age
        // steps up a few days before the birthday. dob is read even when maxFev is set, so it must
        // be non-null.
        int age = (int) (TimeUnit.MILLISECONDS.toSeconds(dateNow.getTime() - user.dob.getTime()) / (365 * 24 * 60 * 60));

        // A stored maxFev above zero overrides the formulas. Otherwise FORMULA_B selects the
        // height-based MaxFormulaOld, and any other type uses MaxFormulaNew with the converted
        // ethnicity.
        return user.maxFev > 0 ? user.maxFev :
                (user.zoneCalculationTypeFev1 == ZoneCalculationType.ZONE_CALCULATION_FORMULA_B ? MaxFormulaOld.maxFEVForHeight(user.height, age, user.isMale) : MaxFormulaNew.maxFEVForAge(age, user.height, convertEthnicity(user), user.isMale));

    }

    /**
     * Unlike maxFEV, there is no null check, so user and user.dob must be non-null.
     */
    public static int maxPF(MDUser user) {
        Date dateNow = new Date();
        int age = (int) (TimeUnit.MILLISECONDS.toSeconds(dateNow.getTime() - user.dob.getTime()) / (365 * 24 * 60 * 60));
        // Under FORMULA_B, ages below 20 use the height-only pediatric formula; the MaxFormulaNew
        // result is truncated to int.
        return user.maxPef > 0 ?
                user.maxPef :
                //if old formula
                (user.zoneCalculationTypePef == ZoneCalculationType.ZONE_CALCULATION_FORMULA_B
                        //if pediatric
                        ? (age < 20 ? MaxFormulaOld.pediatricMaxPEFForHeight(user.height) :
                        //use old formula
                        MaxFormulaOld.adultMaxPEFForAge(age, user.height, user.isMale))
                        //use new formula
                        : (int) MaxFormulaNew.maxPEF(age, user.height, user.isMale));
    }

    public static int pfGreenZone(MDUser user) {
        // Truncates toward zero. For example, maxPF 437 gives 349.6, which becomes 349, so a
        // reading of 349 counts as green.
        return (int) (maxPF(user) * PF_GREEN_ZONE_COF);
    }

    public static int pfYellowZone(MDUser user) {
        return (int) (maxPF(user) * PF_YELLOW_ZONE_COF);
    }

    /**
     * Same arithmetic as pfGreenZone for a maximum passed in directly, without reading a user; for
     * example, 500 gives 400.
     */
    public static int pfGreenZoneForMaxPF(int maxPF) {
        return (int) (maxPF * PF_GREEN_ZONE_COF);
    }

    public static int pfYellowZoneForMaxPF(int maxPF) {
        return (int) (maxPF * PF_YELLOW_ZONE_COF);
    }
}
