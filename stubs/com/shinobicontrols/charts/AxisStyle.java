/*
 * Stands in for com.shinobicontrols.charts.AxisStyle (ShinobiCharts, not served): the colour and width of an axis line, and its tick style.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class AxisStyle {
    private final TickStyle tickStyle = new TickStyle();
    float lineWidth = 1;
    int lineColor = Color.GRAY;

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
