/*
 * Stands in for com.shinobicontrols.charts.SupportChartFragment (ShinobiCharts, not served): a support-library fragment whose view is its ShinobiChart.
 */
package com.shinobicontrols.charts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportChartFragment extends Fragment {
    private ShinobiChart chart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same chart comes back when the view is made again, so it keeps its axes and series.
        if (chart == null)
            chart = new ShinobiChart(getActivity());
        return chart;
    }

    public ShinobiChart getShinobiChart() {
        return chart;
    }
}
