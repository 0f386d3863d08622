/*
 * Builds the table rows for a yellow-zone action plan run and walks the user through them one step
 * at a time, with activeRow marking the current step. Rows before activeRow are shown checked and
 * locked, and the active row is tinted light gray. Checking the active row's checkbox calls
 * moveNext. If the new step is a WAIT item, a CountdownManager is started and an alarm is
 * scheduled. The timer pushes per-second progress into updateCountdown and calls moveNext when it
 * ends. The listener is given the new index, -1 when Stop is tapped, or Integer.MAX_VALUE after
 * the last step. The views list must already hold a row before any method colours or looks up that
 * row.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem.Type;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.ui.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActionPlanYellowExecutionAdapter extends AbstractTableAdapter<MDActionPlanItem> implements
		OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Receives the new active index, -1 from the Stop action, or Integer.MAX_VALUE once the last
	 * step is passed.
	 */
	private ActiveRowChangeListener listener;
	/**
	 * Row views indexed by position and filled by configureRowView; updateRowBackground, moveNext,
	 * checkRow and updateCountdown all index into it.
	 */
	private List<View> views;
	/**
	 * Index of the current step; lower positions count as done, higher ones as not yet reached.
	 */
	private int activeRow = 0;
	/**
	 * Only the most recently created manager is kept here, and resetCountdown stops and drops it.
	 */
	private CountdownManager countdownManager;
	/**
	 * While true, moveNext returns at once, so a finishing timer or a checkbox tick does not
	 * advance the plan.
	 */
	private boolean onPause;
	private int LIGHT_GRAY_COLOR;

	public ActionPlanYellowExecutionAdapter(LayoutInflater inflater,
			ViewGroup container, int tableId,
			List<MDActionPlanItem> items, ActiveRowChangeListener listener) {
		super(inflater, container, tableId, items);
		views = new ArrayList<View>(items.size());
		this.listener = listener;
		// The colour is read from a colour resource through getInteger, which yields its ARGB int.
		this.LIGHT_GRAY_COLOR = inflater.getContext().getResources()
				.getInteger(R.color.action_plan_light_gray_color);
	}

	@Override
	public View getView(int position) {
		View rowView = null;
		MDActionPlanItem item = items.get(position);
		// WAIT rows are registered without a click listener (clickable false), so they can only be
		// completed by the timer or by onTableReady.
		if (item.itemType == MDActionPlanItem.Type.WAIT) {
			rowView = configureRowView(
					inflater.inflate(
							R.layout.action_plan_execution_wait_tablerow,
							tableLayout, false), position, false);
			ProgressBar clockProgress = (ProgressBar) rowView
					.findViewById(R.id.clock_progress);
			clockProgress.setMax(item.waitForSeconds);
			TextView title = (TextView) rowView
					.findViewById(R.id.med_selector_tablerow_title);

			Date now = new Date();
			if( item.startedAt != null) {
				// Elapsed whole seconds since the wait began; for example, started 95 s ago with
				// waitForSeconds 120 gives secs 95, and the timer resumes with 25 s left.
				int secs = (int) ((now.getTime() - item.startedAt.getTime()) / 1000); 
				if (secs >= item.waitForSeconds) {
					title.setText(item.title);
					clockProgress.setProgress(clockProgress.getMax());
					ImageView completedImage = (ImageView) rowView
							.findViewById(R.id.waiting_completed_image);
					completedImage.setVisibility(View.VISIBLE);
				} else {
					// Stopping the old timer first keeps a single countdown writing into the rows.
					resetCountdown();
					countdownManager = new CountdownManager(this);
					countdownManager.startTimer(position, secs, item.waitForSeconds - secs);
					// This must run after configureRowView, because updateRowBackground reads this
					// row from views.
					updateRowBackground(position, LIGHT_GRAY_COLOR);
				}
			} else {
				clockProgress.setProgress(0);
				title.setText(item.title);
			}
		} else if (position == 1) {
			rowView = configureRowView(
					inflater.inflate(
							R.layout.action_plan_execution_info_tablerow,
							tableLayout, false), position, true);
			TextView infoTitle = (TextView) rowView
					.findViewById(R.id.info_selector_tablerow_title);
			infoTitle.setText(item.title);
			CheckBox cb = (CheckBox) rowView
					.findViewById(R.id.info_selector_checkbox_top);
			configureRowState(cb, position);
		} else if (position == items.size() - 1) {
			rowView = configureRowView(
					inflater.inflate(
							R.layout.action_plan_execution_info_tablerow,
							tableLayout, false), position, true);
			TextView infoTitle = (TextView) rowView
					.findViewById(R.id.info_selector_tablerow_title);
			infoTitle.setText(item.title);
			CheckBox cb = (CheckBox) rowView
					.findViewById(R.id.info_selector_checkbox_bottom);
			configureRowState(cb, position);
			ViewSwitcher stopAction = (ViewSwitcher) rowView
					.findViewById(R.id.info_selector_action_switcher);
			stopAction.showNext();
		} else {
			rowView = configureRowView(
					inflater.inflate(
							R.layout.action_plan_execution_med_tablerow,
							tableLayout, false), position, true);
			rowView.setClickable(true);
			rowView.setOnClickListener(this);
			TextView medicationTitle = (TextView) rowView
					.findViewById(R.id.med_selector_tablerow_title);
			medicationTitle.setText(item.title);
			TextView medicationSubtitle = (TextView) rowView
					.findViewById(R.id.med_selector_tablerow_subtitle);
			if (item.subtitle != null && !"".equals(item.subtitle)) {
				medicationSubtitle.setText(item.subtitle);
			} else {
				medicationSubtitle.setVisibility(View.GONE);
			}
			CheckBox cb = (CheckBox) rowView
					.findViewById(R.id.med_selector_checkbox);
			configureRowState(cb, position);

			// Only the first row shows the Stop action, and its clicks reach onClick, which
			// reports -1.
			if (position == 0) {
				TextView stopAction = (TextView) rowView
						.findViewById(R.id.med_selector_stop_action);
				stopAction.setText(Lang.localizedStringForKey("Stop"));
				stopAction.setOnClickListener(this);
				ViewSwitcher vs = (ViewSwitcher) rowView
						.findViewById(R.id.med_selector_action_switcher);
				vs.showNext();
			}
		}
		// The position tag lets onClick map a row click back to its index.
		rowView.setTag(Integer.valueOf(position));
		return rowView;
	}

	@Override
	protected void onTableReady() {
		// Resumes at activeRow once the rows exist. A CHECK step is announced to the listener, a
		// WAIT step whose time has run out is passed, and a WAIT step that never started is
		// skipped via moveNext.
		MDActionPlanItem item = items.get(activeRow);
		if( item.itemType == Type.CHECK) {
			if( listener != null) listener.OnActiveRowChanged(activeRow);
		} else if( item.itemType == Type.WAIT && item.startedAt != null) {
			Date now = new Date();
			int secs = (int) ((now.getTime() - item.startedAt.getTime()) / 1000); 
			if (secs >= item.waitForSeconds) moveNext();
		} else if( item.itemType == Type.WAIT && item.startedAt == null) {
			moveNext();
		}
	}

	private View configureRowView(View rowView, int position, boolean clickable) {

		// This appends a new row and replaces it on rebuild. Rows must be built in ascending order
		// so that list index equals position.
		if (views.size() <= position) {
			views.add(rowView);
		} else {
			views.set(position, rowView);
		}
		if (clickable) {
			rowView.setClickable(true);
			rowView.setOnClickListener(this);
		}
		return rowView;
	}

	private void configureRowState(CheckBox cb, int position) {
		// Disabling state saving keeps the framework from restoring an old checked state over the
		// one derived from activeRow.
		cb.setSaveEnabled(false);
		cb.setTag(Integer.valueOf(position));
		if (position == activeRow) {
			cb.setOnCheckedChangeListener(this);
			updateRowBackground(position, LIGHT_GRAY_COLOR);
		} else {
			// Past rows get no listener before setChecked(true), so ticking them here does not
			// fire onCheckedChanged, and they are locked.
			if (position < activeRow) {
				updateRowBackground(position, Color.WHITE);
				cb.setChecked(true);
				cb.setClickable(false);
			} else {
				cb.setOnCheckedChangeListener(this);
				updateRowBackground(position, Color.WHITE);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean checked) {
		int position = ((Integer) cb.getTag()).intValue();

		// Only the active row advances. Its box stays ticked, moveNext runs, and a WAIT step that
		// becomes active starts its countdown. If paused, activeRow is unchanged and the same item
		// is re-read.
		if (position == activeRow) {
			cb.setChecked(true);
			moveNext();
			MDActionPlanItem item = items.get(activeRow);
			if (item.itemType == Type.WAIT) {
				startWaiting(activeRow, item);
			}
		} else {
			// Ticks on other rows are undone: earlier rows stay checked and later rows stay
			// unchecked.
			if (position < activeRow) {
				cb.setChecked(true);
			} else if (position > activeRow) {
				cb.setChecked(false);
			}
		}
	}

	private void updateRowBackground(int position, int color) {
		View v = views.get(position);
		// The row background must be a GradientDrawable, or this cast throws.
		GradientDrawable drawable = (GradientDrawable)v.getBackground();
		drawable.setColor(color);
	}
	
	@Override
	public void onClick(View v) {
		// Other clicks read the row's position tag and tick its checkbox, which then goes through
		// onCheckedChanged.
		if (v.getId() == R.id.med_selector_stop_action) {
			if (listener != null)
				listener.OnActiveRowChanged(-1);
		} else {
			int position = ((Integer) v.getTag()).intValue();
			checkRow(position);
		}
	}

	private void startWaiting(int position, MDActionPlanItem item) {
		if (item.itemType != Type.WAIT)
			return;
		View v0 = views.get(position);
		ProgressBar clockProgress = (ProgressBar) v0
				.findViewById(R.id.clock_progress);
		clockProgress.setMax(item.waitForSeconds);
		// Recording the start time lets getView and onTableReady resume or finish the wait after
		// the rows are rebuilt.
		item.startedAt = new Date();
		
		countdownManager = new CountdownManager(this);
		countdownManager.startTimer(position, 0, item.waitForSeconds);
		
		// The alarm is set for now plus the full wait; for example, waitForSeconds 300 gives
		// 300000 ms ahead.
		long alarmTime = new Date().getTime() + item.waitForSeconds * 1000;
    	MDModel model = MDModel.getInstance(inflater.getContext());
		ReminderHelper.setActionPlanAlarm(inflater.getContext(), new Date(alarmTime), model.user);		
	}

	private void checkRow(final int position) {
		View v = views.get(position);
		// This looks for the medication checkbox first, then the bottom info checkbox, and ticks
		// whichever is found.
		CheckBox cb = (CheckBox) v.findViewById(R.id.med_selector_checkbox);
		if (null == cb) {
			cb = (CheckBox) v.findViewById(R.id.info_selector_checkbox_bottom);
		}
		if (cb != null) {
			cb.setChecked(true);
		}
	}

	public void moveNext() {
		if (onPause) return;
		
		MDActionPlanItem item = items.get(activeRow);
		// A WAIT row that is being left shows its completed image.
		if (item.itemType == Type.WAIT) {
			View v = views.get(activeRow);
			ImageView clock = (ImageView) v
					.findViewById(R.id.waiting_completed_image);
			clock.setVisibility(View.VISIBLE);
		}
		updateRowBackground(activeRow, Color.WHITE);
		// At the last row activeRow stays put and the listener gets Integer.MAX_VALUE instead.
		if (activeRow < items.size() - 1) {
			activeRow++;
			updateRowBackground(activeRow, LIGHT_GRAY_COLOR);
			if (listener != null)
				listener.OnActiveRowChanged(activeRow);
		} else {
			if (listener != null)
				listener.OnActiveRowChanged(Integer.MAX_VALUE);

		}
	}
	
	/**
	 * Only the index changes; rows already built keep their colours and checkbox states until
	 * getView runs again.
	 */
	public void setActiveRow(int activeRow) {
		this.activeRow = activeRow;
	}
	
	/**
	 * Called by CountdownManager on each tick with elapsed seconds. The title shows the remainder
	 * as mm:ss; for example, wait 300 with secs 125 leaves 175, giving mins 2 and "02:55".
	 */
	public void updateCountdown(int countdownCellIndex, int secs) {
		if( countdownCellIndex < items.size()) {
			MDActionPlanItem item = items.get(countdownCellIndex);
			if( item.itemType == Type.WAIT) {
				View v = views.get(countdownCellIndex);
				ProgressBar clockProgress = (ProgressBar) v.findViewById(R.id.clock_progress);
				TextView title = (TextView) v.findViewById(R.id.med_selector_tablerow_title);
				clockProgress.setProgress(secs);
				
				int mins = (item.waitForSeconds - secs) / 60;
				title.setText(Lang.localizedStringForKey("Wait") + " " + String.format("%02d:%02d", mins, item.waitForSeconds - secs - mins * 60 ) + " " + Lang.localizedStringForKey("min"));
			}
		}
	}
	
	public void resetCountdown() {
		if( countdownManager != null ) {
			countdownManager.stopTimer();
			countdownManager = null;
		}
	}
	public void setOnPause(boolean onPause) {
		this.onPause = onPause;
	}

}
