/*
 * Shows action plan items as a checklist that must be ticked off strictly in order, with activeRow
 * marking the next step to complete. Earlier rows are drawn checked and locked, the active row is
 * tinted light gray and later rows are white. Taps on a row or on its checkbox end in
 * onCheckedChanged, which advances activeRow and notifies the listener or resets the box. views
 * keeps each built row by index so that other rows can be repainted later.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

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
import com.dorrirel.AsthmaMD.ui.AbstractTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActionPlanGreenExecutionAdapter extends AbstractTableAdapter<MDActionPlanItem>
														implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Index of the next item to tick; it equals items.size() once every row is done.
	 */
	private int activeRow = 0;
	private int LIGHT_GRAY_COLOR;
	private ActiveRowChangeListener listener;
	private List<View> views;
	
	public ActionPlanGreenExecutionAdapter(LayoutInflater inflater, ViewGroup container, int tableId, 
			List<MDActionPlanItem> items, ActiveRowChangeListener listener) {
		super(inflater, container, tableId, items);
		views = new ArrayList<View>(items.size());
		this.listener = listener;
		LIGHT_GRAY_COLOR = inflater.getContext().getResources().getInteger(R.color.action_plan_light_gray_color);
	}
	
	@Override
	public View getView(int itemNumber) {
		View view = inflater.inflate(R.layout.action_plan_execution_med_tablerow_simple, tableLayout, false);
		// The row is stored before it is painted, because updateRowBackground looks the row up in
		// views by index.
		if (views.size() <= itemNumber) {
			views.add(view);
		} else {
			views.set(itemNumber, view);
		}
		view.setTag(itemNumber);
		view.setClickable(true);
		view.setOnClickListener(this);
		MDActionPlanItem item = items.get(itemNumber);
		TextView title = (TextView)view.findViewById(R.id.med_selector_tablerow_title);
		title.setText(item.title);
		TextView subtitle = (TextView)view.findViewById(R.id.med_selector_tablerow_subtitle);
		subtitle.setText(item.subtitle);
		CheckBox check = (CheckBox)view.findViewById(R.id.med_selector_checkbox);
		check.setTag(itemNumber);
		// Every row uses the same checkbox id, so saved state is turned off and the checked state
		// comes only from activeRow.
		check.setSaveEnabled(false);
		if (itemNumber == activeRow) {
			check.setOnCheckedChangeListener(this);
			updateRowBackground(itemNumber, LIGHT_GRAY_COLOR);
		} else if (itemNumber < activeRow) {
			updateRowBackground(itemNumber, Color.WHITE);
			check.setChecked(true);
			check.setClickable(false);
		} else {
			check.setOnCheckedChangeListener(this);
			updateRowBackground(itemNumber, Color.WHITE);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// Tapping the row checks its box, which reaches onCheckedChanged; a box that is already
		// checked fires no change.
		int row = (Integer) v.getTag();
		checkRow(row);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton selected, boolean isChecked) {
		int index = (Integer) selected.getTag();
		// Example: with activeRow 2, ticking row 2 whitens it, tints row 3 gray and reports 3; on
		// the last row no next row is tinted and activeRow becomes items.size().
		if (index == activeRow) {
			selected.setChecked(true);
			updateRowBackground(index, Color.WHITE);
			if (index < items.size()-1) {
				updateRowBackground(index+1, LIGHT_GRAY_COLOR);
			}
			activeRow = index + 1;
			if (listener != null) {
				listener.OnActiveRowChanged(activeRow);
			}
		} else if (index < activeRow) {
			selected.setChecked(true);
		} else if (index > activeRow) {
			selected.setChecked(false);
		}
	}
	
	private void updateRowBackground(int viewIndex, int color) {
		View view = views.get(viewIndex);
		// The row layout's background must be a GradientDrawable for this cast to work.
		GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
		gradientDrawable.setColor(color);
	}
	
	/**
	 * Only the field changes; rows that are already built keep their look until getView runs
	 * again.
	 */
	public void setActiveRow(int value) {
		activeRow = value;
	}
	
	private void checkRow(int index) {
		View view = views.get(index);
		CheckBox check = (CheckBox) view.findViewById(R.id.med_selector_checkbox);
		check.setChecked(true);
	}

}
