/*
 * Builds the diary list, where each list item is one day's records stacked under a date header.
 * getView inflates a day layout and, for each record in order, inflates a row, fills its severity
 * label, summary, time and the optional readings, symptoms, triggers, medications and notes, then
 * appends it to the day's records container. The first record of a day also sets the header date
 * and hides its own divider. Tapping a row's main info area hands that record to the edit
 * delegate.
 */
package com.dorrirel.AsthmaMD.ui;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.ui.fragments.DiaryChartFragment;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.List;

public class DiaryRecordsAdapter extends ArrayAdapter<List<MDRecord>> {
    /**
     * Called with the record whose main info area was tapped.
     */
    private final DiaryChartFragment.EditRecordDelegate editRecordDelegate;

    public DiaryRecordsAdapter(Context context, int resource, List<List<MDRecord>> objects, DiaryChartFragment.EditRecordDelegate editRecordDelegate) {
        super(context, resource, objects);
        this.editRecordDelegate = editRecordDelegate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<MDRecord> dayRecords = getItem(position);
        // Each call inflates a new day layout instead of reusing convertView, so all of a day's
        // rows are rebuilt whenever the item is shown again.
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dayLinearLayout = (LinearLayout) vi.inflate(R.layout.diary_day_records_layout, parent, false);
        // Any exception while filling is printed and reported to Crashlytics, and the partly
        // filled layout is still returned so the list keeps rendering.
        try {
            setupDayRecordsLayout(dayLinearLayout, dayRecords);
        } catch(Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        return dayLinearLayout;
    }

    private void setupDayRecordsLayout(LinearLayout dayRecordsLayout, List<MDRecord> dayRecords) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An empty day adds no rows and leaves the date header unset, because only the first
        // record writes it.
        for(int i = 0; i < dayRecords.size(); i++) {
            final MDRecord currentRecord = dayRecords.get(i);
            ViewGroup recordLayout = (ViewGroup) vi.inflate(R.layout.record_list_view_item, dayRecordsLayout, false);
            // For example, three records give one header from the first record's date and three
            // rows, with dividers shown only above the second and third.
            if(i == 0) {
                setupDayLayoutForFirstRecord(dayRecordsLayout, recordLayout, currentRecord);
            } else {
                setupDayLayout(dayRecordsLayout, recordLayout, currentRecord);
            }
        }
    }

    private void setupDayLayoutForFirstRecord(LinearLayout dayRecordsLayout, ViewGroup recordLayout, MDRecord currentRecord) {
        View mainRecDivider = recordLayout.findViewById(R.id.mainRecDivider);
        mainRecDivider.setVisibility(View.GONE);

        TextView dateHeader = (TextView) dayRecordsLayout.findViewById(R.id.dateHeader);
        dateHeader.setText(Utils.formatDateWithoutTime(currentRecord.date));

        setupDayLayout(dayRecordsLayout, recordLayout, currentRecord);
    }

    private void setupDayLayout(ViewGroup dayRecordsLayout, ViewGroup recordLayout, MDRecord currentRecord) {
        setupLayout(recordLayout, currentRecord);

        // Rows go into the inner recordsLayout rather than the day layout itself, so they stack
        // below the header in record order.
        ViewGroup layout = (ViewGroup) dayRecordsLayout.findViewById(R.id.recordsLayout);
        layout.addView(recordLayout);
    }

    /**
     * Each step finds and fills its own views within the row, so no step depends on another's
     * result.
     */
    private void setupLayout(ViewGroup recordLayout, MDRecord currentRecord) {
        setupColorIndicator(recordLayout, currentRecord);
        setupEditClick(recordLayout, currentRecord);
        setupDetailsData(recordLayout, currentRecord);
        setupTimeTextView(recordLayout, currentRecord);
        setupPeakFlow(recordLayout, currentRecord);
        setupOximetry(recordLayout, currentRecord);
        setupFev(recordLayout, currentRecord);
        setupSymptoms(recordLayout, currentRecord);
        setupTriggers(recordLayout, currentRecord);
        setupMedication(recordLayout, currentRecord);
        setupNotes(recordLayout, currentRecord);
    }

    private void setupNotes(ViewGroup recordLayout, MDRecord currentRecord) {
        ViewGroup enterDataNotes = (ViewGroup) recordLayout.findViewById(R.id.enter_data_notes);
        // Every optional section follows this pattern: when the record has the value, the label is
        // set from a localized key with a trailing colon and the value is shown; otherwise the
        // whole section is hidden.
        if (currentRecord.isSetNotes()) {
            TextView textView = (TextView) recordLayout.findViewById(R.id.enter_data_notes_description);
            textView.setText(Lang.localizedStringForKey("Notes") + ":");
            textView = (TextView) recordLayout.findViewById(R.id.enter_data_notes_value);
            textView.setText(String.valueOf(currentRecord.notes));
        } else {
            enterDataNotes.setVisibility(View.GONE);
        }
    }

    private void setupMedication(ViewGroup recordLayout, MDRecord currentRecord) {
        ViewGroup enterDataMedications = (ViewGroup) recordLayout.findViewById(R.id.enter_data_medications);
        // The record's checks and medication list use the application context held by AppClass
        // rather than the adapter's own context.
        if (currentRecord.isSetMedications(AppClass.applicationContext)) {
            TextView textView = (TextView) recordLayout.findViewById(R.id.enter_data_medications_description);
            textView.setText(Lang.localizedStringForKey("Medications") + ":");
            String medications = "";
            // Joins localized names with "; ", adding the separator only once text exists; for
            // example, names A and B give "A; B", and a single name gives just "A".
            for (MDMedication medication : currentRecord.changedMedications(AppClass.applicationContext)) {
                if (medications.length() > 0) {
                    medications += "; " + Lang.localizedStringForKey(medication.name);
                } else {
                    medications += Lang.localizedStringForKey(medication.name);
                }
            }
            textView = (TextView) recordLayout.findViewById(R.id.enter_data_medications_value);
            textView.setText(medications);
        } else {
            enterDataMedications.setVisibility(View.GONE);
        }
    }

