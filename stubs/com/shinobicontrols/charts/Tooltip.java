/*
 * Stands in for com.shinobicontrols.charts.Tooltip (ShinobiCharts, not served): the tooltip the chart shows for the point the user touched: its series, its place and its view.
 */
package com.shinobicontrols.charts;

public class Tooltip {
    private final DefaultTooltipView view;
    LineSeries trackedSeries;
    DataPoint<?, ?> center;

    Tooltip(DefaultTooltipView view) {
        this.view = view;
    }

    public void setCenter(DataPoint<?, ?> point) {
        center = point;
    }

    public DefaultTooltipView getView() {
        return view;
    }

    public LineSeries getTrackedSeries() {
        return trackedSeries;
    }
}
