/*
 * Runs the account-creation modal: four text fields checked by Validator plus a session-length
 * bar. Save checks first name, last name, email and password in that order. It then builds an
 * MDUser, saves it for the interval chosen on the bar and hands the user to
 * CreateUserSecondPhaseFragment through the host ModalActivity. Skip asks for confirmation, then
 * logs in the default user and closes. The layout id is set in onCreate and the views are looked
 * up from getView() in onStart. A field is recoloured with the same Validator checks when it loses
 * focus or gets an editor action.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.DBException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.customViews.SessionLengthSettingsBar;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;
import com.dorrirel.AsthmaMD.utils.Validator;

public class CreateUserFragment
        extends ModalFragment
        implements
        TextView.OnEditorActionListener,
        View.OnClickListener,
        View.OnFocusChangeListener {

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private SessionLengthSettingsBar sessionBar;
    /**
     * Starts false, so the first tap on the eye icon reveals the password.
     */
    private boolean isPasswordShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the layout id is given here; the views are looked up once the fragment's view
        // exists, in onStart.
        setLayoutId(R.layout.modal_create_user);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment becomes visible, so the event is logged again on
        // every return.
        FlurryAgent.logEvent("CREATE_USER_SCREEN");

        setupForm();
        setupSkipButton();
        setupSaveButton();
        // The bar is assigned in the same onStart call as the buttons, so it is set before any
        // click can read it.
        setupSessionLengthBar();
    }


    private void setupSessionLengthBar() {
        sessionBar = (SessionLengthSettingsBar) getView().findViewById(R.id.SessionLengthBar);
    }

    private void setupSaveButton() {
        Button button = (Button) getView().findViewById(R.id.create_user_save_btn);
        button.setOnClickListener(this);
        button.setText(Lang.localizedStringForKey("SAVE"));
    }

    private void setupSkipButton() {
        Button skipButton = (Button) getView().findViewById(R.id.create_user_skip_btn);
        skipButton.setOnClickListener(this);
        skipButton.setText(Lang.localizedStringForKey("Register Later..."));
    }

    private void setupForm() {
        setupFirstNameEditText();
        setupLastNameEditText();
        setupEmailEditText();
        setupPasswordEditText();
    }

    private void setupPasswordEditText() {
        passwordEditText = (EditText) getView().findViewById(R.id.create_user_password);
        passwordEditText.setOnEditorActionListener(this);
        passwordEditText.setHint(Lang.localizedStringForKey("Password"));
        passwordEditText.setOnFocusChangeListener(this);

        // Tapping the right-hand eye icon toggles password visibility
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as an eye tap when it lands within the icon's width of the
                    // right edge. With a 600 px field and a 48 px icon, x must be at least 552.
                    // The layout must give the field a right drawable, or reading its bounds
                    // fails.
                    if (event.getX() >= (passwordEditText.getWidth() - passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        if (isPasswordShown) {
                            isPasswordShown = false;
                            // Both branches reset the lock and eye icons and the input type
                            // together, so the icon always matches whether the text is masked.
                            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(getDrawableForPassword(), 0, R.drawable.eye_icon, 0);
                            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                        else {
                            isPasswordShown = true;
                            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(getDrawableForPassword(), 0, R.drawable.eye_visible_icon, 0);
                            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }
                        // The field is revalidated and recoloured after each toggle, restoring its
                        // paddings with the new background.
                        setEditTextBg(passwordEditText);
                        // Keeps the cursor at the end of the text after the input type changes.
                        passwordEditText.setSelection(passwordEditText.getText().length());
                    }
                }
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement work as usual.
                return false;
            }
        });
    }

    private int getDrawableForPassword() {
            return R.drawable.icon_lock_white;
    }

    private void setupEmailEditText() {
        emailEditText = (EditText) getView().findViewById(R.id.create_user_email);
        emailEditText.setOnEditorActionListener(this);
        emailEditText.setHint(Lang.localizedStringForKey("Email"));
        emailEditText.setOnFocusChangeListener(this);
    }

    private void setupLastNameEditText() {
        lastNameEditText = (EditText) getView().findViewById(R.id.create_user_last_name);
        lastNameEditText.setOnEditorActionListener(this);
        lastNameEditText.setHint(Lang.localizedStringForKey("Last Name"));
        lastNameEditText.setOnFocusChangeListener(this);
    }

    private void setupFirstNameEditText() {
        firstNameEditText = (EditText) getView().findViewById(R.id.create_user_first_name);
        firstNameEditText.setOnEditorActionListener(this);
        firstNameEditText.setHint(Lang.localizedStringForKey("First Name"));
        firstNameEditText.setOnFocusChangeListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        EditText editText = (EditText)v;
        setEditTextBg(editText);

        // Soft-keyboard action buttons usually arrive with a null event. So only a hardware Enter
        // key-down triggers save here, while the recolouring above runs for every action.
        if ( event != null ) {
            if( (event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
                saveButtonPressed();
            }
        }
        // False leaves the default action, such as moving to the next field, in place.
        return false;
    }


    private void setEditTextBg(final EditText editText) {
        // A view that is none of the four fields keeps false and turns red.
        boolean result = false;
        if ( editText == firstNameEditText )
            result = Validator.checkFirstName(editText.getEditableText().toString());
        else if ( editText == lastNameEditText )
            result = Validator.checkLastName(editText.getEditableText().toString());
        else if ( editText == emailEditText )
            result = Validator.checkEmail(editText.getEditableText().toString());
        else if ( editText == passwordEditText )
            result = Validator.checkPassword(editText.getEditableText().toString());
        // Both horizontal paddings are kept because the new background may bring its own. The
        // password field needs its side padding around its icons.
        Integer oldPaddingLeft = editText.getPaddingLeft();
        Integer oldPaddingRight = editText.getPaddingRight();
        editText.setBackgroundResource(result ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        editText.setPadding(oldPaddingLeft, editText.getPaddingTop(), oldPaddingRight, editText.getPaddingBottom());
    }

    @Override
    public void onClick(View view) {
        // Ids other than these two buttons are ignored.
        switch (view.getId()) {
            case R.id.create_user_skip_btn:
                // Cancel only dismisses the dialog; OK skips registration through closeCreateUser.
                DialogUtils.createOkCancelAlertDialog(getActivity(),
                        Lang.localizedStringForKey("Skip customization?"),
                        new DialogUtils.OkCancelDialogDelegate() {

                            @Override
                            public void okButtonPressed() {
                                closeCreateUser();
                            }

                            @Override
                            public void cancelButtonPressed() {
                            }

                        }
                ).show();
                break;

            case R.id.create_user_save_btn:
                saveButtonPressed();
                break;
        }
    }

    /**
     * The first failing check shows its alert and stops, so nothing is saved until all four fields
     * pass.
     */
    private void saveButtonPressed() {
        if ( !Validator.checkFirstName(firstNameEditText.getEditableText().toString())) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill first name")).show();
        } else if ( ! Validator.checkLastName(lastNameEditText.getEditableText().toString()) ) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill last name")).show();
        } else if ( !Validator.checkEmail(emailEditText.getEditableText().toString()) ) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill email")).show();
        } else if ( !Validator.checkPassword(passwordEditText.getEditableText().toString()) ) {
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill password")).show();
        } else {
            MDUser user = new MDUser();
            user.email = emailEditText.getText().toString();
            user.password = passwordEditText.getText().toString();
            user.setFirstName( firstNameEditText.getText().toString() );
            user.setLastName( lastNameEditText.getText().toString() );
            // The bar's selected index is turned into a save interval by Utils.getSessionInterval.
            MDModel.SaveAccountInterval interval = Utils.getSessionInterval(sessionBar.getSelectedIndex());
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            // The account is saved before the second phase is shown. The cast requires the host to
            // be a ModalActivity.
            model.saveAccountForInterval(user, interval);
            ((ModalActivity) getActivity()).showFragment(CreateUserSecondPhaseFragment.newInstance(user));
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Fields are revalidated only on losing focus, not on every keystroke.
        if (!hasFocus) {
            setEditTextBg((EditText) view);
        }
    }

    /**
     * This logs in the default user, keeps its account for the chosen session length, then closes
     * the dialog. A database error is logged and the dialog still closes.
     */
    private void closeCreateUser() {
        try {
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            model.loginDefaultUser();
            // This runs after loginDefaultUser, so the account saved is the model's parent as it
            // stands after login, using the same session interval mapping as Save.
            model.saveAccountForInterval(model.parent, Utils.getSessionInterval(sessionBar.getSelectedIndex()));
        } catch (DBException e) {
            Log.e("login default user", "db exception");
            e.printStackTrace();
        }
        ((ModalActivity) getActivity()).hideModalViewFromFragment(CreateUserFragment.this);
    }


}
