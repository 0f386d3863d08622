/*
 * Shows the medication catalog in three tables (rescue, control and other), each driven by its own
 * MedicationListAdapter. Two tab buttons swap between the asthma panel and the other-medications
 * panel. The lists are built once at construction: the model's known medications sorted by name,
 * followed by the user's custom medications in stored order. Tapping a row that isn't added opens
 * MedicationSettingsFragment as not editable. In edit mode, added rows can be edited or deleted,
 * and those changes are written straight into the model's user medication list. The nav bar button
 * toggles edit mode, and every pause notifies the delegate.
 */
package com.dorrirel.AsthmaMD.ui.medications;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.AddCustomMedicationFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

@SuppressLint("ValidFragment")
public class MedicationListFragment extends Fragment implements View.OnClickListener, MedicationListAdapter.MedicationListListener {

    public interface MedicationUpdateDelegate {
        /**
         * Called on every pause, whether or not anything was changed.
         */
        void medicationsUpdated();
    }

    private ViewGroup v;
    private ViewGroup asthmaMedsView;
    private ViewGroup otherMedsView;

    private Button asthmaMedsBtn;
    private Button otherMedsBtn;
    private Button addRescueMedBtn;
    private Button addControlMedBtn;
    private Button addOtherMedBtn;
    private Button editBtn;

    private ArrayList<MDMedication> asthmaMedsControl;
    private ArrayList<MDMedication> asthmaMedsControlCustom;
    private ArrayList<MDMedication> asthmaMedsRescue;
    private ArrayList<MDMedication> asthmaMedsRescueCustom;
    private ArrayList<MDMedication> otherMeds;
    private ArrayList<MDMedication> otherMedsCustom;
    private MedicationUpdateDelegate delegate;
    /**
     * Toggled by the nav bar button and pushed into all three adapters. updateTopButtons reads it
     * to relabel the button when the fragment starts again.
     */
    private boolean editMode;

    private MedicationListAdapter rescueMedsAdapter;
    private MedicationListAdapter controlMedsAdapter;
    private MedicationListAdapter otherMedsAdapter;

    /**
     * A non-default constructor, which is why SuppressLint is present. The lists are filled here,
     * before any view exists, so onCreateView can pass them to the adapters.
     */
    public MedicationListFragment(MedicationUpdateDelegate medUpdateDelegate) {
        delegate = medUpdateDelegate;
        this.setupMeds();
    }

