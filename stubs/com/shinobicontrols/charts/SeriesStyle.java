/*
 * Stands in for com.shinobicontrols.charts.SeriesStyle (ShinobiCharts, not served): the base of series styles, with the way a series fills the area under its line.
 */
package com.shinobicontrols.charts;

public class SeriesStyle {
    public enum FillStyle { NONE, FLAT }

    FillStyle fillStyle = FillStyle.NONE;

    public void setFillStyle(FillStyle style) {
        fillStyle = style;
    }
}
