/*
 * A modal screen that asks for an email address and asks the server to send a password reset.
 * onCreateView inflates the layout at the size given by the inherited ModalFragment helpers.
 * onStart fills in the localized texts, makes the email field's border follow its contents, and
 * makes this fragment the click listener for both buttons. Reset runs the server call on a
 * background AsyncTask while the hosting ModalActivity shows its loading screen, then shows a
 * success or error dialog. Cancel hides the soft keyboard and pops the back stack.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

public class ResetPasswordFragment extends ModalFragment implements View.OnClickListener {

	public ResetPasswordFragment() {

	}
	
	/**
	 * Bound in onStart rather than onCreateView, so onClick and setEditTextBg can only run after
	 * onStart has looked this field up.
	 */
	private EditText emailEditText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.modal_reset_password, container, false);

        // The root view's width and height come from the inherited calculateFragmentWidth and
        // calculateFragmentHeight rather than from the layout file.
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(calculateFragmentWidth(), calculateFragmentHeight());
        v.setLayoutParams(params);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.logEvent("RESET_PASSWORD_SCREEN");

		TextView title = (TextView) getView().findViewById(R.id.reset_password_title);
		title.setText(Lang.localizedStringForKey("RESET YOUR PASSWORD"));
		TextView subtitle = (TextView) getView().findViewById(R.id.reset_password_enter_email);
		subtitle.setText(Lang.localizedStringForKey("Enter your email address"));
		
		emailEditText = (EditText) getView().findViewById(R.id.reset_password_password_field);
		emailEditText.setHint(Lang.localizedStringForKey("Email"));
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false recolors the border without consuming the action, so the field
                // still handles the IME action as it would by default.
                setEditTextBg();
                return false;
            }
        });
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recolors after every edit, so the border turns green or red while the user
                // types, not only on submit.
                setEditTextBg();
            }
        });

		Button resetButton = (Button) getView().findViewById(R.id.reset_password_reset_button);
		resetButton.setOnClickListener(this);
		resetButton.setText(Lang.localizedStringForKey("RESET"));
		
		Button cancelButton = (Button) getView().findViewById(R.id.reset_password_cancel_button);
		cancelButton.setText(Lang.localizedStringForKey("Cancel"));
		cancelButton.setOnClickListener(this);
		
	}

    /**
     * Checks length only, with no format rules: any non-null string of three or more characters
     * passes, so "a@b" is accepted and "ab" is rejected.
     */
    private boolean isEmailCorrect(String text) {
        if (text != null && text.length() > 2) {
            return true;
        } else {
            return false;
        }
    }

    private void setEditTextBg() {
        String text = emailEditText.getText().toString();
        // The left padding is read before the background swap because a new background drawable
        // can replace the view's padding. Top, right and bottom are read after the swap, so only
        // the left inset is kept from before.
        int initialLeftPadding = emailEditText.getPaddingLeft();
        emailEditText.setBackgroundResource(isEmailCorrect(text) ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        emailEditText.setPadding(initialLeftPadding, emailEditText.getPaddingTop(), emailEditText.getPaddingRight(), emailEditText.getPaddingBottom());
    }

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.reset_password_reset_button)
        {
            // reset password feature if email is filled

            if (emailEditText.getText() == null) {
                // no email
                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill email")).show();
            }
            else
            {
                final String email = emailEditText.getText().toString();
                // Uses the same length rule as the border colour, so a red border here means the
                // error dialog is shown and no request is sent.
                if (!isEmailCorrect(emailEditText.getText().toString()))

                {
                    DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill email")).show();
                }
                else {

                    // The cast requires the host to be a ModalActivity; the null check only covers
                    // a fragment that is no longer attached.
                    if (getActivity() != null) {
                        ((ModalActivity) getActivity()).showLoadingScreen();
                    }

                    AsyncTask<Void, Void, Void> resetAsyncTask = new AsyncTask<Void, Void, Void>() {
                        // Written in doInBackground on the worker thread and read in onPostExecute
                        // on the main thread; AsyncTask runs the two in that order.
                        private boolean result;
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Only an APIException counts as failure here; any other exception
                                // thrown by the call is not caught by this block.
                                MDGaeClient.resetPassword(email);
                                result = true;
                            } catch (APIException e) {
                                result = false;
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            // The loading screen is hidden first, so it is removed even when the
                            // dialog below is skipped.
                            if (getActivity() != null) {
                                ((ModalActivity) getActivity()).hideLoadingScreen();
                            }
                            // The task is not cancelled when the fragment detaches, so a detached
                            // fragment exits here because no activity is left to host a dialog.
                            if (getActivity() == null) {
                                return;
                            }
                            if (result) {
                                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Email sent")).show();

                            } else {
                                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Reset password error")).show();
                            }
                        }
                    };
                    resetAsyncTask.execute();
                }
            }
		}
		else
		if (id == R.id.reset_password_cancel_button) {
			// The keyboard is hidden before popping, so it does not stay open over the screen
			// underneath.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			  imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
			  getFragmentManager().popBackStack();

		}
		
	}
}
