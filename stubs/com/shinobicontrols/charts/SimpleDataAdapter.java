/*
 * Stands in for com.shinobicontrols.charts.SimpleDataAdapter (ShinobiCharts, not served): a data adapter that keeps the points added to it, in order.
 */
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.List;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {
    private final List<DataPoint<Tx, Ty>> points = new ArrayList<DataPoint<Tx, Ty>>();

    public void add(DataPoint<Tx, Ty> point) {
        points.add(point);
    }

    @Override
    public int size() {
        return points.size();
    }

    @Override
    public DataPoint<Tx, Ty> get(int index) {
        return points.get(index);
    }
}
