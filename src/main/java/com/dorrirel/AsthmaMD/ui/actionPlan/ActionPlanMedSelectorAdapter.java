/*
 * Lists medications as checkable rows and records the choice in the list passed as currentMeds,
 * which is changed in place. Ticking a medication adds one copy of it for each zone, and unticking
 * removes the matching entries.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.ui.AbstractTableAdapter;

import java.util.List;

public class ActionPlanMedSelectorAdapter extends AbstractTableAdapter<MDMedication> implements CompoundButton.OnCheckedChangeListener {
	
	private List<MDMedication> selectedMeds;
	
	public ActionPlanMedSelectorAdapter(LayoutInflater inflater, ViewGroup container, int tableId, 
			List<MDMedication> medications, List<MDMedication> currentMeds) {
		super(inflater, container, tableId, medications);
		selectedMeds = currentMeds;
	}
	
	@Override
	public View getView(int itemNumber) {
		View view = inflater.inflate(R.layout.action_plan_med_selector_tablerow, tableLayout, false);
		view.setClickable(true);
		MDMedication med = items.get(itemNumber);
		TextView title = (TextView)view.findViewById(R.id.med_selector_tablerow_title);
		title.setText(med.name);
		TextView subtitle = (TextView)view.findViewById(R.id.med_selector_tablerow_subtitle);
		subtitle.setText(med.genericName);
		CheckBox check = (CheckBox)view.findViewById(R.id.med_selector_checkbox);
		check.setTag(med);
		// The box is checked before the listener is attached, so restoring the selection does not
		// add the medication a second time.
		if (selectedMeds.contains(med))
			check.setChecked(true);
		check.setOnCheckedChangeListener(this);
		check.setSaveEnabled(false);
		if (clickListener != null) {
			view.setOnClickListener(clickListener);
		}
		// No separator is shown after the last row.
		if (itemNumber == items.size()-1) {
			view.findViewById(R.id.medication_separator).setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton selected, boolean isChecked) {

		MDMedication med = (MDMedication) selected.getTag();
		if (isChecked) {
			// One tick adds three entries: a green copy, a yellow copy and a red copy.
			selectedMeds.add(med.copyForZone(MDMedication.MedicationZone.GREEN));
			selectedMeds.add(med.copyForZone(MDMedication.MedicationZone.YELLOW));
			selectedMeds.add(med.copyForZone(MDMedication.MedicationZone.RED));
		} else {
			while(selectedMeds.remove(med));
		}
	}

	/**
	 * This is the same list that was given as currentMeds, not a copy.
	 */
	public List<MDMedication> getSelectedMeds() {
		return selectedMeds;
	}
}
