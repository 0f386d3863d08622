/*
 * Collects a new user's profile on one screen and adds it through the model when the toolbar done
 * item is pressed. The user being built lives in the host activity and is reached through
 * ICreateUser. It is shared with the height, FEV-1, peak flow and ethnicity picker fragments that
 * this screen opens through IFragmentShower, and those pickers write straight into that object.
 * Gender and names live in this fragment's widgets and are copied into the user on pause and on
 * done. onResume re-derives the height units from the locale and refreshes the fields a picker may
 * have changed. Saving checks fields in a fixed order and stops with an alert at the first
 * failure.
 */
package com.dorrirel.AsthmaMD.ui.tabs.create_user;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.enums.HeightMeasurementUnits;
import com.dorrirel.AsthmaMD.model.enums.UserEthnicity;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.fragments.ToolBarControllerFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.DatePickerDelegate;
import com.dorrirel.AsthmaMD.ui.interfaces.ICreateUser;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPicker.HeightSelectionFormat;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;
import com.dorrirel.AsthmaMD.utils.Validator;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateUserFragment extends ToolBarControllerFragment
        implements View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener {
    /**
     * Both host fields hold the same activity cast to two interfaces; they are set in onAttach, so
     * they are null until the fragment is attached.
     */
    private IFragmentShower fragmentHost;
    private ICreateUser createdUserHost;

    // elements
    private EditText firstNameText, lastNameText;
    private Button femaleButton, maleButton;
    private TextView dobText;
    private RelativeLayout dobLayout, heightLayout, pfLayout, fevLayout, ethnicityLayout;

    /**
     * Gender choice: 0 means male and 1 female; it is read back only as isMale, which is true when
     * the index is 0.
     */
    private int segmentButtonSelectedIndex = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement both interfaces fails here with
        // ClassCastException.
        fragmentHost = (IFragmentShower) activity;
        createdUserHost = (ICreateUser) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is not invoked and the done item never appears.
        setHasOptionsMenu(true);

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.edit_user, container, false);

        // settings items
        dobLayout = (RelativeLayout) v.findViewById(R.id.edit_user_second_dob_btn);
        dobLayout.setOnClickListener(this);
        heightLayout = (RelativeLayout) v.findViewById(R.id.edit_user_second_height_btn);
        heightLayout.setOnClickListener(this);
        pfLayout = (RelativeLayout) v.findViewById(R.id.edit_user_second_pf_btn);
        pfLayout.setOnClickListener(this);
        fevLayout = (RelativeLayout) v.findViewById(R.id.edit_user_second_fev_btn);
        fevLayout.setOnClickListener(this);
        ethnicityLayout = (RelativeLayout) v.findViewById(R.id.edit_user_second_etnicity_btn);
        ethnicityLayout.setOnClickListener(this);
        // This must follow the assignment of ethnicityLayout, because it toggles that view's
        // visibility.
        refreshEthnicity();

        // gender buttons
        femaleButton = (Button) v.findViewById(R.id.edit_user_second_female_btn);
        femaleButton.setOnClickListener(this);
        femaleButton.setText(Lang.localizedStringForKey("Female"));
        femaleButton.setSelected(false);
        femaleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));

        maleButton = (Button) v.findViewById(R.id.edit_user_second_male_btn);
        maleButton.setOnClickListener(this);
        maleButton.setText(Lang.localizedStringForKey("Male"));
        // The screen starts with male selected, which matches the initial
        // segmentButtonSelectedIndex of 0.
        maleButton.setSelected(true);
        maleButton.setTextColor(Color.WHITE);

        Button doneButton = (Button) v.findViewById(R.id.edit_user_second_done);
        // The layout's own done button is hidden; saving goes through the toolbar's action_done
        // item instead.
        doneButton.setVisibility(View.GONE);

        // first and last name
        firstNameText = (EditText) v.findViewById(R.id.edit_user_first_name);
        firstNameText.setHint(Lang.localizedStringForKey("First Name"));
        firstNameText.setOnFocusChangeListener(this);
        firstNameText.setOnEditorActionListener(this);

        lastNameText = (EditText) v.findViewById(R.id.edit_user_last_name);
        lastNameText.setHint(Lang.localizedStringForKey("Last Name"));
        lastNameText.setOnFocusChangeListener(this);
        lastNameText.setOnEditorActionListener(this);


        // values
        dobText = (TextView) v.findViewById(R.id.edit_user_second_dob_value);
        TextView heightText = (TextView) v.findViewById(R.id.edit_user_second_height_value);
        TextView fevText = (TextView) v.findViewById(R.id.edit_user_second_fev_value);
        TextView pfText = (TextView) v.findViewById(R.id.edit_user_second_pf_value);
        TextView ethnicityText = (TextView) v.findViewById(R.id.edit_user_second_etnicity_value);

        // description
        TextView dobDescription = (TextView) v.findViewById(R.id.edit_user_second_dob_description);
        dobDescription.setText(Lang.localizedStringForKey("Date of Birth"));

        TextView heightDescription = (TextView) v.findViewById(R.id.edit_user_second_height_description);
        heightDescription.setText(Lang.localizedStringForKey("Height"));

        TextView fevDescription = (TextView) v.findViewById(R.id.edit_user_second_fev_description);
        fevDescription.setText(Lang.localizedStringForKey("Highest FEV-1"));

        TextView pfDescription = (TextView) v.findViewById(R.id.edit_user_second_pf_description);
        pfDescription.setText(Lang.localizedStringForKey("Highest Peak Flow"));

        TextView ethnicityDescription = (TextView) v.findViewById(R.id.edit_user_second_etnicity_description);
        ethnicityDescription.setText(Lang.localizedStringForKey("Ethnicity"));

        TextView optionalText = (TextView) v.findViewById(R.id.edit_user_second_optional);
        optionalText.setText(Lang.localizedStringForKey("Optional"));

        // loading in data
        firstNameText.setText(createdUserHost.getCreatedUser().getFirstName());
        lastNameText.setText(createdUserHost.getCreatedUser().getLastName());

        // Unset fields (a null dob, or zero height, FEV-1 or peak flow) leave their value text as
        // the layout has it.
        if (createdUserHost.getCreatedUser().dob != null) {
            dobText.setText(Utils.formatBirthDate(createdUserHost.getCreatedUser().dob));
        }

        // Zero counts as no height entered, and doneButtonPressed rejects it on the same test.
        if (createdUserHost.getCreatedUser().height != 0) {
            heightText.setText(Utils.localizedHeight(createdUserHost.getCreatedUser().height,
                            createdUserHost.getCreatedUser(), getActivity())
            );
        }
        if (createdUserHost.getCreatedUser().maxFev != 0) {
            fevText.setText(String.valueOf(createdUserHost.getCreatedUser().maxFev));
        }
        if (createdUserHost.getCreatedUser().maxPef != 0) {
            pfText.setText(String.valueOf(createdUserHost.getCreatedUser().maxPef));
        }
        ethnicityText.setText(createdUserHost.getCreatedUser().etnicity.getString());

        // The name boxes are coloured right away, so an empty name shows red when the screen first
        // appears.
        setEditTextBg(firstNameText);
        setEditTextBg(lastNameText);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //shows the done button in the menu
        inflater.inflate(R.menu.done_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done handling runs here, but the return value still comes from super in every case.
        if (item.getItemId() == R.id.action_done) {
            doneButtonPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void doneButtonPressed() {
        // Gender is written before any check, so it is stored even when validation stops below.
        createdUserHost.getCreatedUser().isMale = segmentButtonSelectedIndex == 0;

        String firstName = firstNameText.getText().toString();
        String lastName = lastNameText.getText().toString();

        // checks first and last name
        if (!Validator.checkFirstName(firstName)) {
            DialogUtils.createOkAlertDialog(
                    getActivity(), Lang.localizedStringForKey("Need to fill first name")
            ).show();
        } else {
            createdUserHost.getCreatedUser().setFirstName(firstName);
            if (!Validator.checkLastName(lastName)) {
                DialogUtils.createOkAlertDialog(
                        getActivity(), Lang.localizedStringForKey("Need to fill last name")
                ).show();
            } else {
                createdUserHost.getCreatedUser().setLastName(lastName);
                if (createdUserHost.getCreatedUser().dob == null) {
                    DialogUtils.createOkAlertDialog(
                            getActivity(), Lang.localizedStringForKey("Please fill date of birth")
                    ).show();
                } else if (createdUserHost.getCreatedUser().height == 0){
                    DialogUtils.createOkAlertDialog(
                            getActivity(), Lang.localizedStringForKey("Please fill height")
                    ).show();
                } else if ((createdUserHost.getCreatedUser().fev1Enabled
                        || createdUserHost.getCreatedUser().maxFev > 0) &&
                        createdUserHost.getCreatedUser().etnicity == null) {
                    DialogUtils.createOkAlertDialog(
                            getActivity(), Lang.localizedStringForKey("Please fill the ethnicity")
                    ).show();
                } else {
                    MDModel model = MDModel.getInstance(AppClass.applicationContext);
                    saveInput(model);
                }
            }
        }
    }

    /**
     * Adds the user and then switches to it. If addChild throws APIException, the switch is
     * skipped, the error is logged and a dialog tells of it.
     */
    private void saveInput(MDModel model) {
        try {
            // The user switch after this call casts the host to TabHostActivity. Any other host
            // throws ClassCastException, which the catch below does not handle.
            model.addChild(createdUserHost.getCreatedUser());
            ((TabHostActivity) getActivity()).tryChangeUser(createdUserHost.getCreatedUser(), true);

        } catch (APIException e) {
            Crashlytics.logException(e);
            DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Error occured")).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: a locale whose country is US or GB (case ignored) gets feet and inches, while
        // FR or DE gets centimetres.
        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();

        // This runs on every resume, so the units stored on the user are reset from the locale
        // each time the screen comes back, including after the height picker has set them.
        if ((country.compareToIgnoreCase("US") == 0)
                || (country.compareToIgnoreCase("GB") == 0)) {
            // ft-in
            createdUserHost.getCreatedUser().heightMeasurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_FT_INCH;
        } else {
            // cm
            createdUserHost.getCreatedUser().heightMeasurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
        }
        // This repeats refreshEthnicity's rule, because the FEV-1 picker may have changed maxFev
        // while this screen was away.
        if (createdUserHost.getCreatedUser().fev1Enabled || createdUserHost.getCreatedUser().maxFev > 0) {
            ethnicityLayout.setVisibility(View.VISIBLE);
        } else {
            ethnicityLayout.setVisibility(View.GONE);
        }
        // The date of birth text is shown again from the stored user value each time the screen
        // resumes.
        if (createdUserHost.getCreatedUser().dob != null) {
            dobText.setText(Utils.formatBirthDate(createdUserHost.getCreatedUser().dob));
        }
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();

        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Create User"));
    }

    @Override
	public void onClick(View view) {
		int id = view.getId();
		// Views are told apart by id. The two gender buttons swap their selected state and text
		// colour so that exactly one looks chosen.
		if (id == maleButton.getId()){
            segmentButtonSelectedIndex = 0;
            femaleButton.setSelected(false);
            femaleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            maleButton.setSelected(true);
            maleButton.setTextColor(Color.WHITE);

        } else if (id == femaleButton.getId()){
            segmentButtonSelectedIndex = 1;
            maleButton.setSelected(false);
            maleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
            femaleButton.setSelected(true);
            femaleButton.setTextColor(Color.WHITE);
        } else if (id == dobLayout.getId()) {
            // With no stored date, the picker opens ten years before today: opened in year Y, it
            // starts on the same day in year Y minus 10. The user's dob changes only when a date
            // is chosen.
            Date dob = createdUserHost.getCreatedUser().dob;
            if (dob == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.YEAR, -10);
                dob = calendar.getTime();
            }
            showDatePicker(dob, new DatePickerDelegate() {
                @Override
                public void dateSelected(Date date) {
                    // A null date from the picker leaves both the stored date and its text
                    // untouched.
                    if (date != null) {
                        createdUserHost.getCreatedUser().dob = date;
                        dobText.setText(Utils.formatBirthDate(date));
                    }
                }
            });
        } else if (id == heightLayout.getId()) {
            HeightSelectionFormat format;
            // Maps the user's units to a picker format; any other value falls to the default and
            // opens in centimetres.
            switch (createdUserHost.getCreatedUser().heightMeasurementUnits) {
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
            }
            showHeightPicker(format, createdUserHost.getCreatedUser().height);
        } else if (id == fevLayout.getId()) {
            showFEVPicker(createdUserHost.getCreatedUser().maxFev);
        } else if (id == pfLayout.getId()) {
            showPFPicker(createdUserHost.getCreatedUser().maxPef);
        } else if (id == ethnicityLayout.getId()) {
            showEtnicityPicker(createdUserHost.getCreatedUser().etnicity);
        }
    }

    /**
     * Called from onPause so typed names and gender are kept while a picker fragment is shown.
     * Names that fail validation are not copied, so the user keeps its earlier value.
     */
    private void putEditedData() {
        createdUserHost.getCreatedUser().isMale = segmentButtonSelectedIndex == 0;

        String firstName = firstNameText.getText().toString();
        String lastName = lastNameText.getText().toString();

        if (Validator.checkFirstName(firstName)) {
            createdUserHost.getCreatedUser().setFirstName(firstName);
        }
        if (Validator.checkLastName(lastName)) {
            createdUserHost.getCreatedUser().setLastName(lastName);
        }
    }

    /**
     * The row shows only when FEV-1 is enabled or a positive max FEV-1 is stored, because only
     * then does doneButtonPressed require ethnicity.
     */
    private void refreshEthnicity() {
        if (createdUserHost.getCreatedUser().fev1Enabled || createdUserHost.getCreatedUser().maxFev > 0) {
            ethnicityLayout.setVisibility(View.VISIBLE);
        } else {
            ethnicityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the date picker
     * @param startDate is a start date which will be selected in a picker
     * @param delegate implements a dateSelected callback
     */
    public void showDatePicker(Date startDate, DatePickerDelegate delegate) {
        ((AsthmaMDActivity) getActivity()).showNewDatePickerDialog(startDate, delegate);
    }

    /**
     * Shows a height picker
     * @param format is a height format, cm | ft-in | in
     * @param height - height
     */
    public void showHeightPicker(HeightSelectionFormat format, int height) {
        // The picker stores its result in the shared created user through ICreateUser, not back
        // into this fragment.
        fragmentHost.showFragmentAnimated(HeightPickerCreateUserFragment.getInstance(format, height));
    }

    /**
     * Shows a pf value picker
     * @param pfValue initial pf value
     */
    public void showPFPicker(int pfValue) {
        fragmentHost.showFragmentAnimated(PeakFlowCreateUserFragment.getInstance(pfValue));
    }

    /**
     * Shows a fev1 picker
     * @param fevValue initial fev value
     */
    public void showFEVPicker(float fevValue) {
        fragmentHost.showFragmentAnimated(FEVCreateUserFragment.getInstance(fevValue));
    }

    /**
     * Shows a etnicity picker
     * @param etnicity value initial etnicity value
     */
    public void showEtnicityPicker(UserEthnicity etnicity) {
        // The passed ethnicity must not be null, since getInstance calls toString on it.
        fragmentHost.showFragmentAnimated(EthnicityCreateUserFragment.getInstance(etnicity));
    }


    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        setEditTextBg((EditText)textView);
        // Returning false lets the default editor action still run after the box is recoloured.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The edited values are written after super.onPause, each time this screen leaves the
        // foreground.
        putEditedData();
    }

    private void setEditTextBg(EditText editText) {
        // Views other than the two name boxes keep checked as false and turn red.
        boolean checked = false;
        if (editText == firstNameText) {
            checked = Validator.checkFirstName(editText.getEditableText().toString());
        } else if (editText == lastNameText) {
            checked = Validator.checkLastName(editText.getEditableText().toString());
        }
        // Setting a background can replace the view's padding with the drawable's own, so the left
        // padding is read first and put back. The other three sides are read after the change.
        int leftPadding = editText.getPaddingLeft();
        editText.setBackgroundResource(checked ? R.drawable.edit_text_bg_green : R.drawable.edit_text_bg_red);
        editText.setPadding(leftPadding,
                editText.getPaddingTop(),
                editText.getPaddingRight(),
                editText.getPaddingBottom());
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Recolours the box only when it loses focus.
        if (!b) {
            setEditTextBg((EditText)view);
        }
    }
}
