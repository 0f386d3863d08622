/*
 * Shows the peak-flow zone options (a user-set maximum, formula A, or formula B) and writes each
 * choice straight into SettingsTabFragment.currentUser as it is tapped. onCreateView reads the
 * user's current zone type into the static usesFormula and, only the first time, snapshots the
 * zone and maximum for Cancel. onResume then calls setFormula to draw the check marks from that
 * index. Settings pops the screen and keeps what was written, Cancel writes the snapshot back
 * first, and the maximum option opens PEFZoneSetMaximum, whose callback reports the chosen value.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.MaxFormulaNew;
import com.dorrirel.AsthmaMD.formulas.MaxFormulaOld;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChangePEFzoneFragment extends Fragment implements View.OnClickListener{
	
	private Button settingsButton;
	private Button cancelButton;
	private View view;
	/**
	 * The three tappable rows; onClick tells them apart by view id.
	 */
	private RelativeLayout setMaximumButton, useFormula1, useFormula2;
	/**
	 * Static, so it is shared by every instance; onCreateView recomputes it from currentUser each
	 * time the view is built, and setFormula keeps it in step with each tap.
	 */
	static int usesFormula;
	private int currentUsesFormula;
	/**
	 * The index captured when the view is first created. Cancel copies it back into usesFormula.
	 */
	static int oldFormula;
	/**
	 * Stays null until the first onCreateView, which is what keeps the snapshot from being taken
	 * again.
	 */
	private Integer oldMaxPef;
	private String title;
	private String data;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.pef_zone_fragment, null);
		setMaximumButton = (RelativeLayout)view.findViewById(R.id.setMaximumButton);
		useFormula1= (RelativeLayout)view.findViewById(R.id.useFormula1Button);
		useFormula2 = (RelativeLayout)view.findViewById(R.id.useFormula2Button);
		setMaximumButton.setOnClickListener(this);
		useFormula1.setOnClickListener(this);
		useFormula2.setOnClickListener(this);
		
		((TextView)view.findViewById(R.id.setMaximumTitle)).setText(Lang.localizedStringForKey("Set Maximum"));
		((TextView)view.findViewById(R.id.setMaximumHint)).setText(Lang.localizedStringForKey("Set current Highest Peak Flow"));
		((TextView)view.findViewById(R.id.formulaATitle)).setText(Lang.localizedStringForKey("Use formula:"));
		((TextView)view.findViewById(R.id.formulaAHint)).setText(MaxFormulaNew.pefFormulaName());
		((TextView)view.findViewById(R.id.formulaBTitle)).setText(Lang.localizedStringForKey("Use formula:"));
		
		MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
		
		// Age in whole seconds, divided by a 365-day year; for example, a birth date 7,300 days
		// ago gives 630,720,000 / 31,536,000 = 20 years, so the adult formula name is shown.
		long age = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - user.dob.getTime());
		int years = (int)(age/(3600*24*365));
		// Users younger than 20 get the pediatric formula
		if (years < 20) {
			((TextView)view.findViewById(R.id.formulaBHint)).setText(MaxFormulaOld.pediatricPEFFormulaName());
		} else {
			((TextView)view.findViewById(R.id.formulaBHint)).setText(MaxFormulaOld.adultPEFFormulaName());
		}
		
		// Maps the stored zone type to 0, 1 or 2; any type other than MAX or FORMULA_A falls to 2
		// (formula B).
		if (SettingsTabFragment.currentUser.zoneCalculationTypePef == MDUser.ZoneCalculationType.ZONE_CALCULATION_MAX) {
			usesFormula = 0;
		} else if (SettingsTabFragment.currentUser.zoneCalculationTypePef == MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_A) {
			usesFormula = 1;
		} else {
			usesFormula = 2;
		}
		
		// Taken once: the view is built again when PEFZoneSetMaximum is popped.
		if (oldMaxPef == null) {
			oldFormula = usesFormula;
			oldMaxPef = SettingsTabFragment.currentUser.maxPef;
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		// Runs after each onCreateView, so the freshly inflated rows get their check marks set
		// here.
		super.onResume();
		setupNavigationButtons();
		// For the maximum option this rewrites the same maxPef; its real effect here is showing
		// the right check mark.
		setFormula(usesFormula, SettingsTabFragment.currentUser.maxPef);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Takes over the activity's shared left and right nav bar buttons, so their text, styling and
	 * listeners must be reset each time this screen resumes.
	 */
	@SuppressLint("NewApi")
	private void setupNavigationButtons() {
		TabHostActivity tabHostContainer = (TabHostActivity) getActivity();
		settingsButton = tabHostContainer.leftNavBarButton;
		settingsButton.setText(Lang.localizedStringForKey("Settings"));
		settingsButton.setTextColor(getResources().getColor(R.color.white_button_color));
		
		// View.setBackground exists only from API 16 (Jelly Bean); older devices use
		// setBackgroundDrawable instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			settingsButton.setBackground(getResources().getDrawable(R.drawable.cancel_button_selector));
		} else {
			settingsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_button_selector));
		}
		
		settingsButton.setOnClickListener(this);
		settingsButton.setVisibility(View.VISIBLE);
		
		getActivity().findViewById(R.id.navigationUsernameText).setVisibility(View.GONE);
		((TextView)getActivity().findViewById(R.id.navigationUsernameText)).setText(title);
		((TextView)getActivity().findViewById(R.id.navigationUsernameText)).setTextSize(20.0f);

		getActivity().findViewById(R.id.userIconId).setVisibility(View.VISIBLE);
			
		// Both nav buttons are assigned here, and onClick reads their ids, so clicks depend on
		// onResume having run first.
		cancelButton = tabHostContainer.rightNavBarButton;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			cancelButton.setBackground(getResources().getDrawable(R.drawable.secondary_button));
		} else {
			cancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.secondary_button));
		}
		
		cancelButton.setTextColor(getResources().getColor(R.color.blue_text_color));
		cancelButton.setText(Lang.localizedStringForKey("Cancel"));
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		
		// The nav buttons are checked before the row ids; settings keeps the edits, because
		// setFormula has already stored them in currentUser.
		if(v.getId() == settingsButton.getId()){
			getFragmentManager().popBackStack();
		} else if(v.getId() == cancelButton.getId()) {
			// Restores the zone seen when this screen was opened.
			SettingsTabFragment.currentUser.maxPef = oldMaxPef;
			// With a formula snapshot this only restores the type and check marks, since the
			// maximum was put back on the line above; with a maximum snapshot it also writes
			// oldMaxPef again.
			setFormula(oldFormula, oldMaxPef);
			getFragmentManager().popBackStack();
		} else {
			switch(v.getId()){
			case R.id.setMaximumButton: {
				FlurryAgent.logEvent("PEF_ZONE_CALCULATION_MAX");
				// The choice is not applied here; the zone changes only if PEFZoneSetMaximum
				// reports a non-zero value.
				showSetMaximumFragment();
				break;
			}
			case R.id.useFormula1Button: {
				FlurryAgent.logEvent("PEF_ZONE_CALCULATION_FORMULA_A");
				// A stored maximum would override the formula in PeakFlowColor, so it is dropped.
				SettingsTabFragment.currentUser.maxPef = 0;
				setFormula(1, 0.0f);
				break;
			}

			case R.id.useFormula2Button: {
				FlurryAgent.logEvent("PEF_ZONE_CALCULATION_FORMULA_B");
				SettingsTabFragment.currentUser.maxPef = 0;
				setFormula(2, 0.0f);
				break;
			}
			}
		}
		
}
	
	/**
	 * Replaces this fragment in frameContainer and adds it to the back stack, so popping it
	 * rebuilds this view while this instance, and so oldMaxPef, survives.
	 */
	private void showSetMaximumFragment() {
		PEFZoneSetMaximum nextFrag= new PEFZoneSetMaximum(new PEFZoneSetMaximum.IReturnSetValue() {
			@Override
			public void returnSetValue(float _fValue) {
				// A zero value leaves the earlier zone type and maximum untouched.
				if (_fValue != 0) {
					// Runs while this view is off screen; it still updates currentUser, and the
					// next onCreateView reads the MAX type back from it.
					ChangePEFzoneFragment.this.setFormula(0, _fValue);
				}
			}
		});
		Bundle b = new Bundle();
		nextFrag.setArguments(b);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The same slide pair is passed for enter/exit and for pop enter/pop exit.
		ft.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
		ft.replace(R.id.frameContainer, nextFrag);
		ft.addToBackStack("PEFzoneSetMaximum");
		ft.commit();
	}
	
	private void setCurrentFormula(int myformula) {
		if (myformula == 0) {
			currentUsesFormula = 0;
		} else if (myformula == 1) {
			currentUsesFormula = 1;
		} else {
			currentUsesFormula = 2;
		}
	}
	
	/**
	 * Applies an option index to both the check marks and currentUser; 0 stores the maximum
	 * truncated to int (450.7 gives 450), 1 stores FORMULA_A, and any other value stores
	 * FORMULA_B. The formula branches leave maxPef alone, so callers clear it themselves.
	 */
	private void setFormula(int myformula, float maxPef) {
		 if (myformula == 0) {
			view.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.VISIBLE);
			view.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
			SettingsTabFragment.currentUser.zoneCalculationTypePef = MDUser.ZoneCalculationType.ZONE_CALCULATION_MAX;
			SettingsTabFragment.currentUser.maxPef = (int) maxPef;
			 usesFormula = 0;
		 } else if (myformula == 1) {
			view.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.VISIBLE);
			view.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
			SettingsTabFragment.currentUser.zoneCalculationTypePef = MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_A;
			 usesFormula = 1;
		 } else {
			view.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.VISIBLE);
			SettingsTabFragment.currentUser.zoneCalculationTypePef = MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_B;
			 usesFormula = 2;
		 }

	}
}
