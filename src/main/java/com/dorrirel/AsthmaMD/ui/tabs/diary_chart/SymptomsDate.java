/*
 * Plain data holder pairing a date with three zone flags, an int recordMaxPf and a symptom string.
 */
package com.dorrirel.AsthmaMD.ui.tabs.diary_chart;

import java.util.Date;

public class SymptomsDate {

    public Date date;
    public boolean greenZone = false;
    public boolean yellowZone = false;
    public boolean redZone = false;
    public int recordMaxPf;
    public String symptompsString = "";

}
