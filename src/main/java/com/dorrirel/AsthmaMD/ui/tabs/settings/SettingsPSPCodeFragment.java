/*
 * Edits the PSP code of the user being edited and shows a switch for PSP participation. A code
 * that differs from the stored one is first checked by PSPCodeHelper. A valid code is written to
 * the controller's edited user and to the MDModel user, medications are reset, the user is saved,
 * and after a successful save it is also updated; then the screen closes. In onAttach the fragment
 * registers itself as the activity's back-press listener, so the back key runs goBackFromFragment.
 * It removes itself before calling the activity's onBackPressed, so that press gets the activity's
 * own handling.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.interfaces.IBackPressListener;
import com.dorrirel.AsthmaMD.ui.interfaces.IBackPressNotifier;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.psp_program.PSPCodeHelper;
import com.dorrirel.AsthmaMD.utils.psp_program.interfaces.PSPCodeDelegate;

public class SettingsPSPCodeFragment extends SettingItemChildFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, IBackPressListener {

    /**
     * The host activity, stored in onAttach; its listener is cleared just before this screen
     * closes.
     */
    private IBackPressNotifier backListener;
    private SwitchCompat cancelSwitch;

    private EditText pspCodeValue;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        backListener = (IBackPressNotifier) activity;
        backListener.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_psp_code_fragment, container, false);

        pspCodeValue = (EditText) rootView.findViewById(R.id.edit_user_psp_code);
        cancelSwitch = (SwitchCompat) rootView.findViewById(R.id.pspSwitch);
        cancelSwitch.setOnCheckedChangeListener(this);

        TextView screenTitle = (TextView) rootView.findViewById(R.id.screenTitle);
        screenTitle.setText(Lang.localizedStringForKey("PSP CODE:"));

        TextView pspEnable = (TextView) rootView.findViewById(R.id.enablePSPLabel);
        pspEnable.setText(Lang.localizedStringForKey("Cancel PSP Participation"));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The field starts with the stored code, and the cursor is placed at its end.
        pspCodeValue.setText(settingsController.getEditedUser().pspCode);
        pspCodeValue.setHint(Lang.localizedStringForKey("Input PSP"));
        pspCodeValue.requestFocus();
        pspCodeValue.setSelection(pspCodeValue.getText().length());

        // The switch is on exactly when a code is stored. Turning it on here fires
        // onCheckedChanged, but the text then equals the stored code, so no check is made.
        cancelSwitch.setChecked(
                !settingsController.getEditedUser()
                        .pspCode.equals(
                        ""));
    }

    /**
     * For example, with "ABC" stored and "ABD" typed, the code is checked. If valid, updatePSPCode
     * saves it and closes the screen. If invalid, the field reverts to "ABC" and the screen stays
     * open. Unchanged text closes the screen at once.
     */
    private void goBackFromFragment() {
        final String pspCode = pspCodeValue.getText().toString();
        if (!pspCode.equals(settingsController
                .getEditedUser()
                .pspCode)) {
            PSPCodeHelper.checkPSPCode(pspCodeValue.getText().toString(), getActivity(), new PSPCodeDelegate() {
                @Override
                public void pspCodeValid() {
                    updatePSPCode(pspCode);
                }

                @Override
                public void pspCodeInvalid() {
                    pspCodeValue.setText(settingsController
                            .getEditedUser()
                            .pspCode);
                }
            });
        } else {
            // The listener is removed first so this onBackPressed reaches the activity's normal
            // handling instead of coming back here.
            backListener.removeListener();
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on with an empty field shows an alert and turns it off again. That
        // re-enters this method with false, which does nothing while the stored code is still
        // empty.
        if (isChecked) {
            final String pspCode = pspCodeValue.getText().toString();
            if (pspCode.equals("")) {
                String message = Lang.localizedStringForKey("You should enter valid PSP code to participate in PSP program.");
                DialogUtils.createOkAlertDialog(getActivity(), message).show();
                cancelSwitch.setChecked(false);
            } else {
                // If the text already matches the stored code, nothing is checked or saved.
                if (!pspCode.equals(settingsController
                        .getEditedUser()
                        .pspCode)) {
                    PSPCodeHelper.checkPSPCode(pspCodeValue.getText().toString(), getActivity(), new PSPCodeDelegate() {
                        @Override
                        public void pspCodeValid() {
                            updatePSPCode(pspCode);
                        }

                        @Override
                        public void pspCodeInvalid() {
                            pspCodeValue.setText(settingsController
                                    .getEditedUser()
                                    .pspCode);
                            cancelSwitch.setChecked(false);
                        }
                    });
                }
            }
        } else {
            // Turning the switch off while a code is stored asks for confirmation. "No" turns the
            // switch back on; that re-entry sees unchanged text and does nothing. "Yes" clears the
            // field and saves an empty code, which also closes the screen.
            if (!settingsController.getEditedUser().pspCode.equals("")) {
                String message = Lang
                        .localizedStringForKey(
                                Lang.localizedStringForKey("By canceling your PSP code will be deleted and be removed from the PSP program"));
                DialogUtils.createActionAlertDialog(getActivity(), Lang.localizedStringForKey(message),
                        Lang.localizedStringForKey("Yes, please"), Lang.localizedStringForKey("No"), new DialogUtils.ActionDialogDelegate() {
                            @Override
                            public void cancelButtonPressed() {
                                cancelSwitch.setChecked(true);
                            }

                            @Override
                            public void actionButtonPressed() {
                                pspCodeValue.setText("");
                                updatePSPCode("");
                            }
                        }).show();
            }
        }
    }

    /**
     * The code is written to the controller's edited user and to the MDModel user before the save.
     * The update task runs only when the save succeeded and was not cancelled. The screen closes
     * whatever the result.
     */
    private void updatePSPCode(final String pspCode) {
        settingsController.setNewPSPCodeToEditedUser(pspCode);
        final MDModel model = MDModel.getInstance(AppClass.applicationContext);
        model.user.pspCode = pspCode;
        model.resetMedications();
        final TabHostActivity activity = (TabHostActivity) getActivity();
        activity.startSaveUserTask(model.user, new OperationCallback() {
            @Override
            public void operationCompleted(final boolean result, final boolean isCancelled, @Nullable final Exception error) {
                // after a successful save, push the user to the server as well
                if (result && !isCancelled) {
                    activity.startUpdateUserTask(model.user, new OperationCallback() {
                        @Override
                        public void operationCompleted(final boolean result, final boolean isCancelled, @Nullable final Exception error) {
                        }
                    });
                }
                backListener.removeListener();
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        goBackFromFragment();
    }
}
