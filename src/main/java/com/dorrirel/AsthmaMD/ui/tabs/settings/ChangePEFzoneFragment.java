/*
 * Lets the user choose how peak-flow zones are calculated: from a set maximum, or by formula A or
 * formula B. Formula rows write the type straight into the edited user's zoneCalculationTypePef
 * and redraw three check marks. The maximum row pushes PEFZoneSetMaximum through the host
 * activity, which must implement IFragmentShower. Formula B's label depends on the user's age,
 * computed from their date of birth. onResume redraws the check marks so a change made on the
 * pushed screen shows on return.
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

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChangePEFzoneFragment extends SettingItemChildFragment implements View.OnClickListener {

    private IFragmentShower fragmentShower;
    /**
     * Static, so both values are shared by every instance; each holds the PEF type the user had
     * when the view was created.
     */
    static ZoneCalculationType usesFormula;
    static ZoneCalculationType oldFormula;
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement IFragmentShower makes this cast throw
        // ClassCastException.
        fragmentShower = (IFragmentShower) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pef_zone_fragment, container, false);
        RelativeLayout setMaximumButton = (RelativeLayout) rootView.findViewById(R.id.setMaximumButton);
        RelativeLayout useFormula1 = (RelativeLayout) rootView.findViewById(R.id.useFormula1Button);
        RelativeLayout useFormula2 = (RelativeLayout) rootView.findViewById(R.id.useFormula2Button);
        setMaximumButton.setOnClickListener(this);
        useFormula1.setOnClickListener(this);
        useFormula2.setOnClickListener(this);

        ((TextView) rootView.findViewById(R.id.setMaximumTitle)).setText(Lang.localizedStringForKey("Set Maximum"));
        ((TextView) rootView.findViewById(R.id.setMaximumHint)).setText(Lang.localizedStringForKey("Set current Highest Peak Flow"));

        ((TextView) rootView.findViewById(R.id.formulaATitle)).setText(Lang.localizedStringForKey("Use formula:"));
        ((TextView) rootView.findViewById(R.id.formulaAHint)).setText(MaxFormulaNew.pefFormulaName());

        ((TextView) rootView.findViewById(R.id.formulaBTitle)).setText(Lang.localizedStringForKey("Use formula:"));
        // Only the label differs by age: under 20 shows the pediatric formula name, 20 or over the
        // adult name, while the selected type stays FORMULA_B either way.
        if (getUserYearsOld() < 20) {
            ((TextView) rootView.findViewById(R.id.formulaBHint)).setText(MaxFormulaOld.pediatricPEFFormulaName());
        } else {
            ((TextView) rootView.findViewById(R.id.formulaBHint)).setText(MaxFormulaOld.adultPEFFormulaName());
        }

        // Captured before any click can change the type.
        usesFormula = settingsController.getEditedUser().zoneCalculationTypePef;
        oldFormula = usesFormula;

        return rootView;
    }

    /**
     * Whole years of age, using fixed 365-day years and truncating: a user born 7305 days ago has
     * 631,152,000 seconds, divided by 31,536,000 this is 20.01, giving 20.
     */
    private int getUserYearsOld() {
        long msDiff = new Date().getTime() - settingsController.getEditedUser().dob.getTime();
        // The division is done on long seconds and only the quotient is cast to int.
        return (int) (TimeUnit.MILLISECONDS.toSeconds(msDiff) / (365 * 24 * 3600));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on each resume so returning from the maximum picker reflects the stored type.
        this.updateLayoutWithFormulaInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The superclass handler runs first, then the rows below are matched by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.setMaximumButton:
                FlurryAgent.logEvent("PEF_ZONE_CALCULATION_MAX");
                // This branch does not change the calculation type; it only logs and opens the
                // picker.
                this.openPEFZoneSetMaximumPicker();
                break;
            case R.id.useFormula1Button:
                FlurryAgent.logEvent("PEF_ZONE_CALCULATION_FORMULA_A");
                // The choice is written to the edited user at once, with no confirm step here.
                settingsController.getEditedUser().zoneCalculationTypePef = ZoneCalculationType.ZONE_CALCULATION_FORMULA_A;
                this.updateLayoutWithFormulaInfo();
                break;
            case R.id.useFormula2Button:
                FlurryAgent.logEvent("PEF_ZONE_CALCULATION_FORMULA_B");
                settingsController.getEditedUser().zoneCalculationTypePef = ZoneCalculationType.ZONE_CALCULATION_FORMULA_B;
                this.updateLayoutWithFormulaInfo();
                break;
        }
    }

    private void openPEFZoneSetMaximumPicker() {
        PEFZoneSetMaximum nextFragment = new PEFZoneSetMaximum();
        fragmentShower.showFragmentAnimated(nextFragment);
    }

    private void updateLayoutWithFormulaInfo() {
        // Any type other than MAX or FORMULA_A, null included, leaves the formula B check mark
        // visible.
        if (settingsController.getEditedUser().zoneCalculationTypePef == ZoneCalculationType.ZONE_CALCULATION_MAX) {
            rootView.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
        } else if (settingsController.getEditedUser().zoneCalculationTypePef == ZoneCalculationType.ZONE_CALCULATION_FORMULA_A) {
            rootView.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.set_maximum_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula1_check_mark_icon).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.use_formula2_check_mark_icon).setVisibility(View.VISIBLE);
        }
    }

}
