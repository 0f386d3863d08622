/*
 * Builds the form for adding a sharing contact: a name, an email and one of three person types,
 * saved into the edited user's contacts list. onCreateView attaches the two text fields and four
 * buttons to this fragment as listener. It then restores a saved person from the instance state,
 * or defaults the type to 2, and highlights the matching type button. Each field's border turns
 * green or red when it loses focus or fires an editor action. On submit the email must pass two
 * checks; saveNewUser then decodes the contacts JSON, appends the new person marked enabled and
 * re-encodes it before the screen navigates back.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Validator;

import java.util.ArrayList;

public class AddUserToShareSettingsFragment extends SettingItemChildFragment implements TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores the in-progress person and onCreateView
     * reads it back.
     */
    private static final String PERSON_ARG = "person_arg";
    private EditText emailEditText;
    private EditText nameEditText;
    private Button drRnButton;
    private Button schoolButton;
    private Button otherBtn;

    // 0 = Dr / Rn, 1 = School, 2 = Other
    private int personType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_user_to_share, container, false);

        // The layout's share-record view is hidden and the submit button is relabelled, so this
        // screen offers only saving the contact.
        rootView.findViewById(R.id.shareYourAsthmaRecord).setVisibility(View.GONE);
        ((Button) rootView.findViewById(R.id.submitButton)).setText(Lang.localizedStringForKey("SAVE"));

        emailEditText = (EditText) rootView.findViewById(R.id.recipientEmail);
        emailEditText.setOnEditorActionListener(this);
        emailEditText.setHint(Lang.localizedStringForKey("Email"));
        // The focus listener validates this field when focus leaves it; the editor listener
        // validates it on an IME action.
        emailEditText.setOnFocusChangeListener(this);

        nameEditText = (EditText) rootView.findViewById(R.id.recipientName);
        nameEditText.setOnEditorActionListener(this);
        nameEditText.setHint(Lang.localizedStringForKey("Name"));
        nameEditText.setOnFocusChangeListener(this);

        ((Button) rootView.findViewById(R.id.drRnBtn)).setText(Lang.localizedStringForKey("Dr / Rn"));
        ((Button) rootView.findViewById(R.id.schoolBtn)).setText(Lang.localizedStringForKey("School"));
        ((Button) rootView.findViewById(R.id.otherBtn)).setText(Lang.localizedStringForKey("Other"));

        // These are the same views whose text was set just above, now kept in fields for the
        // selection logic.
        drRnButton = (Button) rootView.findViewById(R.id.drRnBtn);
        drRnButton.setOnClickListener(this);
        schoolButton = (Button) rootView.findViewById(R.id.schoolBtn);
        schoolButton.setOnClickListener(this);
        otherBtn = (Button) rootView.findViewById(R.id.otherBtn);
        otherBtn.setOnClickListener(this);
        Button submitButton = (Button) rootView.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        // The person is restored only when a serialized person was saved under PERSON_ARG;
        // otherwise the type defaults to 2, which is Other.
        if (savedInstanceState != null && savedInstanceState.getSerializable(PERSON_ARG) != null) {
            MDSharePerson person = (MDSharePerson) savedInstanceState.getSerializable(PERSON_ARG);
            personType = person.type;
            nameEditText.setText(person.name);
            emailEditText.setText(person.email);
        } else {
            personType = 2;
        }
        // Must run after personType is assigned, because the highlight is derived from it.
        this.updateUserTypePanel();

        return rootView;
    }

    /**
     * Helper function to update panel about selected type
     */
    private void updateUserTypePanel() {
        // Exactly one of the three buttons ends up selected; any value other than 0 or 1 falls
        // into the Other branch.
        if (personType == 0) {
            drRnButton.setSelected(true);
            schoolButton.setSelected(false);
            otherBtn.setSelected(false);
        } else if (personType == 1) {
            drRnButton.setSelected(false);
            schoolButton.setSelected(true);
            otherBtn.setSelected(false);
        } else {
            drRnButton.setSelected(false);
            schoolButton.setSelected(false);
            otherBtn.setSelected(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Snapshots the current type and field text so a recreated fragment gets them back in
        // onCreateView.
        outState.putSerializable(PERSON_ARG, getPerson());
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a new person from the live UI state; enabled is left unset here and is set by
     * saveNewUser.
     */
    protected MDSharePerson getPerson() {
        MDSharePerson person = new MDSharePerson();
        person.type = personType;
        person.name = nameEditText.getText().toString();
        person.email = emailEditText.getText().toString();
        return person;
    }

    /**
     * Picks the validator by comparing the view's identity with the two known fields; any other
     * EditText stays incorrect and is drawn red.
     */
    private void setEditTextBg(EditText editText) {
        boolean correct = false;

        if (editText == emailEditText) {
            correct = Validator.checkEmail(editText.getEditableText().toString());
        } else if (editText == nameEditText) {
            correct = Validator.checkShareUserkName(editText.getEditableText().toString());
        }

        // Left padding is read before the background swap because a new background drawable can
        // reset padding; top, right and bottom are re-read after the swap.
        int padding = editText.getPaddingLeft();
        editText.setBackgroundResource(correct ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        editText.setPadding(padding, editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        setEditTextBg((EditText) textView);

        // Returning false leaves the default handling of the editor action in place after the
        // border is updated.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only losing focus triggers validation, so a field is not recoloured while the user is
        // still typing in it.
        if (!hasFocus) {
            setEditTextBg((EditText) view);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submitButton) {
            // The email border is recoloured before the check, so a failing address shows red
            // behind the dialog; the name is not checked on submit.
            setEditTextBg(emailEditText);

            // Both the app validator and the platform email pattern must accept the text; an empty
            // field fails at least the platform pattern and stops here.
            if (!Validator.checkEmail(emailEditText.getEditableText().toString())
                    || !Patterns.EMAIL_ADDRESS
                    .matcher(emailEditText.getEditableText().toString())
                    .matches()
                    ) {
                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill email")).show();
                return;
            }

            // The contact is stored in the edited user before navigating back, so the previous
            // screen sees it.
            saveNewUser();
            getActivity().onBackPressed();
        }

        // Type buttons overwrite personType, and the panel is refreshed to move the highlight.
        if (v.getId() == R.id.drRnBtn) {
            personType = 0;
        } else if (v.getId() == R.id.schoolBtn) {
            personType = 1;
        } else if (v.getId() == R.id.otherBtn) {
            personType = 2;
        }
        this.updateUserTypePanel();
    }

    /**
     * Appends without checking for an existing entry, so saving the same email twice yields two
     * contacts.
     */
    protected void saveNewUser() {
        String jsonContacts = settingsController.getEditedUser().getContacts();
        ArrayList<MDSharePerson> persons = MDSharePerson.contactsJSONToShareContacts(jsonContacts);
        MDSharePerson person = getPerson();
        person.enabled = true;
        persons.add(person);
        try {
            String jsonEncodedPersonsStr = MDSharePerson.contactsArrayToJSON(persons);
            settingsController.getEditedUser().setContacts(jsonEncodedPersonsStr);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Leaves without saving anything.
     */
    public void cancel() {
        getActivity().onBackPressed();
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Add User"));
    }
}
