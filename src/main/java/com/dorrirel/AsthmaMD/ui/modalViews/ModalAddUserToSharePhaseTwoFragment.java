/*
 * Finishes the share recipient begun in step one, by collecting a name and a category chosen from
 * three mutually exclusive toggle buttons. onStart wires the field and buttons through the
 * activity and selects Other by routing a click through onClick, so personType and the button
 * states start out matching. Share requires a name of at least two characters, writes the name and
 * type into the person received from step one, passes it to the listener, and closes this modal.
 * The type codes are 0 for Dr / Rn, 1 for School and 2 for Other.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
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

@SuppressLint("ValidFragment")
public class ModalAddUserToSharePhaseTwoFragment extends ModalFragment implements OnEditorActionListener, OnFocusChangeListener, OnClickListener {

    private int backStackCount;
    /**
     * Starts at 2 (Other), matching the selection that onStart forces.
     */
    private int personType = 2;
    private FragmentManager.OnBackStackChangedListener backListener;
    private EditText nameEditText;
    private Button shareButton, cancelButton, drRnButton, schoolButton, otherBtn;
    /**
     * This is the object created in step one. It is filled in place and handed to the listener as
     * that same instance.
     */
    private MDSharePerson person;
    private ModalAddUserToSharePhaseOneFragment.ICreateNewUserToShare userCreatedListener;

    private View rootLayout;

    public ModalAddUserToSharePhaseTwoFragment(MDSharePerson person,
                                               ModalAddUserToSharePhaseOneFragment.ICreateNewUserToShare userCreatedListener) {
        this.person = person;
        this.userCreatedListener = userCreatedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootLayout = inflater.inflate(R.layout.modal_add_user_to_share_phase_two, container, false);

        LayoutParams viewParams = rootLayout.getLayoutParams();
        LayoutParams newParams = new LayoutParams(this.calculateFragmentWidth(), viewParams.height);
        rootLayout.setLayoutParams(newParams);

        ((TextView) rootLayout.findViewById(R.id.shareYourAsthmaRecord)).
                setText(Lang.localizedStringForKey("SHARE YOUR ASTHMA RECORD"));
        ((TextView) rootLayout.findViewById(R.id.provideAdditionalInfo)).
                setText(Lang.localizedStringForKey("Provide additional info"));
        ((Button) rootLayout.findViewById(R.id.drRnBtn)).setText(Lang.localizedStringForKey("Dr / Rn"));
        ((Button) rootLayout.findViewById(R.id.schoolBtn)).setText(Lang.localizedStringForKey("School"));
        ((Button) rootLayout.findViewById(R.id.otherBtn)).setText(Lang.localizedStringForKey("Other"));
        ((Button) rootLayout.findViewById(R.id.shareButton)).setText(Lang.localizedStringForKey("SHARE"));
        ((Button) rootLayout.findViewById(R.id.cancelButton)).setText(Lang.localizedStringForKey("Cancel"));
        return rootLayout;
    }

    @Override
    public void onStart() {
        //get references to edittexts
        super.onStart();

        nameEditText = (EditText) this.getActivity().findViewById(R.id.recipientName);
        nameEditText.setOnEditorActionListener(this);
        nameEditText.setHint(Lang.localizedStringForKey("Name"));
        nameEditText.setOnFocusChangeListener(this);

        shareButton = (Button) this.getActivity().findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this);

        cancelButton = (Button) this.getActivity().findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        drRnButton = (Button) this.getActivity().findViewById(R.id.drRnBtn);
        drRnButton.setOnClickListener(this);
        // Dr / Rn and School are cleared here, and Other is set by the onClick call below.
        drRnButton.setSelected(false);

        schoolButton = (Button) this.getActivity().findViewById(R.id.schoolBtn);
        schoolButton.setOnClickListener(this);
        schoolButton.setSelected(false);

        otherBtn = (Button) this.getActivity().findViewById(R.id.otherBtn);
        otherBtn.setOnClickListener(this);

        // Every onStart, including a return from the background, resets the selection to Other and
        // personType to 2.
        onClick(otherBtn);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shareButton) {
            this.setEditTextBg(nameEditText);

            // Example: "A" fails and shows the alert, while "Al" passes. Spaces count as
            // characters.
            if (!this.checkName(nameEditText.getEditableText())) {
                DialogUtils.createOkAlertDialog(this.getActivity(), Lang.localizedStringForKey("Need to fill name")).show();
                return;
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

            person.name = nameEditText.getText().toString();
            // Reads the code set by the last toggle click, which is 0, 1 or 2.
            person.type = this.personType;

            // The listener runs before the modal closes, so it gets the completed person while
            // this fragment is still attached.
            this.userCreatedListener.createdNewUserToShare(person);

            this.cancel();
        }

        // Each of the three toggle branches sets personType, selects exactly one button, and gives
        // it white text while the other two get the dark gray colour.
        if (v.getId() == R.id.drRnBtn) {
            personType = 0;

            drRnButton.setSelected(true);
            schoolButton.setSelected(false);
            otherBtn.setSelected(false);

            drRnButton.setTextColor(Color.WHITE);
            schoolButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            otherBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        }

        if (v.getId() == R.id.schoolBtn) {
            personType = 1;

            drRnButton.setSelected(false);
            schoolButton.setSelected(true);
            otherBtn.setSelected(false);

            drRnButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            schoolButton.setTextColor(Color.WHITE);
            otherBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        }

        if (v.getId() == R.id.otherBtn) {
            personType = 2;

            drRnButton.setSelected(false);
            schoolButton.setSelected(false);
            otherBtn.setSelected(true);

            drRnButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            schoolButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            otherBtn.setTextColor(Color.WHITE);
        }

        if (v.getId() == R.id.cancelButton) {
            this.cancel();
        }
    }

    public void cancel() {
        // getFragmentManager and getActivity are both read before the modal is hidden, while the
        // fragment is still attached.
        this.getFragmentManager().removeOnBackStackChangedListener(this.backListener);

        TabHostActivity activity = (TabHostActivity) this.getActivity();
        activity.hideModalViewFromFragment(this);
    }

    /**
     * Same colouring rule as step one, with checkName as the test. Any EditText other than the
     * name field is shown red.
     */
    private void setEditTextBg(EditText theEditText) {
        boolean correct = false;
        if (theEditText == this.nameEditText) {
            correct = this.checkName(theEditText.getEditableText());
        }

        int leftPadding = theEditText.getPaddingLeft();
        theEditText.setBackgroundResource(
                (correct) ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        theEditText.setPadding(leftPadding, theEditText.getPaddingTop(), theEditText.getPaddingRight(), theEditText.getPaddingBottom());
    }

    /**
     * Accepts any text of two or more characters. There is no check on content or trimming.
     */
    private boolean checkName(Editable name) {
        String str = name.toString();
        if (str == null || str.length() < 2) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false so that the default editor action still follows the colouring.
        EditText et = (EditText) v;
        this.setEditTextBg(et);
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            EditText et = (EditText) v;
            this.setEditTextBg(et);
        }
    }
}
