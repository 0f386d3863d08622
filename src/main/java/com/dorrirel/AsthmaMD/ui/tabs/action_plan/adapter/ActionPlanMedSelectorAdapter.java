/*
 * Lists medications with checkboxes and tracks selectedMeds, which starts as copies of the
 * caller's current selection and changes as boxes are ticked. Each checkbox carries its
 * MDMedication as its tag, so onCheckedChanged knows which item changed. Ticking adds a copy for
 * each of the green, yellow and red zones, and unticking removes one matching entry per zone.
 * getSelectedMeds returns the live list.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.ui.adapters.AbstractTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActionPlanMedSelectorAdapter extends AbstractTableAdapter<MDMedication>
        implements CompoundButton.OnCheckedChangeListener {
    private ArrayList<MDMedication> selectedMeds = new ArrayList<MDMedication>();

    public ActionPlanMedSelectorAdapter(LayoutInflater inflater, ViewGroup container, int tableId, List<MDMedication> items, ArrayList<MDMedication> currentMeds) {
        super(inflater, container, tableId, items);
        // selectedMeds is a separate list from currentMeds, so adding or removing entries here
        // never changes currentMeds itself.
        for (MDMedication med : currentMeds) {
            selectedMeds.add(med.copy());
        }
    }

    @Override
	public View getView(int position) {
		View rowView = inflater.inflate(R.layout.action_plan_med_selector_tablerow, tableLayout, false);

        rowView.setClickable(true);

        MDMedication medication = items.get(position);

		TextView medicationTitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_title);
		medicationTitle.setText(medication.name);
        TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.med_selector_tablerow_subtitle);
        medicationSubtitle.setText(medication.genericName);

        CheckBox cb = (CheckBox) rowView.findViewById(R.id.med_selector_checkbox);
        cb.setTag(medication);

        // Whether a row starts ticked depends on MDMedication.equals matching the item against a
        // stored entry.
        if (selectedMeds.contains(medication))
        {
            cb.setChecked(true);
        }

        // The listener is attached after the initial state is set, so pre-ticking a row does not
        // add its zone copies again.
        cb.setOnCheckedChangeListener(this);
        cb.setSaveEnabled(false);

        if (clickListener != null) {
            rowView.setOnClickListener( clickListener );
        }

        // Only the final row hides its separator.
        if ( position == items.size() - 1 ) {
            View separator = rowView.findViewById( R.id.medication_separator );
            separator.setVisibility( View.INVISIBLE );
        }

		return rowView;
	}

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        MDMedication med  = (MDMedication)cb.getTag();
        medicationChecked(med, checked);
    }

    private void medicationChecked(MDMedication med, boolean checked)
    {
        if (checked)
        {
            selectedMeds.add(med.copyForZone(MedicationZone.GREEN));
            selectedMeds.add(med.copyForZone(MedicationZone.YELLOW));
            selectedMeds.add(med.copyForZone(MedicationZone.RED));
        }
        else
        {
            // remove finds entries by equals, so each call deletes the first stored entry equal to
            // that zone copy, if there is one.
            selectedMeds.remove(med.copyForZone(MedicationZone.GREEN));
            selectedMeds.remove(med.copyForZone(MedicationZone.YELLOW));
            selectedMeds.remove(med.copyForZone(MedicationZone.RED));
        }
    }

    public ArrayList<MDMedication> getSelectedMeds() {
        return selectedMeds;
    }
}
