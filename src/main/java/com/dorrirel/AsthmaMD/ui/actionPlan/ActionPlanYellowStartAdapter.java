/*
 * Shows a single "Start action plan" row with a Start action for each position asked for. Tapping
 * Start logs an analytics event and reports -2 to the listener.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.ui.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.List;

public class ActionPlanYellowStartAdapter extends AbstractTableAdapter<MDActionPlanItem> implements OnClickListener {

	private ActiveRowChangeListener listener;

	public ActionPlanYellowStartAdapter(LayoutInflater inflater, ViewGroup container, int tableId, List<MDActionPlanItem> items, ActiveRowChangeListener listener) {
		super(inflater, container, tableId, items);
		this.listener = listener;
	}
	
	@Override
	public View getView(int position) {
		// Reuses the execution adapter's medication row layout, so the same view ids are present.
		View rowView = inflater.inflate(R.layout.action_plan_execution_med_tablerow, tableLayout, false);
		
		TextView infoTitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_title);
		infoTitle.setText(Lang.localizedStringForKey("Start action plan"));
		
		TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_subtitle);
		medicationSubtitle.setVisibility(TextView.GONE);
		
		TextView stopAction = (TextView) rowView.findViewById(R.id.med_selector_stop_action);
		stopAction.setText(Lang.localizedStringForKey("Start"));
		stopAction.setOnClickListener(this);
		ViewSwitcher vs = (ViewSwitcher) rowView.findViewById(R.id.med_selector_action_switcher);
		// Flips the switcher to its next child, as the execution adapter does at row 0 for its
		// Stop action.
		vs.showNext();
		
		return rowView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.med_selector_stop_action) {
			// With no listener the click is ignored entirely, including the analytics event.
			if( listener != null){
				FlurryAgent.logEvent("ACTION_PLAN_YELLOW_START_CLICK");
				listener.OnActiveRowChanged(-2);
			}
		}		
	}
}
