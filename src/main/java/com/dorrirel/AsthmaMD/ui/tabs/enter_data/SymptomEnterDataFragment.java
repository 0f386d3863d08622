/*
 * Shows three tappable symptom lists, headed WELL, WORSE and CRITICAL, and places a checkmark on
 * each symptom in the current selection. Each tap toggles that symptom in symptomsValue. Adding
 * the first green symptom clears the first four yellow ones, and adding any of those four clears
 * the first green one; both the list and the checkmarks are updated. The selection is written to
 * the record editor only in onPause. Cancelling swaps in the copy taken when the screen opened,
 * then lets the superclass handle the cancel. Both lists survive recreation through the
 * saved-state bundle.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDSymptoms;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;

public class SymptomEnterDataFragment extends EnterDataPickerFragment implements View.OnClickListener {

    /**
     * Used both as the argument key read by getData and as the saved-state key for the working
     * selection.
     */
    protected static final String CURRENT_SYMPTOMS = "CURRENT_SYMPTOMS";
    private static final String OLD_SYMPTOMS = "OLD_SYMPTOMS";
    /**
     * The working selection, toggled by onClick and processAddedSymptom; after getData it is never
     * null.
     */
    protected ArrayList<String> symptomsValue;
    /**
     * The selection the screen opened with. It is held as a separate list so that taps do not
     * alter it, and onCancelled falls back to it.
     */
    private ArrayList<String> oldValue;
    /**
     * Kept so that processAddedSymptom can find the green and yellow tables long after
     * onCreateView has returned.
     */
    private View rootView;

    /**
     * Compares the symptom by equals against the final element; the result is used to hide the
     * separator under the last row. An empty array would throw, because the index becomes -1.
     */
    private static boolean isLast(Object symptom, Object[] symptoms) {
        return symptom.equals(symptoms[symptoms.length - 1]);
    }

    public static SymptomEnterDataFragment getInstance(ArrayList<String> symptoms) {
        SymptomEnterDataFragment fragment = new SymptomEnterDataFragment();

        Bundle args = new Bundle();
        args.putStringArrayList(CURRENT_SYMPTOMS, symptoms);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pick_symptoms, container, false);

        // getData must run before the rows are built, because each row's initial checkmark is
        // taken from symptomsValue.
        getData(savedInstanceState);

        TextView greenTitle = (TextView) rootView.findViewById(R.id.green_symptoms_title);
        greenTitle.setText(Lang.localizedStringForKey("WELL"));

        TextView yellowTitle = (TextView) rootView.findViewById(R.id.yellow_symptoms_title);
        yellowTitle.setText(Lang.localizedStringForKey("WORSE"));

        TextView redTitle = (TextView) rootView.findViewById(R.id.red_symptoms_title);
        redTitle.setText(Lang.localizedStringForKey("CRITICAL"));

        TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.green_symptoms_table_layout);
        // Each row is tagged with its untranslated symptom string and only its title is localized,
        // so onClick puts these keys, not the displayed text, into the selection. Rows are added
        // in array order, so child i of the table matches element i of the array, and
        // processAddedSymptom relies on this.
        for (String symptom : MDSymptoms.GREEN_SYMPTOMS) {
            View tableRow = inflater.inflate(R.layout.pick_symptoms_tablerow, container, false);
            tableRow.setClickable(true);
            tableRow.setTag(symptom);
            tableRow.setOnClickListener(this);

            TextView symptomTitle = (TextView) tableRow.findViewById(R.id.symptom_table_symptom_description);
            symptomTitle.setText(Lang.localizedStringForKey(symptom));

            if (symptomsValue.contains(symptom)) {
                tableRow.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
            } else {
                tableRow.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
            }

            // Hides the separator under the last row of this table.
            if (isLast(symptom, MDSymptoms.GREEN_SYMPTOMS)) {
                tableRow.findViewById(R.id.symptom_separator).setVisibility(View.INVISIBLE);
            }

            tableLayout.addView(tableRow);
        }

        tableLayout = (TableLayout) rootView.findViewById(R.id.yellow_symptoms_table_layout);
        // Same row building as for the green table, using the yellow list.
        for (String symptom : MDSymptoms.YELLOW_SYMPTOMS) {
            View tableRow = inflater.inflate(R.layout.pick_symptoms_tablerow, container, false);
            tableRow.setClickable(true);
            tableRow.setTag(symptom);
            tableRow.setOnClickListener(this);

            TextView symptomTitle = (TextView) tableRow.findViewById(R.id.symptom_table_symptom_description);
            symptomTitle.setText(Lang.localizedStringForKey(symptom));

            if (symptomsValue.contains(symptom)) {
                tableRow.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
            } else {
                tableRow.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
            }

            if (isLast(symptom, MDSymptoms.YELLOW_SYMPTOMS)) {
                tableRow.findViewById(R.id.symptom_separator).setVisibility(View.INVISIBLE);
            }

            tableLayout.addView(tableRow);
        }

        tableLayout = (TableLayout) rootView.findViewById(R.id.red_symptoms_table_layout);
        // Same row building again, using the red list.
        for (String symptom : MDSymptoms.RED_SYMPTOMS) {
            View tableRow = inflater.inflate(R.layout.pick_symptoms_tablerow, container, false);
            tableRow.setClickable(true);
            tableRow.setTag(symptom);
            tableRow.setOnClickListener(this);

            TextView symptomTitle = (TextView) tableRow.findViewById(R.id.symptom_table_symptom_description);
            symptomTitle.setText(Lang.localizedStringForKey(symptom));

            if (symptomsValue.contains(symptom)) {
                tableRow.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
            } else {
                tableRow.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
            }

            if (isLast(symptom, MDSymptoms.RED_SYMPTOMS)) {
                tableRow.findViewById(R.id.symptom_separator).setVisibility(View.INVISIBLE);
            }

            tableLayout.addView(tableRow);
        }

        return rootView;
    }

    /**
     * Either source may yield null lists, and each is replaced with an empty one so that later
     * contains, add and remove calls need no null checks. On first creation oldValue is a new
     * ArrayList copy, so toggling symptomsValue leaves the starting selection intact.
     */
    private void getData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            oldValue = savedInstanceState.getStringArrayList(OLD_SYMPTOMS);
            symptomsValue = savedInstanceState.getStringArrayList(CURRENT_SYMPTOMS);
            if (oldValue == null) {
                oldValue = new ArrayList<>();
            }
            if (symptomsValue == null) {
                symptomsValue = new ArrayList<>();
            }
        } else {
            symptomsValue = getArguments().getStringArrayList(CURRENT_SYMPTOMS);
            if (symptomsValue != null) {
                oldValue = new ArrayList<>(symptomsValue);
            } else {
                symptomsValue = new ArrayList<>();
                oldValue = new ArrayList<>();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(CURRENT_SYMPTOMS, symptomsValue);
        outState.putStringArrayList(OLD_SYMPTOMS, oldValue);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCancelled() {
        // From here on both fields point to the same list. The restored selection reaches the
        // editor when onPause calls updateRecords.
        symptomsValue = oldValue;
        super.onCancelled();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("SYMPTOMS_ENTER_DATA_SCREEN");
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is the only place the selection is written to the editor, and it happens on every
        // pause even if nothing changed.
        updateRecords();
    }

    protected void updateRecords() {
        recordEditor.setSymptoms(symptomsValue);
    }

    @Override
    public void onClick(View v) {
        // The superclass sees every click first; only views whose id is symptom_cell toggle a
        // symptom.
        super.onClick(v);
        if (v.getId() == R.id.symptom_cell) {
            String symptom = v.getTag().toString();
            if (symptomsValue.contains(symptom)) {
                symptomsValue.remove(symptom);
                v.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
            } else {
                symptomsValue.add(symptom);
                // The exclusion rule runs only when a symptom is added. Removing a symptom never
                // brings back one that was cleared earlier.
                processAddedSymptom(symptom);
                v.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
            }
        }
    }

    // The first green symptom and the first four yellow symptoms exclude each other
    private void processAddedSymptom(String symptom) {
        // Requires at least four yellow symptoms, and yellow table children in the same order as
        // YELLOW_SYMPTOMS.
        if (symptom.equals(MDSymptoms.GREEN_SYMPTOMS[0])) {
            TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.yellow_symptoms_table_layout);
            for (int i = 0; i < 4; i++) {
                String yellowSymptom = MDSymptoms.YELLOW_SYMPTOMS[i];
                // Removing a yellow symptom that is not selected leaves the list unchanged, so all
                // four can be cleared without checking first.
                symptomsValue.remove(yellowSymptom);
                View row = tableLayout.getChildAt(i);
                row.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
            }
        } else {
            // This branch runs for any other added symptom, red ones included, but only the first
            // four yellow symptoms cause a change.
            TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.green_symptoms_table_layout);
            View row = tableLayout.getChildAt(0);
            // For example, tapping YELLOW_SYMPTOMS[2] removes GREEN_SYMPTOMS[0] and hides the
            // checkmark on green row 0, while tapping a red symptom matches none of the four and
            // changes nothing.
            for (int i = 0; i < 4; i++) {
                String yellowSymptom = MDSymptoms.YELLOW_SYMPTOMS[i];
                if (symptom.equals(yellowSymptom)) {
                    symptomsValue.remove(MDSymptoms.GREEN_SYMPTOMS[0]);
                    row.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Symptoms"));
    }

}
