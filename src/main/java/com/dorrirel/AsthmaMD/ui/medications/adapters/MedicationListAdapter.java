/*
 * Builds one table row per medication and marks a medication as added when its name matches one in
 * the current user's medication list. Rows for medications not yet added show an arrow and use the
 * shared row click listener. Rows for added medications show an "Added" label or, in edit mode,
 * edit and delete actions that pass the row position to a MedicationListListener. Each row reads
 * the edit-mode flag when it is built, so a call to setEditMode changes only rows built after it.
 * The last row hides its separator.
 */
package com.dorrirel.AsthmaMD.ui.medications.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.adapters.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.ui.medications.interfaces.MedicationListListener;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.List;

public class MedicationListAdapter extends AbstractTableAdapter<MDMedication> implements View.OnClickListener {
    private boolean editMode;
    /**
     * Optional; while it is null, edit and delete taps do nothing.
     */
    private MedicationListListener listListener;

    public MedicationListAdapter(LayoutInflater inflater, ViewGroup container, int tableId, List<MDMedication> medications) {
        super(inflater, container, tableId, medications);
    }

    public void setMedicationListListener(MedicationListListener listListener) {
        this.listListener = listListener;
    }

    @Override
    public View getView(int position) {
        // A new row is inflated on each call; tableLayout only provides layout params, so the
        // caller must add the row itself.
        View rowView = inflater.inflate(R.layout.medication_list_tablerow, tableLayout, false);
        rowView.setClickable(true);

        MDMedication medication = items.get(position);
        // The tag lets a click listener on this row read which medication it shows.
        rowView.setTag(medication);
        TextView medicationTitle = (TextView) rowView.findViewById(R.id.medication_list_table_title);
        medicationTitle.setText(medication.name);
        TextView medicationSubtitle = (TextView) rowView.findViewById(R.id.medication_list_table_subtitle);
        medicationSubtitle.setText(medication.genericName);
        ImageView arrow = (ImageView) rowView.findViewById(R.id.medication_list_arrow);
        ViewSwitcher switcher = (ViewSwitcher) rowView.findViewById(R.id.medication_list_mode_switcher);

        TextView added = (TextView) rowView.findViewById(R.id.medication_list_added);
        added.setText(Lang.localizedStringForKey("Added"));
        // Matching is by name only, so a medication with the same name counts as added even if its
        // other fields differ.
        if (isMedAdded(medication)) {
            arrow.setVisibility(View.GONE);
            if (editMode) {
                // show edit/delete switcher
                switcher.showNext();

                TextView edit = (TextView) rowView.findViewById(R.id.medication_list_edit);
                edit.setText(Lang.localizedStringForKey("Edit"));
                // onClick reads this position back as an Integer and passes it to the listener as
                // an index into items.
                edit.setTag(position);
                edit.setClickable(true);
                edit.setOnClickListener(this);
                TextView delete = (TextView) rowView.findViewById(R.id.medication_list_delete);
                delete.setText(Lang.localizedStringForKey("Delete"));
                delete.setClickable(true);
                delete.setTag(position);
                delete.setOnClickListener(this);
            } else {
                added.setVisibility(View.VISIBLE);
            }
        } else {
            added.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
            // Only medications not yet added get the row click listener, so tapping an added row
            // never calls clickListener.
            if (clickListener != null)
                rowView.setOnClickListener(clickListener);
        }

        // INVISIBLE hides the last separator but keeps its space, so the last row has the same
        // height as the others.
        if (position == items.size() - 1) {
            View separator = rowView.findViewById(R.id.medication_separator);
            separator.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Reads the model singleton on each call and scans the user's medications in order, returning
     * at the first name match.
     */
    private boolean isMedAdded(MDMedication med) {
        MDModel model = MDModel.getInstance(inflater.getContext());
        for (MDMedication userMed : model.user.medications) {
            if (med.name.equals(userMed.name))
                return true;
        }

        return false;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public void onClick(View v) {
        // Views other than the edit and delete buttons are ignored; the tag set in getView is
        // unboxed as the item position.
        switch (v.getId()) {
            case R.id.medication_list_edit:
                if (listListener != null)
                    listListener.editMedication(this, (Integer) v.getTag());
                break;
            case R.id.medication_list_delete:
                if (listListener != null)
                    listListener.deleteMedication(this, (Integer) v.getTag());
                break;
        }
    }
}
