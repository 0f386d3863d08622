/*
 * Renders a list of items into a TableLayout as rows: subclasses build the row for each position
 * in getView, and reloadTable empties the table, appends one row per item in list order, then
 * calls the onTableReady hook.
 */
package com.dorrirel.AsthmaMD.ui;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import java.util.List;

public abstract class AbstractTableAdapter<T> {

    protected List<T> items;
    protected TableLayout tableLayout;
    protected LayoutInflater inflater;
    protected View.OnClickListener clickListener;

    public AbstractTableAdapter(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, int tableId, @NonNull List<T> items) {
        this.items = items;
        this.inflater = inflater;
        tableLayout = (TableLayout)container.findViewById(tableId);
    }

    public abstract View getView(int position);

    /**
     * Rebuilds from scratch, so list changes show only after this call; an empty list leaves the
     * table empty but still runs onTableReady.
     */
    public void reloadTable() {
        tableLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            View tableRow = getView(i);
            tableLayout.addView(tableRow);
        }
        onTableReady();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    protected void onTableReady() {
    }
}
