/*
 * Second sign-up step: collects first and last name, date of birth, height, sex and an optional
 * PSP code into the MDUser it was given, then hands that user to the hosting ModalActivity's
 * tryToSignUp. onCreate takes the user and a layout-choice flag from saved state or arguments.
 * onStart re-finds and rebinds every view each time it runs, and onResume then re-derives height
 * units from the locale. Date and height come from pickers on the activity, whose delegates write
 * back into the user and the text fields.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.enums.HeightMeasurementUnits;
import com.dorrirel.AsthmaMD.ui.interfaces.DatePickerDelegate;
import com.dorrirel.AsthmaMD.ui.modalViews.ModalActivity;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPicker.HeightPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPicker.HeightSelectionFormat;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;
import com.dorrirel.AsthmaMD.utils.Validator;
import com.dorrirel.AsthmaMD.utils.psp_program.PSPCodeHelper;
import com.dorrirel.AsthmaMD.utils.psp_program.interfaces.PSPCodeDelegate;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateUserSecondPhaseFragment extends ModalFragment implements View.OnClickListener
{
    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState; all three must use the
     * same keys for the user and the flag to round-trip.
     */
    private static final String USER_PARAM = "user";
    private static final String SHOULD_SHOW_PSP_BEFORE_PARAM = "should_show_psp_before";

    /**
     * Edited in place by this screen and later passed to tryToSignUp; setup reads its pspCode,
     * height and dob, so it must be set before onStart.
     */
    private MDUser user;
    /**
     * Chooses which of the two layouts onCreateView inflates.
     */
    private boolean shouldShowPSPBefore;

    private EditText firstNameEditText;
    private EditText lastNameEditText;

    private TextInputLayout firstNameTextInputLayout;
    private TextInputLayout lastNameTextInputLayout;

    /**
     * Kept so a later onStart can remove the previous watcher before adding a new one, rather than
     * stacking duplicate watchers on the same field.
     */
    private TextWatcher firstNameWatcher;
    private TextWatcher lastNameWatcher;

    private TextView dobText;
    private TextView heightText;
    private TextView pspCodeText;

    private Button maleButton;
    private Button femaleButton;
    private Button doneButton;

    /**
     * 0 selects male and 1 female; it lives only in this instance and is not written to saved
     * state.
     */
    private int segmentButtonSelectedIndex = 0;

    /**
     * Packs the user and the flag under the keys onCreate reads back.
     */
    public static CreateUserSecondPhaseFragment newInstance(MDUser user, boolean shoulShowPSPBeforeAllOtherFields)
    {
        CreateUserSecondPhaseFragment fragment = new CreateUserSecondPhaseFragment();
        Bundle args = new Bundle();

        args.putSerializable(USER_PARAM, user);
        args.putBoolean(SHOULD_SHOW_PSP_BEFORE_PARAM, shoulShowPSPBeforeAllOtherFields);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments so edits made before a recreation survive; if neither
        // bundle has the user key, user stays null.
        if (savedInstanceState != null && savedInstanceState.containsKey(USER_PARAM))
        {
            this.user = (MDUser) savedInstanceState.getSerializable(USER_PARAM);
            this.shouldShowPSPBefore = savedInstanceState.getBoolean(SHOULD_SHOW_PSP_BEFORE_PARAM, false);
        }
        else if (getArguments() != null && getArguments().containsKey(USER_PARAM))
        {
            this.user = (MDUser) getArguments().getSerializable(USER_PARAM);
            this.shouldShowPSPBefore = getArguments().getBoolean(SHOULD_SHOW_PSP_BEFORE_PARAM, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v;

        if(shouldShowPSPBefore) {
            v = inflater.inflate(R.layout.modal_create_user_second_phase_psp_before, container, false);
        } else {
            v = inflater.inflate(R.layout.modal_create_user_second_phase, container, false);
        }

        // Sizes the root view with ModalFragment's calculated width and height instead of the
        // layout's own size.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(calculateFragmentWidth(), calculateFragmentHeight());
        v.setLayoutParams(params);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the edited user rather than the original argument, so onCreate restores
        // in-progress values.
        outState.putSerializable(USER_PARAM, user);
        outState.putBoolean(SHOULD_SHOW_PSP_BEFORE_PARAM, shouldShowPSPBefore);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        FlurryAgent.logEvent("CREATE_USER_SECOND_SCREEN");

        if (getView() != null)
        {
            // Each start re-finds views and rebinds listeners; setupButtons runs before the name
            // fields and restores the sex selection.
            setupDOBLayout(getView());
            setupHeightLayout(getView());
            setupPSPCodeLayout(getView());
            setupRequiredlLayout(getView());
            setupOptionalLayout(getView());
            setupButtons(getView());

            setupFirstNameEditText(getView());
            setupLastNameEditText(getView());
        }
    }

    private void setupRequiredlLayout(View rootView)
    {
        TextView required = (TextView) rootView.findViewById(R.id.create_user_second_required);
        required.setText(Lang.localizedStringForKey("Required Data"));

        TextView encrypted = (TextView) rootView.findViewById(R.id.create_user_second_encrypted);
        encrypted.setText(Lang.localizedStringForKey("All your private data are encrypted."));
    }

    private void setupLastNameEditText(@NonNull View rootView)
    {
        lastNameEditText = (EditText) rootView.findViewById(R.id.create_user_last_name);
        lastNameTextInputLayout = (TextInputLayout)rootView.findViewById(R.id.lastname_text_input_layout);
        lastNameTextInputLayout.setHint(Lang.localizedStringForKey("Last Name"));
        // The message is set but hidden at once, so no error shows until setEditTextBg finds the
        // input invalid.
        lastNameTextInputLayout.setError(Lang.localizedStringForKey("Need to fill last name"));
        lastNameTextInputLayout.setErrorEnabled(false);

        // Drops the watcher from the previous onStart before adding a fresh one.
        if (lastNameWatcher != null)
            lastNameEditText.removeTextChangedListener(lastNameWatcher);
        lastNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Revalidates after each edit so the error appears or disappears as the user
                // types.
                setEditTextBg(lastNameEditText);
            }
        };
        lastNameEditText.addTextChangedListener(lastNameWatcher);
    }

    private void setupFirstNameEditText(@NonNull View rootView)
    {
        firstNameEditText = (EditText) rootView.findViewById(R.id.create_user_first_name);
        firstNameTextInputLayout = (TextInputLayout)rootView.findViewById(R.id.firstname_text_input_layout);
        firstNameTextInputLayout.setHint(Lang.localizedStringForKey("First Name"));
        firstNameTextInputLayout.setError(Lang.localizedStringForKey("Need to fill first name"));
        firstNameTextInputLayout.setErrorEnabled(false);

        // Same remove-then-add pattern as the last-name field, keeping one watcher per field.
        if (firstNameWatcher != null)
            firstNameEditText.removeTextChangedListener(firstNameWatcher);
        firstNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setEditTextBg(firstNameEditText);
            }
        };
        firstNameEditText.addTextChangedListener(firstNameWatcher);
    }

    private void setupOptionalLayout(@NonNull View rootView)
    {
        TextView optional = (TextView) rootView.findViewById(R.id.create_user_second_optional);
        optional.setText(Lang.localizedStringForKey("Optional"));
    }

    private void setupPSPCodeLayout(@NonNull View rootView)
    {
        TextInputLayout pspCodeTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.psp_text_input_layout);
        pspCodeTextInputLayout.setHint(Lang.localizedStringForKey("PSP Code"));

        pspCodeText = (TextView) rootView.findViewById(R.id.edit_user_psp_code);
        // Prefills an existing code; isEmpty requires user.pspCode to be non-null.
        if(!user.pspCode.isEmpty()) {
            pspCodeText.setText(user.pspCode);
        }
    }

    private void setupButtons(@NonNull View rootView)
    {
        setupFemaleButton(rootView);
        setupMaleButton(rootView);
        setupDoneButton(rootView);

        // setupMaleButton always leaves male selected, so only a stored female choice needs
        // replaying after a rebuild.
        if (segmentButtonSelectedIndex == 1)
            clickFemaleButton();
    }

    private void setupDoneButton(@NonNull View rootView)
    {
        doneButton = (Button) rootView.findViewById(R.id.create_user_second_done);
        doneButton.setOnClickListener(this);
        doneButton.setText(Lang.localizedStringForKey("DONE"));
    }

    private void setupMaleButton(@NonNull View rootView)
    {
        maleButton = (Button) rootView.findViewById(R.id.create_user_second_male_btn);
        maleButton.setOnClickListener(this);
        maleButton.setText(Lang.localizedStringForKey("Male"));

        maleButton.setSelected(true);
        maleButton.setTextColor((Color.WHITE));
    }

    private void setupFemaleButton(@NonNull View rootView)
    {
        femaleButton = (Button) rootView.findViewById(R.id.create_user_second_female_btn);
        femaleButton.setOnClickListener(this);
        femaleButton.setText(Lang.localizedStringForKey("Female"));

        femaleButton.setSelected(false);
        femaleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
    }

    private void setupHeightLayout(@NonNull View rootView)
    {
        heightText = (EditText) rootView.findViewById(R.id.create_user_second_height_value);

        // A height of 0 is treated as unset and leaves the field blank.
        if (user.height != 0)
            heightText.setText(Utils.localizedHeight(user.height, user, AppClass.applicationContext));

        // Focusing the field opens the picker, the same action the height button triggers through
        // onClick, so the value comes only from the picker.
        heightText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    clickHeightButton();
                }
            }
        });

        TextInputLayout heightTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.create_user_second_height);
        heightTextInputLayout.setHint(Lang.localizedStringForKey("Height"));
        rootView.findViewById(R.id.create_user_second_height_btn).setOnClickListener(this);
    }

    private void setupDOBLayout(@NonNull View rootView)
    {
        dobText = (EditText) rootView.findViewById(R.id.create_user_second_dob_value);

        // As with height, focus opens the date picker instead of allowing typed input.
        dobText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    clickDOBButton();
                }
            }
        });

        if (user.dob != null)
            dobText.setText(Utils.formatBirthDate(user.dob));

        TextInputLayout dobTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.create_user_second_dob);
        dobTextInputLayout.setHint(Lang.localizedStringForKey("Date of Birth"));
        rootView.findViewById(R.id.create_user_second_dob_btn).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume and overwrites any units chosen earlier in the height picker with
        // the locale default.
        updateHeightMeausrement();

        // Refreshes the date text; onStart has already run, so dobText is bound here.
        if (user.dob != null)
            dobText.setText(Utils.formatBirthDate(user.dob));
    }

    private void updateHeightMeausrement() {

        Locale current = getResources().getConfiguration().locale;
        String countryCode = current.getCountry();

        // Country US or GB gives feet and inches, any other country (e.g. DE or an empty code)
        // gives centimetres; inches alone is never chosen here.
        if (countryCode.compareToIgnoreCase("US") == 0 || countryCode.compareToIgnoreCase("GB") == 0)
            user.heightMeasurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_FT_INCH;
        else
            user.heightMeasurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        // The sex and Done buttons are matched by their held view ids, the date and height buttons
        // by resource id since no field references them.
        if (id == maleButton.getId())
            clickMaleButton();
        else if (id == femaleButton.getId())
            clickFemaleButton();
        else if (id == R.id.create_user_second_dob_btn)
            clickDOBButton();
        else if (id == R.id.create_user_second_height_btn)
            clickHeightButton();
        else if (id == doneButton.getId())
            clickDoneButton();
    }

    /**
     * Checks first name, last name, then date of birth, stopping at the first failure with a
     * dialog; each name is stored on the user as soon as it passes, so a later failure leaves
     * earlier names already set.
     */
    private void clickDoneButton()
    {
        final ModalActivity activity = (ModalActivity)getActivity();

        if (!Validator.checkFirstName(firstNameEditText.getEditableText().toString()))
            activity.showOkDialog(Lang.localizedStringForKey("Need to fill first name"));
        else
        {
            user.setFirstName(firstNameEditText.getEditableText().toString());
            if (!Validator.checkLastName(lastNameEditText.getEditableText().toString()))
                activity.showOkDialog(Lang.localizedStringForKey("Need to fill last name"));
            else
            {
                user.setLastName(lastNameEditText.getEditableText().toString());
                if (user.dob == null)
                    activity.showOkDialog(Lang.localizedStringForKey("Please fill date of birth"));
                else
                {
                    // Index 0 maps to isMale true, 1 to false.
                    user.isMale = segmentButtonSelectedIndex == 0;

                    // An empty code skips validation and signs up at once; otherwise sign-up
                    // happens only inside pspCodeValid.
                    if(!pspCodeText.getText().toString().equals("")) {
                        final String pspCode = pspCodeText.getText().toString();
                        PSPCodeHelper.checkPSPCode(pspCode, getActivity(), new PSPCodeDelegate() {
                            @Override
                            public void pspCodeValid() {

                                // The code is stored only after it is accepted, so an invalid code
                                // never reaches the user.
                                user.pspCode = pspCode;

                                activity.tryToSignUp(user);
                            }

                            @Override
                            public void pspCodeInvalid() {

                                // Clears the field and submits nothing; the user must press Done
                                // again, and an empty field then signs up without a code.
                                pspCodeText.setText("");
                            }
                        });
                    } else {

                        activity.tryToSignUp(user);
                    }
                }
            }
        }
    }

    private void clickHeightButton()
    {
        HeightSelectionFormat format;

        // Maps the stored units to the picker format; any unlisted value falls back to
        // centimetres.
        switch (user.heightMeasurementUnits)
        {
            case HEIGHT_MEASUREMENT_UNITS_FT_INCH:
                format = HeightSelectionFormat.HEIGHT_FORMAT_FT_IN;
                break;

            case HEIGHT_MEASUREMENT_UNITS_CM:
                format = HeightSelectionFormat.HEIGHT_FORMAT_CM;
                break;

            case HEIGHT_MEASUREMENT_UNITS_INCH:
                format = HeightSelectionFormat.HEIGHT_FORMAT_IN;
                break;

            default:
                format = HeightSelectionFormat.HEIGHT_FORMAT_CM;
                break;
        }

        if (getActivity() != null)
        {
            ((ModalActivity) getActivity()).showHeightPicker(format, user.height, new HeightPickerDelegate()
            {
                @Override
                public void heightSelected(int height, HeightMeasurementUnits units)
                {
                    // The picker's units replace the locale-derived ones until the next onResume.
                    user.height = height;
                    user.heightMeasurementUnits = units;

                    // A selected height of 0 clears the field, matching the unset rule in
                    // setupHeightLayout.
                    if(height != 0 ) {
                        heightText.setText(Utils.localizedHeight(height, user, getActivity()));
                    } else {
                        heightText.setText( "" );
                    }
                }
            });
        }
    }

    private void clickDOBButton()
    {
        Date date = user.dob;

        // With no stored date the picker opens ten years before today, e.g. a date ten years back
        // from the current day.
        if (date == null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, -10);
            date = calendar.getTime();
        }

        if (getActivity() != null)
        {
            ((ModalActivity) getActivity()).showNewDatePickerDialog(date, new DatePickerDelegate() {
                @Override
                public void dateSelected(Date date) {
                    // A null date leaves user.dob and the field unchanged.
                    if (date != null) {
                        user.dob = date;
                        dobText.setText(Utils.formatBirthDate(date));
                    }
                }
            });
        }
    }

    /**
     * Keeps the two buttons mutually exclusive: the chosen one is selected with white text, the
     * other deselected with dark gray text.
     */
    private void clickFemaleButton()
    {
        segmentButtonSelectedIndex = 1;
        maleButton.setSelected(false);
        maleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        femaleButton.setSelected(true);
        femaleButton.setTextColor((Color.WHITE));
    }

    private void clickMaleButton()
    {
        segmentButtonSelectedIndex = 0;
        femaleButton.setSelected(false);
        femaleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        maleButton.setSelected(true);
        maleButton.setTextColor((Color.WHITE));
    }

    /**
     * Shows or hides the matching layout's error from the Validator result, resetting the message
     * before toggling it; other EditTexts are ignored.
     */
    private void setEditTextBg(EditText editText)
    {
        if (editText == firstNameEditText)
        {
            boolean correct = Validator.checkFirstName(editText.getEditableText().toString());
            firstNameTextInputLayout.setError(Lang.localizedStringForKey("Need to fill first name"));
            firstNameTextInputLayout.setErrorEnabled(!correct);
        }

        else if (editText == lastNameEditText)
        {
            boolean correct = Validator.checkLastName(editText.getEditableText().toString());
            lastNameTextInputLayout.setError(Lang.localizedStringForKey("Need to fill last name"));
            lastNameTextInputLayout.setErrorEnabled(!correct);
        }
    }
}
