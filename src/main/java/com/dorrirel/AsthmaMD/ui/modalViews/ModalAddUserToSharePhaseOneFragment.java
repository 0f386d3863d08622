/*
 * Collects the email address of the person to share the asthma record with, as the first of two
 * modal steps. onCreateView inflates and sizes the layout and fills in localized labels, and
 * onStart then finds the email field and both buttons through the activity and makes this fragment
 * their listener. The field's border turns green or red after an editor action, on losing focus,
 * and on submit. A valid address goes into a new MDSharePerson, which is handed with the
 * constructor's listener to the step-two fragment that TabHostActivity shows.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Validator;

/**
 * Lint's fragment check is suppressed because the only constructor takes the listener as an
 * argument.
 */
@SuppressLint("ValidFragment")
public class ModalAddUserToSharePhaseOneFragment extends ModalFragment implements OnEditorActionListener, OnFocusChangeListener, OnClickListener {
    /**
     * Step two calls this with the finished person, once the name and type are filled in.
     */
    public interface ICreateNewUserToShare {
        void createdNewUserToShare(MDSharePerson person);
    }

    private View rootLayout;

    private int backStackCount;

    private EditText emailEditText;
    private Button submitButton, cancelButton;

    /**
     * Never called here. It is passed unchanged into the step-two fragment, which makes the call.
     */
    private ICreateNewUserToShare userCreatedListener;

    public ModalAddUserToSharePhaseOneFragment(ICreateNewUserToShare userCreatedListener) {
        this.userCreatedListener = userCreatedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootLayout = inflater.inflate(R.layout.modal_add_user_to_share_phase_one, container, false);

        LayoutParams viewParams = rootLayout.getLayoutParams();
        // Width comes from calculateFragmentWidth, which is full screen width in portrait and 1.2
        // times the height in landscape. The inflated height is kept as it is.
        LayoutParams newParams = new LayoutParams(this.calculateFragmentWidth(), viewParams.height);
        rootLayout.setLayoutParams(newParams);

        ((TextView) rootLayout.findViewById(R.id.shareYourAsthmaRecord)).
                setText(Lang.localizedStringForKey("SHARE YOUR ASTHMA RECORD"));
        ((TextView) rootLayout.findViewById(R.id.enterRecipientEmail)).
                setText(Lang.localizedStringForKey("Enter recipient's email address"));
        ((Button) rootLayout.findViewById(R.id.submitButton)).setText(Lang.localizedStringForKey("SUBMIT"));
        ((Button) rootLayout.findViewById(R.id.cancelButton)).setText(Lang.localizedStringForKey("Cancel"));
        return rootLayout;
    }

    @Override
    public void onStart() {
        //get references to edittexts
        super.onStart();

        // Lookups go through the activity's view hierarchy rather than rootLayout, so they need
        // the view to be attached, which is why they run in onStart. If another visible view
        // shares an id, the first match in the activity is returned.
        emailEditText = (EditText) this.getActivity().findViewById(R.id.recipientEmail);
        emailEditText.setOnEditorActionListener(this);
        emailEditText.setHint(Lang.localizedStringForKey("Email"));
        emailEditText.setOnFocusChangeListener(this);

        submitButton = (Button) this.getActivity().findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        cancelButton = (Button) this.getActivity().findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Only the email field is ever validated. Any other EditText passed in keeps correct false and
     * gets the red background.
     */
    private void setEditTextBg(EditText theEditText) {
        boolean correct = false;
        if (theEditText == this.emailEditText) {
            correct = Validator.checkEmail(theEditText.getEditableText().toString());
        }

        // setBackgroundResource can replace the padding with the drawable's own. The left padding
        // is saved first and restored afterwards, while the other three sides take the values in
        // effect after the swap.
        int leftPadding = theEditText.getPaddingLeft();
        theEditText.setBackgroundResource(
                (correct) ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        theEditText.setPadding(leftPadding, theEditText.getPaddingTop(), theEditText.getPaddingRight(), theEditText.getPaddingBottom());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        EditText et = (EditText) v;
        this.setEditTextBg(et);
        // Returning false leaves the action unconsumed, so the default editor behaviour still runs
        // after colouring.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only checks on focus loss, so the border does not flash red while the user is still
        // typing.
        if (!hasFocus) {
            EditText et = (EditText) v;
            this.setEditTextBg(et);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submitButton) {

            // Colours the field before the check, so an invalid address shows red behind the
            // alert.
            this.setEditTextBg(emailEditText);

            if (!Validator.checkEmail(emailEditText.getEditableText().toString())) {
                DialogUtils.createOkAlertDialog(this.getActivity(), Lang.localizedStringForKey("Need to fill email")).show();
                return;
            }

            // Hides the keyboard before the next modal covers this one.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

            MDSharePerson person = new MDSharePerson();
            person.email = emailEditText.getText().toString();

            TabHostActivity activity = (TabHostActivity) getActivity();
            // This fragment is not hidden here. The step-two fragment is shown on top of it.
            activity.showModalFragment(new ModalAddUserToSharePhaseTwoFragment(person, this.userCreatedListener));
        }

        // This is a separate if rather than an else, but the ids differ, so only one branch acts
        // per click.
        if (v.getId() == R.id.cancelButton) {
            this.cancel();
        }
    }

    public void cancel() {
        TabHostActivity activity = (TabHostActivity) this.getActivity();
        activity.hideModalViewFromFragment(this);
    }
}
