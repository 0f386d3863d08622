/*
 * Stands in for com.shinobicontrols.charts.TickStyle (ShinobiCharts, not served): how an axis shows its labels; tick marks are not drawn here, so their settings are taken and not used.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class TickStyle {
    boolean labelsShown = true;
    int labelColor = Color.BLACK;

    public void setLabelsShown(boolean shown) {
        labelsShown = shown;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setMajorTicksShown(boolean shown) {
    }

    public void setLineWidth(float width) {
    }

    public void setLineColor(int color) {
    }

    public void setTickGap(float gap) {
    }

    public void setLineLength(float length) {
    }
}
