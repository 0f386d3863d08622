/*
 * Shows a settings screen for editing the profile returned by settingsController.getEditedUser().
 * onCreateView fills the rows from that user and routes clicks from each row and button to
 * onClick. The date-of-birth picker writes straight back to the user. Height, peak flow, FEV-1 and
 * ethnicity open child picker fragments through fragmentHost. Gender and the two names stay in the
 * views and segmentButtonSelectedIndex until onPause copies them into the user with putEditedData.
 * The name fields turn green or red by their Validator result.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.UserEthnicity;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.interfaces.DatePickerDelegate;
import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPicker.HeightSelectionFormat;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;
import com.dorrirel.AsthmaMD.utils.Validator;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One instance listens for clicks on every row and button, for name focus loss and for name editor
 * actions, and each callback tells sources apart by comparing views or ids.
 */
public class EditUserFragment extends SettingItemChildFragment implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {


    /**
     * Set in onAttach and read only by updateTopPanel to configure the toolbar.
     */
    private INavigationBarController navigationBarController;

    /**
     * Takes no arguments; all data comes from the inherited settingsController.
     */
    public static EditUserFragment getInstance(){
        return new EditUserFragment();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement INavigationBarController, otherwise this cast throws
        // ClassCastException on attach.
        this.navigationBarController = (INavigationBarController) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is returned to the framework, which
        // adds it to the container itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.edit_user, container, false);

        /*    DOB    */

        dobLayout = (RelativeLayout) view.findViewById(R.id.edit_user_second_dob_btn);
        dobLayout.setOnClickListener(this);

        /*    Height    */

        heightLayout = (RelativeLayout) view.findViewById(R.id.edit_user_second_height_btn);
        heightLayout.setOnClickListener(this);

        /*    Highest Peak Flow    */

        pfLayout = (RelativeLayout) view.findViewById(R.id.edit_user_second_pf_btn);
        pfLayout.setOnClickListener(this);

        /*    Highest FEV-1    */

        fevLayout = (RelativeLayout) view.findViewById(R.id.edit_user_second_fev_btn);
        fevLayout.setOnClickListener(this);

        /*    Etnicity    */

        ethnicityLayout = (RelativeLayout) view.findViewById(R.id.edit_user_second_etnicity_btn);
        ethnicityLayout.setOnClickListener(this);

        // Must run after ethnicityLayout is assigned above, since refreshEthnicity changes that
        // row's visibility.
        refreshEthnicity();

        /*    Gender    */

        femaleButton = (Button) view.findViewById(R.id.edit_user_second_female_btn);
        femaleButton.setOnClickListener(this);
        femaleButton.setText(Lang.localizedStringForKey(("Female")));
        // This default male selection is replaced by setupGenderSelector near the end of
        // onCreateView with the stored value.
        femaleButton.setSelected(false);
        femaleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));

        maleButton = (Button) view.findViewById(R.id.edit_user_second_male_btn);
        maleButton.setOnClickListener(this);
        maleButton.setText(Lang.localizedStringForKey(("Male")));
        maleButton.setSelected(true);
        maleButton.setTextColor(Color.WHITE);

        Button done = (Button) view.findViewById(R.id.edit_user_second_done);
        // The done button is hidden; edits are saved when the fragment pauses.
        done.setVisibility(View.GONE);

        /* Names*/

        firstNameText = (EditText) view.findViewById(R.id.edit_user_first_name);
        firstNameText.setHint(Lang.localizedStringForKey("First Name"));
        firstNameText.setText(settingsController.getEditedUser().getFirstName());
        firstNameText.setOnFocusChangeListener(this);
        firstNameText.setOnEditorActionListener(this);

        lastNameText = (EditText) view.findViewById(R.id.edit_user_last_name);
        lastNameText.setHint(Lang.localizedStringForKey("Last Name"));
        lastNameText.setText(settingsController.getEditedUser().getLastName());
        lastNameText.setOnFocusChangeListener(this);
        lastNameText.setOnEditorActionListener(this);

        /* Value and description views */
        dobText = (TextView) view.findViewById(R.id.edit_user_second_dob_value);
        TextView heightText = (TextView) view.findViewById(R.id.edit_user_second_height_value);
        TextView fevText = (TextView) view.findViewById(R.id.edit_user_second_fev_value);
        TextView pfText = (TextView) view.findViewById(R.id.edit_user_second_pf_value);
        TextView etnicityText = (TextView) view.findViewById(R.id.edit_user_second_etnicity_value);

        TextView dobDescription = (TextView) view.findViewById(R.id.edit_user_second_dob_description);
        dobDescription.setText(Lang.localizedStringForKey("Date of Birth"));



        TextView heightDescription = (TextView) view.findViewById(R.id.edit_user_second_height_description);
        heightDescription.setText(Lang.localizedStringForKey("Height"));

        TextView fevDescription = (TextView) view.findViewById(R.id.edit_user_second_fev_description);
        fevDescription.setText(Lang.localizedStringForKey("Highest FEV-1"));

        TextView pfDescription = (TextView) view.findViewById(R.id.edit_user_second_pf_description);
        pfDescription.setText(Lang.localizedStringForKey("Highest Peak Flow"));

        TextView etnicityDescription = (TextView) view.findViewById(R.id.edit_user_second_etnicity_description);
        etnicityDescription.setText(Lang.localizedStringForKey("Ethnicity"));

        TextView optional = (TextView) view.findViewById(R.id.edit_user_second_optional);
        optional.setText(Lang.localizedStringForKey("Optional"));

        /* Sets values to views */

        firstNameText.setText(settingsController.getEditedUser().getFirstName());
        lastNameText.setText(settingsController.getEditedUser().getLastName());


        // A null dob leaves the value view with whatever the layout supplies.
        if (settingsController.getEditedUser().dob != null) {
            dobText.setText(Utils.formatBirthDate(settingsController.getEditedUser().dob));
        }

        // Zero counts as unset for height, maxFev and maxPef, so their value views stay untouched
        // in that case.
        if (settingsController.getEditedUser().height != 0) {
            heightText.setText(Utils.localizedHeight(settingsController.getEditedUser().height, settingsController.getEditedUser(), getActivity()));
        }

        if (settingsController.getEditedUser().maxFev != 0) {
            fevText.setText(String.valueOf(settingsController.getEditedUser().maxFev));
        }

        if (settingsController.getEditedUser().maxPef != 0) {
            pfText.setText(String.valueOf(settingsController.getEditedUser().maxPef));
        }
        // Unlike the other fields, ethnicity is shown without a null check, so the edited user
        // must hold a value here.
        etnicityText.setText(settingsController.getEditedUser().etnicity.getString());

        // Syncs the buttons and segmentButtonSelectedIndex to the stored gender, so an untouched
        // screen writes the same isMale back on pause.
        setupGenderSelector(settingsController.getEditedUser().isMale);

        // Tints the names as loaded, before the user edits them.
        setEditTextBg(firstNameText);
        setEditTextBg(lastNameText);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Locale current = getResources().getConfiguration().locale;
        current.getCountry();

        // Same rule as refreshEthnicity, applied on each resume rather than only when the view is
        // created.
        if (settingsController.getEditedUser().fev1Enabled || settingsController.getEditedUser().maxFev > 0.0) {
            ethnicityLayout.setVisibility(View.VISIBLE);
        } else {
            ethnicityLayout.setVisibility(View.GONE);
        }


        // Shows the stored date of birth again on each resume.
        if (settingsController.getEditedUser().dob != null) {
            dobText.setText(Utils.formatBirthDate(settingsController.getEditedUser().dob));
        }
    }


    /*    Values   */

    private EditText lastNameText;
    private EditText firstNameText;


     private RelativeLayout pfLayout;
    private RelativeLayout fevLayout;
    private RelativeLayout ethnicityLayout;

    private TextView dobText;

    /*    Layouts    */

    private RelativeLayout heightLayout;
    private RelativeLayout dobLayout;

    /*    Gender    */
    private Button femaleButton;
    private Button maleButton;

    /**
     * 0 means male and 1 means female; putEditedData turns index 0 into isMale true.
     */
    private int segmentButtonSelectedIndex = 0;


    @Override
    public void onClick(View view) {
        // Dispatch works only if every listened view has its own id in the layout.
        int id = view.getId();

        if (id == maleButton.getId()) {
            setupGenderSelector(true);
        } else if (id == femaleButton.getId()) {
            setupGenderSelector(false);
        } else if (id == dobLayout.getId()) {
            Date dob = settingsController.getEditedUser().dob;

            // With no stored birth date the picker starts ten years before the current date.
            if (dob == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.YEAR, -10);
                dob = calendar.getTime();
            }

            showDatePicker(dob, new DatePickerDelegate() {
                @Override
                public void dateSelected(Date date) {
                    // A null date is ignored, keeping the old dob; otherwise the user is updated
                    // at once, not on pause.
                    if (date != null) {
                        settingsController.getEditedUser().dob = date;
                        dobText.setText(Utils.formatBirthDate(date));
                    }
                }
            });
        } else if (id == heightLayout.getId()) {
            HeightSelectionFormat heightSelectionFormat = null;
            // Maps the user's stored unit to a picker format; any unit without a case falls back
            // to centimetres.
            switch (settingsController.getEditedUser().heightMeasurementUnits) {
                case HEIGHT_MEASUREMENT_UNITS_CM:
                    heightSelectionFormat = HeightSelectionFormat.HEIGHT_FORMAT_CM;
                    break;

                case HEIGHT_MEASUREMENT_UNITS_INCH:
                    heightSelectionFormat = HeightSelectionFormat.HEIGHT_FORMAT_IN;
                    break;

                case HEIGHT_MEASUREMENT_UNITS_FT_INCH:
                    heightSelectionFormat = HeightSelectionFormat.HEIGHT_FORMAT_FT_IN;
                    break;

                default:
                    heightSelectionFormat = HeightSelectionFormat.HEIGHT_FORMAT_CM;

            }
            // Passes the current height, which is 0 when none is set.
            showHeightPicker(heightSelectionFormat, settingsController.getEditedUser().height);
        } else if (id == fevLayout.getId()) {
            showFEVPicker(settingsController.getEditedUser().maxFev);
        } else if (id == pfLayout.getId()) {
            showPFPicker(settingsController.getEditedUser().maxPef);
        } else if (id == ethnicityLayout.getId()) {
            showEtnicityPicker(settingsController.getEditedUser().etnicity);
        }
    }

    /**
     * The selected button gets white text and the other gets dark gray; the index mirrors the
     * choice for putEditedData.
     */
    private void setupGenderSelector(boolean isMale) {
        femaleButton.setSelected(!isMale);
        maleButton.setSelected(isMale);

        if (isMale) {
            maleButton.setTextColor(Color.WHITE);
            femaleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            segmentButtonSelectedIndex = 0;
        } else {
            segmentButtonSelectedIndex = 1;
            maleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            femaleButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Gender is always written. A name is copied only when Validator accepts it, so an invalid
     * first or last name leaves the previously stored name in place.
     */
    private void putEditedData() {
        settingsController.getEditedUser().isMale = (segmentButtonSelectedIndex == 0);
        String firstName = firstNameText.getText().toString();
        String lastName = lastNameText.getText().toString();

        if (Validator.checkFirstName(firstName)) {
            settingsController.getEditedUser().setFirstName(firstName);
        }
        if (Validator.checkLastName(lastName)) {
            settingsController.getEditedUser().setLastName(lastName);
        }
    }

    private void refreshEthnicity() {
        // Example: fev1Enabled false and maxFev 0 hides the row; a maxFev of 2.5 shows it even
        // when fev1Enabled is false.
        if (settingsController.getEditedUser().fev1Enabled || settingsController.getEditedUser().maxFev > 0.0) {
            ethnicityLayout.setVisibility(View.VISIBLE);
        } else {
            ethnicityLayout.setVisibility(View.GONE);
        }
    }


    /* Dialogs */

    public void showDatePicker(Date startDate, DatePickerDelegate delegate){
        ((AsthmaMDActivity)getActivity()).showNewDatePickerDialog(startDate, delegate);
    }

    /**
     * Each picker method pushes a settings child fragment, seeded with the current value, through
     * fragmentHost.
     */
    public void showHeightPicker(HeightSelectionFormat format, int height){
        fragmentHost.showFragmentAnimated(HeightPickerSettingsFragment.getInstance(format, height));
    }

    public void showPFPicker(int pfValue){
        fragmentHost.showFragmentAnimated(PeakFlowSettingsFragment.getInstance(pfValue));
    }

    public void showFEVPicker(float fevValue){
        fragmentHost.showFragmentAnimated(FEVSettingsFragment.getInstance(fevValue));
    }

    public void showEtnicityPicker(UserEthnicity etnicity){
        fragmentHost.showFragmentAnimated(EthnicitySettingsFragment.getInstance(etnicity));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Re-tints the field when the keyboard action key is pressed in it.
        setEditTextBg((EditText) v);
        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the name and gender edits whenever the screen stops being in the foreground.
        putEditedData();
    }

    private void setEditTextBg(EditText editText) {

        // Any EditText other than the two name fields keeps false and is tinted red.
        boolean correct = false;

        if (editText == this.firstNameText) {
            correct = Validator.checkFirstName(editText.getEditableText().toString());
        } else if (editText == this.lastNameText) {
            correct = Validator.checkLastName(editText.getEditableText().toString());
        }

        // Changing the background resets the padding, so it is restored afterwards
        int paddingLeft = editText.getPaddingLeft();

        // Green when the validator accepts the text, red otherwise.
        int background = correct ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red;
        editText.setBackgroundResource(background);

        editText.setPadding(paddingLeft, editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validates only when a field loses focus, not while it is being typed in.
        if (hasFocus == false) {
            setEditTextBg((EditText) v);
        }
    }

    /**
     * Hides the up arrow and titles the toolbar with the model's current user, not the edited
     * user. The title is skipped when the model has no user, and the joined name is passed through
     * the localization lookup.
     */
    protected void updateTopPanel() {
        navigationBarController.setHomeAsUpEnable(false);
        if (MDModel.getInstance(getActivity()).user != null) {
            navigationBarController.setToolbarTitle(Lang.localizedStringForKey(MDModel.getInstance(getActivity()).user.getFirstName() + " " + MDModel.getInstance(getActivity()).user.getLastName()));
        }
        navigationBarController.setUserIcon();
    }
}
