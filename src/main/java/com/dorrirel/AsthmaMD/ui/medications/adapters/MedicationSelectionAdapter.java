/*
 * Builds one row per medication with checkboxes that record doses taken and writes each change
 * straight into the item's dosesTaken. An as-needed medication gets one checkbox that sets
 * dosesTaken to 1 or 0. A scheduled medication gets frequency checkboxes separated by frequency-1
 * DotViews. Checking box d sets dosesTaken to d+1, and unchecking it sets dosesTaken to d. Each
 * checkbox tag stores the item position and dose index, and per-medication maps keep the built
 * views, so one change can check the earlier boxes, clear the later ones and redraw the dots
 * between them.
 */
package com.dorrirel.AsthmaMD.ui.medications.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.ui.adapters.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.ui.medications.customViews.DotView;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicationSelectionAdapter extends AbstractTableAdapter<MDMedication> implements CompoundButton.OnCheckedChangeListener {
    /**
     * Holds the checkboxes from the latest getView for each scheduled medication; building a row
     * again replaces the entry, so later changes reach only the newest boxes.
     */
    private Map<MDMedication, List<CheckBox>> pillSelection;
    /**
     * Dot i sits between checkbox i and checkbox i+1, so a row with n boxes has n-1 dots.
     */
    private Map<MDMedication, List<DotView>> pillDots;
    /**
     * Stays true while propagateCheckboxValue changes boxes in code, so onCheckedChanged ignores
     * those changes instead of running again.
     */
    private boolean propagated;

    public MedicationSelectionAdapter(LayoutInflater inflater, ViewGroup container, int tableId, List<MDMedication> medications) {
        super(inflater, container, tableId, medications);
        this.pillSelection = new HashMap<>();
        this.pillDots = new HashMap<>();
    }

    /**
     * As-needed medications get a fixed label; scheduled ones get the label followed by the
     * prescription text.
     */
    private static String medicationSubtitle(MDMedication medication) {
        return medication.takenAsNeededSet ?
                Lang.localizedStringForKey("If taken as needed") :
                Lang.localizedStringForKey("If on schedule:") + " " + medication.prescriptionString();
    }

    @Override
    public View getView(int position) {
        View rowView = inflater.inflate(R.layout.medication_selection_tablerow, tableLayout, false);
        rowView.setClickable(true);

        MDMedication medication = items.get(position);
        rowView.setTag(medication);
        if (clickListener != null)
            rowView.setOnClickListener(clickListener);

        TextView medicationTitle = (TextView) rowView.findViewById(R.id.medication_selection_table_title);
        medicationTitle.setText(medication.name);

        TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.medication_selection_table_subtitle);
        medicationSubtitle.setText(medicationSubtitle(medication));

        ViewGroup checkboxes = (ViewGroup) rowView.findViewById(R.id.medication_selection_checkboxes);
        // An as-needed row has one checkbox and no dots.
        if (medication.takenAsNeededSet) {
            CheckBox cb = tanCheckboxForMedication(medication, position);
            checkboxes.addView(cb);
        } else {
            List<CheckBox> cbList = checkboxListForMedication(medication, position);
            List<DotView> dvList = dotListForMedication(medication);
            // Adds children in the order box0, dot0, box1, dot1 and so on, ending with the last
            // box; for example, frequency 3 gives 3 boxes and 2 dots.
            for (int i = 0; i < cbList.size(); i++) {
                CheckBox cb = cbList.get(i);
                checkboxes.addView(cb);

                // With frequency 1 there are no dots, so this block is skipped.
                if (dvList.size() > 0) {
                    boolean value = cb.isChecked();
                    // Box i sets dot i as started and dot i-1 as completed; the first box has no
                    // dot before it, and the last box (i equal to the dot count) has none after
                    // it. For example, with frequency 3 and dosesTaken 2, dot0 is started and
                    // completed, and dot1 is started but not completed.
                    if (i == 0) dvList.get(i).setStarted(value);
                    else if (i == (dvList.size())) dvList.get(i - 1).setCompleted(value);
                    else {
                        dvList.get(i).setStarted(value);
                        dvList.get(i - 1).setCompleted(value);
                    }

                    // Adds a dot after every box except the last.
                    if (i < dvList.size()) checkboxes.addView(dvList.get(i));
                }
            }
        }

        return rowView;
    }

    private List<CheckBox> checkboxListForMedication(MDMedication med, int medIndex) {
        List<CheckBox> result = new ArrayList<>();
        // Box i starts checked when i < dosesTaken, so dosesTaken 2 of 3 checks boxes 0 and 1.
        // Checked state comes from the model, not from saved view state.
        for (int i = 0; i < med.frequency; i++) {
            CheckBox cb = new CheckBox(tableLayout.getContext());
            cb.setSaveEnabled(false);
            cb.setChecked(i < med.dosesTaken);
            cb.setOnCheckedChangeListener(this);
            // A tag of the form "position:dose", such as "2:1" for the second box of the third
            // item, is parsed back in onCheckedChanged.
            cb.setTag(medIndex + ":" + i);
            cb.setButtonDrawable(R.drawable.medication_checkbox_selector);
            result.add(cb);
        }

        this.pillSelection.put(med, result);
        return result;
    }

    private List<DotView> dotListForMedication(MDMedication med) {
        List<DotView> result = new ArrayList<>();
        for (int i = 0; i < (med.frequency - 1); i++) {
            DotView dv = new DotView(tableLayout.getContext(), 30, 20);
            result.add(dv);
        }

        this.pillDots.put(med, result);
        return result;
    }

    /**
     * The "tan:" prefix marks the as-needed box, so onCheckedChanged can tell it from
     * "position:dose" tags, whose first part is a number.
     */
    private CheckBox tanCheckboxForMedication(MDMedication med, int medIndex) {
        CheckBox cb = new CheckBox(tableLayout.getContext());
        cb.setSaveEnabled(false);
        // Any dose above zero shows as checked.
        cb.setChecked(med.dosesTaken > 0);
        cb.setOnCheckedChangeListener(this);
        cb.setTag("tan:" + medIndex);
        cb.setButtonDrawable(R.drawable.medication_checkbox_selector);

        return cb;
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        if (!propagated) {
            // The first part is either "tan" or the item position.
            String[] parts = cb.getTag().toString().split("\\:");
            if (parts[0].equals("tan")) {
                int tanIndex = Integer.parseInt(parts[1]);
                MDMedication med = items.get(tanIndex);
                med.dosesTaken = checked ? 1 : 0;
            } else {
                int medIndex = Integer.parseInt(parts[0]);
                MDMedication med = items.get(medIndex);
                int d = Integer.parseInt(parts[1]);
                // For example, checking box 1 gives dosesTaken 2, and unchecking box 1 gives 1, so
                // box 0 still counts.
                med.dosesTaken = checked ? d + 1 : d;
                updateDots(d, med, checked);
                propagateCheckboxValue(med, d, checked);
            }
        }
    }

    /**
     * The flag is set first so that each setChecked here returns through onCheckedChanged without
     * changing dosesTaken again. For example, with frequency 4 and no boxes checked, checking box
     * 2 also checks boxes 0 and 1 and clears box 3, which leaves dosesTaken at 3.
     */
    private void propagateCheckboxValue(MDMedication med, int index, boolean checked) {
        this.propagated = true;
        List<CheckBox> checkBoxes = pillSelection.get(med);
        if (checked) {
            for (int i = 0; i < index; i++) {
                checkBoxes.get(i).setChecked(true);
                updateDots(i, med, true);
            }
        }

        // Runs for both checking and unchecking, because every box after the changed one must end
        // up cleared.
        for (int i = index + 1; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(false);
            updateDots(i, med, false);
        }

        // Cleared at the end so that the user's next tap is handled again.
        this.propagated = false;
    }

    /**
     * Uses the same dot layout as getView: index 0 touches only dot0, and the last index, equal to
     * the dot count, touches only the dot before it.
     */
    private void updateDots(int index, MDMedication med, boolean value) {
        List<DotView> dots = pillDots.get(med);
        if (dots.size() > 0) {
            if (index == 0) dots.get(index).setStarted(value);
            else if (index == (dots.size())) dots.get(index - 1).setCompleted(value);
            else {
                dots.get(index).setStarted(value);
                dots.get(index - 1).setCompleted(value);
            }
        }
    }
}
