/*
 * Shows a medication-style row titled with the localized "Start action plan" text, with its
 * subtitle hidden and a localized Start action in its switcher. Every position gets this same row,
 * with no per-item content. Tapping Start logs an analytics event through FlurryAgent and reports
 * -2 to the listener, and no other click is handled.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.ui.adapters.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.interfaces.ActiveRowChangeListener;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.List;

public class ActionPlanYellowStartAdapter extends AbstractTableAdapter<MDActionPlanItem> implements View.OnClickListener {
    private ActiveRowChangeListener listener;
    public ActionPlanYellowStartAdapter(LayoutInflater inflater, ViewGroup container, int tableId, List<MDActionPlanItem> items, ActiveRowChangeListener listener) {
        super(inflater, container, tableId, items);
        this.listener = listener;
    }

    @Override
	public View getView(int position) {
		View rowView = inflater.inflate(R.layout.action_plan_execution_med_tablerow, tableLayout, false);

		TextView infoTitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_title);
		infoTitle.setText(Lang.localizedStringForKey("Start action plan"));
        TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_subtitle);
		medicationSubtitle.setVisibility(View.GONE);

        TextView stopAction = (TextView) rowView.findViewById(R.id.med_selector_stop_action);
        stopAction.setText(Lang.localizedStringForKey("Start"));
        stopAction.setOnClickListener(this);

        // Moves the switcher to its next child, as the yellow execution adapter does to reveal its
        // Stop action on row 0.
        ViewSwitcher vs = (ViewSwitcher) rowView.findViewById(R.id.med_selector_action_switcher);
        vs.showNext();

		return rowView;
	}

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.med_selector_stop_action) {
            // With no listener the tap does nothing at all, not even the analytics event.
            if (listener != null) {
                FlurryAgent.logEvent("ACTION_PLAN_YELLOW_START_CLICK");
                listener.OnActiveRowChanged(-2);
            }
        }

    }
}
