/*
 * Stands in for com.shinobicontrols.charts.Crosshair (ShinobiCharts, not served): the chart's crosshair; this stand-in tracks exact points only, so interpolation is not used.
 */
package com.shinobicontrols.charts;

public class Crosshair {
    public void setLineSeriesInterpolationEnabled(boolean enabled) {
    }
}
