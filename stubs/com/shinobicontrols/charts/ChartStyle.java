/*
 * Stands in for com.shinobicontrols.charts.ChartStyle (ShinobiCharts, not served): the colours the chart paints behind its series.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class ChartStyle {
    int backgroundColor = Color.WHITE;
    int plotAreaBackgroundColor = Color.WHITE;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setPlotAreaBackgroundColor(int color) {
        plotAreaBackgroundColor = color;
    }
}
