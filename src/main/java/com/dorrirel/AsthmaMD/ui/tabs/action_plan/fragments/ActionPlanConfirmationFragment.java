/*
 * Last screen of the action plan editor: it shows fields for the user's phone, the doctor's phone
 * and an emergency number, filled from the stored user, plus a checkbox confirming the plan came
 * from a physician. The medication list comes in as a string in the arguments and is kept across
 * re-creation through the saved state. The Done menu item, with the box ticked, writes the phones,
 * the medications and rebuilt action plan items into the shared MDModel user and starts a save
 * task. Only after a successful, uncancelled save are the editor screens closed and an update task
 * started.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.EnterDataPickerFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

public class ActionPlanConfirmationFragment extends EnterDataPickerFragment
{
    private CheckBox confirmValue;
    private List<MDMedication> medications;

    /**
     * One key serves both the arguments bundle and the saved-state bundle, so the same lookup
     * works on either.
     */
    private static final String MEDICATIONS_ARG = "MEDICATIONS_ARG";
    private EditText yourPhone;
    private EditText doctorPhone;
    private EditText emergencyPhone;

    public static ActionPlanConfirmationFragment getInstance(List<MDMedication> medications)
    {
        ActionPlanConfirmationFragment fragment = new ActionPlanConfirmationFragment();

        Bundle args = new Bundle();
        // The list is stored as a single string made by medicationsStringFromArray, and the
        // reading side turns it back with medicationsArrayFromString.
        args.putString(MEDICATIONS_ARG, MDMedication.medicationsStringFromArray(medications));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance)
    {
        // onCreate reads this saved value before the arguments, so a re-created fragment gets the
        // current list rather than the one it was first built with.
        savedInstance.putString(MEDICATIONS_ARG, MDMedication.medicationsStringFromArray(medications));
        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tryReadMedicationsFromSavedInstanceAndArgs(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getActivity().setTitle(Lang.localizedStringForKey("Final step"));
        View _rootView = inflater.inflate(R.layout.action_plan_confirmation, container, false);

        if (null != _rootView)
        {
            // These setup calls assign yourPhone, doctorPhone and emergencyPhone, so they must run
            // before those fields are filled below; confirmValue is assigned here too and is read
            // when Done is pressed.
            setupTitle(_rootView);
            setupYourPhoneLayout(_rootView);
            setupDoctorPhoneLayout(_rootView);
            setupEmergencyPhoneLayout(_rootView);
            setupConfirmationLayout(_rootView);

            // Filled from the stored user only when the view is built. A stop and start keeps
            // the typed numbers, and a re-created view gets them back from its saved state.
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            yourPhone.setText(model.user.userPhoneNumber);
            doctorPhone.setText(model.user.getDoctorPhone());
            emergencyPhone.setText(model.user.getEmergencyPhone());
        }

        return _rootView;
    }

    private void setupConfirmationLayout(@NonNull View rootView)
    {
        TextView confirmationTitle = (TextView) rootView.findViewById(R.id.confirmation_title);
        confirmationTitle.setText(
            Lang.localizedStringForKey("I confirm that my action plan was issued by a physican"));
        confirmValue = (CheckBox) rootView.findViewById(R.id.confirmation_value);
    }

    private void setupEmergencyPhoneLayout(@NonNull View rootView)
    {
        TextView emergencyPhoneTitle = (TextView) rootView.findViewById(R.id.emergency_phone_title);
        emergencyPhoneTitle.setText(Lang.localizedStringForKey("Emergency number"));
        emergencyPhone = (EditText) rootView.findViewById(R.id.emergency_phone_text);
    }

    private void setupDoctorPhoneLayout(@NonNull View rootView)
    {
        TextView doctorPhoneTitle = (TextView) rootView.findViewById(R.id.doctor_phone_title);
        doctorPhoneTitle.setText(Lang.localizedStringForKey("Doctors phone"));
        doctorPhone = (EditText) rootView.findViewById(R.id.doctor_phone_text);
    }

    private void setupYourPhoneLayout(@NonNull View rootView)
    {
        TextView yourPhoneTitle = (TextView) rootView.findViewById(R.id.your_phone_title);
        yourPhoneTitle.setText(Lang.localizedStringForKey("Your phone"));
        yourPhone = (EditText) rootView.findViewById(R.id.your_phone_text);
    }

    private void setupTitle(@NonNull View rootView)
    {
        TextView title = (TextView) rootView.findViewById(R.id.view_title);
        title.setText(Lang.localizedStringForKey("Fill your information below:"));
    }

    /**
     * Saved state wins over arguments. The arguments are read only while medications is still
     * null, and when neither source holds a string the else branch leaves an empty list rather
     * than null.
     */
    private void tryReadMedicationsFromSavedInstanceAndArgs(Bundle savedInstanceState)
    {
        if (null != savedInstanceState && null != savedInstanceState.getString(MEDICATIONS_ARG))
            medications = MDMedication.medicationsArrayFromString(savedInstanceState.getString(MEDICATIONS_ARG));
        else if (null != getArguments() && null != getArguments().getString(MEDICATIONS_ARG)
                 && null == medications)
            medications = MDMedication.medicationsArrayFromString(getArguments().getString(MEDICATIONS_ARG));
        else
            medications = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.done_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Only the done item is consumed here; every other item goes to the superclass, whose
        // answer is returned.
        if (item.getItemId() == R.id.action_done)
        {
            doneButtonPressed();
            handled = true;
        }
        else
            //noinspection UnnecessaryLocalVariable
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    private void doneButtonPressed()
    {
        final TabHostActivity activity = (TabHostActivity) getActivity();

        // An unticked box only shows a dialog: nothing is written to the model and no task starts.
        if (!confirmValue.isChecked())
            activity.showOkDialog(Lang.localizedStringForKey("Please, confirm that your action plan was issued by a physican"));
        else
        {
            activity.hideSoftKeyboard();
            // The edits go into the shared model's user object before the save task starts, and
            // the task is handed that same model.user. The callback acts only on success, so after
            // a failed or cancelled save the edits still stay in memory and the screen stays open.
            updateUserInModel();
            final MDModel model = MDModel.getInstance(AppClass.applicationContext);

            activity.startSaveUserTask(model.user, new OperationCallback()
            {
                public void operationCompleted(boolean operationResult, boolean cancelled, @Nullable Exception e)
                {
                    if (operationResult && !cancelled)
                    {
                        // The editor screens are closed before the update task starts; activity is
                        // held in a final local, so the update still runs after this fragment is
                        // closed.
                        closeEditActionPlanFragments();
                        // The empty callback ignores the update task's result.
                        activity.startUpdateUserTask(model.user, new OperationCallback()
                        {
                            public void operationCompleted(boolean operationResult, boolean cancelled, @Nullable Exception e)
                            {
                            }
                        });
                    }
                }
            });
        }
    }

    private void updateUserInModel()
    {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        model.user.setDoctorPhone(doctorPhone.getText().toString(),
                                  emergencyPhone.getText().toString());
        model.user.userPhoneNumber = yourPhone.getText().toString();

        // Phones and medications are written first because cleanActionPlanStateForUser is handed
        // model.user and so works from the new medication list.
        model.user.medications = MDMedication.removeRepeatedMeds(medications);
        model.user.actionPlanItems =
            MDActionPlanItem.cleanActionPlanStateForUser(model.user, MedicationZone.YELLOW);

        model.user.actionPlanStage = -1;
    }

    /**
     * The fixed count 7 goes to the activity's moveBackOnBackStackByXFragments, so it depends on
     * how many fragments the editor flow pushed before this one.
     */
    private void closeEditActionPlanFragments()
    {
        ((TabHostActivity) getActivity()).moveBackOnBackStackByXFragments(7);
    }

    @Override
    protected void setupNavigationBar()
    {
        super.setupNavigationBar();

        // Runs after super.setupNavigationBar, so this is the last toolbar title set during setup.
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Final Step"));
    }
}
