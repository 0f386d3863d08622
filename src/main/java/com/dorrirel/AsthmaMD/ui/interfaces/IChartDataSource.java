/*
 * Supplies a chart renderer with chart data and all data, each as a list of record lists.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import com.dorrirel.AsthmaMD.model.MDRecord;

import java.util.List;

public interface IChartDataSource {
    List<List<MDRecord>> getChartDataForRenderer();
    List<List<MDRecord>> getAllDataForRenderer();
}
