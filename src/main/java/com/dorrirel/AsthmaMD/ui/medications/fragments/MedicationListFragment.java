/*
 * Lists the user's medications in three tables (rescue, control and other), spread over two tabs
 * that swap inside one container. From this screen the user can open a medication's settings, add
 * a custom medication of a given type, or turn on an edit mode for editing and deleting. The
 * controller is created in onAttach and set up at the start of every onCreateView, before its
 * three lists are handed to the adapters. The adapters call back through MedicationListListener
 * with an index into the same list they were given. Edit mode survives recreation through the
 * saved-state bundle and is pushed to all three adapters whenever it is toggled.
 */
package com.dorrirel.AsthmaMD.ui.medications.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.interfaces.IMedicationController;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.MedicationType;
import com.dorrirel.AsthmaMD.ui.MedicationController;
import com.dorrirel.AsthmaMD.ui.medications.adapters.MedicationListAdapter;
import com.dorrirel.AsthmaMD.ui.medications.interfaces.MedicationListListener;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.AddCustomMedicationFragment;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.EnterDataPickerFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Iterator;

public class MedicationListFragment extends EnterDataPickerFragment implements MedicationListListener {

    /**
     * Bundle key that carries editMode across fragment recreation.
     */
    private static final String IS_IN_EDIT_MODE = "IS_IN_EDIT_MODE";

    private Button asthmaMedsBtn, otherMedsBtn, addRescueMedBtn, addControlMedBtn, addOtherMedBtn;
    private MedicationListAdapter rescueMedsAdapter, controlMedsAdapter, otherMedsAdapter;

    private ViewGroup rootView, asthmaMedsView, otherMedsView;

    private IMedicationController medicationController;
    /**
     * Restored in onCreate, which runs before onCreateView, so the adapters can start in the
     * restored mode.
     */
    private boolean editMode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here so it already exists when onCreateView calls setupMeds.
        medicationController = new MedicationController();
    }

    private void setupMeds() {
        medicationController.setupMeds();
    }


