/*
 * Collects a display name and a recipient category for the share person passed in through the
 * arguments. The category comes from three toggle buttons, and the chosen one is stored as a type
 * of 0, 1 or 2. Pressing Share checks that the name has at least two characters, writes the name
 * and type onto the person and calls `saveNewUser`, which is empty here and can be overridden by a
 * subclass. Button and field lookups happen in `onStart` through the activity's view hierarchy, so
 * they need the fragment's layout to be attached by then.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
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

public class ModalAddUserToSharePhaseTwoFragment extends ModalFragment implements
		TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Key used both for the factory arguments and for the saved instance state, so `getPerson` can
     * read either bundle the same way.
     */
    protected static final String PERSON = "person";

    private EditText nameEditText;

    private Button drRnButton;

    private Button schoolButton;

    private Button otherBtn;

    /**
     * 0 for Dr/Rn, 1 for school and 2 for other; the starting value matches the "other" selection
     * that `onStart` applies.
     */
    private int personType = 2;

    /**
     * Read from the arguments on first creation and from saved state after recreation; Share
     * overwrites its name and type before `saveNewUser` runs.
     */
    protected MDSharePerson person;

    public static ModalAddUserToSharePhaseTwoFragment getInstance(MDSharePerson person) {
        ModalAddUserToSharePhaseTwoFragment currentFrag = new ModalAddUserToSharePhaseTwoFragment();
        Bundle args = new Bundle();
        args.putSerializable(PERSON, person);
        currentFrag.setArguments(args);
        return currentFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.modal_add_user_to_share_phase_two, container, false);
        // The inflated height is kept but the width is replaced with the full display width, so on
        // a 1080 px wide screen the modal is 1080 px wide.
        ViewGroup.LayoutParams currentParams = rootView.getLayoutParams();
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(calculateFragmentWidth(), currentParams.height);
        rootView.setLayoutParams(newParams);
        ((TextView)rootView.findViewById(R.id.shareYourAsthmaRecord)).setText(Lang.localizedStringForKey("SHARE YOUR ASTHMA RECORD"));
        ((TextView)rootView.findViewById(R.id.provideAdditionalInfo)).setText(Lang.localizedStringForKey("Provide additional info"));
        ((Button)rootView.findViewById(R.id.drRnBtn)).setText(Lang.localizedStringForKey("Dr / Rn"));
        ((Button)rootView.findViewById(R.id.schoolBtn)).setText(Lang.localizedStringForKey("School"));
        ((Button)rootView.findViewById(R.id.otherBtn)).setText(Lang.localizedStringForKey("Other"));
        ((Button)rootView.findViewById(R.id.shareButton)).setText(Lang.localizedStringForKey("SHARE"));
        ((Button)rootView.findViewById(R.id.cancelButton)).setText(Lang.localizedStringForKey("Cancel"));
        getPerson(savedInstanceState);
        return rootView;
    }

    /**
     * Saved state takes priority, so a recreated fragment keeps the person object it held before
     * instead of the one originally passed in.
     */
    private void getPerson(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            person = (MDSharePerson) getArguments().getSerializable(PERSON);
        } else {
            person = (MDSharePerson) savedInstanceState.getSerializable(PERSON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PERSON, person);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // These lookups search the activity rather than the inflated root, so they find the views
        // only after the fragment view has been added to the window.
        nameEditText = (EditText) getActivity().findViewById(R.id.recipientName);
        nameEditText.setOnEditorActionListener(this);
        nameEditText.setHint(Lang.localizedStringForKey("Name"));
        nameEditText.setOnFocusChangeListener(this);

        Button shareButton = (Button) getActivity().findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this);

        Button cancelButton = (Button) getActivity().findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        drRnButton = (Button) getActivity().findViewById(R.id.drRnBtn);
        drRnButton.setOnClickListener(this);
        drRnButton.setSelected(false);

        schoolButton = (Button) getActivity().findViewById(R.id.schoolBtn);
        schoolButton.setOnClickListener(this);
        schoolButton.setSelected(false);

        otherBtn = (Button) getActivity().findViewById(R.id.otherBtn);
        otherBtn.setOnClickListener(this);
        // Simulates a tap on "other" to set `personType` to 2 and highlight that button; because
        // this runs on every start, a category picked earlier is reset whenever the fragment
        // restarts.
        onClick(otherBtn);
    }

    @Override
    public void onClick(View v) {
        // On Share the field is coloured first, so a short name shows red behind the alert; a name
        // of zero or one character stops here and leaves the person unchanged.
        if (v.getId() == R.id.shareButton) {
            setEditTextBg(nameEditText);
            if (!checkName(nameEditText.getEditableText())) {
                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Need to fill name")).show();
                return;
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the person is updated and handed to `saveNewUser`.
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

            person.name = nameEditText.getText().toString();
            person.type = personType;

            saveNewUser();
        }

        // Each category branch leaves exactly one button selected with white text and turns the
        // other two dark gray, so the highlight always matches `personType`.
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
            cancel();
        }
    }

    /**
     * Hook called after the person has been updated; it does nothing in this class and is
     * protected so a subclass can persist the user.
     */
    protected void saveNewUser() {
    }

    public void cancel() {
        // The cast requires the host to be a `TabHostActivity`; the activity is what removes this
        // modal.
        final TabHostActivity activity = (TabHostActivity) getActivity();
        activity.hideModalViewFromFragment(this);
    }

    private void setEditTextBg(EditText editText) {
        // Only the name field is validated; any other field passed in keeps `ok` false and gets
        // the red background.
        boolean ok = false;
        if (editText == nameEditText) {
            ok = checkName(editText.getEditableText());
        }

        // Setting a background drawable can reset padding, so the left padding from before the
        // swap is put back; the other three sides are read after the swap.
        final int leftPadding = editText.getPaddingLeft();
        editText.setBackgroundResource(ok ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        editText.setPadding(leftPadding, editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    }

    private boolean checkName(Editable editable) {
        String name = editable.toString();
        // Spaces are counted as characters: "A" fails, while "Al" and two spaces both pass.
        return (name.length() >= 2);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        setEditTextBg((EditText) textView);
        // Returning false leaves the action unconsumed, so the default editor handling still runs
        // after the field is recoloured.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // The field is recoloured only when it loses focus, not while the user is typing.
        if (!focused) {
            setEditTextBg((EditText) view);
        }
    }
}
