/*
 * Runs a checklist table whose rows must be ticked strictly in order. getView builds each row,
 * keeps it in views by position and sets its look from activeRow: earlier rows are locked as
 * ticked, the active row is light gray and later rows are white. Ticking a checkbox or tapping a
 * row goes through onCheckedChanged. It accepts only the active row, moves the gray highlight down
 * and reports the new activeRow to the listener, and it reverts ticks on any other row.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.ui.adapters.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.interfaces.ActiveRowChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ActionPlanGreenExecutionAdapter extends AbstractTableAdapter<MDActionPlanItem> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Index of the next row to tick. After the last row is ticked it equals items.size().
     */
    private int activeRow = 0;
    private List<View> views;

    private ActiveRowChangeListener listener;

	private int LIGHT_GRAY_COLOR;

    public ActionPlanGreenExecutionAdapter(LayoutInflater inflater, ViewGroup container, int tableId, List<MDActionPlanItem> items, ActiveRowChangeListener listener) {
        super(inflater, container, tableId, items);
        this.views = new ArrayList<View>(items.size());
        this.listener = listener;
		LIGHT_GRAY_COLOR = inflater.getContext().getResources().getColor( R.color.action_plan_light_gray_color );
    }

    @Override
	public View getView(int position) {
		View rowView = inflater.inflate(R.layout.action_plan_execution_med_tablerow_simple, tableLayout, false);
        // Rows must be built in ascending order from 0 so that the list index equals the position;
        // a rebuilt row replaces its old view.
        if (views.size() <= position) {
            views.add(rowView);
        } else {
            views.set(position, rowView);
        }

        rowView.setTag(position);
        rowView.setClickable(true);
        rowView.setOnClickListener(this);

		MDActionPlanItem item = items.get(position);
		TextView medicationTitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_title);
		medicationTitle.setText(item.title);
        TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_subtitle);
        medicationSubtitle.setText(item.subtitle);

        CheckBox cb = (CheckBox) rowView.findViewById(R.id.med_selector_checkbox);
        cb.setTag(position);
        // Every row uses the same checkbox id, so Android's saved state would give every row one
        // row's value; the state is rebuilt from activeRow instead.
        cb.setSaveEnabled(false);

        if (position == activeRow) {
            cb.setOnCheckedChangeListener(this);
            updateRowBackground(position, LIGHT_GRAY_COLOR);
        } else if (position < activeRow) {
            updateRowBackground(position, Color.WHITE);
            cb.setChecked(true);
            cb.setClickable(false);
        } else {
            cb.setOnCheckedChangeListener(this);
            updateRowBackground(position, Color.WHITE);
        }

		return rowView;
	}

    @Override
    public void onClick(View v) {
        // A tap anywhere on the row ticks its checkbox, which then goes through onCheckedChanged
        // like a direct tick.
        checkRow((Integer)v.getTag());
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        int position = (Integer) cb.getTag();
        if (position == activeRow) {
            cb.setChecked(true);
            updateRowBackground(position, Color.WHITE);

            // The last row has no next row to highlight, but activeRow still moves past it: with
            // three items it becomes 3, and the listener gets 3.
            if (position < items.size() - 1) {
                updateRowBackground(position + 1, LIGHT_GRAY_COLOR);
            }

            activeRow = position + 1;
            if (listener != null) {
                listener.OnActiveRowChanged(activeRow);
            }
        } else if (position < activeRow) {
            cb.setChecked(true);
        } else if (position > activeRow) {
            // A tick ahead of the active row is undone. That fires onCheckedChanged again with
            // false, which takes this same branch and changes nothing.
            cb.setChecked(false);
        }
    }

    private void updateRowBackground(int position, int color) {
        View v = views.get(position);
        // The row layout's background must be a GradientDrawable, and the row must already be in
        // views.
        GradientDrawable drawable = (GradientDrawable) v.getBackground();
        drawable.setColor(color);
    }

    public void setActiveRow(int activeRow) {
        // This is only read when rows are built, so it must be set before they are created; rows
        // already shown are not repainted.
        this.activeRow = activeRow;
    }

    private void checkRow(int position) {
        View v = views.get(position);
        CheckBox cb = (CheckBox)v.findViewById(R.id.med_selector_checkbox);
        cb.setChecked(true);
    }
}
