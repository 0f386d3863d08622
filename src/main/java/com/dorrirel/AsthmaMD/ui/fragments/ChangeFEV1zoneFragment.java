/*
 * A settings screen that chooses how FEV1 zones are computed for SettingsTabFragment.currentUser:
 * from a set maximum, or from one of two formulas. onCreateView maps the user's
 * zoneCalculationTypeFev1 to usesFormula 0, 1 or 2, and on the first creation it keeps a snapshot
 * of the formula and maxFev for Cancel. onResume takes over the activity's two nav bar buttons and
 * redraws the check marks through setFormula. Each choice writes to currentUser at once. Settings
 * pops the back stack and keeps the changes, while Cancel first writes the snapshot back. Set
 * Maximum opens FEV1ZoneSetMaximum, whose callback applies any nonzero value as a maximum.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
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
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.MaxFormulaNew;
import com.dorrirel.AsthmaMD.formulas.MaxFormulaOld;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

public class ChangeFEV1zoneFragment extends Fragment implements View.OnClickListener {
    private View view;
    private String title;
    private String data;
    private RelativeLayout setMaximumButton;
    private RelativeLayout useFormula1;
    private RelativeLayout useFormula2;
    private Button settingsButton;
    private Button cancelButton;

    private int currentUsesFormula;

    /**
     * These are static, so all instances share them. onCreateView resets usesFormula from
     * currentUser, and oldFormula keeps the value seen when the view was first created for Cancel.
     */
    static int oldFormula;
    /**
     * Boxed so that null can mean no snapshot has been taken yet. Once it is set, later
     * onCreateView calls on this instance leave both snapshot values alone.
     */
    private Float oldMaxFev;
    static int usesFormula;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	view = inflater.inflate(R.layout.fev1_zone_fragment, null);
	setMaximumButton = (RelativeLayout) view.findViewById(R.id.setMaximumButton);
	useFormula1 = (RelativeLayout) view.findViewById(R.id.useFormula1Button);
	useFormula2 = (RelativeLayout) view.findViewById(R.id.useFormula2Button);
	setMaximumButton.setOnClickListener(this);
	useFormula1.setOnClickListener(this);
	useFormula2.setOnClickListener(this);

	((TextView) view.findViewById(R.id.setMaximumTitle)).setText(Lang.localizedStringForKey("Set Maximum"));
	((TextView) view.findViewById(R.id.setMaximumHint)).setText(Lang.localizedStringForKey("Set current Highest FEV1"));
	((TextView) view.findViewById(R.id.formulaATitle)).setText(Lang.localizedStringForKey("Use formula:"));
	((TextView) view.findViewById(R.id.formulaAHint)).setText(MaxFormulaNew.fevFormulaName());
	((TextView) view.findViewById(R.id.formulaBTitle)).setText(Lang.localizedStringForKey("Use formula:"));
	((TextView) view.findViewById(R.id.formulaBHint)).setText(MaxFormulaOld.fevFormulaName());

	// MAX maps to 0 and FORMULA_A to 1. Any other type, including FORMULA_B, maps to 2.
	if (SettingsTabFragment.currentUser.zoneCalculationTypeFev1 == MDUser.ZoneCalculationType.ZONE_CALCULATION_MAX)
	    usesFormula = 0;
	else if (SettingsTabFragment.currentUser.zoneCalculationTypeFev1 == MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_A)
	    usesFormula = 1;
	else
	    usesFormula = 2;
	// Taken once: the view is built again when FEV1ZoneSetMaximum is popped.
	if (oldMaxFev == null) {
	    oldFormula = usesFormula;
	    oldMaxFev = SettingsTabFragment.currentUser.maxFev;
	}

	return view;
    }

    @Override
    public void onStart() {
	super.onStart();

    }

    @Override
    public void onStop() {
	super.onStop();
    }

    @Override
    public void onResume() {
	super.onResume();
	setupNavigationButtons();
	// This redraws the check marks for the current choice. For formula 0 it also writes the user's
	// own maxFev back unchanged; for 1 and 2 the maxFev argument is not used.
	setFormula(usesFormula, SettingsTabFragment.currentUser.maxFev);
    }

    @SuppressLint("NewApi")
    private void setupNavigationButtons() {
	TabHostActivity tabHostActivity = (TabHostActivity) getActivity();
	// The nav bar buttons belong to the activity. They are re-labeled and given this listener on
	// every resume so that their clicks reach this fragment while it is shown.
	settingsButton = tabHostActivity.leftNavBarButton;
	settingsButton.setText(Lang.localizedStringForKey("Settings"));
	settingsButton.setTextColor(getResources().getColor(R.color.white_button_color));
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    settingsButton.setBackground(getResources().getDrawable(R.drawable.cancel_button_selector));
	else
	    settingsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_button_selector));
	settingsButton.setOnClickListener(this);

	settingsButton.setVisibility(View.VISIBLE);
	getActivity().findViewById(R.id.navigationUsernameText).setVisibility(View.GONE);

	((TextView) getActivity().findViewById(R.id.navigationUsernameText)).setText(title);
	((TextView) getActivity().findViewById(R.id.navigationUsernameText)).setTextSize(20);
	getActivity().findViewById(R.id.userIconId).setVisibility(View.VISIBLE);

	cancelButton = tabHostActivity.rightNavBarButton;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    cancelButton.setBackground(getResources().getDrawable(R.drawable.secondary_button));
	else
	    cancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.secondary_button));
	cancelButton.setTextColor(getResources().getColor(R.color.blue_text_color));
	cancelButton.setText(Lang.localizedStringForKey("Cancel"));
	cancelButton.setOnClickListener(this);

	cancelButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {

	// The two nav buttons are checked first, so their ids never reach the switch below.
	if (v.getId() == settingsButton.getId()) {
	    getFragmentManager().popBackStack();
	}

	else if (v.getId() == cancelButton.getId()) {
	    // Cancel restores the zone seen when this screen was opened.
	    SettingsTabFragment.currentUser.maxFev = oldMaxFev;
	    // With oldFormula 0, setFormula stores oldMaxFev again as the maximum. With 1 or 2, only
	    // the zone type and check marks are reset.
	    setFormula(oldFormula, oldMaxFev);
	    getFragmentManager().popBackStack();

	}

	else
	    switch (v.getId()) {
	    case R.id.setMaximumButton:

		FlurryAgent.logEvent("FEV1_ZONE_CALCULATION_FORMULA_MAX");
		// The chosen maximum comes back through the callback, after which this screen is shown
		// again.
		showSetMaximumFragment();

		break;
	    case R.id.useFormula1Button:
		FlurryAgent.logEvent("FEV1_ZONE_CALCULATION_FORMULA_A");
		// maxFev is ignored for formulas 1 and 2, so 0 is only a placeholder. A stored maximum
		// would override the formula in PeakFlowColor, so it is dropped.
		SettingsTabFragment.currentUser.maxFev = 0;
		setFormula(1, (float) 0);
		break;
	    case R.id.useFormula2Button:
		FlurryAgent.logEvent("FEV1_ZONE_CALCULATION_FORMULA_B");
		// Same as formula A: the stored maximum is cleared before switching to formula B.
		SettingsTabFragment.currentUser.maxFev = 0;
		setFormula(2, (float) 0);
		break;
	    }
    }

    private void showSetMaximumFragment() {

	FEV1ZoneSetMaximum fragment = new FEV1ZoneSetMaximum(new FEV1ZoneSetMaximum.IReturnSetValue() {

	    @Override
	    public void returnSetValue(float setValue) {

		// A returned 0 is treated as no value and leaves the current choice alone. For example,
		// 420.5 calls setFormula(0, 420.5), which sets MAX mode with maxFev 420.5.
		if (setValue != 0) {
		    setFormula(0, setValue);

		}

	    }
	});
	Bundle args = new Bundle();
	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	// The same slide pair is used for both entering and popping back.
	transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left,
		R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
	// The maximum screen replaces the content of frameContainer and is pushed under the name
	// FEV1zoneSetMaximum, so popping it rebuilds this fragment's view.
	transaction.replace(R.id.frameContainer, fragment);
	transaction.addToBackStack("FEV1zoneSetMaximum");
	transaction.commit();

    }

    /**
     * Shows exactly one of the three check marks, then writes the zone type and usesFormula. Only
     * formula 0 stores maxFev. Any value other than 0 or 1, such as 5, takes the formula B branch.
     */
    private void setFormula(int formula, float maxFev) {

	if (formula == 0) {
	    view.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.VISIBLE);
	    view.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
	    view.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
	    SettingsTabFragment.currentUser.zoneCalculationTypeFev1 = MDUser.ZoneCalculationType.ZONE_CALCULATION_MAX;
	    SettingsTabFragment.currentUser.maxFev = maxFev;
	    usesFormula = 0;
	} else if (formula == 1) {
	    view.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
	    view.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.VISIBLE);
	    view.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
	    SettingsTabFragment.currentUser.zoneCalculationTypeFev1 = MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_A;
	    usesFormula = 1;
	} else {
	    view.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
	    view.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
	    view.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.VISIBLE);

	    SettingsTabFragment.currentUser.zoneCalculationTypeFev1 = MDUser.ZoneCalculationType.ZONE_CALCULATION_FORMULA_B;
	    usesFormula = 2;
	}
    }

}
