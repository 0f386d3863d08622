/*
 * Edits a maximum FEV1 value through a TitleWithKeyboardPanel that gets this fragment as its
 * keyboard controller for digits typed or removed. Each change is written straight to the settings
 * controller's edited user as maxFev and shown with one decimal, while oldValue keeps the value
 * the screen opened with so cancel can restore it. Both values come from the arguments on first
 * creation and from saved state afterwards.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.UserMeasurementsColor;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.customViews.TitleWithKeyboardPanel;
import com.dorrirel.AsthmaMD.utils.Lang;

public class FEVSettingsFragment extends SettingItemChildFragment implements
        TitleWithKeyboardPanel.IKeyboardController {

    protected static final String CURRENT_FEV1_VALUE = "CURRENT_FEV1_VALUE";
    private static final String OLD_FEV1_VALUE = "OLD_FEV1_VALUE";
    private float oldValue;
    private float fevValue;
    private TitleWithKeyboardPanel keyboardPanel;

    /**
     * Uses the default locale, so 3.5f shows as "3.5", or with a comma where the locale uses one.
     */
    public static String getFEVFormattedValueText(float value) {
        return String.format("%.1f", value);
    }

    public static FEVSettingsFragment getInstance(float fevValue){
        FEVSettingsFragment fragment = new FEVSettingsFragment();
        Bundle args = new Bundle();
        args.putFloat(CURRENT_FEV1_VALUE, fevValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pick_fev_enter_data, container, false);
        // The panel must exist before updateCurrentLabel uses it, and getData must fill fevValue
        // before the label is set.
        keyboardPanel = new TitleWithKeyboardPanel(rootView, Lang.localizedStringForKey("L"), this);

        getData(savedInstanceState);

        updateCurrentLabel();


        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putFloat(CURRENT_FEV1_VALUE, fevValue);
        outState.putFloat(OLD_FEV1_VALUE, oldValue);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cancel_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        if (item.getItemId() == R.id.action_cancel) {
            onCancelled();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void getData(Bundle savedInstanceState) {
        if (savedInstanceState!=null) {
            oldValue = savedInstanceState.getFloat(OLD_FEV1_VALUE);
            fevValue = savedInstanceState.getFloat(CURRENT_FEV1_VALUE);
        } else {
            // Bundle.getFloat returns 0 when the key is missing, which shows as "0.0".
            fevValue = getArguments().getFloat(CURRENT_FEV1_VALUE);
            oldValue = fevValue;
        }
    }

    protected String getValueText(){
        return FEVSettingsFragment.getFEVFormattedValueText(fevValue);
    }

    protected String getValueDescriptionText(){
        MDUser user = MDModel.getInstance(getActivity()).user;
        String description;
        // Zero means nothing typed yet, so no rating is asked for; a positive value is rated
        // against the current model user.
        if (fevValue > 0) {
            description = UserMeasurementsColor.textFev(user, fevValue);
        } else {
            description = "";
        }
        return description;
    }

    protected int getValueColor(){
        MDUser user = MDModel.getInstance(getActivity()).user;
        int color;
        if (fevValue > 0) {
            color = UserMeasurementsColor.colorFev(user, fevValue);
        } else {
            // Zero gets a neutral light gray instead of a rating color.
            color = Color.LTGRAY;
        }
        return color;
    }

    @Override
    protected void onCancelled() {
        // Restores the opening value, since every digit change already wrote to the edited user,
        // then leaves through the activity's back handling.
        setFEVValue(oldValue);
        getActivity().onBackPressed();
    }

    protected void setFEVValue(float value) {
        settingsController.getEditedUser().maxFev = value;
    }

    /**
     * Digits fill one whole digit and then one tenth: from 0, typing 3 gives 0*10 + 0.3 = 0.3,
     * then 5 gives 0.3*10 + 0.5 = 3.5; once the value reaches 1, further digits are ignored.
     */
    public void onDigitAdded(int digit) {
        if (fevValue < 1) {
            fevValue = fevValue * 10 + digit / 10f;
            updateCurrentLabel();
            setFEVValue(fevValue);
        }
    }

    /**
     * Removes the last digit: 3.5 becomes 0.3, then 0.3 becomes 0. Exactly 1 becomes 0.1.
     */
    public void onDigitRemoved() {
        // Casting to int drops the tenth, and dividing by 10 moves the whole digit into the tenths
        // place; below 1 there is only one digit, so the value clears to 0.
        if (fevValue >= 1) {
            fevValue = ((int)fevValue) / 10f;
        } else if (fevValue > 0) {
            fevValue = 0;
        }
        updateCurrentLabel();
        setFEVValue(fevValue);
    }

    protected void updateCurrentLabel(){
        keyboardPanel.setValueText(getValueText());
    }

    private void updateDescriptionText(){
        TextView descriptionLabel = keyboardPanel.getDescriptionText();
        String description = getValueDescriptionText();
        int color = getValueColor();
        GradientDrawable drawable = (GradientDrawable)descriptionLabel.getBackground().mutate();
        drawable.setColor(color);
        drawable.invalidateSelf();
        descriptionLabel.setText(description);
    }

    @Override
    protected void setupNavigationBar() {

        super.setupNavigationBar();
        // Runs after the parent's setup, so this is the last title applied.
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("FEV-1"));
    }

}
