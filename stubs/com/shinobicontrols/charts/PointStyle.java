/*
 * Stands in for com.shinobicontrols.charts.PointStyle (ShinobiCharts, not served): how a line series marks its points.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class PointStyle {
    boolean pointsShown;
    int color = Color.BLACK;
    float radius = 3;

    public void setPointsShown(boolean shown) {
        pointsShown = shown;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
