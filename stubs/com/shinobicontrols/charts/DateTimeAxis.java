/*
 * Stands in for com.shinobicontrols.charts.DateTimeAxis (ShinobiCharts, not served): an axis of dates, labelled with its label format.
 */
package com.shinobicontrols.charts;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeAxis extends Axis<Date> {
    private DateFormat labelFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public void setLabelFormat(DateFormat format) {
        labelFormat = format;
    }

    public void allowPanningOutOfDefaultRange(boolean allow) {
    }

    public void allowPanningOutOfMaxRange(boolean allow) {
    }

    @Override
    String label(double value) {
        return labelFormat.format(new Date((long) value));
    }
}
