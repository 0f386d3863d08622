/*
 * Drives the three zone screens of the action-plan medication steps with one fragment class. Each
 * screen picks the base rescue and controller meds tagged for its zone, fills in a missing form,
 * frequency, strength and dose, and shows the meds as editable rows. Which screen an instance
 * shows follows from which earlier zone lists its arguments carry: none means green, green means
 * yellow, and green plus yellow mean red. Going next copies the row values into the med objects
 * and opens a new instance carrying the lists gathered so far, or, from red, the confirmation
 * screen with the kept meds of all three zones.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.MedicationSettingsView;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.EnterDataPickerFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

public class ActionPlanZoneSelectorFragment extends EnterDataPickerFragment {

    /**
     * Each key is both the bundle key for that zone's list and a possible value of currentScreen,
     * so every screen check compares against these same constants.
     */
    private final static String GREEN_MEDS = "GREEN_MEDS";
    private final static String YELLOW_MEDS = "YELLOW_MEDS";
    private final static String RED_MEDS = "RED_MEDS";

    /**
     * Bundle keys for the full base lists, for the current screen's zone-filtered lists and for
     * the screen itself.
     */
    private final static String BASE_RESQUE_MEDS = "BASE_RESQUE_MEDS";
    private final static String BASE_CONTROL_MEDS = "BASE_CONTROL_MEDS";
    private final static String STAGE_RESQUE_MEDS = "STAGE_RESQUE_MEDS";
    private final static String STAGE_CONTROL_MEDS = "STAGE_CONTROL_MEDS";
    private final static String CURRENT_SCREEN = "CURRENT_SCREEN";

    /**
     * Full rescue and controller lists handed in from outside; each screen filters these by zone.
     */
    private ArrayList<MDMedication> baseRescueMeds;
    private ArrayList<MDMedication> baseControlMeds;
    /**
     * Base meds of the current screen's zone, rebuilt by updateMeds; updateStageMeds adds the base
     * objects themselves, so a change to one shows in both lists.
     */
    private ArrayList<MDMedication> stageRescueMeds;
    private ArrayList<MDMedication> stageControlMeds;
    /**
     * Result of each zone screen; a list stays null until its screen is reached, which is why a
     * null redMeds marks the green and yellow screens in onCreateView.
     */
    private ArrayList<MDMedication> greenMeds;
    private ArrayList<MDMedication> yellowMeds;
    private ArrayList<MDMedication> redMeds;
    /**
     * One of the three zone constants, set in readData and read by every later step.
     */
    private String currentScreen;
    /**
     * Rows built in onCreateView; onPause and nextStep copy their values back into the meds.
     */
    private List<MedicationSettingsView> medicationViews;

    /**
     * Only non-null zone lists are stored, because readData picks the screen from which keys
     * exist: passing green and yellow lists with a null red list yields the red screen.
     */
    public static ActionPlanZoneSelectorFragment getInstance(@NonNull ArrayList<MDMedication> baseRescueMeds,
                                                             @NonNull ArrayList<MDMedication> baseControlMeds,
                                                             @Nullable ArrayList<MDMedication> greenMeds,
                                                             @Nullable ArrayList<MDMedication> yellowMeds,
                                                             @Nullable ArrayList<MDMedication> redMeds) {
        ActionPlanZoneSelectorFragment fragment = new ActionPlanZoneSelectorFragment();
        Bundle args = new Bundle();
        args.putSerializable(BASE_RESQUE_MEDS, baseRescueMeds);
        args.putSerializable(BASE_CONTROL_MEDS, baseControlMeds);

        if (greenMeds != null) {
            args.putSerializable(GREEN_MEDS, greenMeds);
        }
        if (yellowMeds != null) {
            args.putSerializable(YELLOW_MEDS, yellowMeds);
        }
        if (redMeds != null) {
            args.putSerializable(RED_MEDS, redMeds);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is built, since onCreateView loops over the stage lists and
        // switches on currentScreen.
        readData(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.action_plan_med_zone, container, false);

        TextView greenCaption = (TextView) rootView.findViewById(R.id.zone_selector_green_caption);
        greenCaption.setText(Lang.localizedStringForKey("Green zone"));

        TextView yellowCaption = (TextView) rootView.findViewById(R.id.zone_selector_yellow_caption);
        yellowCaption.setText(Lang.localizedStringForKey("Yellow zone"));

        TextView redCaption = (TextView) rootView.findViewById(R.id.zone_selector_red_caption);
        redCaption.setText(Lang.localizedStringForKey("Red zone"));

        TextView rescueTitle = (TextView) rootView.findViewById(R.id.zone_selector_rescue_title);
        rescueTitle.setText(Lang.localizedStringForKey("YOUR RESCUE MEDICATION"));
        ViewGroup rescueMedsViewGroup = (ViewGroup) rootView.findViewById(R.id.zone_selector_rescue_meds);

        // Made fresh on each view creation so only this view's rows are copied back later.
        medicationViews = new ArrayList<>();

        // Each row is built around the med object from the stage list.
        for (MDMedication med : stageRescueMeds) {
            MedicationSettingsView medView =
                    new MedicationSettingsView(
                            getActivity(),
                            med);

            rescueMedsViewGroup.addView(medView);
            medicationViews.add(medView);
        }

        //Show controller only for green and yellow zone
        if (redMeds == null) {
            TextView controlTitle = (TextView) rootView.findViewById(R.id.zone_selector_control_title);
            controlTitle.setText(Lang.localizedStringForKey("YOUR CONTROLLER MEDICATION"));
            ViewGroup controlMedsViewGroup = (ViewGroup) rootView.findViewById(R.id.zone_selector_control_meds);

            for (MDMedication med : stageControlMeds) {

                MedicationSettingsView medView =
                        new MedicationSettingsView(
                                getActivity(),
                                med);

                controlMedsViewGroup.addView(medView);
                medicationViews.add(medView);
            }
        }

        //Add proper zone image to screen
        ImageView zoneImage = (ImageView) rootView.findViewById(R.id.zone_image);
        // Any screen other than green or yellow takes the red title and image.
        if (currentScreen.equals(GREEN_MEDS)) {
            getActivity().setTitle(Lang.localizedStringForKey("Step 3 of 6"));
            zoneImage.setImageResource(R.drawable.icon_actionplan_green);
        } else if (currentScreen.equals(YELLOW_MEDS)) {
            getActivity().setTitle(Lang.localizedStringForKey("Step 4 of 6"));
            zoneImage.setImageResource(R.drawable.icon_actionplan_yellow);
        } else {
            getActivity().setTitle(Lang.localizedStringForKey("Step 5 of 6"));
            zoneImage.setImageResource(R.drawable.icon_actionplan_red);
        }
        return rootView;
    }

    /**
     * With saved state, restores the lists and screen without running updateMeds, so the saved
     * stage lists are used as they were. Without it, derives the screen from the arguments and
     * builds the stage lists.
     */
    private void readData(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            baseRescueMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(BASE_RESQUE_MEDS);
            baseControlMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(BASE_CONTROL_MEDS);

            stageRescueMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(STAGE_RESQUE_MEDS);
            stageControlMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(STAGE_CONTROL_MEDS);
            currentScreen = savedInstanceState.getString(CURRENT_SCREEN);
            // Zone lists of earlier screens are read. The current one is rebuilt from the stage lists
            // so it holds the same med objects as the views. The later ones stay null.
            if (currentScreen.equals(GREEN_MEDS)) {
                greenMeds = new ArrayList<>(stageRescueMeds);
                greenMeds.addAll(stageControlMeds);
            } else if (currentScreen.equals(YELLOW_MEDS)) {
                greenMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(GREEN_MEDS);
                yellowMeds = new ArrayList<>(stageRescueMeds);
                yellowMeds.addAll(stageControlMeds);
            } else if (currentScreen.equals(RED_MEDS)) {
                greenMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(GREEN_MEDS);
                yellowMeds = (ArrayList<MDMedication>) savedInstanceState.getSerializable(YELLOW_MEDS);
                redMeds = new ArrayList<>(stageRescueMeds);
            }
        } else {
            // Arguments are read only while the base list is still unset, so an instance already
            // holding its data keeps its fields; updateMeds runs either way.
            if (baseRescueMeds == null) {
                baseRescueMeds = (ArrayList<MDMedication>) getArguments().getSerializable(BASE_RESQUE_MEDS);
                baseControlMeds = (ArrayList<MDMedication>) getArguments().getSerializable(BASE_CONTROL_MEDS);
                // Each later key found moves the screen one step on: arguments with GREEN_MEDS and
                // YELLOW_MEDS end at RED_MEDS.
                currentScreen = GREEN_MEDS;

                if (getArguments().containsKey(GREEN_MEDS)) {
                    greenMeds = (ArrayList<MDMedication>) getArguments().getSerializable(GREEN_MEDS);
                    currentScreen = YELLOW_MEDS;
                }

                if (getArguments().containsKey(YELLOW_MEDS)) {
                    yellowMeds = (ArrayList<MDMedication>) getArguments().getSerializable(YELLOW_MEDS);
                    currentScreen = RED_MEDS;
                }
            }

            updateMeds();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(BASE_CONTROL_MEDS, baseControlMeds);
        outState.putSerializable(BASE_RESQUE_MEDS, baseRescueMeds);
        outState.putString(CURRENT_SCREEN, currentScreen);
        outState.putSerializable(STAGE_CONTROL_MEDS, stageControlMeds);
        outState.putSerializable(STAGE_RESQUE_MEDS, stageRescueMeds);

        // Only zone lists up to the current screen are written, matching what readData reads back
        // for that screen.
        if (currentScreen.equals(GREEN_MEDS)) {
            outState.putSerializable(GREEN_MEDS, greenMeds);
        } else if (currentScreen.equals(YELLOW_MEDS)) {
            outState.putSerializable(GREEN_MEDS, greenMeds);
            outState.putSerializable(YELLOW_MEDS, yellowMeds);
        } else if (currentScreen.equals(RED_MEDS)) {
            outState.putSerializable(GREEN_MEDS, greenMeds);
            outState.putSerializable(YELLOW_MEDS, yellowMeds);
            outState.putSerializable(RED_MEDS, redMeds);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the stage lists for the current zone from the base lists. The zone list is filled
     * from them only while it is null, so a list passed in keeps its object. The red screen
     * rebuilds no controller stage list.
     */
    private void updateMeds() {

        if (currentScreen.equals(GREEN_MEDS)) {
            stageRescueMeds = new ArrayList<>();
            updateStageMeds(baseRescueMeds, stageRescueMeds, MedicationZone.GREEN);

            stageControlMeds = new ArrayList<>();
            updateStageMeds(baseControlMeds, stageControlMeds, MedicationZone.GREEN);

            if (greenMeds == null) {
                greenMeds = new ArrayList<>();
                greenMeds.addAll(stageRescueMeds);
                greenMeds.addAll(stageControlMeds);
            }
        } else if (currentScreen.equals(YELLOW_MEDS)) {
            stageRescueMeds = new ArrayList<>();
            updateStageMeds(baseRescueMeds, stageRescueMeds, MedicationZone.YELLOW);

            stageControlMeds = new ArrayList<>();
            updateStageMeds(baseControlMeds, stageControlMeds, MedicationZone.YELLOW);

            if (yellowMeds == null) {
                yellowMeds = new ArrayList<>();
                yellowMeds.addAll(stageRescueMeds);
                yellowMeds.addAll(stageControlMeds);
            }
        } else if (currentScreen.equals(RED_MEDS)) {
            stageRescueMeds = new ArrayList<>();
            updateStageMeds(baseRescueMeds, stageRescueMeds, MedicationZone.RED);

            if (redMeds == null) {
                redMeds = new ArrayList<>();
                redMeds.addAll(stageRescueMeds);
            }
        }
    }

    /**
     * Appends each med of the given zone that has at least one form, after filling defaults on
     * that same object. The form matching selectedFormType is used; otherwise the first form is
     * chosen and its type stored. A frequency of 0 becomes 1, and a strength or dose of 0.0 takes
     * the chosen form's default. For example, with forms [A, B] and selectedFormType equal to B's
     * type, B is kept and its defaults apply; with no match, A is chosen and becomes
     * selectedFormType. Meds with no forms are left out.
     */
    public void updateStageMeds(List<MDMedication> originalMeds,
                                List<MDMedication> stageMeds,
                                MedicationZone zone) {

        for (MDMedication originalMed : originalMeds) {
            if (originalMed.medicationZone == zone) {
                if (originalMed.medicationForms.size() > 0) {
                    MDMedication med = originalMed;

                    MDMedicationForm selectedForm = med.medicationForms.get(0);

                    boolean selected = false;

                    for (MDMedicationForm form : med.medicationForms) {
                        if (form.formType == med.selectedFormType) {
                            selected = true;
                            selectedForm = form;
                            break;
                        }
                    }

                    if (!selected) {
                        selectedForm = med.medicationForms.get(0);
                        med.selectedFormType = selectedForm.formType;
                    }

                    if (med.frequency == 0) {
                        med.frequency = 1;
                    }

                    if (med.selectedStrength == 0.0f) {
                        med.selectedStrength = selectedForm.defaultStrength;
                    }

                    if (med.selectedDose == 0.0f) {
                        med.selectedDose = selectedForm.defaultDosage;
                    }

                    stageMeds.add(med);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // updateMeds runs before the row values are copied in, but the rebuilt stage lists hold
        // the same objects and a non-null zone list is kept, so the edits still reach the lists
        // passed on.
        if (item.getItemId() == R.id.action_next) {
            updateMeds();
            nextStep();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the med objects matching the rows whenever the screen is left.
        updateMedsWithSelectedValuesFromView();
    }

    /**
     * From green or yellow, hands the base lists and collected zone lists to a new instance, which
     * shows the next zone. From red, merges all three zone lists for the confirmation screen. A
     * med is dropped when its frequency is 0 and takenAsNeededSet is false, and each kept med is
     * re-tagged with the zone of its list.
     */
    public Fragment getNextFragment() {
        Fragment nextFragment;
        if (currentScreen.equals(GREEN_MEDS)) {
            nextFragment = getInstance(baseRescueMeds, baseControlMeds, greenMeds, null, null);
        } else if (currentScreen.equals(YELLOW_MEDS)) {
            nextFragment = getInstance(baseRescueMeds, baseControlMeds, greenMeds, yellowMeds, null);
        } else {
            List<MDMedication> medications = new ArrayList<>();

            for (MDMedication m : greenMeds) {
                if (m.frequency == 0 && !m.takenAsNeededSet) {
                    continue;
                }
                // The zone is written on the shared med object itself.
                m.medicationZone = MedicationZone.GREEN;
                medications.add(m);
            }

            for (MDMedication m : yellowMeds) {
                if (m.frequency == 0 && !m.takenAsNeededSet) {
                    continue;
                }
                m.medicationZone = MedicationZone.YELLOW;
                medications.add(m);
            }

            for (MDMedication m : redMeds) {
                if (m.frequency == 0 && !m.takenAsNeededSet) {
                    continue;
                }
                m.medicationZone = MedicationZone.RED;
                medications.add(m);
            }

            nextFragment = ActionPlanConfirmationFragment.getInstance(medications);
        }

        return nextFragment;
    }

    private void nextStep() {
        // Row values are copied first so getNextFragment filters on the edited frequencies.
        updateMedsWithSelectedValuesFromView();
        ((TabHostActivity) getActivity()).showFragmentAnimated(getNextFragment());

    }

    private void updateMedsWithSelectedValuesFromView() {
        for (MedicationSettingsView medView : medicationViews) {
            medView.updateMedication();
        }
    }

    /**
     * Unlike onCreateView, an unknown screen leaves the toolbar title as the base class set it.
     */
    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        if (currentScreen.equals(GREEN_MEDS)) {
            getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Step 3 of 6"));
        } else if (currentScreen.equals(YELLOW_MEDS)) {
            getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Step 4 of 6"));
        } else if (currentScreen.equals(RED_MEDS)) {
            getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Step 5 of 6"));
        }
    }

}
