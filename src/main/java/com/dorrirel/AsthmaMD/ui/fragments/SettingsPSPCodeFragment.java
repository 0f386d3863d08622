/*
 * Lets the user view, change or withdraw the PSP code stored on MDModel's user. A code typed into
 * the field is saved only after PSPCodeHelper.checkPSPCode reports it valid, either when leaving
 * through the left nav-bar button or when the switch is turned on. Turning the switch off asks for
 * confirmation and then stores an empty code. updatePSPCode performs each save: it writes locally,
 * resets medications and uploads the user on an AsyncTask behind the progress gate.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.PSPCodeHelper;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

public class SettingsPSPCodeFragment  extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private View rootView;

    private Button goBackSettingsButton;

    private TextView pspCodeValue;
    /**
     * Checked means the user has a PSP code; onStart derives its state from whether the stored
     * code is empty.
     */
    private Switch cancelSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_psp_code_fragment, container, false);

        pspCodeValue = (TextView)rootView.findViewById(R.id.edit_user_psp_code);
        cancelSwitch = (Switch)rootView.findViewById(R.id.pspSwitch);
        cancelSwitch.setOnCheckedChangeListener(this);

        ((TextView)rootView.findViewById(R.id.screenTitle)).setText(Lang.localizedStringForKey("PSP Code"));
        ((TextView)rootView.findViewById(R.id.enablePSPLabel)).setText(Lang.localizedStringForKey("Cancel PSP Participation"));


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        setupNavigationButtons();

        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        pspCodeValue.setText(model.user.pspCode);
        // Expects pspCode to be non-null. setChecked fires onCheckedChanged only on a change, and
        // turning it on with the field equal to the stored code matches neither branch there, so
        // loading the screen triggers no validation.
        cancelSwitch.setChecked(!model.user.pspCode.equals(""));
    }


    /**
     * Reuses the activity's shared left nav-bar button as the back button, relabeling it and
     * routing its clicks to this fragment.
     */
    private void setupNavigationButtons() {
        TabHostActivity tabHostActivity = ((TabHostActivity)getActivity());

        goBackSettingsButton = tabHostActivity.leftNavBarButton;
        goBackSettingsButton.setText(Lang.localizedStringForKey("Settings"));
        goBackSettingsButton.setOnClickListener(this);
        goBackSettingsButton.setVisibility(View.VISIBLE);
        goBackSettingsButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addPeopleToShare) {

        }


        // Compared by reference because the button belongs to the activity and was captured in
        // setupNavigationButtons.
        if (v == goBackSettingsButton) {

            final MDModel model = MDModel.getInstance(AppClass.applicationContext);
            final String pspCode = pspCodeValue.getText().toString();

            // An unchanged code leaves at once; a changed one must pass checkPSPCode first, and an
            // invalid one restores the stored code and keeps the screen open.
            if (!pspCode.equals(model.user.pspCode)) {
                PSPCodeHelper.checkPSPCode(pspCodeValue.getText().toString(), getActivity(), new PSPCodeHelper.PSPCodeDelegate() {
                    @Override
                    public void pspCodeValid() {
                        updatePSPCode(pspCode);
                        getFragmentManager().popBackStack();
                    }

                    @Override
                    public void pspCodeInvalid() {
                        pspCodeValue.setText(model.user.pspCode);
                    }
                });
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Switch on: an empty field is refused and the switch is reset, a new code is validated before
     * saving, and the stored code itself needs nothing. Switch off: with a stored code the user
     * must confirm, and Yes clears the field and saves an empty code; with no stored code nothing
     * happens.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        if (isChecked) {
            final String pspCode = pspCodeValue.getText().toString();
            if (pspCode.equals("")) {
                String message = Lang.localizedStringForKey("You should enter valid PSP code to participate in PSP program.");
                DialogUtils.createOkAlertDialog(getActivity(), message).show();
                cancelSwitch.setChecked(false);
            } else if (!pspCode.equals(model.user.pspCode)) {
                final MDModel workingModel = model;
                PSPCodeHelper.checkPSPCode(pspCodeValue.getText().toString(), getActivity(), new PSPCodeHelper.PSPCodeDelegate() {
                    @Override
                    public void pspCodeValid() {
                        updatePSPCode(pspCode);
                    }

                    @Override
                    public void pspCodeInvalid() {
                        pspCodeValue.setText(workingModel.user.pspCode);
                        cancelSwitch.setChecked(false);
                    }
                });
            }
        } else {
            if (!model.user.pspCode.equals("")) {
                String message = Lang.localizedStringForKey(Lang.localizedStringForKey("By canceling your PSP code will be deleted and be removed from the PSP program"));
                DialogUtils.createActionAlertDialog(getActivity(), Lang.localizedStringForKey(message), Lang.localizedStringForKey("Yes, please"),
                        Lang.localizedStringForKey("No"), new DialogUtils.ActionDialogDelegate() {
                            @Override
                            public void cancelButtonPressed() {
                                // Re-checking calls this listener again with isChecked true; if
                                // the field still holds the stored code, nothing further happens.
                                cancelSwitch.setChecked(true);
                            }

                            @Override
                            public void actionButtonPressed() {
                                // Clears the field first, so a later back press finds it equal to
                                // the stored empty code and pops without validation.
                                pspCodeValue.setText("");
                                updatePSPCode("");
                            }
                        }).show();
            }
        }
    }

    /**
     * Sets and stores the code locally and calls resetMedications, then uploads the user in the
     * background behind the progress gate, which Skip hides without stopping the upload. Upload
     * failures are only printed, unlike in SettingsFragment's save; a failure in the local save or
     * reset is caught below, and no upload starts.
     */
    private void updatePSPCode(String pspCode) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        model.user.pspCode = pspCode;

        try {
            model.saveUser(model.user);
            model.resetMedications();

            final MDModel workingModel = model;

            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                    super.onPreExecute();

                    if (getActivity() != null) {
                        ((TabHostActivity)getActivity()).showProgressGate(new ProgressGateDelegate() {

                            @Override
                            public void skipPressed() {
                                if (getActivity() != null){
                                    ((TabHostActivity)getActivity()).hideProgressGate();
                                }

                            }
                        });
                    }

                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        MDGaeClient.updateUser(workingModel.user);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    if (getActivity() != null){
                        ((TabHostActivity)getActivity()).hideProgressGate();
                    }

                }
            };
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
