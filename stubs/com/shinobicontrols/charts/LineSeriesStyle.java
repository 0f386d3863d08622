/*
 * Stands in for com.shinobicontrols.charts.LineSeriesStyle (ShinobiCharts, not served): the line, area and point colours of a line series.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class LineSeriesStyle extends SeriesStyle {
    private final PointStyle pointStyle = new PointStyle();
    int lineColor = Color.BLACK;
    float lineWidth = 1;
    int areaColor = Color.TRANSPARENT;
    int areaLineColor = Color.BLACK;

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setAreaColor(int color) {
        areaColor = color;
    }

    /** The line's colour when the area under it is filled. */
    public void setAreaLineColor(int color) {
        areaLineColor = color;
    }
}