    private void setupTriggers(ViewGroup recordLayout, MDRecord currentRecord) {
        ViewGroup enterDataTriggers = (ViewGroup) recordLayout.findViewById(R.id.enter_data_triggers);
        if (currentRecord.isSetTriggers()) {
            TextView textView = (TextView) recordLayout.findViewById(R.id.enter_data_triggers_description);
            textView.setText(Lang.localizedStringForKey("Triggers") + ":");
            textView = (TextView) recordLayout.findViewById(R.id.enter_data_triggers_value);
            // The shared helper turns the stored triggers into display text.
            textView.setText(Utils.getTriggersString(currentRecord.triggers));
        } else {
            enterDataTriggers.setVisibility(View.GONE);
        }
    }

    private void setupFev(ViewGroup recordLayout, MDRecord currentRecord) {
        ViewGroup enterDataFev = (ViewGroup) recordLayout.findViewById(R.id.enter_data_fev);
        if (currentRecord.isSetFev1()) {
            TextView textView = (TextView) recordLayout.findViewById(R.id.enter_data_fev_description);
            textView.setText(Lang.localizedStringForKey("FEV-1") + ":");
            textView = (TextView) recordLayout.findViewById(R.id.enter_data_fev_value);
            textView.setText(String.valueOf(currentRecord.fev1));
        } else {
            enterDataFev.setVisibility(View.GONE);
        }
    }

    private void setupOximetry(ViewGroup recordLayout, MDRecord currentRecord) {
        ViewGroup enterDataOximetry = (ViewGroup) recordLayout.findViewById(R.id.enter_data_oximetry);
        if (currentRecord.isSetOximetry()) {
            TextView textView = (TextView) recordLayout.findViewById(R.id.enter_data_oximetry_description);
            textView.setText(Lang.localizedStringForKey("Oximetry") + ":");
            textView = (TextView) recordLayout.findViewById(R.id.enter_data_oximetry_value);
            textView.setText(String.valueOf(currentRecord.oximetry));
        } else {
            enterDataOximetry.setVisibility(View.GONE);
        }
    }

    private void setupPeakFlow(ViewGroup recordLayout, MDRecord currentRecord) {
        ViewGroup enterDataPeakFlow = (ViewGroup) recordLayout.findViewById(R.id.enter_data_peak_flow);
        if (currentRecord.isSetPeakflow()) {
            TextView textView = (TextView) recordLayout.findViewById(R.id.enter_data_peak_flow_description);
            textView.setText(Lang.localizedStringForKey("Peak Flow") + ":");
            textView = (TextView) recordLayout.findViewById(R.id.enter_data_peak_flow_value);
            textView.setText(String.valueOf(currentRecord.peakFlow));
        } else {
            enterDataPeakFlow.setVisibility(View.GONE);
        }
    }

    private void setupTimeTextView(ViewGroup recordLayout, MDRecord currentRecord) {
        TextView timeTextView = (TextView) recordLayout.findViewById(R.id.timeTextView);
        // Shows only the time of day; the date appears once, in the day header.
        timeTextView.setText(Utils.getShortTimeForm(currentRecord.date));
    }

    private void setupDetailsData(ViewGroup recordLayout, MDRecord currentRecord) {
        TextView textView = (TextView) recordLayout.findViewById(R.id.recordDetailsTitle);
        // Title and value both come from the record's state-cell helpers, computed with the
        // application context.
        textView.setText(currentRecord.detailsForStateCell(AppClass.applicationContext));
        textView = (TextView) recordLayout.findViewById(R.id.detailsValue);
        textView.setText(currentRecord.valueForStateCell(AppClass.applicationContext));
    }

    private void setupEditClick(ViewGroup recordLayout, final MDRecord currentRecord) {
        ViewGroup infoLayout = (ViewGroup) recordLayout.findViewById(R.id.mainRecordInfo);
        // Only the mainRecordInfo area gets the listener, and the final currentRecord is captured,
        // so each row opens the record it shows.
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRecordDelegate.editRecord(currentRecord);
            }
        });
    }

    private void setupColorIndicator(ViewGroup recordLayout, MDRecord currentRecord) {
        TextView severityLabelView = (TextView) recordLayout.findViewById(R.id.severityLabel);
        severityLabelView.setText(currentRecord.textForStateCell(AppClass.applicationContext));
        // setBackground exists from API 16 (Jelly Bean); older devices use setBackgroundDrawable,
        // which sets the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            severityLabelView.setBackground(currentRecord.imageForStateCell(AppClass.applicationContext));
        } else {
            severityLabelView.setBackgroundDrawable(currentRecord.imageForStateCell(AppClass.applicationContext));
        }
    }

    private void setupSymptoms(ViewGroup recordLayout, MDRecord currentRecord) {
        ViewGroup enterDataSymptoms = (ViewGroup) recordLayout.findViewById(R.id.enter_data_symptoms);
        if (currentRecord.isSetSymptoms()) {
            TextView textView = (TextView) recordLayout.findViewById(R.id.enter_data_symptoms_description);
            textView.setText(Lang.localizedStringForKey("Symptoms") + ":");
            textView = (TextView) recordLayout.findViewById(R.id.enter_data_symptoms_value);
            // Symptoms are joined with ",", unlike the "; " used for medications.
            textView.setText(Utils.createSymptomsString(currentRecord.symptoms, ","));
        } else {
            enterDataSymptoms.setVisibility(View.GONE);
        }
    }
}
