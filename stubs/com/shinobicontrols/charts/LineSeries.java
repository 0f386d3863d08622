/*
 * Stands in for com.shinobicontrols.charts.LineSeries (ShinobiCharts, not served): a series drawn as a line through its data adapter's points; selection and the crosshair are kept as flags only.
 */
package com.shinobicontrols.charts;

public class LineSeries {
    private final LineSeriesStyle style = new LineSeriesStyle();
    private DataAdapter<?, ?> dataAdapter;
    boolean crosshairEnabled;

    public LineSeriesStyle getStyle() {
        return style;
    }

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        dataAdapter = adapter;
    }

    public DataAdapter<?, ?> getDataAdapter() {
        return dataAdapter;
    }

    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabled = enabled;
    }

    public void setSelected(boolean selected) {
    }
}
