/*
 * Stands in for com.shinobicontrols.charts.DefaultTooltipView (ShinobiCharts, not served): the text view a tooltip shows.
 */
package com.shinobicontrols.charts;

import android.content.Context;
import android.widget.TextView;

public class DefaultTooltipView extends TextView {
    public DefaultTooltipView(Context context) {
        super(context);
    }
}
