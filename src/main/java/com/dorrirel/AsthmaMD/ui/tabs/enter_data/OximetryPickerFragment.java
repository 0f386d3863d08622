/*
 * Lets the user key in an oximetry percentage on a digit keypad, keeps it within 0..100, and
 * pushes each change to the inherited recordEditor. The starting value comes from the fragment
 * arguments. Both the starting value and the edited value survive recreation through the
 * saved-state bundle. Every change runs through updateCurrentLabel, which shows the number and
 * recolours the description badge using UserMeasurementsColor. Cancelling writes the starting
 * value back to the editor, then navigates back.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.UserMeasurementsColor;
import com.dorrirel.AsthmaMD.ui.customViews.TitleWithKeyboardPanel;
import com.dorrirel.AsthmaMD.utils.Lang;

public class OximetryPickerFragment extends EnterDataPickerFragment implements TitleWithKeyboardPanel.IKeyboardController {

    /**
     * Bundle keys shared by getInstance, readData and onSaveInstanceState; the current-value key
     * also serves as the argument key.
     */
    private static final String CURRENT_OXIMETRY = "CURRENT_OXIMETRY";
    private static final String OLD_OXIMETRY = "OLD_OXIMETRY";

    /**
     * The value the screen opened with, which onCancelled restores; it is set from the arguments
     * only on first creation and is then carried through saved state.
     */
    private int oldValue;
    private int oximetryValue;

    private TitleWithKeyboardPanel keyboardPanel;

    /**
     * Plain decimal with no padding and no percent sign, so 97 gives "97" and 0 gives "0".
     */
    public static String getOximetryFormattedValueText(int sat)
    {
        return String.format("%d", sat);
    }

    /**
     * Only stores the value in the arguments; readData reads it back when there is no saved state.
     */
    public static Fragment getInstance(int oximetry) {
        OximetryPickerFragment fragment = new OximetryPickerFragment();

        Bundle args = new Bundle();
        args.putInt(CURRENT_OXIMETRY, oximetry);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pick_oximetry_enter_data, container, false);

        // readData must run before updateCurrentLabel, which reads oximetryValue through
        // getValueText and the colour and description helpers.
        readData(savedInstanceState);

        // keyboardPanel must exist before updateCurrentLabel, because both the value text and the
        // badge are reached through it; this fragment is passed as the controller that receives
        // onDigitAdded and onDigitRemoved.
        keyboardPanel = new TitleWithKeyboardPanel(rootView, Lang.localizedStringForKey("%"), this);

        updateCurrentLabel();

        return rootView;
    }

    /**
     * A saved bundle takes precedence over the arguments, so after recreation the edited value and
     * the original starting value are kept rather than reset to the argument.
     */
    private void readData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            oldValue = savedInstanceState.getInt(OLD_OXIMETRY);
            oximetryValue = savedInstanceState.getInt(CURRENT_OXIMETRY);
        } else {
            oximetryValue = getArguments().getInt(CURRENT_OXIMETRY);
            oldValue = oximetryValue;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(OLD_OXIMETRY, oldValue);
        outState.putInt(CURRENT_OXIMETRY, oximetryValue);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCancelled() {
        // Undoes every keystroke that was already pushed to the editor by writing back the opening
        // value.
        recordEditor.setOximetry(oldValue);
        getActivity().onBackPressed();
    }

    @Override
    public void onDigitAdded(int digit) {
        // A digit is accepted only while the resulting value stays within 0..100. For example,
        // 9 then 7 gives 97, 1 then 0 then 0 gives 100, and a digit past 100 is ignored.
        if (oximetryValue * 10 + digit <= 100) {  //reject numbers more then 100%
            oximetryValue = oximetryValue * 10 + digit;
            updateCurrentLabel();
            // The editor is updated on every accepted digit, not only when the screen closes.
            recordEditor.setOximetry(oximetryValue);
        }
    }

    protected void updateCurrentLabel() {
        keyboardPanel.setValueText(getValueText());
        updateDescriptionText();
    }

    private void updateDescriptionText()
    {
        TextView descriptionText = keyboardPanel.getDescriptionText();

        String text = getValueDescriptionText();
        int color = getValueColor();

        // mutate() gives this view its own drawable state, so changing the colour does not
        // recolour other views that share the same background resource; the cast requires the
        // background to be a GradientDrawable.
        GradientDrawable sd = (GradientDrawable) descriptionText.getBackground().mutate();
        sd.setColor(color);
        sd.invalidateSelf();

        descriptionText.setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("OXIMETRY_PICKER_SCREEN");
    }

    @Override
    public void onDigitRemoved() {

        // The compound assignment with 0.1 narrows back to int by truncation, which drops the last
        // digit: 97 becomes 9.7 and then 9, and 100 becomes 10. A single digit goes straight to 0.
        // At 0 the value stays the same, but the label and the editor are still refreshed.
        if (oximetryValue >= 10) {
            oximetryValue *= 0.1;
        } else if (oximetryValue > 0) {
            oximetryValue = 0;
        }

        updateCurrentLabel();
        recordEditor.setOximetry(oximetryValue);
    }

    protected String getValueText() {
        return getOximetryFormattedValueText(oximetryValue);
    }

    protected String getValueDescriptionText() {
        // Zero counts as no reading, so it gets empty text and a light grey badge instead of a
        // lookup.
        return oximetryValue > 0 ? UserMeasurementsColor.textOximetry(oximetryValue) : "";
    }

    protected int getValueColor() {
        return oximetryValue > 0 ? UserMeasurementsColor.colorOximetry(oximetryValue) : Color.LTGRAY;
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Oximetry"));
    }

}
