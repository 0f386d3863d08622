/*
 * Lets the user choose how FEV1 zones are calculated: from a set maximum, or by formula A or
 * formula B. Tapping a formula row writes that type straight into the edited user's
 * zoneCalculationTypeFev1 and redraws the three check marks. Tapping the maximum row logs an event
 * and pushes FEV1ZoneSetMaximum through the host activity, which must implement IFragmentShower.
 * onResume redraws the check marks, so a change made on the pushed screen shows on return.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.new_formula.MaxFormulaNew;
import com.dorrirel.AsthmaMD.formulas.old_formula.MaxFormulaOld;
import com.dorrirel.AsthmaMD.model.enums.ZoneCalculationType;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.utils.Lang;

public class ChangeFEV1zoneFragment  extends SettingItemChildFragment {
    private IFragmentShower fragmentShower;
    /**
     * Static, so both values are shared by every instance and outlive the fragment; each holds the
     * type the user had when the view was created.
     */
    static ZoneCalculationType usesFormula;
    static ZoneCalculationType oldFormula;
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IFragmentShower; any other host makes this cast throw
        // ClassCastException.
        fragmentShower = (IFragmentShower) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fev1_zone_fragment, container, false);

        RelativeLayout setMaximumButton = (RelativeLayout) rootView.findViewById(R.id.setMaximumButton);
        RelativeLayout useFormula1 = (RelativeLayout) rootView.findViewById(R.id.useFormula1Button);
        RelativeLayout useFormula2 = (RelativeLayout) rootView.findViewById(R.id.useFormula2Button);
        // All three rows route to this fragment's onClick, which tells them apart by view id.
        setMaximumButton.setOnClickListener(this);
        useFormula1.setOnClickListener(this);
        useFormula2.setOnClickListener(this);

        ((TextView) rootView.findViewById(R.id.setMaximumTitle)).setText(Lang.localizedStringForKey("Set Maximum"));
        ((TextView) rootView.findViewById(R.id.setMaximumHint)).setText(Lang.localizedStringForKey("Set current Highest FEV1"));

        ((TextView) rootView.findViewById(R.id.formulaATitle)).setText(Lang.localizedStringForKey("Use formula:"));
        ((TextView) rootView.findViewById(R.id.formulaAHint)).setText(MaxFormulaNew.fevFormulaName());

        ((TextView) rootView.findViewById(R.id.formulaBTitle)).setText(Lang.localizedStringForKey("Use formula:"));
        ((TextView) rootView.findViewById(R.id.formulaBHint)).setText(MaxFormulaOld.fevFormulaName());

       // Captured before any click can change the type, so both statics hold the value on entry.
       usesFormula = settingsController.getEditedUser().zoneCalculationTypeFev1;
        oldFormula = usesFormula;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redrawn on each resume rather than only in onCreateView, so returning from the maximum
        // picker reflects the stored type.
        this.updateLayoutWithFormulaInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setMaximumButton:
                // This branch does not change the calculation type itself; it only logs and opens
                // the picker.
                FlurryAgent.logEvent("FEV1_ZONE_CALCULATION_FORMULA_MAX");
                this.openFEV1ZoneSetMaximumPicker();
                break;
            case R.id.useFormula1Button:
                FlurryAgent.logEvent("FEV1_ZONE_CALCULATION_FORMULA_A");
                // The choice is written to the edited user at once, with no confirm step on this
                // screen.
                settingsController.getEditedUser().zoneCalculationTypeFev1 = ZoneCalculationType.ZONE_CALCULATION_FORMULA_A;
                this.updateLayoutWithFormulaInfo();
                break;
            case R.id.useFormula2Button:
                FlurryAgent.logEvent("FEV1_ZONE_CALCULATION_FORMULA_B");
                settingsController.getEditedUser().zoneCalculationTypeFev1 = ZoneCalculationType.ZONE_CALCULATION_FORMULA_B;
                this.updateLayoutWithFormulaInfo();
                break;
        }
    }

    private void openFEV1ZoneSetMaximumPicker(){
        FEV1ZoneSetMaximum nextFragment = new FEV1ZoneSetMaximum();
        fragmentShower.showFragmentAnimated(nextFragment);
    }

    private void updateLayoutWithFormulaInfo(){

        // Any type other than MAX or FORMULA_A, null included, leaves the formula B check mark
        // visible.
        if(settingsController.getEditedUser().zoneCalculationTypeFev1 == ZoneCalculationType.ZONE_CALCULATION_MAX){
            rootView.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
        }else if(settingsController.getEditedUser().zoneCalculationTypeFev1 == ZoneCalculationType.ZONE_CALCULATION_FORMULA_A){
            rootView.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
        }else {
            rootView.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.VISIBLE);
        }
    }
}
