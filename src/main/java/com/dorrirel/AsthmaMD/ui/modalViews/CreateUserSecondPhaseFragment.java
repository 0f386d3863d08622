/*
 * Collects the second-phase sign-up details for an MDUser passed in through arguments: gender,
 * date of birth, height, peak flow, FEV-1, ethnicity and an optional PSP code. onStart binds every
 * view and fills it from the user. Each row opens a picker through the hosting ModalActivity, and
 * the picker's delegate writes the chosen value back into the user and its label. Done requires a
 * date of birth and checks any non-empty PSP code first. It then signs up, runs a full sync behind
 * a progress gate and closes the modal when that sync reports back. The user object is the state
 * shared by every callback and is kept in saved instance state.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.PSPCodeHelper;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.OperationCallback;
import com.dorrirel.AsthmaMD.model.SyncOperation;
import com.dorrirel.AsthmaMD.ui.pickers.DatePickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.EthnicityPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.FEVPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPickerFragment.HeightSelectionFormat;
import com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPickerFragment;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateUserSecondPhaseFragment extends ModalFragment implements View.OnClickListener {
	
	/**
	 * Key used both for the fragment arguments and for the saved instance state.
	 */
	private static final String USER_PARAM = "user";
	private RelativeLayout etnicityLayout;
	private RelativeLayout dobLayout;
	private RelativeLayout heightLayout;
	private RelativeLayout pfLayout;
	private RelativeLayout fevLayout;
    private Button femaleButton;
    private Button maleButton;
    private Button doneButton;

	private TextView dobText;
	private TextView fevText;
	private TextView heightText;
	private TextView pfText;
	private TextView etnicityText;
    private TextView pspCodeText;
    private ScrollView scroolLayout;
	
	private MDUser user;
	
	/**
	 * Gender segment: 0 means male and 1 means female; Done turns it into user.isMale. It is not
	 * written to saved state, so a recreated fragment starts at male again.
	 */
	private int segmentButtonSelectedIndex = 0;
	
	/**
	 * Serializes the user into the arguments, which onCreate reads back; onCreate is where user is
	 * set before onStart and onResume use it.
	 */
	public static CreateUserSecondPhaseFragment newInstance(MDUser user) {
		
		CreateUserSecondPhaseFragment fragment = new CreateUserSecondPhaseFragment();
		
		Bundle args = new Bundle();
		args.putSerializable(USER_PARAM, user);
		fragment.setArguments(args);
				
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The arguments copy wins; the saved-state copy is read only when arguments exist but lack
		// the key, and with no arguments at all user is not set here.
		if (getArguments() != null) {
			if (getArguments().containsKey(USER_PARAM))
				user = (MDUser) getArguments().getSerializable(USER_PARAM);
			else if (savedInstanceState != null && savedInstanceState.containsKey(USER_PARAM))
				user = (MDUser) savedInstanceState.getSerializable(USER_PARAM);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Stores the user being edited, picker results included, under the same key onCreate
    	// checks.
    	outState.putSerializable(USER_PARAM, user);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	FlurryAgent.logEvent("CREATE_USER_SECOND_SCREEN");
        View v = inflater.inflate(R.layout.modal_create_user_second_phase, container, false);
        
		// The root view is sized by the modal base class's width and height calculations rather
		// than by the container.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(calculateFragmentWidth(), calculateFragmentHeight());
		
		v.setLayoutParams(params);
        return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();

		// The unit comes from the locale country: US or GB gives feet and inches, anything else
		// centimetres. This runs whenever the fragment resumes, so it replaces a unit stored
		// earlier by the height picker.
		Configuration config = getResources().getConfiguration();
		Locale aLocale = config.locale;
		String country = aLocale.getCountry();

		if (country.compareToIgnoreCase("US") == 0 || country.compareToIgnoreCase("GB") == 0)
			user.heightMeasurementUnits = MDUser.HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_FT_INCH;
		else
			user.heightMeasurementUnits = MDUser.HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
		
		// Same rule as refreshEtnicity: with fev1Enabled false and maxFev 0 the row is hidden;
		// with maxFev 2.5 it is shown. It needs etnicityLayout, which onStart binds before
		// onResume runs.
		if (!user.fev1Enabled && !(user.maxFev > 0))
			etnicityLayout.setVisibility(View.GONE);
		else
			etnicityLayout.setVisibility(View.VISIBLE);
		
		if (user.dob != null)
			dobText.setText(Utils.formatBirthDate(user.dob));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Views are looked up in onStart, so they are rebound each time the fragment starts, and
		// onClick and onResume depend on this having run.
		dobLayout = (RelativeLayout) getView().findViewById(R.id.create_user_second_dob_btn);
		scroolLayout = (ScrollView) getView().findViewById(R.id.scroll_view);
		dobLayout.setOnClickListener(this);

		heightLayout = (RelativeLayout) getView().findViewById(R.id.create_user_second_height_btn);
		heightLayout.setOnClickListener(this);
		
		pfLayout = (RelativeLayout) getView().findViewById(R.id.create_user_second_pf_btn);
		pfLayout.setOnClickListener(this);
		
		fevLayout = (RelativeLayout) getView().findViewById(R.id.create_user_second_fev_btn);
		fevLayout.setOnClickListener(this);
		
		etnicityLayout = (RelativeLayout) getView().findViewById(R.id.create_user_second_etnicity_btn);
		etnicityLayout.setOnClickListener(this);
		// Called right after etnicityLayout is bound, because refreshEtnicity changes that view's
		// visibility.
		refreshEtnicity();
		
		femaleButton = (Button) getView().findViewById(R.id.create_user_second_female_btn);
		femaleButton.setOnClickListener(this);
		femaleButton.setText(Lang.localizedStringForKey("Female"));
		// The buttons follow the current segment index on every start; the default index 0 is male.
		femaleButton.setSelected(segmentButtonSelectedIndex == 1);
		femaleButton.setTextColor(segmentButtonSelectedIndex == 1 ? Color.WHITE : getResources().getColor(R.color.dark_gray_text_color));
		
		maleButton = (Button) getView().findViewById(R.id.create_user_second_male_btn);
		maleButton.setOnClickListener(this);
		maleButton.setText(Lang.localizedStringForKey("Male"));
		maleButton.setSelected(segmentButtonSelectedIndex == 0);
		maleButton.setTextColor(segmentButtonSelectedIndex == 0 ? Color.WHITE : getResources().getColor(R.color.dark_gray_text_color));
		
		doneButton = (Button) getView().findViewById(R.id.create_user_second_done);
		doneButton.setOnClickListener(this);
		doneButton.setText(Lang.localizedStringForKey("DONE"));
		
		dobText = (TextView) getView().findViewById(R.id.create_user_second_dob_value);
		if (user.dob != null) 
			dobText.setText(Utils.formatBirthDate(user.dob));
		
		heightText = (TextView) getView().findViewById(R.id.create_user_second_height_value);
		// Zero means "not set" for height, maxFev and maxPef, so the label keeps its layout text.
		if (user.height != 0)
			heightText.setText(HeightPickerFragment.localizedHeight(user.height, user, AppClass.applicationContext));
		
		fevText = (TextView) getView().findViewById(R.id.create_user_second_fev_value);
		if (user.maxFev  != (float)0.0)
			fevText.setText(String.valueOf(user.maxFev));
		
		pfText = (TextView) getView().findViewById(R.id.create_user_second_pf_value);
		if (user.maxPef != 0)
			pfText.setText(String.valueOf(user.maxPef));
		
		etnicityText = (TextView) getView().findViewById(R.id.create_user_second_etnicity_value);
		// Shown without a null check, so user.etnicity must already hold a value.
		etnicityText.setText(user.etnicity.getString());

        pspCodeText = (TextView) getView().findViewById(R.id.edit_user_psp_code);
        pspCodeText.setHint(Lang.localizedStringForKey("PSP Code"));

        // Keep the PSP code field visible above the soft keyboard
        pspCodeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pspCodeText.requestLayout();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                scroolLayout.fullScroll(ScrollView.FOCUS_DOWN);
                // Returning false leaves the touch unconsumed, so the field still receives it for
                // focus and editing.
                return false;
            }
        });

        // An empty stored code leaves the field empty, so the localized hint shows.
        if (!"".equals(user.pspCode))
            pspCodeText.setText(user.pspCode);
		
		TextView dobDescription = (TextView) getView().findViewById(R.id.create_user_second_dob_description);
		dobDescription.setText(Lang.localizedStringForKey("Date of Birth"));
		
		TextView heightDescription = (TextView) getView().findViewById(R.id.create_user_second_height_description);
		heightDescription.setText(Lang.localizedStringForKey("Height"));
		
		TextView fevDescription = (TextView) getView().findViewById(R.id.create_user_second_fev_description);
		fevDescription.setText(Lang.localizedStringForKey("Highest FEV-1"));
		
		TextView pfDescription = (TextView) getView().findViewById(R.id.create_user_second_pf_description);
		pfDescription.setText(Lang.localizedStringForKey("Highest Peak Flow"));
		
		TextView etnicityDescription = (TextView) getView().findViewById(R.id.create_user_second_etnicity_description);
		etnicityDescription.setText(Lang.localizedStringForKey("Ethnicity"));
		
		TextView optionalLabel = (TextView) getView().findViewById(R.id.create_user_second_optional);
		optionalLabel.setText(Lang.localizedStringForKey("Optional"));
	}
	
	@Override
	public void onClick(View view) {
		// Clicks are matched against the IDs of the views bound in onStart.
		if (view.getId() == maleButton.getId()) {
			segmentButtonSelectedIndex = 0;
			femaleButton.setSelected(false);
			femaleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
			maleButton.setSelected(true);
			maleButton.setTextColor(Color.WHITE);
		} else if (view.getId() == femaleButton.getId()) {
			segmentButtonSelectedIndex = 1;
			maleButton.setSelected(false);
			maleButton.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
			femaleButton.setSelected(true);
			femaleButton.setTextColor(Color.WHITE);
		} else if (view.getId() == dobLayout.getId()) {
			Date date = user.dob;
			if (date == null) {
				// Default the picker to ten years ago
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
			     
				c.add(Calendar.YEAR, -10);
				date =  c.getTime();
			}
			
			// Every picker is shown by the host, which must be a ModalActivity for the cast to
			// succeed; with no activity the click does nothing.
			if (getActivity() != null)
				((ModalActivity) getActivity()).showNewDatePickerDialog(date, new DatePickerFragment.DatePickerDelegate() {
					@Override
					public void dateSelected(Date date) {
						// A null date from the picker leaves both dob and its label unchanged.
						if (date != null) {
							user.dob = date;
							dobText.setText(Utils.formatBirthDate(date));
						}
					}
				});
		} else if (view.getId() == heightLayout.getId()) {
			// Maps the stored unit to the picker format, falling back to centimetres. For example,
			// a US locale gives FT_INCH, which opens the picker in feet and inches.
			HeightSelectionFormat format = HeightSelectionFormat.HEIGHT_FORMAT_CM;
			
			switch (user.heightMeasurementUnits) {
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
				((ModalActivity) getActivity()).showHeightPicker(format, user.height, new HeightPickerFragment.HeightPickerDelegate() {
					@Override
					public void heightSelected(int height, MDUser.HeightMeasurementUnits units) {
						
						// The picker returns both the height and its units, so a unit changed in
						// the picker replaces the locale default; a height of 0 clears the label.
						user.height = height;
						user.heightMeasurementUnits = units;
						
						if (height != 0)
							heightText.setText(HeightPickerFragment.localizedHeight(height, user, getActivity()));
						else 
							heightText.setText("");
					}
				});
		} else if (view.getId() == fevLayout.getId()) {
			if (getActivity() != null)
				((ModalActivity) getActivity()).showFEVPicker(user.maxFev, new FEVPickerFragment.FEVPickerDelegate() {
					@Override
					public void fevSelected(float fev) {
						// This label uses the FEV picker's formatting, while onStart shows the raw
						// float. The ethnicity row is rechecked because maxFev drives its
						// visibility, and user.etnicity keeps its value even when the row hides.
						user.maxFev = fev;
						if (fev != (float)0.0)
							fevText.setText(FEVPickerFragment.getFEVFormattedValueText(fev));
						else 
							fevText.setText("");
						refreshEtnicity();
					}
				});
		} else if (view.getId() == pfLayout.getId()) {
			if (getActivity() != null)
				((ModalActivity) getActivity()).showPFPicker(user.maxPef, new PeakFlowPickerFragment.PFPickerDelegate() {
					@Override
					public void pfSelected(int pf) {
						// A value of 0 clears the label, matching the "not set" meaning used in
						// onStart.
						user.maxPef = pf;
						if (pf != 0) 
							pfText.setText(String.valueOf(pf));
						else 
							pfText.setText("");
					}
				});
		} else if (view.getId() == etnicityLayout.getId()) {
			if (getActivity() != null)
				((ModalActivity) getActivity()).showEthnicityPicker(user.etnicity, new EthnicityPickerFragment.EthnicityPickerDelegate(){
				@Override
				public void ethnicitySelected(MDUser.UserEthnicity ethnicity) {
					user.etnicity = ethnicity;
					etnicityText.setText(user.etnicity.getString());
				}
			});
		} else if (view.getId() == doneButton.getId()) {
			// Gender is written before validation, so it stays in the user even when Done stops at
			// the date-of-birth check.
			user.isMale	= segmentButtonSelectedIndex == 0;
			final String pspCode = this.pspCodeText.getText().toString();
			// Date of birth is the only required field; the other rows may stay at their zero or
			// default values.
			if(user.dob == null){
				DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Please fill date of birth")).show();
			} else if (!pspCode.equals("")){
                // A non-empty code must pass PSPCodeHelper before sign-up. An invalid code clears
                // the field and submits nothing, and user.pspCode changes only on a valid result.
                // An empty field goes straight to syncUser and leaves user.pspCode as it was.
                PSPCodeHelper.checkPSPCode(pspCode, getActivity(), new PSPCodeHelper.PSPCodeDelegate() {
                    @Override
                    public void pspCodeValid() {
                        user.pspCode = pspCode;
                        syncUser();
                    }

                    @Override
                    public void pspCodeInvalid() {
                        pspCodeText.setText("");
                    }
                });
            } else {
                syncUser();
            }
		}
	}

    /**
     * Blocks touches while signup runs and restores them when the callback fires. On an error it
     * shows the localized message and keeps the screen open; on success it starts a full sync and
     * then the progress gate.
     */
    private void syncUser(){
        if (getActivity() != null)
            ((ModalActivity) getActivity()).setTouchesEnabled(false);

        MDModel.getInstance(AppClass.applicationContext).signupWithUser(user, new OperationCallback() {
            @Override
            public void operationCompleted(boolean cancelled, APIException exception) {
                if (getActivity() != null)
                    ((ModalActivity) getActivity()).setTouchesEnabled(true);

                if (exception != null) {
                    if (getActivity() != null)
                        DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey(exception.getMessage())).show();
                } else {
                    // The sync operation is kept so the gate's skip button can cancel it. Its
                    // callback ignores both cancelled and exception, so a finished, skipped or
                    // failed sync each hides the gate and closes this modal.
                    final SyncOperation sync = MDModel.getInstance(AppClass.applicationContext).syncFull(new OperationCallback() {
                        @Override
                        public void operationCompleted(boolean cancelled, APIException exception) {
                            if (getActivity() != null)
                                ((ModalActivity) getActivity()).hideProgressGate();
                            // Hide modal view once the sync has finished.
                            if (getActivity() != null)
                                ((ModalActivity) getActivity()).hideModalViewFromFragment(CreateUserSecondPhaseFragment.this);
                        }
                    });

                    if (getActivity() != null)
                        ((ModalActivity) getActivity()).showProgressGate(new ProgressGateDelegate() {
                            @Override
                            public void skipPressed() {
                                sync.cancel(true);
                            }
                        });
                }
            }
        });

    }
	
	/**
	 * The ethnicity row is shown only when FEV-1 is enabled or a positive max FEV is set; onResume
	 * applies the same rule.
	 */
	private void refreshEtnicity(){
		if(!user.fev1Enabled && !(user.maxFev > 0)){
			etnicityLayout.setVisibility(View.GONE);
		} else {
			etnicityLayout.setVisibility(View.VISIBLE);
		}
	}
}
