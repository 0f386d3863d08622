/*
 * Stands in for com.shinobicontrols.charts.NumberAxis (ShinobiCharts, not served): an axis of numbers; the range padding only matters to a range worked out from the data, which this stand-in does not pad.
 */
package com.shinobicontrols.charts;

public class NumberAxis extends Axis<Double> {
    public void setRangePaddingHigh(Double padding) {
    }

    public void setRangePaddingLow(Double padding) {
    }

    @Override
    String label(double value) {
        return String.valueOf(Math.round(value));
    }
}
