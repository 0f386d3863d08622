/*
 * Sorts peak flow, FEV1, oximetry and symptom readings into green, yellow or red zones for one
 * user. Peak flow and FEV1 thresholds are fractions of a personal maximum. That maximum is the
 * user's entered value when positive; otherwise it is computed from age, height, sex and, for
 * FEV1, ethnicity, using the formula family the user's zone calculation type selects. Oximetry
 * uses fixed cutoffs and symptoms use membership in predefined lists. The record methods combine
 * these checks, and every threshold call recomputes the maximum from the current date.
 */
package com.dorrirel.AsthmaMD.formulas;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDSymptoms;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Provide Green, Yellow or Red zone value for some params
 */
public class PeakFlowColor {
  /**
   * Yellow starts at half the maximum and green at 80%. For a maximum of 500 that gives 250 and
   * 400; for 333, 0.8 * 333 = 266.4, which the int cast truncates to 266.
   */
  private static final float PF_YELLOW_ZONE_COF = 0.5f;
  private static final float PF_GREEN_ZONE_COF = 0.8F;

  /**
   * maxPF reads user.dob without a null check, so a non-null user with a set dob is required;
   * maxFEV alone tolerates a null user.
   */
  private MDUser user;

  public PeakFlowColor(@NonNull MDUser user) {
    this.user = user;
  }

  public int pfYellowZone() {
    return (int) (maxPF() * PF_YELLOW_ZONE_COF);
  }

  public int pfGreenZone() {
    return (int) (maxPF() * PF_GREEN_ZONE_COF);
  }

  /**
   * Same arithmetic as pfGreenZone, but for a maximum the caller supplies instead of the user's
   * own.
   */
  public int pfGreenZoneForMaxPF(int maxPF) {
    return (int) (maxPF * PF_GREEN_ZONE_COF);
  }

  public int pfYellowZoneForMaxPF(int maxPF) {
    return (int) (maxPF * PF_YELLOW_ZONE_COF);
  }

  public float fevYellowZone() {
    return maxFEV() * PF_YELLOW_ZONE_COF;
  }

  public float fevGreenZone() {
    return maxFEV() * PF_GREEN_ZONE_COF;
  }

  /**
   * A value exactly on a threshold goes to the higher zone. With a maximum of 500, 400 is green,
   * 399 and 250 are yellow, and 249 is red.
   */
  public int color(int pfValue) {
    return pfValue >= pfGreenZone() ? AsthmaColor.GREEN : (pfValue >= pfYellowZone()) ? AsthmaColor.YELLOW : AsthmaColor.RED;
  }

  @NonNull
  public String text(int pfValue) {
    return pfValue >= pfGreenZone() ? Lang.localizedStringForKey("WELL") : (pfValue >= pfYellowZone()) ? Lang.localizedStringForKey("WORSE") : Lang.localizedStringForKey("CRITICAL");
  }

  public int colorFev(float fevValue) {
    return fevValue >= fevGreenZone() ? AsthmaColor.GREEN : (fevValue >= fevYellowZone()) ? AsthmaColor.YELLOW : AsthmaColor.RED;
  }

  @NonNull
  public String textFev(float fevValue) {
    return fevValue >= fevGreenZone() ? Lang.localizedStringForKey("WELL") : (fevValue >= fevYellowZone()) ? Lang.localizedStringForKey("WORSE") : Lang.localizedStringForKey("CRITICAL");
  }

  /**
   * These cutoffs do not depend on the user: 96 and above is green, 92 to 95 is yellow, and below
   * 92 is red.
   */
  public int colorOximetry(int oxValue) {
    return oxValue >= 96 ? AsthmaColor.GREEN : oxValue >= 92 ? AsthmaColor.YELLOW : AsthmaColor.RED;
  }

  @NonNull
  public String textOximetry(int oximetry) {
    return oximetry >= 96 ? Lang.localizedStringForKey("WELL") : oximetry >= 92 ? Lang.localizedStringForKey("WORSE") : Lang.localizedStringForKey("CRITICAL");
  }

  /**
   * Red is checked first, so a single red symptom outweighs any others present; yellow comes next,
   * then green. An empty list, or one with no listed symptom, returns -1, which matches no colour.
   */
  public int colorSymptoms(List<String> symptoms) {
    int noZone = -1;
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

    return noZone;
  }

  /**
   * A positive entered maximum wins over any formula, although age is still computed first.
   */
  public int maxPF() {

    // Age is whole years of 365 days, ignoring leap days. The cast applies to the result of the
    // division. Requires dob to be non-null.
    int age = (int) (TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - user.dob.getTime()) / (365 * 24 * 3600));

    if (user.maxPef > 0) {
      return user.maxPef;
    }

