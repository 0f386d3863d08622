/*
 * Lets the user pick the triggers for a record being entered, and set whether they have had
 * allergy testing. The list shows the user's custom triggers first, then the static ones. Each row
 * is a table line: tapping it toggles its checkmark and its place in selectedTriggers, and swiping
 * a custom row deletes that trigger and saves the user. The selection comes from the arguments or
 * from saved state, and a copy is kept so cancelling can restore it. The table is rebuilt on every
 * resume, and the selection goes to the record editor on pause.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDStaticTriggers;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.customViews.SwipeDismissTouchListener;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TriggersEnterDataFragment extends EnterDataPickerFragment implements View.OnClickListener, DialogUtils.ActionDialogDelegate {
    private ArrayList<String> triggersList;
    private static final String CURRENT_TRIGGERS = "CURRENT_TRIGGERS";
    private static final String OLD_TRIGGERS = "OLD_TRIGGERS";
    private ArrayList<String> selectedTriggers;
    /**
     * Snapshot of the selection when the screen first opened. It is carried through state saves,
     * so cancelling brings back the opening selection even after a rotation.
     */
    private ArrayList<String> oldSelectedTrigger;
    private TableLayout tableLayout;
    private IFragmentShower fragmentShower;
    private ImageView noAllergyTestedButton;
    private ImageView yesAllergyTestedButton;

    /**
     * Compares by equals with the final element, so for [A, B, C] only "C" gives true. The list
     * must not be empty; drawTable only calls this while looping over it.
     */
    private static boolean isLast(Object o, List<String> array) {
        return o.equals(array.get(array.size() - 1));
    }


    public static Fragment getInstance(ArrayList<String> triggers) {
        TriggersEnterDataFragment fragment = new TriggersEnterDataFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(CURRENT_TRIGGERS, triggers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IFragmentShower, or this cast throws on attach.
        fragmentShower = (IFragmentShower) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        selectedTriggers = new ArrayList<>();
        View rootView = inflater.inflate(R.layout.pick_triggers, container, false);

        setupAllergyTestedSelector(rootView);

        // This has to run before drawTable, because the checkmarks are set from selectedTriggers.
        // It also replaces the empty list created above.
        getData(savedInstanceState);



        tableLayout = (TableLayout) rootView.findViewById(R.id.triggers_table_layout);
        createTriggerArrayList();
        drawTable(tableLayout);

        Button addTriggerButton = (Button) rootView.findViewById(R.id.trigger_add_button);
        addTriggerButton.setOnClickListener(this);

        return rootView;
    }

    private void setupAllergyTestedSelector(View view) {
        noAllergyTestedButton = (ImageView) view.findViewById(R.id.no_button);
        yesAllergyTestedButton = (ImageView) view.findViewById(R.id.yes_button);

        noAllergyTestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabHostActivity)getActivity()).showActionAlertDialog(getString(R.string.learn_more_about_allergen_testing),getString(R.string.learn_more_button),getString(R.string.not_now_button), TriggersEnterDataFragment.this);
                FlurryAgent.logEvent("SELECT_ALLERGEN");
                FlurryAgent.logEvent("SELECT_ALLERGEN_NO");
                changeAllergenState("N");
            }
        });
        yesAllergyTestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("SELECT_ALLERGEN");
                FlurryAgent.logEvent("SELECT_ALLERGEN_YES");
                changeAllergenState("Y");
            }
        });


        // The stored value both sets the buttons and is written back unchanged to the user.
        changeAllergenState(MDModel.getInstance(AppClass.applicationContext).user.getAllergyTested());
    }

    private void changeAllergenState(String state) {
        // This only changes the in-memory user object. Nothing here calls saveUser.
        MDModel.getInstance(AppClass.applicationContext).user.setAllergyTested(state);
        changeAllergyTestedSelectorButtonsState(state);
    }

    private void changeAllergyTestedSelectorButtonsState(String state) {
        noAllergyTestedButton.setSelected(false);
        yesAllergyTestedButton.setSelected(false);

        // The mapping takes two steps. "Y" gives 0 and selects yes, "N" gives 1 and selects no.
        // Any other string leaves both buttons unselected, since both were cleared above.
        int caseNumber = -1;
        switch (state){
            case "Y": caseNumber = 0;
                break;
            case "N": caseNumber = 1;
        }
        switch (caseNumber){
            case 0: yesAllergyTestedButton.setSelected(true);
                break;
            case 1: noAllergyTestedButton.setSelected(true);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.trigger_add_button) {
            // The add screen is given the current selection list.
            fragmentShower.showFragmentAnimated(AddTriggerFragment.getInstance(selectedTriggers));
        }
    }

    private void getData(Bundle savedInstanceState) {
        if (savedInstanceState != null){
            // After recreation both lists come from the bundle. The snapshot is therefore not
            // re-copied from a selection that was already edited.
            selectedTriggers = savedInstanceState.getStringArrayList(CURRENT_TRIGGERS);
            oldSelectedTrigger = savedInstanceState.getStringArrayList(OLD_TRIGGERS);
        } else{
            selectedTriggers = getArguments().getStringArrayList(CURRENT_TRIGGERS);
            assert selectedTriggers != null;
            // A separate copy, so later toggles of selectedTriggers leave the snapshot as it was.
            oldSelectedTrigger = new ArrayList<>(selectedTriggers);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(OLD_TRIGGERS, oldSelectedTrigger);
        outState.putStringArrayList(CURRENT_TRIGGERS, selectedTriggers);
        super.onSaveInstanceState(outState);
    }

    private void createTriggerArrayList() {
        // The list is rebuilt from scratch on every call. Custom triggers come first, then the
        // static ones, and repeated calls do not pile up entries.
        triggersList = new ArrayList<>();
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;
        if (!user.customTriggers.isEmpty()) {
            for (String item : user.customTriggers) {
                triggersList.add(item);
            }
        }
        Collections.addAll(triggersList, MDStaticTriggers.STATIC_TRIGGERS);
    }

    @SuppressWarnings("ConstantConditions")
    public void drawTable(TableLayout tableLayout) {
        tableLayout.removeAllViews();
        for (String trigger : triggersList) {
            // The root view only supplies layout parameters here. The row is attached later with
            // addView.
            final View tableRow = getLayoutInflater(null).inflate(R.layout.pick_triggers_tablerow, (ViewGroup) getView(), false);
            tableRow.setTag(trigger);
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on a row that is no longer a child of the table are ignored, for
                    // example a row removed by a swipe.
                    if (v.getParent() == tableLayout) {
                        String trigger = ((String) v.getTag());
                        if (selectedTriggers.contains(trigger)) {
                            selectedTriggers.remove(trigger);
                            v.findViewById(R.id.trigger_table_checkmark).setVisibility(View.INVISIBLE);
                        } else {
                            selectedTriggers.add(trigger);
                            v.findViewById(R.id.trigger_table_checkmark).setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            TextView triggerTitle =(TextView) tableRow.findViewById(R.id.trigger_table_trigger_description);
            // The trigger string is used as a localization key, so the text shown can differ from
            // the value stored in the selection.
            triggerTitle.setText(Lang.localizedStringForKey(trigger));

            TextView deleteMessage = (TextView) tableRow.findViewById(R.id.triggerDeleteMessage);
            deleteMessage.setText(Lang.localizedStringForKey("Delete"));

            if (selectedTriggers.contains(trigger))
                tableRow.findViewById(R.id.trigger_table_checkmark).setVisibility(View.VISIBLE);
            else tableRow.findViewById(R.id.trigger_table_checkmark).setVisibility(View.INVISIBLE);

            // Only the last row loses its separator line.
            if (isLast(trigger, triggersList)) {
                tableRow.findViewById(R.id.trigger_separator).setVisibility(View.INVISIBLE);
            }

            //установим обработчик свайпа для строки
            ViewGroup triggerInfoLayout = (ViewGroup) tableRow.findViewById(R.id.triggerInfoLayout);
            // The tag lets onDismiss read the trigger from the view it is given.
            triggerInfoLayout.setTag(trigger);

            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            MDUser user = model.user;
            // Only custom triggers can be swiped away. Static rows get no touch listener.
            if (user.customTriggers.contains(trigger)) {
                tableRow.setOnTouchListener(new SwipeDismissTouchListener(triggerInfoLayout, null, new SwipeDismissTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(Object token) {
                                return true;
                            }

                            @Override
                            public void onDismiss(View v, Object token) {
                                String trigger = (String) v.getTag();
                                // The order is the row view, the list entry, the selection, then
                                // the user's custom list and the save. On success drawTable
                                // redraws from the shortened triggersList. On failure the catch
                                // puts the trigger back and reloads the list before the same
                                // redraw.
                                tableLayout.removeView(tableRow);
                                triggersList.remove(trigger);
                                if (selectedTriggers.contains(trigger)) {
                                    selectedTriggers.remove(trigger);
                                }
                                MDModel model = MDModel.getInstance(AppClass.applicationContext);
                                MDUser user = model.user;
                                user.customTriggers.remove(trigger);
                                try {
                                    model.saveUser(user);
                                } catch (APIException e) {
                                    e.printStackTrace();
                                    // Not saved, so the trigger is put back and shown again.
                                    user.customTriggers.add(trigger);
                                    createTriggerArrayList();
                                }
                                drawTable(tableLayout);
                            }
                        }

                ));
            }
            tableLayout.addView(tableRow);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("TRIGGER_SCREEN");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume brings in triggers added on the add-trigger screen when the user
        // returns.
        updateTable();
    }

    protected void updateTable() {
        // The list must be rebuilt before drawing, because drawTable only reads triggersList.
        createTriggerArrayList();
        drawTable(tableLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The selection is handed to the record editor each time the screen leaves the foreground.
        // Once onCancelled has swapped in the snapshot, a later pause writes the snapshot.
        recordEditor.setTriggers(selectedTriggers);
    }

    @Override
    protected void onCancelled() {
        // Both fields now refer to the snapshot list, so any later toggles change the snapshot
        // itself.
        selectedTriggers = oldSelectedTrigger;
        super.onCancelled();
    }


    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        // The toolbar title goes through the same localization lookup as the row texts.
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Triggers"));
    }

    @Override
    public void actionButtonPressed() {
        // Runs when the user accepts the allergen-testing dialog shown after "No", and opens the
        // page in a browser.
        String url = "http://app-site.example/triggers/";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Declining needs no action, because the "N" state was already set when the dialog opened.
     */
    @Override
    public void cancelButtonPressed() {

    }
}
