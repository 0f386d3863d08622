/*
 * Stands in for com.shinobicontrols.charts.DataAdapter (ShinobiCharts, not served): the points a series draws.
 */
package com.shinobicontrols.charts;

public abstract class DataAdapter<Tx, Ty> {
    public abstract int size();

    public abstract DataPoint<Tx, Ty> get(int index);
}
