/*
 * Collects the email address of a person to share the asthma record with, shown as a modal whose
 * width comes from calculateFragmentWidth. onCreateView inflates and labels the views, and onStart
 * finds the field and buttons through the activity and attaches listeners. The email field's
 * background turns green or red when an editor action fires or the field loses focus. Submit
 * checks the address, hides the keyboard and asks the hosting TabHostActivity to show phase two
 * with a new MDSharePerson; cancel asks the same activity to hide this modal.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Validator;

/**
 * Modal view fragment created to implement dialog.
 * 
 */
public class ModalAddUserToSharePhaseOneFragment extends ModalFragment implements TextView.OnEditorActionListener,
    View.OnFocusChangeListener, View.OnClickListener
{

    private EditText emailEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.modal_add_user_to_share_phase_one, container, false);

        ViewGroup.LayoutParams viewParams = rootView.getLayoutParams();
        // Only the width is replaced, with the result of calculateFragmentWidth; the inflated
        // height is kept.
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(calculateFragmentWidth(), viewParams.height);
        rootView.setLayoutParams(newParams);

        TextView infoTv = (TextView) rootView.findViewById(R.id.shareYourAsthmaRecord);
        infoTv.setText(Lang.localizedStringForKey("SHARE YOUR ASTHMA RECORD"));
        infoTv = (TextView) rootView.findViewById(R.id.enterRecipientEmail);
        infoTv.setText(Lang.localizedStringForKey("Enter recipient's email address"));
        Button btn = (Button) rootView.findViewById(R.id.submitButton);
        btn.setText(Lang.localizedStringForKey("SUBMIT"));
        btn = (Button) rootView.findViewById(R.id.cancelButton);
        btn.setText(Lang.localizedStringForKey("Cancel"));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The views are found through the activity, so this only works once the fragment's view is
        // attached, which onStart ensures.
        emailEditText = (EditText)getActivity().findViewById(R.id.recipientEmail);
        emailEditText.setOnEditorActionListener(this);
        emailEditText.setHint(Lang.localizedStringForKey("Email"));
        emailEditText.setOnFocusChangeListener(this);

        Button submitButton = (Button) getActivity().findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);


        Button cancelButton = (Button) getActivity().findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

    }

    private void setEditTextBg(EditText editText) {
        // Only the email field is checked; any other EditText passed in stays false and is shown
        // red.
        boolean correct = false;

        if (editText == emailEditText) {
            correct = Validator.checkEmail(editText.getEditableText().toString());
        }

        // The left padding is read before the background changes, because a new background
        // drawable can replace padding. The other sides are read after the change.
        int padding = editText.getPaddingLeft();
        editText.setBackgroundResource(correct ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        editText.setPadding(padding, editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        setEditTextBg((EditText) textView);
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Validation runs when focus leaves the field, not when it arrives.
        if (!b) {
            setEditTextBg((EditText) view);
        }
    }

    @Override
    public void onClick(View v) {

        // The background is refreshed on submit as well, so an empty or malformed address shows
        // red along with the dialog.
        if (v.getId() == R.id.submitButton) {
            setEditTextBg(emailEditText);
            if (!Validator.checkEmail(emailEditText.getEditableText().toString())) {
                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill email")).show();
            } else {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

                MDSharePerson person = new MDSharePerson();
                person.email = emailEditText.getText().toString();
                TabHostActivity activity = (TabHostActivity) getActivity();
                // Phase two takes over with a person that has only the email set.
                activity.showModalFragment(ModalAddUserToSharePhaseTwoFragment.getInstance(person));
            }
        }

        if (v.getId() == R.id.cancelButton) {
            cancel();
        }
    }

    public void cancel() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        // The host must be a TabHostActivity, which removes this fragment's modal.
        activity.hideModalViewFromFragment(this);
    }

}