/* LIFECYCLE STUFF */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readData(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Must run before the controller's three lists are read for the adapters further down.
        setupMeds();

        rootView = (ViewGroup) inflater.inflate(R.layout.medication_list, container, false);

        asthmaMedsBtn = (Button) rootView.findViewById(R.id.asthma_meds_btn);
        asthmaMedsBtn.setText(Lang.localizedStringForKey("Asthma Med."));
        asthmaMedsBtn.setOnClickListener(this);
        // The selected tab gets white text and is made unclickable, so tapping it again does
        // nothing; onClick keeps this pairing when the tabs switch.
        asthmaMedsBtn.setSelected(true);
        asthmaMedsBtn.setTextColor(Color.WHITE);
        asthmaMedsBtn.setClickable(false);

        otherMedsBtn = (Button) rootView.findViewById(R.id.other_meds_btn);
        otherMedsBtn.setText(Lang.localizedStringForKey("Other Med."));
        otherMedsBtn.setOnClickListener(this);
        otherMedsBtn.setSelected(false);
        otherMedsBtn.setClickable(true);

        // Both tab contents are inflated without attaching them; displayView attaches only one of
        // them at a time.
        asthmaMedsView = (ViewGroup) inflater.inflate(R.layout.medication_list_asthma_meds, container, false);
        otherMedsView = (ViewGroup) inflater.inflate(R.layout.medication_list_other_meds, container, false);

        // Every new view starts on the asthma tab, matching the button states set above.
        displayView(0);

        addRescueMedBtn = (Button)asthmaMedsView.findViewById(R.id.add_custom_rescue_med_btn);
        addRescueMedBtn.setText(Lang.localizedStringForKey("Add Custom Medication"));
        addRescueMedBtn.setOnClickListener(this);

        addControlMedBtn = (Button)asthmaMedsView.findViewById(R.id.add_custom_control_med_btn);
        addControlMedBtn.setText(Lang.localizedStringForKey("Add Custom Medication"));
        addControlMedBtn.setOnClickListener(this);

        // Looked up in its own tab view, because otherMedsView is not attached to rootView at this
        // point.
        addOtherMedBtn = (Button)otherMedsView.findViewById(R.id.add_custom_other_med_btn);
        addOtherMedBtn.setText(Lang.localizedStringForKey("Add Custom Medication"));
        addOtherMedBtn.setOnClickListener(this);

        TextView greenTitle = (TextView)asthmaMedsView.findViewById(R.id.rescue_medications_title);
        greenTitle.setText(Lang.localizedStringForKey("Rescue (quick-relief) medications"));

        TextView yellowTitle = (TextView)asthmaMedsView.findViewById(R.id.control_medications_title);
        yellowTitle.setText(Lang.localizedStringForKey("Control medications"));

        TextView redTitle = (TextView)otherMedsView.findViewById(R.id.other_medications_title);
        redTitle.setText(Lang.localizedStringForKey("Other medications"));

        // Each adapter gets its tab view, the id of its table and one controller list. The indexes
        // it later reports refer to positions in that same list.
        rescueMedsAdapter = new MedicationListAdapter(inflater, asthmaMedsView, R.id.resque_medications_table_layout, medicationController.getAsthmaMedsRescue());
        rescueMedsAdapter.setOnClickListener(this);
        rescueMedsAdapter.setMedicationListListener(this);
        // Edit mode is set before the first reloadTable, so the initial rendering already reflects
        // a restored edit mode.
        rescueMedsAdapter.setEditMode(editMode);
        rescueMedsAdapter.reloadTable();

        controlMedsAdapter = new MedicationListAdapter(inflater, asthmaMedsView, R.id.control_medications_table_layout, medicationController.getAsthmaMedsControl());
        controlMedsAdapter.setOnClickListener(this);
        controlMedsAdapter.setMedicationListListener(this);
        controlMedsAdapter.setEditMode(editMode);
        controlMedsAdapter.reloadTable();

        otherMedsAdapter = new MedicationListAdapter(inflater, otherMedsView, R.id.other_medications_table_layout, medicationController.getOtherMeds());
        otherMedsAdapter.setOnClickListener(this);
        otherMedsAdapter.setMedicationListListener(this);
        otherMedsAdapter.setEditMode(editMode);
        otherMedsAdapter.reloadTable();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(Lang.localizedStringForKey("Simple prescription"));
    }

    private void readData(Bundle savedInstanceState) {
        if (savedInstanceState != null) { // if savedInstance is not null, we are recreating fragment, so we need to fill values from instance
            editMode = savedInstanceState.getBoolean(IS_IN_EDIT_MODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The value is written before the superclass call, so it goes into the same bundle that
        // readData reads on recreation.
        outState.putBoolean(IS_IN_EDIT_MODE, editMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);

        // The menu item's title shows the action a tap will take: "Done" while editing and "Edit"
        // otherwise. invalidateOptionsMenu in editButtonPressed rebuilds it after each toggle.
        if (editMode) {
            menu.findItem(R.id.action_edit).setTitle(Lang.localizedStringForKey("Done"));
        }
        else {
            menu.findItem(R.id.action_edit).setTitle(Lang.localizedStringForKey("Edit"));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_edit) {
            editButtonPressed();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

/* END LIFECYCLE STUFF */


    private void displayView(int viewTag) {

        // Tag 0 shows the asthma tab and tag 1 shows the other tab; any other value leaves the
        // container unchanged. Each branch detaches the opposite view if it is present and then
        // attaches the requested one.
        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.medication_list_content);

        if (viewTag == 0) {

            int index = parent.indexOfChild(otherMedsView);
            if (index >= 0) {
                parent.removeView(otherMedsView);
                parent.addView(asthmaMedsView);
            }
            else {
                parent.addView(asthmaMedsView);
            }


        }
        else if (viewTag == 1) {

            int index = parent.indexOfChild(asthmaMedsView);
            if (index >= 0) {
                parent.removeView(asthmaMedsView);
                parent.addView(otherMedsView);
            }
            else {
                parent.addView(otherMedsView);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks come from the two tab buttons, from medication cells wired through the adapters,
        // and from the three add buttons, which are matched by comparing ids.
        int id = view.getId();
        if (id == R.id.asthma_meds_btn) {
            displayView(0);
            asthmaMedsBtn.setSelected(true);
            asthmaMedsBtn.setTextColor(Color.WHITE);
            asthmaMedsBtn.setClickable(false);
            otherMedsBtn.setSelected(false);
            otherMedsBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            otherMedsBtn.setClickable(true);

        } else if (id == R.id.other_meds_btn) {
            displayView(1);
            // Mirror of the branch above: the tab just chosen goes white and unclickable, and the
            // other tab is re-enabled with the dark-gray text color.
            asthmaMedsBtn.setSelected(false);
            asthmaMedsBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            asthmaMedsBtn.setClickable(true);
            otherMedsBtn.setSelected(true);
            otherMedsBtn.setTextColor(Color.WHITE);
            otherMedsBtn.setClickable(false);

        }
        else if (id == R.id.medication_cell) {
            // The cast expects the cell's tag to hold its MDMedication. A plain cell tap opens the
            // settings with editMode false.
            MDMedication med = (MDMedication) view.getTag();
            showMedicationSettingsFragment(med, false);
        } else if (id == addRescueMedBtn.getId()) {

            // Each add button opens the custom-medication form preset to the type of its own
            // table.
            fragmentHost.showFragmentAnimated(AddCustomMedicationFragment.getInstance(MedicationType.ASTHMA_RESCUE));
        } else if (id == addControlMedBtn.getId()) {
            fragmentHost.showFragmentAnimated(AddCustomMedicationFragment.getInstance(MedicationType.ASTHMA_CONTROL));
        } else if (id == addOtherMedBtn.getId()) {
            fragmentHost.showFragmentAnimated(AddCustomMedicationFragment.getInstance(MedicationType.OTHER));
        }
    }


    private void editButtonPressed() {

        editMode = !editMode; // toggle edit mode

        // Makes the activity rebuild the menu, which calls onCreateOptionsMenu again so the title
        // flips between Edit and Done.
        getActivity().invalidateOptionsMenu();

        // All three tables are switched and redrawn, including the table on the tab that is
        // currently hidden.
        controlMedsAdapter.setEditMode(editMode);
        controlMedsAdapter.reloadTable();

        rescueMedsAdapter.setEditMode(editMode);
        rescueMedsAdapter.reloadTable();

        otherMedsAdapter.setEditMode(editMode);
        otherMedsAdapter.reloadTable();
    }


    /**
     * The parameter hides the field of the same name. Cell taps pass false and editMedication
     * passes true.
     */
    private void showMedicationSettingsFragment(MDMedication med, boolean editMode) {
        Fragment medicationListPickerFrag = MedicationSettingsFragment.getInstance(med, editMode);
        fragmentHost.showFragmentAnimated(medicationListPickerFrag);
    }

    @Override
    public void editMedication(MedicationListAdapter adapter, int index) {
        // The adapter is matched by identity to decide which controller list the index belongs to.
        // An adapter that is none of the three is ignored.
        if (adapter == controlMedsAdapter) {
            MDMedication med = medicationController.getAsthmaMedsControl().get(index);
            showMedicationSettingsFragment(med, true);
        } else if (adapter == rescueMedsAdapter) {
            MDMedication med = medicationController.getAsthmaMedsRescue().get(index);
            showMedicationSettingsFragment(med, true);
        } else if (adapter == otherMedsAdapter) {
            MDMedication med = medicationController.getOtherMeds().get(index);
            showMedicationSettingsFragment(med, true);
        }
    }

    @Override
    public void deleteMedication(MedicationListAdapter adapter, int index) {
        if (adapter == controlMedsAdapter) {
            // The medication is read from the controller list before removal, and only this one
            // table is reloaded afterwards.
            MDMedication med = medicationController.getAsthmaMedsControl().get(index);
            removeMedication(med);
            controlMedsAdapter.reloadTable();
        } else if (adapter == rescueMedsAdapter) {
            MDMedication med = medicationController.getAsthmaMedsRescue().get(index);
            removeMedication(med);
            rescueMedsAdapter.reloadTable();
        } else if (adapter == otherMedsAdapter) {
            MDMedication med = medicationController.getOtherMeds().get(index);
            removeMedication(med);
            otherMedsAdapter.reloadTable();
        }
    }

    private void removeMedication(MDMedication med) {
        // Removes every entry in the shared model's user medication list whose name equals
        // med.name, so several entries with the same name all go. Removing through the iterator
        // avoids a ConcurrentModificationException during the loop.
        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        Iterator<MDMedication> iterator = model.user.medications.iterator();

        while (iterator.hasNext() ) {
            MDMedication currentMed = iterator.next();
            if (currentMed.name.equals(med.name)) {
                iterator.remove();
            }
        }

    }

    @Override
    protected  void setupNavigationBar() {
        super.setupNavigationBar();

        // Runs after the base setup, so this is the toolbar title this method leaves in place.
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Select Medications"));
    }

}
