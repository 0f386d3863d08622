/*
 * Holds one date with its peak-flow minimum, maximum, average and record values, each -1 until
 * assigned.
 */
package com.dorrirel.AsthmaMD.ui.tabs.diary_chart;

import java.util.Date;

public class ChartDate {
	public int minPF = -1, maxPF = -1, averagePF = -1, recordMaxPf = -1;
	public Date date;
}
