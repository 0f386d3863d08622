/*
 * Collects the user's phone numbers and a physician confirmation, then commits the action plan.
 * onCreateView inflates the form once and keeps it. onStart fills the three phone fields from the
 * shared MDModel user and takes over the activity's right nav bar button as Done. done() writes
 * the fields back, rebuilds the yellow-zone action plan items, saves the user locally and then
 * uploads it on a background task. When that task finishes, it pops the back stack through the
 * entry named "STEP" and switches the activity to the action plan tab.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.List;

/**
 * Lint's ValidFragment check is silenced because the class has a constructor that takes arguments.
 */
@SuppressLint("ValidFragment")
public class ActionPlanConfirmationFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated once and reused, so the form's views keep their state across repeated onCreateView
     * calls while this instance lives.
     */
    private View _rootView;
    private Button doneButton;

    private EditText yourPhone;
    private EditText doctorPhone;
    private EditText emergencyPhone;

    private CheckBox confirmValue;

    /* Action Plan*/
    private List<MDMedication> medications;

    /**
     * With this constructor medications stays null, and done() then leaves the user's current
     * medication list in place.
     */
    public ActionPlanConfirmationFragment() {
    }

    public ActionPlanConfirmationFragment(List<MDMedication> medications) {
        this.medications = medications;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On a repeat call the cached view may still be attached to its previous container; it is
        // detached first because a view that has a parent cannot be added to another one.
        if(_rootView == null) {
            _rootView = inflater.inflate(R.layout.action_plan_confirmation, container, false);

            TextView title = (TextView)_rootView.findViewById(R.id.view_title);
            title.setText(Lang.localizedStringForKey("Fill your information below:"));

            TextView yourPhoneTitle = (TextView)_rootView.findViewById(R.id.your_phone_title);
            yourPhoneTitle.setText(Lang.localizedStringForKey("Your phone"));

            TextView doctorPhoneTitle = (TextView)_rootView.findViewById(R.id.doctor_phone_title);
            doctorPhoneTitle.setText(Lang.localizedStringForKey("Doctors phone"));

            TextView emergencyPhoneTitle = (TextView)_rootView.findViewById(R.id.emergency_phone_title);
            emergencyPhoneTitle.setText(Lang.localizedStringForKey("Emergency number"));

            TextView confirmationTitle = (TextView)_rootView.findViewById(R.id.confirmation_title);
            confirmationTitle.setText(Lang.localizedStringForKey("I confirm that my action plan was issued by a physican"));


            yourPhone = (EditText)_rootView.findViewById(R.id.your_phone_text);
            doctorPhone = (EditText)_rootView.findViewById(R.id.doctor_phone_text);
            emergencyPhone = (EditText)_rootView.findViewById(R.id.emergency_phone_text);

            confirmValue = (CheckBox)_rootView.findViewById(R.id.confirmation_value);

        } else {
            if(_rootView.getParent() != null) {
                ((ViewGroup)_rootView.getParent()).removeView(_rootView);
            }
        }

        return _rootView;
    };

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the Done button is bound to this fragment again even if another
        // screen used the shared nav buttons in the meantime.
        updateTopButtons();

        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        // Values are reloaded from the model on each start, so text typed but not yet saved is
        // replaced by the stored numbers when the fragment restarts.
        yourPhone.setText(model.user.userPhoneNumber);
        doctorPhone.setText(model.user.getDoctorPhone());
        emergencyPhone.setText(model.user.getEmergencyPhone());

    }

    /**
     * The nav bar buttons belong to TabHostActivity and are shared; this screen shows the right
     * one as Done, with itself as the listener, and hides the left one.
     */
    private void updateTopButtons() {
        TabHostActivity activity = (TabHostActivity)getActivity();
        doneButton = activity.rightNavBarButton;
        doneButton.setText(Lang.localizedStringForKey("Done"));

        doneButton.setOnClickListener(this);
        doneButton.setVisibility(View.VISIBLE);
        activity.leftNavBarButton.setVisibility(View.INVISIBLE);
    }

    private void done() {
        // Nothing is written while the box is unchecked; the user only sees an alert.
        if(!confirmValue.isChecked()) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please, confirm that your action plan was issued by a physican")).show();
        } else {
            if(getView() != null) {
                InputMethodManager imm = (InputMethodManager)AppClass.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            model.user.setDoctorPhone(doctorPhone.getText().toString(), emergencyPhone.getText().toString());
            model.user.userPhoneNumber = yourPhone.getText().toString();

            // Null means the constructor without a list was used, so the medications already on
            // the user are kept.
            if (medications != null) {
                model.user.medications = medications;
            }
            // Runs after the medication assignment, so it is given the user with the new list.
            model.user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(model.user, MDMedication.MedicationZone.YELLOW);
            model.user.actionPlanStage = -1;
            try {
                // The local save runs first; if it throws, the catch below prints the error, and
                // no upload or navigation happens.
                model.saveUser(model.user);

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // The fragment can be detached by the time this runs, so every activity
                        // access in this task checks getActivity() first.
                        if (getActivity() != null) {
                            ((TabHostActivity) getActivity()).showProgressGate(new ProgressGateDelegate() {
                                // Skip only hides the gate; the upload keeps running and
                                // onPostExecute still navigates away.
                                @Override
                                public void skipPressed() {
                                    if (getActivity() != null) {
                                        ((TabHostActivity) getActivity()).hideProgressGate();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // Upload errors are printed and swallowed, so onPostExecute leaves the
                            // screen whether or not the server received the user.
                            MDGaeClient.updateUser(model.user);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (getActivity() != null) {
                            ((TabHostActivity) getActivity()).hideProgressGate();

                            // Remove the action plan steps and show the action plan tab
                            getFragmentManager().popBackStackImmediate("STEP",
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                            );

                            ((TabHostActivity) getActivity()).switchToActionPlanTab();
                        }
                    }
                };
                // execute() starts the task and done() returns at once while the upload runs.
                asyncTask.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the shared Done button is handled; it is matched by view id.
        final int id = view.getId();
        if(id == doneButton.getId()) {
            done();
        }
    }
}
