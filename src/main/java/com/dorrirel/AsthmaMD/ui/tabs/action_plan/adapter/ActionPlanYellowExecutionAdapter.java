/*
 * Runs the yellow-zone plan as an ordered list of steps, with activeRow marking the current one.
 * getView picks a layout per step: WAIT steps get a countdown clock with no checkbox, row 1 and
 * the last row get info rows, and the other rows get medication rows, with a Stop action on row 0.
 * Ticking the active step calls moveNext, which recolours rows, bumps activeRow and tells the
 * listener. If the new step is a WAIT, startWaiting starts a CountdownManager and sets an alarm,
 * and updateCountdown redraws that wait row's clock. The listener receives the new row index, -1
 * for Stop or Integer.MAX_VALUE at the end, and moveNext is ignored while onPause is set.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.ActionPlanItemType;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.ui.adapters.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.CountdownManager;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.interfaces.ActiveRowChangeListener;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActionPlanYellowExecutionAdapter extends AbstractTableAdapter<MDActionPlanItem>
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private final Context context;
	/**
	 * Index of the current step. Only moveNext advances it internally; setActiveRow overrides it.
	 */
	private int activeRow = 0;
    private List<View> views;
    private ActiveRowChangeListener listener;
    private CountdownManager countdownManager;

	private int LIGHT_GRAY_COLOR;

	/**
	 * While true, moveNext does nothing, so no step advances.
	 */
	private boolean onPause;

    public ActionPlanYellowExecutionAdapter(LayoutInflater inflater, ViewGroup container, int tableId, List<MDActionPlanItem> items, ActiveRowChangeListener listener) {
        super(inflater, container, tableId, items);
        this.views = new ArrayList<View>(items.size());
        this.listener = listener;
		this.context = inflater.getContext();
		LIGHT_GRAY_COLOR = inflater.getContext().getResources().getColor( R.color.action_plan_light_gray_color );
    }

    @Override
	public View getView(int position) {
		View rowView;

		MDActionPlanItem item = items.get(position);
		// This test runs before the position tests, so a WAIT at row 1 or in the last row still
		// gets the wait layout.
		if (item.itemType == ActionPlanItemType.WAIT) {
			rowView = configureRowView(inflater.inflate(R.layout.action_plan_execution_wait_tablerow, tableLayout, false), position, false);

			final ProgressBar clockProgress = (ProgressBar)rowView.findViewById(R.id.clock_progress);
            setupClockProgressSize(clockProgress);
			clockProgress.setMax(item.waitForSeconds);

			TextView title = (TextView) rowView.findViewById(R.id.med_selector_tablerow_title);
            Date now = new Date();
            if (item.startedAt != null) {
                // Whole seconds since the wait began. For example, waitForSeconds 300 started 120
                // s ago gives secs 120, so the timer restarts at 120 with 180 seconds left.
                int secs = (int) ((now.getTime() - item.startedAt.getTime())/1000);
                if (secs >= item.waitForSeconds) {
                    title.setText(item.title);
                    clockProgress.setProgress(clockProgress.getMax());

					ImageView completedImage = (ImageView) rowView.findViewById( R.id.waiting_completed_image );
					completedImage.setVisibility( View.VISIBLE );
                } else {
                    // Any running countdown is stopped first, so the adapter holds at most one
                    // CountdownManager.
                    resetCountdown();
                    countdownManager = new CountdownManager(this);
                    countdownManager.startTimer(position, secs, item.waitForSeconds - secs);
					updateRowBackground(position, LIGHT_GRAY_COLOR);
                }
            } else {
                // A wait that has not started shows an empty clock with its plain title.
                clockProgress.setProgress(0);
                title.setText(item.title);
            }
		} else if (position == 1) {
			rowView = configureRowView(inflater.inflate(R.layout.action_plan_execution_info_tablerow, tableLayout, false), position, true);

			TextView infoTitle = (TextView) rowView.findViewById(R.id.info_selector_tablerow_title);
			infoTitle.setText(item.title);
            CheckBox cb = (CheckBox) rowView.findViewById(R.id.info_selector_checkbox_top);
            configureRowState(cb, position);
		} else if (position == items.size() - 1) {
			rowView = configureRowView(inflater.inflate(R.layout.action_plan_execution_info_tablerow, tableLayout, false), position, true);

			TextView infoTitle = (TextView) rowView.findViewById(R.id.info_selector_tablerow_title);
			infoTitle.setText(item.title);
			CheckBox cb = (CheckBox) rowView.findViewById(R.id.info_selector_checkbox_bottom);
			configureRowState(cb, position);

			ViewSwitcher vs = (ViewSwitcher) rowView.findViewById(R.id.info_selector_action_switcher);
			vs.showNext();
		} else {
			rowView = configureRowView(inflater.inflate(R.layout.action_plan_execution_med_tablerow, tableLayout, false), position, true);

			rowView.setClickable(true);
            rowView.setOnClickListener(this);

			TextView medicationTitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_title);
			medicationTitle.setText(item.title);
			TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_subtitle);
			// A null or empty subtitle is hidden instead of leaving a blank line.
			if(item.subtitle == null || "".equals(item.subtitle)) {
				medicationSubtitle.setVisibility(View.GONE);
			}else {
				medicationSubtitle.setText(item.subtitle);
			}
            CheckBox cb = (CheckBox) rowView.findViewById(R.id.med_selector_checkbox);
			configureRowState(cb, position);

			// Row 0 also shows the Stop action, which onClick tells apart from row taps by its
			// view id.
			if (position == 0) {
				TextView stopAction = (TextView) rowView.findViewById( R.id.med_selector_stop_action );
				stopAction.setText(Lang.localizedStringForKey("Stop"));
				stopAction.setOnClickListener( this );

				ViewSwitcher vs = (ViewSwitcher) rowView.findViewById(R.id.med_selector_action_switcher);
				vs.showNext();
			}
        }

        // Every row is tagged with its position, which onClick passes to checkRow.
        rowView.setTag(position);

		return rowView;
	}

	private void setupClockProgressSize(ProgressBar clockProgress) {
	}

	/**
	 * Runs once the table is built and sets the starting state. A CHECK step is announced to the
	 * listener, a wait that has finished or never started is passed with moveNext, and a wait
	 * still running is left to its countdown. activeRow must be a valid index here.
	 */
	@Override
	protected void onTableReady()
	{
		MDActionPlanItem item = items.get( activeRow );

        if (item.itemType == ActionPlanItemType.CHECK) {
            if (listener != null) {
				listener.OnActiveRowChanged(activeRow);
			}
		} else if (item.itemType == ActionPlanItemType.WAIT && item.startedAt != null) {
			Date now = new Date();
            int secs = (int) ((now.getTime() - item.startedAt.getTime())/1000);
            if (secs >= item.waitForSeconds) {
				moveNext();
			}
		} else if (item.itemType == ActionPlanItemType.WAIT && item.startedAt == null) {
			moveNext();
		}
	}

	/**
	 * Stores the row in views at its position, so rows must be built in ascending order for the
	 * index to match. Only clickable rows forward taps to onClick.
	 */
	private View configureRowView(View rowView, int position, boolean clickable) {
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
		// Rows of the same layout share checkbox ids, so saved state is turned off and the state
		// comes from activeRow.
		cb.setSaveEnabled(false);
		cb.setTag(position);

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
	}

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        int position = (Integer) cb.getTag();
        // Ticking the active step advances it. If moveNext lands on a WAIT step, that step's
        // countdown and alarm start right away. When paused or on the last step, activeRow does
        // not change, and that step has a checkbox, so it is not a WAIT.
        if (position == activeRow) {
            cb.setChecked(true);
			moveNext();

			MDActionPlanItem item = items.get( activeRow );
			if ( item.itemType == ActionPlanItemType.WAIT ) {
                startWaiting(activeRow, item);
			}
        } else if (position < activeRow) {
			// previous item checked again
            cb.setChecked(true);
		} else if (position > activeRow) {
			// later item cannot be checked yet
            cb.setChecked(false);
        }
    }

    private void updateRowBackground(int position, int color) {
        View v = views.get(position);
        GradientDrawable drawable = (GradientDrawable) v.getBackground();
        drawable.setColor(color);
    }

	@Override
	public void onClick(View v) {
		// The Stop action reports -1 to the listener instead of moving between rows.
		if (v.getId() == R.id.med_selector_stop_action) {
			if (listener != null) {
				listener.OnActiveRowChanged(-1);
			}
		} else {
			checkRow((Integer)v.getTag());
		}
	}

    /**
     * Sets startedAt to now, so getView and onTableReady can later work out elapsed time. It then
     * runs the countdown from 0 over the full wait and sets an alarm for the end of the wait
     * through ReminderHelper.
     */
    private void startWaiting(int position, MDActionPlanItem item) {
        if (item.itemType == ActionPlanItemType.WAIT) {
        	View waiting = views.get(position);
            ProgressBar clockProgress = (ProgressBar) waiting.findViewById(R.id.clock_progress);
            clockProgress.setMax(item.waitForSeconds);
            setupClockProgressSize(clockProgress);
            item.startedAt = new Date();
            countdownManager = new CountdownManager(this);
            countdownManager.startTimer(position, 0, item.waitForSeconds);
			
			// For example, a 300-second wait sets the alarm 300000 ms from now.
			long alarmTime = new Date().getTime() + item.waitForSeconds * 1000;
			MDModel model = MDModel.getInstance(inflater.getContext());
			ReminderHelper.setActionPlanAlarm(inflater.getContext(), new Date(alarmTime), model.user);
		}
    }

    private void checkRow(int position) {
        View v = views.get(position);
        CheckBox cb;
        // Medication rows use their own checkbox, row 1 uses the top info checkbox, and other rows
        // use the bottom info checkbox. If none is found, nothing happens.
        cb = (CheckBox)v.findViewById(R.id.med_selector_checkbox);
        if (cb == null) {
            cb = (CheckBox)v.findViewById(position == 1 ? R.id.info_selector_checkbox_top : R.id.info_selector_checkbox_bottom);
        }
        if (cb != null) {
            cb.setChecked(true);
        }
    }

	/**
	 * Completes the current step and highlights the next. On the last step it keeps activeRow and
	 * reports Integer.MAX_VALUE instead. It does not start a wait on the new step;
	 * onCheckedChanged does that.
	 */
	public void moveNext() {
		if (!onPause)
		{
			MDActionPlanItem item = items.get( activeRow );
			if ( item.itemType == ActionPlanItemType.WAIT )
			{
				View waiting = views.get( activeRow );

				// A finished wait shows its completed image.
				ImageView completedImage = (ImageView) waiting.findViewById( R.id.waiting_completed_image );
				completedImage.setVisibility( View.VISIBLE );
			}

			updateRowBackground( activeRow, Color.WHITE );
			if ( activeRow < items.size() - 1 )
			{
				activeRow++;
				updateRowBackground( activeRow, LIGHT_GRAY_COLOR );
				if ( listener != null )
				{
					listener.OnActiveRowChanged( activeRow );
				}
			}
			else
			{
				if ( listener != null )
				{
					listener.OnActiveRowChanged( Integer.MAX_VALUE );
				}
			}
		}
	}

    public void setActiveRow(int activeRow) {
        // getView and onTableReady read this, so it must be set before the table is built.
        this.activeRow = activeRow;
    }

    /**
     * Redraws a wait row's clock and the time left. For example, waitForSeconds 300 and secs 125
     * leave 175 seconds, which is mins 2, so the title reads Wait 02:55 min in localized words.
     * Indexes past the list and non-WAIT rows are ignored.
     */
    public void updateCountdown(int countdownCellIndex, int secs) {
        if (countdownCellIndex < items.size()) {
            MDActionPlanItem item = items.get(countdownCellIndex);
            if (item.itemType == ActionPlanItemType.WAIT) {
                View v = views.get(countdownCellIndex);
                ProgressBar clockProgress = (ProgressBar) v.findViewById(R.id.clock_progress);
                TextView title = (TextView) v.findViewById(R.id.med_selector_tablerow_title);

                clockProgress.setProgress(secs);
                setupClockProgressSize(clockProgress);

                int mins = (item.waitForSeconds - secs)/60;
                title.setText(Lang.localizedStringForKey("Wait") + " " +
						String.format("%02d:%02d", mins, (item.waitForSeconds - secs)-mins*60) + " " +
						Lang.localizedStringForKey("min"));
            }
        }
    }

    /**
     * Stops and drops the current timer, and does nothing when no timer is held.
     */
    public void resetCountdown() {
        if (countdownManager != null) {
            countdownManager.stopTimer();
            countdownManager = null;
        }
    }

	public void setOnPause(boolean onPause)
	{
		this.onPause = onPause;
	}
}
