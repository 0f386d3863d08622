/*
 * Asks the user for a current peak flow reading or symptoms and reports how they rate against the
 * user's zones. Tapping the peak flow or symptom row opens a picker whose callback writes into the
 * peakFlow or symptoms field. onStart redraws both rows from those fields, with color marks from
 * PeakFlowColor. While the fragment is resumed, a key listener on the focused root view swallows
 * Back until one of the two has a value. Save classifies the entry as green, red or neither, asks
 * a question for the first two, passes two flags to EnterDataDelegate.dataSaved and pops the back
 * stack.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.PeakFlowColor;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.services.ReminderService;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.customViews.Slice;
import com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.PickerHelper;
import com.dorrirel.AsthmaMD.ui.pickers.SymptomPickerFragment;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ActionPlanEnterDataFragment extends Fragment implements View.OnClickListener {
    /**
     * Receives the outcome of Save: disableTimers is true only when the user accepts the dialog,
     * and isRedTimer is true only when the entry was judged red.
     */
    public interface EnterDataDelegate {
    public void dataSaved(boolean disableTimers, boolean isRedTimer);
    }

    /**
     * Zero means no reading; every check in this class treats 0 as "not entered" rather than as a
     * measured value.
     */
    private int peakFlow;
    /**
     * The symptom picker callback replaces this list as a whole; the row shows only its first
     * entry.
     */
    private List<String> symptoms = new ArrayList<String>();

    /**
     * May be null; every call through it is guarded.
     */
    private EnterDataDelegate delegate;
    private MDUser user;
    private RelativeLayout pfLayout;
    private RelativeLayout symptomsLayout;
    private Button saveButton;

    private TextView symptomsText;
    private TextView pfText;

    private Slice pfColorSlice;
    private Slice symptomColorSlice;

    private View rootView;
    private View navigationBar;
    private View.OnKeyListener backKeyListener;

    /**
     * This is the only constructor, so the user and delegate are held in fields; Lint's
     * ValidFragment check is suppressed for that reason.
     */
    public ActionPlanEnterDataFragment(MDUser user, EnterDataDelegate delegate) {
        this.user = user;
        this.delegate = delegate;
    }



    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inflated view and detaches it from its old parent first, because a view can
        // have only one parent.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.action_plan_enter_data, container, false);
        } else {
            if(rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        // The activity's navigation bar is looked up through the window's decor view and hidden
        // each time the view is created.
        navigationBar = getActivity().getWindow().getDecorView().findViewById(R.id.navigationBar);
        navigationBar.setVisibility(View.GONE);

        // The root view needs focus to receive the back key in the listener below, which onResume
        // installs.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // Only a Back press (ACTION_DOWN) made while neither value is set is consumed, with a
        // toast; returning false passes every other key, and Back once data exists, to default
        // handling.
        backKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        if(peakFlow == 0 && symptoms.size() == 0) {
                            Toast.makeText(getActivity(), "Please, enter data before proceeding.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed here and removed in onPause, so it is active only while this fragment is
        // resumed.
        rootView.setOnKeyListener(backKeyListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removed on pause so the back key is not intercepted while a picker is on top. It is set
        // again in onResume.
        rootView.setOnKeyListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opening the screen hides the action plan notification.
        ReminderService.hideActionPlanNotification(getActivity());

        pfLayout = (RelativeLayout)getView().findViewById(R.id.action_plan_pf_btn);
        pfLayout.setOnClickListener(this);

        symptomsLayout = (RelativeLayout)getView().findViewById(R.id.action_plan_symptoms_btn);
        symptomsLayout.setOnClickListener(this);

        saveButton = (Button)getView().findViewById(R.id.action_plan_save);
        saveButton.setOnClickListener(this);

        saveButton.setText(Lang.localizedStringForKey("SAVE"));

        symptomsText = (TextView)getView().findViewById(R.id.action_plan_symptoms_value);
        symptomsText.setText(symptoms.size() > 0 ? symptoms.get(0) : "");

        pfText = (TextView)getView().findViewById(R.id.action_plan_pf_value);
        pfText.setText(peakFlow != 0 ? String.valueOf(peakFlow) : "");


        TextView pfDescription = (TextView)getView().findViewById(R.id.action_plan_pf_description);
        pfDescription.setText(Lang.localizedStringForKey("Peak Flow"));

        TextView symptomsDescription = (TextView)getView().findViewById(R.id.action_plan_symptoms_description);
        symptomsDescription.setText(Lang.localizedStringForKey("Symptoms"));

        TextView pfTitle = (TextView)getView().findViewById(R.id.action_plan_pf_title);
        pfTitle.setText(Lang.localizedStringForKey("How do you feel?"));

        TextView symptomsTitle = (TextView)getView().findViewById(R.id.action_plan_symptoms_title);
        symptomsTitle.setText(Lang.localizedStringForKey("OR"));

        // A peak flow above zero gets a visible mark colored by PeakFlowColor.color; otherwise the
        // mark is made INVISIBLE, so it keeps its space, and the text is cleared.
        pfColorSlice = (Slice)rootView.findViewById(R.id.action_plan_pf_color_mark);
        if(peakFlow > 0) {
            PeakFlowColor pfColor = new PeakFlowColor(user);
            pfColorSlice.setVisibility(View.VISIBLE);
            pfColorSlice.setSliceColor(pfColor.color(peakFlow));
            pfText.setText(String.valueOf(peakFlow));
        } else {
            pfColorSlice.setVisibility(View.INVISIBLE);
            pfText.setText("");
        }

        symptomColorSlice = (Slice)rootView.findViewById(R.id.action_plan_symptom_color_mark);
        // Symptoms follow the same pattern: the color comes from the whole list through
        // colorSymptoms, and the first symptom is shown as text.
        if(symptoms.size() > 0) {
            PeakFlowColor pfColor = new PeakFlowColor(user);
            symptomColorSlice.setVisibility(View.VISIBLE);
            symptomColorSlice.setSliceColor(pfColor.colorSymptoms(symptoms));
            symptomsText.setText(symptoms.get(0));
        } else {
            symptomColorSlice.setVisibility(View.INVISIBLE);
            symptomsText.setText("");
        }

    }

    @Override
    public void onClick(View view) {
        // The two rows and Save are told apart by comparing ids with the views bound in onStart.
        final int id = view.getId();
        TabHostActivity activity = (TabHostActivity)getActivity();

        if(id == symptomsLayout.getId()) {
            // The picker starts from the current list; its callback only replaces the field, and
            // the row shows the new list the next time onStart runs.
            Fragment symptomPickerFrag = new SymptomPickerFragment(symptoms, new SymptomPickerFragment.SymptomPickerDelegate() {
                @Override
                public void symptomsSelected(List<String> value) {
                    symptoms = value;
                }
            }, true);

            activity.hideNavBar();
            activity.showFragmentAnimated(symptomPickerFrag, PickerHelper.SYMPTOM_PICKER_TAG);
        } else if(id == pfLayout.getId()) {
            // Peak flow follows the same pattern: the picker starts at the current value and its
            // callback overwrites peakFlow.
            Fragment pfPickerFrag = new PeakFlowPickerFragment(peakFlow, new PeakFlowPickerFragment.PFPickerDelegate() {
                @Override
                public void pfSelected(int value) {
                    peakFlow = value;
                }
            }, true, false);

            activity.hideNavBar();
            activity.showFragmentAnimated(pfPickerFrag, PickerHelper.PF_PICKER_TAG);
        } else if(id == saveButton.getId()) {
            // Same rule as the Back key: with both values empty there is nothing to save, so only
            // an alert is shown and the screen stays open.
            if(peakFlow == 0 && symptoms.size() == 0) {
                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please enter peak flow value or symptoms")).show();
                return;
            } else {
                /*Check if current pf/symptoms is green*/
                if(isCurrentRecordGreen()) {
                    // Green is tested first, and the red check runs only when this test fails. Yes
                    // reports (true, false), No reports (false, false), and both close this
                    // screen.
                    DialogUtils.createActionAlertDialog(getActivity(),
                            Lang.localizedStringForKey("Disable action plan?"),
                            Lang.localizedStringForKey("Yes"),
                            Lang.localizedStringForKey("No"),
                            new DialogUtils.ActionDialogDelegate() {
                                @Override
                                public void actionButtonPressed() {
                                    if(delegate != null) {
                                        delegate.dataSaved(true, false);
                                    }

                                    getActivity().getSupportFragmentManager().popBackStack();
                                }

                                @Override
                                public void cancelButtonPressed() {
                                    if(delegate != null) {
                                        delegate.dataSaved(false, false);
                                    }

                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                    ).show();
                } else {
                    /*Check if current pf/symptoms is red*/
                    if(isCurrentRecordRed()) {
                        // Ok reports (true, true) and No reports (false, true), so the delegate
                        // learns the zone even when the user declines.
                        DialogUtils.createActionAlertDialog(getActivity(),
                                Lang.localizedStringForKey("You are in the red zone. Do you want to disable yellow action plan?"),
                                Lang.localizedStringForKey("Ok"),
                                Lang.localizedStringForKey("No"),
                                new DialogUtils.ActionDialogDelegate() {
                                    @Override
                                    public void actionButtonPressed() {
                                        if(delegate != null) {
                                            delegate.dataSaved(true, true);
                                        }

                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }

                                    @Override
                                    public void cancelButtonPressed() {
                                        if(delegate != null) {
                                            delegate.dataSaved(false, true);
                                        }

                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                }
                        ).show();
                    } else {
                        // For an entry that is neither green nor red, no question is asked: the
                        // delegate gets (false, false) and the screen closes.
                        if(delegate != null) {
                            delegate.dataSaved(false, false);
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        }
    }

    /**
     * Returns true unless a value that is set fails its test. Peak flow counts as green when it is
     * 0 or strictly above pfGreenZone(); symptoms count when the list is empty or colorSymptoms
     * gives GREEN. Example: if pfGreenZone() returned 400, a reading of 400 with no symptoms is
     * not green, while 401 is.
     */
    private boolean isCurrentRecordGreen() {
        boolean result = true;
        boolean symptomsGreen = true;
        PeakFlowColor pfColor = new PeakFlowColor(user);

        if(symptoms.size() > 0) {
            int symptomsColor = pfColor.colorSymptoms(symptoms);
            symptomsGreen = symptomsColor == AsthmaColor.GREEN ? true : false;
        }

        boolean peakFlowGreen = peakFlow > pfColor.pfGreenZone() ? true : false;

        // Overrides the comparison above, so a missing reading never makes the record non-green.
        if(peakFlow == 0) {
            peakFlowGreen = true;
        }


        /**
         * peakGreen = either no pf or pf in green
         * symptomsGreen = either no symptoms or symptoms in green
         */

        if(!peakFlowGreen || !symptomsGreen) {
                result = false;
        }

        return result;
    }

    /**
     * Either value alone makes the record red: a nonzero peak flow strictly below pfYellowZone(),
     * or symptoms whose colorSymptoms result is RED. Example: if pfYellowZone() returned 250, a
     * reading of 249 is red even with no symptoms, and 250 is not.
     */
    private boolean isCurrentRecordRed() {
        boolean result = false;
        boolean symptomsRed = false;
        PeakFlowColor pfColor = new PeakFlowColor(user);

        if(symptoms.size() > 0) {
            int symptomsColor = pfColor.colorSymptoms(symptoms);
            symptomsRed = symptomsColor == AsthmaColor.RED ? true : false;
        }

        boolean peakFlowRed = peakFlow < pfColor.pfYellowZone() ? true : false;
        // A missing reading of 0 would fall below any positive threshold, so it is forced to not
        // red here.
        if(peakFlow == 0) {
            peakFlowRed = false;
        }

        if(peakFlowRed || symptomsRed) {
            result = true;
        }

        return result;
    }
}
