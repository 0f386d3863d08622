/*
 * Screen for entering a peak flow reading or symptoms while an action plan runs, and for deciding
 * on save what happens to the plan. The values are held in the host activity's
 * ActionPlanController: onStart redraws the labels and color marks from it, and tapping a row
 * opens a picker fragment for that value. On save the record is checked against the user's
 * thresholds from UserMeasurementsColor. A green or red record asks through a dialog whether to
 * stop the yellow plan, any other record advances the active row, and after that the controller is
 * reset and the screen is left. While neither value is entered, Back is blocked by a key listener
 * on the root view that is set in onCreateView and onResume and removed in onPause.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.UserMeasurementsColor;
import com.dorrirel.AsthmaMD.interfaces.IControllersHost;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.services.ReminderService;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.customViews.Slice;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.ActionPlanController;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;

public class ActionPlanEnterDataFragment extends AsthmamdFragment implements View.OnClickListener
{
    private View rootView;
    private ActionPlanController actionPlanController;
    private INavigationBarController navigationBarController;

    private RelativeLayout pfLayout;
    private RelativeLayout symptomsLayout;
    private Button saveButton;

    /**
     * The host activity must implement both INavigationBarController and IControllersHost, or
     * these casts throw ClassCastException. Peak flow, symptoms and the active row live in the
     * host's ActionPlanController, so they outlast this fragment's view, which is why
     * closeFragment resets them.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        navigationBarController = (INavigationBarController) activity;
        actionPlanController = ((IControllersHost) activity).getActionPlanController();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept in rootView and reused when the view is re-created. A reused
        // view may still sit in its former container, and Android allows a view only one parent,
        // so it is removed from that parent before being returned.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.action_plan_enter_data, container, false);
        else
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent)
                parent.removeView(rootView);
        }

        setupOnBackClickListener();

        return rootView;
    }

    private void setupOnBackClickListener()
    {
        // The root must be focusable in touch mode and hold focus. Otherwise Back key events would
        // go to another view and the listener would never see them.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(getBackKeyListener());
    }

    private View.OnKeyListener getBackKeyListener()
    {
        return new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean handled;

                // Only the press is consumed. Back is blocked while neither a peak flow nor any
                // symptom is entered. With either one present, the event passes on.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && actionPlanController.getPeakFlow() == 0
                        && actionPlanController.getSymptoms().size() == 0)
                {
                    ((AsthmaMDActivity) getActivity()).
                        showOkDialog(Lang.localizedStringForKey("Please, enter data before proceeding."));
                    handled = true;
                }
                else
                    handled = false;

                return handled;
            }
        };
    }

    /**
     * The listener is removed here and installed again in onResume.
     */
    public void onPause()
    {
        super.onPause();
        rootView.setOnKeyListener(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Focus is requested again along with the listener, since another view may have taken it
        // while the fragment was paused.
        setupOnBackClickListener();
    }

    protected void updateTopPanel()
    {
    }

    public void onDetach()
    {
        super.onDetach();
    }

    public void reloadData()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Every start hides the action plan notification and then redraws the rows from the
        // controller, so values changed while the fragment was out of view show when it returns.
        ReminderService.hideActionPlanNotification(getActivity());

        if (null != rootView)
        {
            setupPeakFlowLayout(rootView);
            setupSymptomsLayout(rootView);

            setupSaveButton(rootView);
        }
    }

    private void setupSaveButton(@NonNull View rootView)
    {
        saveButton = (Button) rootView.findViewById(R.id.action_plan_save);
        saveButton.setOnClickListener(this);
        saveButton.setText(Lang.localizedStringForKey("SAVE"));
    }

    private void setupSymptomsLayout(@NonNull View rootView)
    {
        TextView symptomsDescription = ((TextView) rootView.findViewById(R.id.action_plan_symptoms_description));
        symptomsDescription.setText(Lang.localizedStringForKey("Symptoms"));

        symptomsLayout = (RelativeLayout) rootView.findViewById(R.id.action_plan_symptoms_btn);
        symptomsLayout.setOnClickListener(this);

        TextView symptomsText = (TextView) rootView.findViewById(R.id.action_plan_symptoms_value);

        symptomsText.setText(actionPlanController.getSymptoms().size() > 0 ?
                             Lang.localizedStringForKey(actionPlanController.getSymptoms().get(0)) : "");

        ((TextView) rootView.findViewById(R.id.action_plan_symptoms_title)).setText(Lang.localizedStringForKey("OR"));

        Slice symptomColorSlice = (Slice) rootView.findViewById(R.id.action_plan_symptom_color_mark);
        // The text shows only the first symptom, while the color mark comes from colorSymptoms
        // over the whole list. With no symptoms the mark is hidden but keeps its space in the
        // layout, because it uses INVISIBLE and not GONE.
        if (actionPlanController.getSymptoms().size() > 0)
        {
            symptomColorSlice.setVisibility(View.VISIBLE);
            symptomColorSlice.setSliceColor(UserMeasurementsColor.colorSymptoms(actionPlanController.getSymptoms()));
            symptomsText.setText(Lang.localizedStringForKey(actionPlanController.getSymptoms().get(0)));
        }
        else
        {
            symptomColorSlice.setVisibility(View.INVISIBLE);
            symptomsText.setText("");
        }
    }

    private void setupPeakFlowLayout(@NonNull View rootView)
    {
        pfLayout = (RelativeLayout) rootView.findViewById(R.id.action_plan_pf_btn);
        pfLayout.setOnClickListener(this);

        TextView pfText = (TextView) rootView.findViewById(R.id.action_plan_pf_value);
        pfText.setText(actionPlanController.getPeakFlow() != 0 ? String.valueOf(actionPlanController.getPeakFlow()) : "");

        ((TextView) rootView.findViewById(R.id.action_plan_pf_description)).setText(Lang.localizedStringForKey("Peak Flow"));
        ((TextView) rootView.findViewById(R.id.action_plan_pf_title)).setText(Lang.localizedStringForKey("How do you feel?"));

        Slice pfColorSlice = (Slice) rootView.findViewById(R.id.action_plan_pf_color_mark);
        MDUser user = MDModel.getInstance(getActivity()).user;

        // This branch overrides the text set above: a negative value ends with blank text and a
        // hidden mark. Only a positive value shows the number, with the color
        // UserMeasurementsColor.color gives for this user.
        if (actionPlanController.getPeakFlow() > 0)
        {
            pfColorSlice.setVisibility(View.VISIBLE);
            pfColorSlice.setSliceColor(UserMeasurementsColor.color(user, actionPlanController.getPeakFlow()));
            pfText.setText(String.valueOf(actionPlanController.getPeakFlow()));
        }
        else
        {
            pfColorSlice.setVisibility(View.INVISIBLE);
            pfText.setText("");
        }
    }

    public void onClick(View view)
    {
        int viewId = view.getId();
        TabHostActivity activity = (TabHostActivity) getActivity();

        // symptomsLayout, pfLayout and saveButton are assigned in the same setup calls that
        // register this listener, so they are set whenever it fires; a click whose id matches none
        // of them is ignored.
        if (viewId == symptomsLayout.getId())
            symptomsClick(activity);
        else if (viewId == pfLayout.getId())
            peakFlowClick(activity);
        else if (viewId == saveButton.getId())
            saveButtonClick(activity);
    }

    private void saveButtonClick(final TabHostActivity activity)
    {
        // An empty record only shows a dialog. Green is tested before red, so a record passing
        // both tests takes the green path, and a record that is neither advances the active row
        // without asking and closes. Example: peak flow 0 with green symptoms counts as green and
        // leads to the "Disable action plan?" question.
        if (actionPlanController.getPeakFlow() == 0 && actionPlanController.getSymptoms().size() == 0)
            activity.showOkDialog(Lang.localizedStringForKey("Please enter peak flow value or symptoms"));
        else if (isCurrentRecordGreen())
            doActionsWhenCurrentRecordGreen(activity);
        else if (isCurrentRecordRed())
            doActionWhenCurrentRecordRed(activity);
        else
        {
            dataSaved(false, false);
            closeFragment();
        }
    }

    private void closeFragment()
    {
        // The entered values are cleared in the shared controller so the next visit starts blank;
        // the screen is then left through the activity's onBackPressed, not through a key event on
        // rootView.
        actionPlanController.setSymptoms(new ArrayList<String>());
        actionPlanController.setPeakFlow(0);
        getActivity().onBackPressed();
    }

    private void doActionWhenCurrentRecordRed(TabHostActivity activity)
    {
        // Ok calls dataSaved(true, true), which stops the yellow plan and sets the zone to RED. No
        // calls dataSaved(false, true), where the red flag is ignored because the plan is not
        // stopped, so it only advances the active row.
        activity.showActionAlertDialog(Lang.localizedStringForKey("You are in the red zone. Do you want to disable yellow action plan?"),
                                       Lang.localizedStringForKey("Ok"),
                                       Lang.localizedStringForKey("No"),
                                       new DialogUtils.ActionDialogDelegate()
                                       {
                                           @Override
                                           public void actionButtonPressed()
                                           {
                                               dataSaved(true, true);
                                               closeFragment();
                                           }

                                           @Override
                                           public void cancelButtonPressed()
                                           {
                                               dataSaved(false, true);
                                               closeFragment();
                                           }
                                       });
    }

    private void doActionsWhenCurrentRecordGreen(final TabHostActivity activity)
    {
        // Yes stops the yellow plan and leaves the zone alone; No advances the active row, the
        // same as a record that is neither green nor red.
        activity.showActionAlertDialog(Lang.localizedStringForKey("Disable action plan?"),
                                       Lang.localizedStringForKey("Yes"),
                                       Lang.localizedStringForKey("No"),
                                       new DialogUtils.ActionDialogDelegate()
                                       {
                                           @Override
                                           public void actionButtonPressed()
                                           {
                                               dataSaved(true, false);
                                               closeFragment();
                                           }

                                           @Override
                                           public void cancelButtonPressed()
                                           {
                                               dataSaved(false, false);
                                               closeFragment();
                                           }
                                       });
    }

    /**
     * currentRecordRed is read only when actionPlanStopped is true. Otherwise the active row goes
     * up by one through updateActiveRow, for example from 2 to 3.
     */
    public void dataSaved(boolean actionPlanStopped, boolean currentRecordRed)
    {
        if (actionPlanStopped)
        {
            actionPlanController.stopYellowPlan();
            if (currentRecordRed)
                actionPlanController.setCurrentZone(MedicationZone.RED);
        }
        else
            actionPlanController.updateActiveRow(actionPlanController.getActiveRow() + 1);
    }

    private void peakFlowClick(TabHostActivity activity)
    {
        // The picker is given the current peak flow; the null check skips the transaction when
        // getActivity returns null because the fragment is no longer attached.
        Fragment pfPickerFrag = PeakFlowActionPlanFragment.getInstance(actionPlanController.getPeakFlow());
        if (null != activity) activity.showFragmentAnimated(pfPickerFrag);
    }

    private void symptomsClick(@NonNull TabHostActivity activity)
    {
        Fragment symptomPickerFrag
            = SymptomPickerActionPlanFragment.getInstance(actionPlanController.getSymptoms());
        activity.showFragmentAnimated(symptomPickerFrag);
    }

    private boolean isCurrentRecordGreen()
    {
        boolean pfGreen = true;
        boolean symptomsGreen = true;

        MDUser user = MDModel.getInstance(getActivity()).user;

        if (actionPlanController.getSymptoms().size() > 0)
        {
            int symptomsColor = UserMeasurementsColor.colorSymptoms(actionPlanController.getSymptoms());
            symptomsGreen = symptomsColor == AsthmaColor.GREEN;
        }

        // A missing part counts as green: no symptoms leave symptomsGreen true, and a peak flow of
        // 0 is forced back to green after the comparison. The comparison is strict, so if
        // pfGreenZone(user) gave 400, a reading of 400 would not be green but 401 would. Both
        // parts must be green.
        pfGreen = actionPlanController.getPeakFlow() > UserMeasurementsColor.pfGreenZone(user);
        if (actionPlanController.getPeakFlow() == 0) pfGreen = true;

        return pfGreen && symptomsGreen;
    }

    private boolean isCurrentRecordRed()
    {
        boolean pfRed = false;
        boolean symptomsRed = false;

        MDUser user = MDModel.getInstance(getActivity()).user;

        if (actionPlanController.getSymptoms().size() > 0)
        {
            int symptomsColor = UserMeasurementsColor.colorSymptoms(actionPlanController.getSymptoms());
            symptomsRed = symptomsColor == AsthmaColor.RED;
        }

        // Red needs only one part, unlike green. The peak flow must be strictly below
        // pfYellowZone(user), and 0 is forced back to not red, so an unentered peak flow never
        // makes the record red. With a threshold of 250, a reading of 249 is red and 250 is not.
        pfRed = actionPlanController.getPeakFlow() < UserMeasurementsColor.pfYellowZone(user);
        if (actionPlanController.getPeakFlow() == 0) pfRed = false;

        return pfRed || symptomsRed;
    }
}
