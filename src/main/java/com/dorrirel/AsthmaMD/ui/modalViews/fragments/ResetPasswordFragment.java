/*
 * Asks for an email address and requests a password reset for it. The field is prefilled from the
 * factory argument, or from saved state after recreation. Reset validates the text with
 * `Validator.checkEmail`; on failure it shows an OK dialog, and on success it hides the keyboard,
 * passes the trimmed address to the host `ModalActivity` and pops this fragment off the back
 * stack. Cancel hides the keyboard and pops without resetting. Each start logs a screen event to
 * Flurry.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.modalViews.ModalActivity;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Validator;

import org.jetbrains.annotations.NotNull;

public class ResetPasswordFragment extends ModalFragment implements View.OnClickListener {
    /**
     * Key shared by the arguments and the saved state, so both are read the same way.
     */
    private static final String INPUTED_EMAIL_PARAM = "inputed_email";

    private EditText emailEditText;
    private String inputEmail;

    public static ResetPasswordFragment newInstance(String inputEmail) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        args.putString(INPUTED_EMAIL_PARAM, inputEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before `setupLayout`, which copies `inputEmail` into the field.
        tryReadParams(savedInstanceState);
        View v = inflater.inflate(R.layout.modal_reset_password, container, false);
        setupLayout(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the field's current text rather than `inputEmail`, so edits not yet submitted
        // survive recreation; this relies on `onCreateView` having set `emailEditText`.
        outState.putString(INPUTED_EMAIL_PARAM, emailEditText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    private void tryReadParams(Bundle savedInstanceState) {
        // Saved state wins over arguments and a missing key yields an empty string; with neither
        // bundle, `inputEmail` stays null.
        if (savedInstanceState != null) {
            inputEmail = savedInstanceState.getString(INPUTED_EMAIL_PARAM, "");
        } else if (getArguments() != null) {
            inputEmail = getArguments().getString(INPUTED_EMAIL_PARAM, "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, including when the screen comes back from the background.
        FlurryAgent.logEvent("RESET_PASSWORD_SCREEN");
    }

    private void setupLayout(@NotNull View rootView) {
        setupEmailEditText(rootView);
        setupResetButton(rootView);
        setupCancelButton(rootView);
    }

    private void setupCancelButton(View rootView) {
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_reset_password);
        cancelButton.setText(getString(R.string.CANCEL));
        cancelButton.setOnClickListener(this);
    }

    private void setupResetButton(View rootView) {
        Button resetButton = (Button) rootView.findViewById(R.id.reset_password);
        resetButton.setOnClickListener(this);
        resetButton.setText(getString(R.string.RESET_PASSWORD));
    }

    private void setupEmailEditText(@NotNull View view) {
        emailEditText = (EditText) view.findViewById(R.id.email);
        emailEditText.setHint(Lang.localizedStringForKey("Email"));
        emailEditText.setText(inputEmail);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any view other than these two buttons are ignored.
        switch (view.getId()){
            case R.id.reset_password: {
                resetButtonClicked();
                break;
            }
            case R.id.cancel_reset_password: {
                cancelResetPasswordClicked();
                break;
            }
        }
    }

    private void cancelResetPasswordClicked(){
        ModalActivity activity = (ModalActivity) getActivity();
        activity.hideSoftKeyboard();
        getFragmentManager().popBackStack();
    }

    private void resetButtonClicked() {
        ModalActivity activity = (ModalActivity) getActivity();
        inputEmail = emailEditText.getText().toString();
        // Validation runs on the untrimmed text, and trimming is applied only to the value sent
        // for the reset.
        if (!Validator.checkEmail(inputEmail)) {
            activity.showOkDialog(Lang.localizedStringForKey("Need to fill email"));
        } else {
            activity.hideSoftKeyboard();
            activity.tryToResetPassword(inputEmail.trim());
            // The fragment closes right after the request is handed off; it does not wait for the
            // result.
            getFragmentManager().popBackStack();
        }
    }
}