    /**
     * Setup Meds into appropriate lists so we can display them in the table views
     */
    private void setupMeds() {
        asthmaMedsControl = new ArrayList<MDMedication>();
        asthmaMedsControlCustom = new ArrayList<MDMedication>();
        asthmaMedsRescue = new ArrayList<MDMedication>();
        asthmaMedsRescueCustom = new ArrayList<MDMedication>();
        otherMeds = new ArrayList<MDMedication>();
        otherMedsCustom = new ArrayList<MDMedication>();

        for (MDMedication med : MDModel.getInstance(AppClass.applicationContext).knownMedications()) {
            // A medication whose type is none of the three is left out of every list.
            if (med.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
                asthmaMedsRescue.add(med);
            }
            else if (med.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL) {
                asthmaMedsControl.add(med);
            }
            else if (med.medicationType == MDMedication.MedicationType.OTHER) {
                otherMeds.add(med);
            }
        }

        // Add custom meds
        for (MDMedication med : MDModel.getInstance(AppClass.applicationContext).user.customMedications) {
            if (med.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
                asthmaMedsRescueCustom.add(med);
            }
            else if (med.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL) {
                asthmaMedsControlCustom.add(med);
            }
            else if (med.medicationType == MDMedication.MedicationType.OTHER) {
                otherMedsCustom.add(med);
            }
        }

        MedComparator medComparator = new MedComparator();

        // Sort all the meds
        Collections.sort(asthmaMedsRescue, medComparator);
        Collections.sort(asthmaMedsControl, medComparator);
        Collections.sort(otherMeds, medComparator);

        // Join custom and non-custom lists
        asthmaMedsRescue.addAll(asthmaMedsRescueCustom);
        asthmaMedsControl.addAll(asthmaMedsControlCustom);
        otherMeds.addAll(otherMedsCustom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and kept in v. Later calls reuse it, which keeps the current tab
        // and edit state. A reused view is detached from its old parent first, because Android
        // throws when adding a view that already has a parent.
        if(v == null) {
            // Load layout from XML
            v = (ViewGroup)inflater.inflate(R.layout.medication_list, container, false);

            // Setup tab buttons
            asthmaMedsBtn = (Button) v.findViewById(R.id.asthma_meds_btn);
            asthmaMedsBtn.setText(Lang.localizedStringForKey("Asthma Med."));
            asthmaMedsBtn.setOnClickListener(this);
            asthmaMedsBtn.setSelected(true);
            asthmaMedsBtn.setTextColor(0xFFFFFFFF);
            // The selected tab is made unclickable so it can't be tapped again. onClick swaps the
            // selected state, color and clickability between the two tabs.
            asthmaMedsBtn.setClickable(false);

            otherMedsBtn = (Button) v.findViewById(R.id.other_meds_btn);
            otherMedsBtn.setText(Lang.localizedStringForKey("Other Med."));
            otherMedsBtn.setOnClickListener(this);
            otherMedsBtn.setSelected(false);
            otherMedsBtn.setClickable(true);

            asthmaMedsView = (ViewGroup)inflater.inflate(R.layout.medication_list_asthma_meds, container, false);
            otherMedsView = (ViewGroup) inflater.inflate(R.layout.medication_list_other_meds, container, false);

            // Show the asthma meds view first
            displayView(0);

            // Setup custom meds button
            addRescueMedBtn = (Button) asthmaMedsView.findViewById(R.id.add_custom_rescue_med_btn);
            addRescueMedBtn.setText(Lang.localizedStringForKey("Add Custom Medication"));
            addRescueMedBtn.setOnClickListener(this);

            addControlMedBtn = (Button) asthmaMedsView.findViewById(R.id.add_custom_control_med_btn);
            addControlMedBtn.setText(Lang.localizedStringForKey("Add Custom Medication"));
            addControlMedBtn.setOnClickListener(this);

            addOtherMedBtn = (Button) otherMedsView.findViewById(R.id.add_custom_other_med_btn);
            addOtherMedBtn.setText(Lang.localizedStringForKey("Add Custom Medication"));
            addOtherMedBtn.setOnClickListener(this);

            // Set localization for static text for rescue view
            final TextView rescueTitle = (TextView) asthmaMedsView.findViewById(R.id.rescue_medications_title);
            rescueTitle.setText(Lang.localizedStringForKey("Rescue (quick-relief) medications"));

            final TextView controlTitle = (TextView) asthmaMedsView.findViewById(R.id.control_medications_title);
            controlTitle.setText(Lang.localizedStringForKey("Control medications"));

            // Set localization for other static text
            final TextView otherTitle = (TextView) otherMedsView.findViewById(R.id.other_medications_title);
            otherTitle.setText(Lang.localizedStringForKey("Other medications"));

            // Setup Rescue Meds
            rescueMedsAdapter = new MedicationListAdapter(inflater, asthmaMedsView, R.id.resque_medications_table_layout, asthmaMedsRescue);
            // Row taps come to this fragment's onClick, and Edit and Delete presses come to
            // editMedication and deleteMedication. reloadTable then builds the rows.
            rescueMedsAdapter.setOnClickListener(this);
            rescueMedsAdapter.setMedicationListListener(this);
            rescueMedsAdapter.reloadTable();

            // Setup Control Meds
            controlMedsAdapter = new MedicationListAdapter(inflater, asthmaMedsView, R.id.control_medications_table_layout,	asthmaMedsControl);
            controlMedsAdapter.setOnClickListener(this);
            controlMedsAdapter.setMedicationListListener(this);
            controlMedsAdapter.reloadTable();

            // Setup other Meds
            otherMedsAdapter = new MedicationListAdapter(inflater, otherMedsView, R.id.other_medications_table_layout, otherMeds);
            otherMedsAdapter.setOnClickListener(this);
            otherMedsAdapter.setMedicationListListener(this);
            otherMedsAdapter.reloadTable();
        } else {
            // Remove parent so there is no more conflict
            if(v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
        }
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The nav bar buttons belong to the host activity, so they are reset each time this
        // fragment starts. The label follows the current editMode.
        updateTopButtons();
    }

    private void updateTopButtons() {
        //get the top nav bar buttons
        TabHostActivity activity = (TabHostActivity) getActivity();

        // configure the Edit button
        editBtn = activity.rightNavBarButton;
        editBtn.setText(Lang.localizedStringForKey(editMode ? "Done" : "Edit"));
        editBtn.setOnClickListener(this);
        editBtn.setVisibility(View.VISIBLE);

        // hide the Cancel button
        activity.leftNavBarButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Switch between Rescue/Control and Other Medications
     */
    private void displayView(int viewIndex)
    {
        // Only one panel should sit in the container at a time. The other panel is removed if it
        // is attached, then the requested one is added. Any index other than 0 or 1 changes
        // nothing.
        ViewGroup parentGroup = (ViewGroup) v.findViewById(R.id.medication_list_content);
        if(viewIndex == 0) {
            int index = parentGroup.indexOfChild(otherMedsView);
            if (index >= 0) {
                parentGroup.removeView(otherMedsView);
                parentGroup.addView(asthmaMedsView);
            } else {
                parentGroup.addView(asthmaMedsView);
            }
        } else if (viewIndex == 1) {
            int index = parentGroup.indexOfChild(asthmaMedsView);
            if(index >= 0) {
                parentGroup.removeView(asthmaMedsView);
                parentGroup.addView(otherMedsView);
            }
            else {
                parentGroup.addView(otherMedsView);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the delegate hears about possible edits each time the user
        // leaves this screen.
        if (delegate != null) {
            delegate.medicationsUpdated();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.asthma_meds_btn) {
            displayView(0);
            asthmaMedsBtn.setSelected(true);
            asthmaMedsBtn.setTextColor(0xFFFFFFFF);
            asthmaMedsBtn.setClickable(false);
            otherMedsBtn.setSelected(false);
            otherMedsBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            otherMedsBtn.setClickable(true);
        }
        else if (id == R.id.other_meds_btn) {
            displayView(1);
            asthmaMedsBtn.setSelected(false);
            asthmaMedsBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            asthmaMedsBtn.setClickable(true);
            otherMedsBtn.setSelected(true);
            otherMedsBtn.setTextColor(0xFFFFFFFF);
            otherMedsBtn.setClickable(false);
        }
        else if (id == R.id.medication_cell) {
            // The adapter tagged the row with its medication. It opens with isEditable false,
            // while editMedication passes true.
            MDMedication med = (MDMedication)v.getTag();

            showMedicationSettingsFragment(med, false);
        }
        else if (id == addRescueMedBtn.getId()) {
            TabHostActivity host = (TabHostActivity)getActivity();
            // When the modal returns a medication, it is appended to the fragment's rescue list
            // and that table is rebuilt. A null result leaves the list as it is. The control and
            // other branches below follow the same pattern.
            host.showModalFragment(new AddCustomMedicationFragment(MDMedication.MedicationType.ASTHMA_RESCUE, new AddCustomMedicationFragment.AddMedicationDelegate() {
                @Override
                public void addNewMedication(MDMedication med) {
                    if (med != null) {
                        asthmaMedsRescue.add(med);
                        rescueMedsAdapter.reloadTable();
                    }
                }
            }));
        }
        else if (id == addControlMedBtn.getId()) {
            TabHostActivity host = (TabHostActivity)getActivity();
            host.showModalFragment(new AddCustomMedicationFragment(MDMedication.MedicationType.ASTHMA_CONTROL, new AddCustomMedicationFragment.AddMedicationDelegate() {
                @Override
                public void addNewMedication(MDMedication med) {
                    if (med != null) {
                        asthmaMedsControl.add(med);
                        controlMedsAdapter.reloadTable();
                    }
                }
            }));
        }
        else if (id == addOtherMedBtn.getId()) {
            TabHostActivity host = (TabHostActivity)getActivity();
            host.showModalFragment(new AddCustomMedicationFragment(MDMedication.MedicationType.OTHER, new AddCustomMedicationFragment.AddMedicationDelegate() {
                @Override
                public void addNewMedication(MDMedication med) {
                    if (med != null) {
                        otherMeds.add(med);
                        otherMedsAdapter.reloadTable();
                    }
                }
            }));
        }
        else if (id == editBtn.getId()) {
            // Flips the mode, relabels the button, then sets the mode on all three adapters and
            // reloads each one, so every row switches between the Added label and the Edit and
            // Delete buttons.
            editMode = !editMode;

            if (editMode) {
                editBtn.setText(Lang.localizedStringForKey("Done"));
            } else {
                editBtn.setText(Lang.localizedStringForKey("Edit"));
            }

            controlMedsAdapter.setEditMode(editMode);
            controlMedsAdapter.reloadTable();
            rescueMedsAdapter.setEditMode(editMode);
            rescueMedsAdapter.reloadTable();
            otherMedsAdapter.setEditMode(editMode);
            otherMedsAdapter.reloadTable();
        }
    }

    private void showMedicationSettingsFragment(MDMedication med, boolean isEditable) {
        // When the settings screen returns a value, it replaces the user medication with the same
        // name. For example, a match at index 2 becomes set(2, value). All three tables reload
        // because the match may belong to any of them. If no user medication has that name,
        // nothing is stored.
        Fragment medicationListPickerFrag = new MedicationSettingsFragment(med, new MedicationSettingsFragment.MedicationSettingsPickerDelegate() {

            @Override
            public void medicationSettingsSelected(final MDMedication value) {
                final MDModel model = MDModel.getInstance(AppClass.applicationContext);
                    for (int i=0; i < model.user.medications.size(); i++) {
                        MDMedication med = model.user.medications.get(i);
                        if (med.name.equals(value.name)) {
                            model.user.medications.set(i, value);
                            rescueMedsAdapter.reloadTable();
                            controlMedsAdapter.reloadTable();
                            otherMedsAdapter.reloadTable();
                            break;
                        }
                }
            }
        }, isEditable);

        // Show the med picker screen!
        TabHostActivity activity = (TabHostActivity) getActivity();
        // The value given with the fragment is its tag, so the host can find it by that name
        // later.
        activity.showFragmentAnimated(medicationListPickerFrag, "MEDICATION_SETTINGS");
    }

    /**
     * MedicationListAdapter delegate methods
     */
    @Override
    public void editMedication(MedicationListAdapter obj, int position) {
        // The adapter identifies which list the position belongs to. The position is the row index
        // that adapter stored on its Edit button.
        if (obj == controlMedsAdapter) {
            MDMedication med = asthmaMedsControl.get(position);
            showMedicationSettingsFragment(med, true);
        } else if (obj == rescueMedsAdapter) {
            MDMedication med = asthmaMedsRescue.get(position);
            showMedicationSettingsFragment(med, true);
        } else if (obj == otherMedsAdapter) {
            MDMedication med = otherMeds.get(position);
            showMedicationSettingsFragment(med, true);
        }
    }

    @Override
    public void deleteMedication(MedicationListAdapter obj, int position) {
        MDMedication med;

        if (obj == controlMedsAdapter) {
            med = asthmaMedsControl.get(position);
            // Only the user's list loses the entry, so after the reload the catalog row appears
            // again as not added.
            removeMedication(med);
            controlMedsAdapter.reloadTable();
        } else if (obj == rescueMedsAdapter) {
            med = asthmaMedsRescue.get(position);
            removeMedication(med);
            rescueMedsAdapter.reloadTable();
        } else if (obj == otherMedsAdapter) {
            med = otherMeds.get(position);
            removeMedication(med);
            otherMedsAdapter.reloadTable();
        }
    }

    private void removeMedication(MDMedication med) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        // Removes every user medication whose name equals med's, not only the first one.
        // iterator.remove lets entries be removed during the scan without a
        // ConcurrentModificationException.
        Iterator<MDMedication> iterator = model.user.medications.iterator();

        while (iterator.hasNext()) {
            MDMedication currentMed = iterator.next();

            if (currentMed.name.equals(med.name)) {
                // remove this
                iterator.remove();
            }
        }
    }

    private class MedComparator implements Comparator<MDMedication>{
        @Override
        public int compare(MDMedication m1, MDMedication m2) {
            // Case-insensitive name order, so "a" sorts before "B" even though uppercase letters
            // come first in plain String order.
            return m1.name.compareToIgnoreCase(m2.name);
        }
    }
}
