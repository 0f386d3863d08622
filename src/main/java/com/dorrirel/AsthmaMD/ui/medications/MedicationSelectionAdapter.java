/*
 * Builds one table row per medication and writes checkbox changes back into that medication's
 * dosesTaken. As-needed medications get a single checkbox; scheduled ones get a row of dose
 * checkboxes with a dot view between each pair. Each checkbox tag holds the medication's index in
 * items, plus the dose index for scheduled boxes, so onCheckedChanged can find the medication
 * again. The checkbox and dot lists are kept in maps keyed by medication, so one change can be
 * pushed to the sibling boxes and dots. The propagated flag mutes the listener while the adapter
 * changes those siblings itself.
 */
package com.dorrirel.AsthmaMD.ui.medications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.ui.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicationSelectionAdapter extends AbstractTableAdapter<MDMedication>
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Filled when a scheduled row is built, and replaced for that medication each time the row is
     * rebuilt.
     */
    private Map<MDMedication, List<CheckBox>> pillSelection = new HashMap<MDMedication, List<CheckBox>>();
    private Map<MDMedication, List<DotView>> pillDots = new HashMap<MDMedication, List<DotView>>();
    /**
     * True only inside propagateCheckboxValue.
     */
    private boolean propagated;

    public MedicationSelectionAdapter(LayoutInflater inflater, ViewGroup container, int tableId,
            List<MDMedication> medications) {
        super(inflater, container, tableId, medications);
    }

    @Override
    public View getView(int position) {
        View rowView = inflater.inflate(R.layout.medication_selection_tablerow, tableLayout, false);
        rowView.setClickable(true);
        MDMedication medication = items.get(position);
        rowView.setTag(medication);
        if (clickListener != null) {
            rowView.setOnClickListener(clickListener);
        }
        TextView medicationTitle = (TextView) rowView.findViewById(R.id.medication_selection_table_title);
        medicationTitle.setText(medication.name);
        TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.medication_selection_table_subtitle);
        medicationSubtitle.setText(medicationSubtitle(medication));

        ViewGroup checkboxes = (ViewGroup) rowView.findViewById(R.id.medication_selection_checkboxes);
        if (medication.takenAsNeededSet) {
            CheckBox cb = tanCheckboxForMedication(medication);
            checkboxes.addView(cb);
        } else {
            List<CheckBox> cbList = checkboxListForMedication(medication);
            List<DotView> dvList = dotListForMedication(medication);
            for (int i = 0; i < cbList.size(); i++) {
                CheckBox cb = cbList.get(i);
                checkboxes.addView(cb);
                // Dots sit between checkboxes: with frequency 3 there are boxes 0 to 2 and a dot
                // after boxes 0 and 1 (i <= 1). The size check covers frequency 1, which has no
                // dots.
                if (dvList.size() > 0 && i <= cbList.size() - 2) {
                    DotView dv = dvList.get(i);
                    checkboxes.addView(dv);
                }
            }
        }
        return rowView;
    }

    private static String medicationSubtitle(MDMedication medication) {
        return medication.takenAsNeededSet ? Lang.localizedStringForKey("If taken as needed") : Lang
                .localizedStringForKey("If on schedule:") + " " + medication.prescriptionString();
    }

    private List<CheckBox> checkboxListForMedication(MDMedication med) {
        List<CheckBox> result = new ArrayList<CheckBox>();
        // The index comes from items.indexOf and goes into the tag, which onCheckedChanged reads
        // to look the medication up in items.
        int medIndex = items.indexOf(med);
        for (int i = 0; i < med.frequency; i++) {
            CheckBox cb = new CheckBox(tableLayout.getContext());
            // With saving off, the checked state comes only from dosesTaken and not from restored
            // view state.
            cb.setSaveEnabled(false);
            // The first dosesTaken boxes start checked: frequency 3 with dosesTaken 2 checks boxes
            // 0 and 1.
            cb.setChecked(i < med.dosesTaken);
            // The listener is attached after the initial setChecked, so setting up the row does
            // not write back into dosesTaken.
            cb.setOnCheckedChangeListener(this);
            cb.setTag(medIndex + ":" + i);
            cb.setButtonDrawable(R.drawable.medication_checkbox_selector);
            result.add(cb);
        }
        pillSelection.put(med, result);
        return result;
    }

    private List<DotView> dotListForMedication(MDMedication med) {
        List<DotView> result = new ArrayList<DotView>();
        // There is one dot fewer than doses, so frequency 0 or 1 gives no dots.
        for (int i = 0; i < med.frequency - 1; i++) {
            DotView dv = new DotView(tableLayout.getContext(), 30, 20);
            result.add(dv);
        }
        // The list must be in the map before the loop below, because updateDots reads it from
        // pillDots.
        pillDots.put(med, result);
        // Replays each taken dose to light the dots: dosesTaken 2 calls updateDots for indexes 0
        // and 1.
        for (int i = 0; i < med.frequency && i < med.dosesTaken; i++) {
            updateDots(i, med, true);
        }
        return result;
    }

    private CheckBox tanCheckboxForMedication(MDMedication med) {
        int medIndex = items.indexOf(med);
        CheckBox cb = new CheckBox(tableLayout.getContext());
        cb.setSaveEnabled(false);
        cb.setChecked(med.dosesTaken > 0);
        cb.setOnCheckedChangeListener(this);
        cb.setTag("tan:" + medIndex);
        cb.setButtonDrawable(R.drawable.medication_checkbox_selector);
        return cb;
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        if (!propagated) {
            String tag = cb.getTag().toString();
            String[] parts = tag.split("\\:");
            if (parts[0].equals("tan")) {
                int medIndex = Integer.parseInt(parts[1]);
                MDMedication med = items.get(medIndex);
                med.dosesTaken = checked ? 1 : 0;
            } else {
                int medIndex = Integer.parseInt(parts[0]);
                MDMedication med = items.get(medIndex);
                int d = Integer.parseInt(parts[1]);
                // Checking box d means d + 1 doses are taken; unchecking it leaves d, counting the
                // boxes before it. For example, unchecking box 2 sets dosesTaken to 2.
                med.dosesTaken = checked ? (d + 1) : d;
                updateDots(d, med, checked);
                propagateCheckboxValue(med, d, checked);
            }
        }
    }

    /**
     * Keeps the checked boxes contiguous from the start. Checking box 2 also checks boxes 0 and 1,
     * and every box after the index is cleared either way. The flag stops these setChecked calls
     * from re-entering onCheckedChanged.
     */
    private void propagateCheckboxValue(MDMedication med, int index, boolean checked) {
        propagated = true;
        List<CheckBox> checkBoxes = pillSelection.get(med);
        if (checked) {
            for (int i = 0; i < index; i++) {
                checkBoxes.get(i).setChecked(true);
                updateDots(i, med, true);
            }
        }
        for (int i = index + 1; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(false);
            updateDots(i, med, false);
        }
        propagated = false;
    }

    /**
     * Dot k sits between boxes k and k+1. A box at index k sets started on dot k and completed on
     * dot k-1. The first box has no left dot and the last box (index == dots.size()) has no right
     * dot, so with frequency 3, box 2 only sets dots[1].completed.
     */
    private void updateDots(int index, MDMedication med, boolean value) {
        List<DotView> dots = pillDots.get(med);
        if (dots.size() > 0) {
            if (index == 0) {
                dots.get(index).setStarted(value);
            } else if (index == dots.size()) {
                dots.get(index - 1).setCompleted(value);
            } else {
                dots.get(index).setStarted(value);
                dots.get(index - 1).setCompleted(value);
            }
        }
    }

}
