/*
 * Collects an email and password in a modal login form, colours each field green or red by whether
 * it is valid, and runs the login once every check passes. onStart wires the views each time the
 * fragment starts, and onClick sends the three buttons to the new-user, reset-password and login
 * handlers. A login first tries the account stored on the device. When that sets the model's user,
 * a sync runs behind the host activity's progress gate, whose skip button cancels it; otherwise
 * the typed user goes to the contract's loginWithUser for an online login. The session bar's
 * selected index picks how long the account is saved.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.interfaces.ILoginableAndRegisterable;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.DBException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.OperationCallback;
import com.dorrirel.AsthmaMD.model.SyncOperation;
import com.dorrirel.AsthmaMD.ui.customViews.SessionLengthSettingsBar;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;
import com.dorrirel.AsthmaMD.utils.Validator;

/**
 * getContract() supplies the ILoginableAndRegisterable that performs the online login when no
 * stored account matches.
 */
public class LoginFragment extends ModalFragment<ILoginableAndRegisterable> implements EditText.OnEditorActionListener,
                                                                                      View.OnFocusChangeListener,
                                                                                      View.OnClickListener
{
    private EditText emailEditText;
    private EditText passwordEditText;
    private SessionLengthSettingsBar sessionBar;
    /**
     * True while the password field shows plain text. It starts false and flips on each tap on the
     * field's right-hand eye icon.
     */
    private boolean isPasswordShown;

    public LoginFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets modal_login as this fragment's layout before any view is created.
        setLayoutId(R.layout.modal_login);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.logEvent("LOGIN_SCREEN");
        // These run on every start, so listeners and localized texts are applied again each time
        // the fragment comes back. Each lookup needs the fragment's views to exist already.
        this.setupLoginFormEditText();
        this.setupNewUserBtn();
        this.setupLoginBtn();
        this.setupResetButton();
        this.setupSessionLengthBar();
    }


    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Dispatches by view id; a click from any other view is ignored.
        if (id == R.id.login_login_btn)
        {
            this.loginButtonClicked();
        }
        else if (id == R.id.login_new_user)
        {
            this.loginNewUserClicked();
        }
        else if (id == R.id.first_start_reset_btn)
        {
            this.resetPasswordButtonClicked();
        }
    }

    private void resetPasswordButtonClicked()
    {
        ModalActivity activity = (ModalActivity)getActivity();
        // The reset screen is added to the back stack, so Back pops to this login form.
        activity.showFragmentWithBackStack(new ResetPasswordFragment());
    }

    private void loginNewUserClicked()
    {
        if (getActivity() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the keyboard before the swap so it does not stay open over the next screen.
            inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            ModalActivity activity = (ModalActivity)getActivity();
            // Swapped without a back-stack entry, unlike the reset screen, so Back does not return
            // to this form.
            activity.showFragment(new CreateUserFragment());
        }
}

    private void loginButtonClicked()
    {
        // Both fields are recoloured before any check. Every invalid field turns red even though
        // only the first failed check gets a dialog.
        setEditTextBg(emailEditText);
        setEditTextBg(passwordEditText);

        // Checks run in the order email, password, network, and only the first failure is
        // reported. For example, a bad email together with an empty password shows only the email
        // message.
        if (!Validator.checkEmail(emailEditText.getEditableText().toString()))
        {
            // A dialog needs an attached activity; when the fragment is detached, the failed check
            // shows nothing.
            if (getActivity() != null)
            {
                DialogUtils.createOkAlertDialog(getActivity(),
                        Lang.localizedStringForKey("Need to fill email")).show();
            }
        }
        else if (!Validator.checkPassword(passwordEditText.getEditableText().toString()))
        {
            if (getActivity() != null)
            {
                DialogUtils.createOkAlertDialog(getActivity(),
                        Lang.localizedStringForKey("Need to fill password")).show();
            }
        }
        else if (!Utils.isNetworkConnected(AppClass.applicationContext))
        {
            if (getActivity() != null)
            {
                DialogUtils.createOkAlertDialog(getActivity(),
                        Lang.localizedStringForKey("The Internet connection appears to be offline.")).show();
            }
        }
        else
        {
            if (getActivity() != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }

            final MDModel model = MDModel.getInstance(AppClass.applicationContext);
            // The user object is built from the typed text, and the same object is passed on to
            // the online login or to the account save.
            final MDUser user = new MDUser();
            user.email = emailEditText.getText().toString();
            user.password = passwordEditText.getText().toString();
            try
            {
                // Tries the account stored on the device; a match sets model.user, which selects
                // the sync path below.
                model.loginLocallyUser(user);
            }
            catch (DBException e)
            {
                // A local database failure shows its message as a localized key and ends the login
                // attempt.
                e.printStackTrace();
                if (getActivity() != null)
                {
                    DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey(e.getMessage())).show();
                }
                return;
            }
            // A set user means the stored account matched, so only a sync is needed rather than a
            // server login.
            if (model.user != null)
            {
                // The sync starts before the gate is shown, so the gate's skip handler can hold
                // the returned operation and cancel it.
                final SyncOperation sync = MDModel.getInstance(AppClass.applicationContext).sync(new OperationCallback()
                {
                    @Override
                    public void operationCompleted(boolean isCancelled, APIException exception)
                    {
                        // The fragment may be detached by the time the sync ends, so the gate is
                        // hidden only while an activity is attached. Hiding the gate also finishes
                        // the modal activity.
                        if (getActivity() != null)
                        {
                            ((ModalActivity)getActivity()).hideProgressGate();
                        }
                        // The session bar is read when the sync ends, not when Login was pressed,
                        // and the account is saved for that interval.
                        MDModel.SaveAccountInterval interval = Utils.getSessionInterval(sessionBar.getSelectedIndex());
                        model.saveAccountForInterval(user, interval);
                    }
                });
                if (getActivity() != null)
                {
                    ((ModalActivity)getActivity()).showProgressGate(new ProgressGateDelegate()
                    {
                        @Override
                        public void skipPressed()
                        {
                            sync.cancel(true);
                        }
                    });
                }
            }
            else
            {
                // No stored match: the user and the chosen interval go to the contract, which logs
                // in online and runs its own sync.
                getContract().loginWithUser(user, Utils.getSessionInterval(sessionBar.getSelectedIndex()));
            }
        }
    }

    private void setupResetButton()
    {
        // Found through the fragment's own view, while the other buttons and fields are looked up
        // through the activity.
        Button resetButton = (Button) getView().findViewById(R.id.first_start_reset_btn);
        resetButton.setText(Lang.localizedStringForKey("Reset Password"));
        resetButton.setOnClickListener(this);
    }

    private void setupLoginFormEditText()
    {
        this.setupEmailEditText();
        this.setupPasswordEditText();
    }

    private void setupLoginBtn()
    {
        Button loginBtn = (Button) getActivity().findViewById(R.id.login_login_btn);
        loginBtn.setOnClickListener(this);
        loginBtn.setText(Lang.localizedStringForKey("LOGIN"));
    }

    private void setupNewUserBtn()
    {
        Button newUserBtn = (Button) getActivity().findViewById(R.id.login_new_user);
        newUserBtn.setOnClickListener(this);
        newUserBtn.setText(Lang.localizedStringForKey("I'm a new user"));
    }

    private void setupPasswordEditText()
    {
        passwordEditText = (EditText) getActivity().findViewById(R.id.login_password);
        passwordEditText.setOnEditorActionListener(this);
        passwordEditText.setHint(Lang.localizedStringForKey("Password"));
        passwordEditText.setOnFocusChangeListener(this);
        // This listener replaces the fragment that was set as the editor listener just above. On
        // this field only IME_ACTION_GO is acted on, and loginButtonClicked then recolours the
        // field.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_GO)
                {
                    ModalActivity.hideSoftKeyboard(LoginFragment.this.getActivity());
                    loginButtonClicked();
                }
                // Returning false leaves the default editor-action handling in place.
                return false;
            }
        });
        passwordEditText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Index 2 is the right-hand compound drawable, so the field must have one set
                    // here. A release within its width of the right edge counts as a tap, e.g.
                    // width 1000 and icon width 60 gives x >= 940.
                    if(event.getX() >= (passwordEditText.getWidth() - passwordEditText
                            .getCompoundDrawables()[2].getBounds().width()))
                    {
                        // Hidden to shown swaps in the open-eye icon and adds the visible-password
                        // variation. Shown to hidden goes back to the eye icon and the plain
                        // password variation.
                        if (isPasswordShown)
                        {
                            isPasswordShown = false;
                            // All four compound drawables are set in one call, so the left lock
                            // icon has to be passed again on every toggle.
                            passwordEditText
                                    .setCompoundDrawablesWithIntrinsicBounds(getDrawableForPassword(), 0,
                                            R.drawable.eye_icon, 0);
                            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD);

                        }
                        else
                        {
                            isPasswordShown = true;
                            passwordEditText
                                    .setCompoundDrawablesWithIntrinsicBounds(getDrawableForPassword(), 0,
                                            R.drawable.eye_visible_icon, 0);
                            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }
                        // Recolours the field after the toggle so its background still matches the
                        // password check.
                        setEditTextBg(passwordEditText);
                        // Puts the cursor after the last character once the input type has
                        // changed.
                        passwordEditText.setSelection(passwordEditText.getText().length());
                    }
                }
                // Returning false lets the same touch still focus the field and place the cursor.
                return false;
            }
        });


    }

    private int getDrawableForPassword()
    {
        // The lock icon shown on the password field's left side, passed again whenever the eye
        // icon is swapped.
        return R.drawable.icon_lock_white;
    }

    private void setupEmailEditText()
    {
        emailEditText = (EditText) getActivity().findViewById(R.id.login_email);
        emailEditText.setOnEditorActionListener(this);
        emailEditText.setHint(Lang.localizedStringForKey("Email"));
        emailEditText.setOnFocusChangeListener(this);
    }

    private void setupSessionLengthBar()
    {
        // Its selected index is read only after a login goes ahead, to choose the save interval.
        sessionBar = (SessionLengthSettingsBar) getView().findViewById(R.id.SessionLengthBar);
    }

    /**
     * Green when the text passes the matching Validator check, red otherwise. An EditText that is
     * neither form field stays false and is always coloured red.
     */
    private void setEditTextBg(EditText editText)
    {
        boolean correct = false;
        if (editText == this.emailEditText)
        {
            correct = Validator.checkEmail(editText.getEditableText().toString());
        }
        else if (editText == this.passwordEditText)
        {
            correct = Validator.checkPassword(editText.getEditableText().toString());
        }

        // Setting a background resource can replace the view's padding with the drawable's own, so
        // the left padding is saved first and restored. For example, a left padding of 48 stays 48
        // even if the red drawable brings 10, while the other three sides keep what the background
        // set.
        int padding = editText.getPaddingLeft();
        editText.setBackgroundResource(correct ? R.drawable.edit_text_bg_green :
                R.drawable.edit_text_bg_red);
        editText.setPadding(padding, editText.getPaddingTop(), editText.getPaddingRight(), editText
                .getPaddingBottom());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Any editor action on the email field recolours it. Returning false keeps the normal
        // action, such as moving to the next field.
        setEditTextBg((EditText)v);
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Acts only when focus is lost, so a field is judged once the user leaves it rather than
        // while typing.
        if (!hasFocus)
        {
            setEditTextBg((EditText)v);
        }
    }
}
