/*
 * Lets the user key in a peak flow reading of up to three digits, shown zero-padded beside the
 * localized "l/min" label. Each change reaches the record editor through setPeakFlow. The starting
 * value arrives in the arguments and, together with the edited value, is carried across recreation
 * in the saved-state bundle. The description text and the badge colour are looked up against the
 * current user from MDModel. Cancelling writes the starting value back and then navigates back.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.UserMeasurementsColor;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.customViews.TitleWithKeyboardPanel;
import com.dorrirel.AsthmaMD.utils.Lang;

public class PeakFlowEnterDataFragment extends EnterDataPickerFragment implements TitleWithKeyboardPanel.IKeyboardController {
    /**
     * Serves both as the argument key read by getData and as the saved-state key for the edited
     * value.
     */
    protected static final String CURRENT_PF_VALUE = "CURRENT_PF_VALUE";
    private static final String OLD_PF_VALUE = "CURRENT_OLD_VALUE";
    /**
     * The opening value that onCancelled restores; it is set from the arguments only on first
     * creation and is otherwise read from saved state.
     */
    protected int oldValue;
    private int pfValue;
    private TitleWithKeyboardPanel keyboardPanel;

    public static PeakFlowEnterDataFragment getInstance(int pf) {
        PeakFlowEnterDataFragment fragment = new PeakFlowEnterDataFragment();

        Bundle args = new Bundle();
        args.putInt(CURRENT_PF_VALUE, pf);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_PF_VALUE, pfValue);
        outState.putInt(OLD_PF_VALUE, oldValue);
        super.onSaveInstanceState(outState);
    }

    /**
     * A saved bundle takes precedence, so the edited value and the original starting value are not
     * reset from the arguments after recreation.
     */
    private void getData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            oldValue = savedInstanceState.getInt(OLD_PF_VALUE);
            pfValue = savedInstanceState.getInt(CURRENT_PF_VALUE);
        } else {
            pfValue = getArguments().getInt(CURRENT_PF_VALUE);
            oldValue = pfValue;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pick_fev_enter_data, container, false);

        // keyboardPanel and the data are both needed by updateCurrentLabel, so both must be set
        // before it runs.
        keyboardPanel = new TitleWithKeyboardPanel(rootView, Lang.localizedStringForKey("l/min"), this);

        getData(savedInstanceState);

        updateCurrentLabel();

        return rootView;
    }

    /**
     * Left-pads with zeros to at least three characters: 0 gives "000", 45 gives "045", and 450
     * stays "450".
     */
    protected String getValueText() {

        String peakFlowStr = String.valueOf(pfValue);
        while (peakFlowStr.length() < 3) {
            peakFlowStr = String.format("0%s", peakFlowStr);
        }
        return peakFlowStr;
    }

    protected String getValueDescriptionText() {
        // The description depends on the user as well as the value; zero skips the lookup and
        // gives empty text.
        MDUser user = MDModel.getInstance(getActivity()).user;
        return pfValue > 0 ? UserMeasurementsColor.text(user, pfValue) : "";
    }

    protected int getValueColor() {
        MDUser user = MDModel.getInstance(getActivity()).user;
        return pfValue > 0 ? UserMeasurementsColor.color(user, pfValue) : Color.LTGRAY;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("PICK_FLOW_ENTER_DATA_SCREEN");
    }

    @Override
    protected void onCancelled() {
        setPeakFlow(oldValue);
        getActivity().onBackPressed();
    }

    /**
     * All writes to the editor go through this method, from onDigitAdded, onDigitRemoved and
     * onCancelled, so overriding it changes all three.
     */
    protected void setPeakFlow(int value) {
        recordEditor.setPeakFlow(value);
    }

    @Override
    public void onDigitAdded(int digit) {
        // The check tests the value before the digit is added, so 99 followed by 9 gives 999,
        // while any value of 100 or more accepts no further digits; the maximum is therefore 999.
        if (pfValue < 100) {  // skip values >= 1000
            pfValue = pfValue * 10 + digit;
            updateCurrentLabel();
            setPeakFlow(pfValue);
        }
    }

    @Override
    public void onDigitRemoved() {
        // At 0 a removal does nothing, not even a refresh. Otherwise the int compound assignment
        // truncates: 450 becomes 45 and 7 becomes 0.
        if (pfValue > 0) {
            pfValue *= 0.1;
            updateCurrentLabel();
            setPeakFlow(pfValue);
        }
    }

    protected void updateCurrentLabel() {
        keyboardPanel.setValueText(getValueText());
        updateDescriptionText();
    }

    private void updateDescriptionText() {
        TextView descriptionText = keyboardPanel.getDescriptionText();

        String text = getValueDescriptionText();
        int color = getValueColor();

        // mutate() keeps the recolouring local to this view's background; the cast requires a
        // GradientDrawable.
        GradientDrawable sd = (GradientDrawable) descriptionText.getBackground().mutate();
        sd.setColor(color);
        sd.invalidateSelf();

        descriptionText.setText(text);
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Peak Flow"));
    }

}
