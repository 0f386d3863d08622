/*
 * Builds one table row per MDMedication for AbstractTableAdapter, showing the name and generic
 * name. A row counts as added when a medication with the same name is already in the user's list.
 * Rows that aren't added get an arrow and the shared clickListener. Added rows show an "Added"
 * label, or, in edit mode, Edit and Delete buttons. Clicks on those buttons come back through
 * onClick and go to the MedicationListListener with the row index. setEditMode only stores the
 * flag, so rows change only when the table is rebuilt afterward.
 */
package com.dorrirel.AsthmaMD.ui.medications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.AbstractTableAdapter;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.List;

public class MedicationListAdapter extends AbstractTableAdapter<MDMedication> implements View.OnClickListener {

    public interface MedicationListListener {
        /**
         * Both callbacks receive the adapter itself, so one listener can serve several adapters
         * and tell them apart. position is an index into this adapter's items.
         */
        void editMedication(MedicationListAdapter obj, int position);
        void deleteMedication(MedicationListAdapter obj, int position);
    }

    private MedicationListListener listListener;
    private boolean editMode;

    public MedicationListAdapter(LayoutInflater inflater, ViewGroup tableContainer, int tableId, List<MDMedication> items) {
        super(inflater, tableContainer, tableId, items);
    }

    public void setMedicationListListener(MedicationListListener listener) {
        this.listListener = listener;
    }

    @Override
    public View getView(int index) {
        // 1 Inflate the row
        View view = inflater.inflate(R.layout.medication_list_tablerow, tableLayout, false);
        view.setClickable(true);

        // 2 Get the corresponding medication
        MDMedication med = items.get(index);
        // The tag carries the medication, so a row click handler can read back which medication
        // was tapped.
        view.setTag(med);

        // 3  Display medication name
        TextView titleTextView = (TextView) view.findViewById(R.id.medication_list_table_title);
        titleTextView.setText(med.name);

        // 4 Display generic medication name
        TextView subtitleTextView = (TextView) view.findViewById(R.id.medication_list_table_subtitle);
        subtitleTextView.setText(med.genericName);

        // 5 Display arrow
        ImageView imageView = (ImageView) view.findViewById(R.id.medication_list_arrow);

        ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.medication_list_mode_switcher);
        TextView addedView = (TextView) view.findViewById(R.id.medication_list_added);
        addedView.setText(Lang.localizedStringForKey("Added"));
        // Added rows never get the row click listener, so only medications that aren't added open
        // from a tap on the row.
        if (isMedAdded(med)) {
            // This medication has been added!
            imageView.setVisibility(View.GONE);

            if (editMode) {
                // in edit mode: show column for editing/deleting
                switcher.showNext();

                // Set up the Edit button
                TextView editBtn = (TextView) view.findViewById(R.id.medication_list_edit);
                editBtn.setText(Lang.localizedStringForKey("Edit"));
                // onClick reads this index tag to tell the listener which row's button was
                // pressed.
                editBtn.setTag(Integer.valueOf(index));
                editBtn.setClickable(true);
                editBtn.setOnClickListener(this);

                // Set up the Delete button
                TextView deleteBtn = (TextView) view.findViewById(R.id.medication_list_delete);
                deleteBtn.setText(Lang.localizedStringForKey("Delete"));
                deleteBtn.setClickable(true);
                deleteBtn.setTag(Integer.valueOf(index));
                deleteBtn.setOnClickListener(this);
            } else {
                // normal mode, shown "Added" label
                addedView.setVisibility(View.VISIBLE);
            }
        } else {
            // This medication has not been added
            addedView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            if (clickListener != null) {
                // The click listener is attached only when one has been set, so a row tapped
                // without a listener does nothing.
                view.setOnClickListener(clickListener);
            }
        }

        // 6 Hide separator for last row
        if (index == items.size() - 1) {
            View separator = view.findViewById(R.id.medication_separator);
            separator.setVisibility(View.INVISIBLE);
        }

        // 7 Return the view
        return view;
    }

    private boolean isMedAdded(MDMedication med) {
        boolean isMedAdded = false;

        // Matching uses exact name equality, so a catalog entry counts as added when any user
        // medication has the same name. The scan is linear and runs for every row built.
        MDModel model = MDModel.getInstance(inflater.getContext());
        for (MDMedication userMed : model.user.medications) {
            if (med.name.equals(userMed.name)) {
                isMedAdded = true;
                break;
            }
        }

        return isMedAdded;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public void onClick(View v) {
        int tag;

        // Dispatches on view id, so only the Edit and Delete buttons reach the listener. Their
        // clicks are ignored when no listener has been set.
        switch (v.getId()) {
            case R.id.medication_list_edit:
                if (this.listListener != null) {
                    tag = (Integer) v.getTag();
                    this.listListener.editMedication(this, tag);
                }
                break;
            case R.id.medication_list_delete:
                if (this.listListener != null) {
                    tag = (Integer) v.getTag();
                    this.listListener.deleteMedication(this, tag);
                }
                break;
            default:
                break;
        }
    }
}