    // With formula B, a user under 20 gets the height-only pediatric formula and anyone older gets
    // the adult formula. Any other type uses the newer formula, truncated to int. For example, age
    // 15 with formula B takes the pediatric branch.
    if (user.zoneCalculationTypePef == MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_B) {
      return age < 20 ? MaxFormulaOld.pediatricMaxPEFForHeight(user.height) : MaxFormulaOld.adultMaxPEFForAge(age, user.height, user.isMale);
    } else {
      return (int) MaxFormulaNew.maxPEF(age, user.height, user.isMale);
    }
  }

  /**
   * Follows the same order as maxPF. Returning 0 for a null user makes both FEV thresholds 0, so
   * any non-negative FEV value is green.
   */
  public float maxFEV() {
    if (user == null){
      return 0;
    }
    int age = (int) (TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - user.dob.getTime()) / (365 * 24 * 3600));

    if (user.maxFev > 0) {
      return user.maxFev;
    }

    if (user.zoneCalculationTypeFev1 == MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_B) {
      return MaxFormulaOld.maxFEVForHeight(user.height, age, user.isMale);
    } else {
      return MaxFormulaNew.maxFEVForAge(age, user.height, convertEthnicity(), user.isMale);
    }
  }
  
  /**
   * Collapses the user's ethnicity into four formula groups. Any value not listed in the switch
   * keeps the OTHER default.
   */
  private MaxFormulaNew.FormulaEthnicity convertEthnicity(){
    MaxFormulaNew.FormulaEthnicity formulaEthnicity  = MaxFormulaNew.FormulaEthnicity.FORMULA_ETHNICITY_OTHER;
    switch (user.etnicity){
        case ETHNICITY_BLACK:
        case ETHNICITY_AFRICAN:
          formulaEthnicity = MaxFormulaNew.FormulaEthnicity.FORMULA_ETHNICITY_AF_AM;
          break;
        case ETHNICITY_WHITE:
        case ETHNICITY_ARAB:
        case ETHNICITY_EUROPEAN:
        case ETHNICITY_HISPANIC:
          formulaEthnicity = MaxFormulaNew.FormulaEthnicity.FORMULA_ETHNICITY_WHITE;
          break;
        case ETHNICITY_ASIAN_SOUTH_ASIAN:
          formulaEthnicity = MaxFormulaNew.FormulaEthnicity.FORMULA_ETHNICITY_SE_ASIA;
          break;
        case ETHNICITY_ASIAN:
        case ETHNICITY_ASIAN_FAR_EAST_ASIAN:
          formulaEthnicity = MaxFormulaNew.FormulaEthnicity.FORMULA_ETHNICITY_NE_ASIA;
          break;
    }
    return formulaEthnicity;
  }

  /**
   * A record with no readings and no symptoms is never green. Otherwise every measure present must
   * be green, and zero or negative measures are skipped. For example, peak flow 0, FEV1 0,
   * oximetry 97 and no symptoms is green.
   */
  public boolean isRecordGreen(@NonNull MDRecord record) {
    if (record.fev1 == 0 && record.peakFlow == 0 && record.symptoms.size() == 0 && record.oximetry == 0) {
      return false;
    }

    return !(record.fev1 > 0 && record.fev1 < fevGreenZone()) &&
        ((record.peakFlow <= 0) || (record.peakFlow >= pfGreenZone())) &&
        (record.symptoms.size() <= 0 || colorSymptoms(record.symptoms) == AsthmaColor.GREEN) &&
        (record.oximetry <= 0 || colorOximetry(record.oximetry) == AsthmaColor.GREEN);
  }

  /**
   * A value exactly at the yellow threshold counts as yellow, as in color. Any non-green symptom
   * result, including red or -1, counts as yellow, and so does oximetry below 92.
   */
  public boolean isRecordYellow(@NonNull MDRecord record) {
    // A single yellow measure is enough, so a record can be both yellow and red, for example a red
    // peak flow together with a yellow-band FEV1.
    if (record.fev1 == 0 && record.peakFlow == 0 && record.symptoms.size() == 0 && record.oximetry == 0) {
      return false;
    }

    return record.fev1 > 0 && record.fev1 >= fevYellowZone() && record.fev1 < fevGreenZone() ||
        (record.peakFlow > 0) && record.peakFlow >= pfYellowZone() && record.peakFlow < pfGreenZone() ||
        record.symptoms.size() > 0 && colorSymptoms(record.symptoms) != AsthmaColor.GREEN ||
        record.oximetry > 0 && colorOximetry(record.oximetry) != AsthmaColor.GREEN;

  }

  /**
   * Only FEV1 or peak flow below the yellow threshold can make a record red; symptoms and oximetry
   * are never checked here. With a maximum peak flow of 500, 249 is red.
   */
  public boolean isRecordRed(@NonNull MDRecord record) {
    if (record.fev1 == 0 && record.peakFlow == 0 && record.symptoms.size() == 0 && record.oximetry == 0) {
      return false;
    }

    return record.fev1 > 0 && record.fev1 < fevYellowZone() ||
        (record.peakFlow > 0) && record.peakFlow < pfYellowZone();
  }


}
