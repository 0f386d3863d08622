/*
 * Stands in for com.shinobicontrols.charts.Axis (ShinobiCharts, not served): the base of the chart's axes: the displayed range asked for and the axis style; gestures are not handled here, so their settings are taken and not used.
 */
package com.shinobicontrols.charts;

import java.util.Date;

public abstract class Axis<T> {
    private final AxisStyle style = new AxisStyle();
    T rangeMin;
    T rangeMax;

    public AxisStyle getStyle() {
        return style;
    }

    public void requestCurrentDisplayedRange(T min, T max) {
        rangeMin = min;
        rangeMax = max;
    }

    public void enableGesturePanning(boolean enable) {
    }

    public void enableGestureZooming(boolean enable) {
    }

    abstract String label(double value);

    /** A Date as its milliseconds, a Number as its double value. */
    static double value(Object o) {
        return o instanceof Date ? ((Date) o).getTime() : ((Number) o).doubleValue();
    }
}
