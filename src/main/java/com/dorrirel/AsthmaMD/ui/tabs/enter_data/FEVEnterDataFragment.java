/*
 * Lets the user type an FEV-1 value on a digit keypad panel and sends each change to recordEditor
 * straight away. The starting value comes from the fragment arguments, or from saved state after
 * re-creation. It is also kept as oldValue so that cancelling can write it back. After every
 * change, updateCurrentLabel reformats the number and recolours the description badge using the
 * current user's data through UserMeasurementsColor.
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

public class FEVEnterDataFragment extends EnterDataPickerFragment
		implements TitleWithKeyboardPanel.IKeyboardController {

	/**
	 * One Bundle key serves both the creation argument and the saved current value, so getData
	 * reads either source under the same name.
	 */
	private static final String CURRENT_FEV1_VALUE = "CURRENT_FEV1_VALUE";
	private static final String OLD_FEV1_VALUE = "OLD_FEV1_VALUE";

	private TitleWithKeyboardPanel keyboardPanel;
	private float fevValue;
	/**
	 * Value present when the screen first opened. It survives re-creation through
	 * onSaveInstanceState and is what onCancelled restores.
	 */
	private float oldValue;

	public FEVEnterDataFragment() {
	}

	public static String getFEVFormattedValueText(float fev) {
		// Always one decimal place. String.format without a Locale uses the default locale, so the
		// separator may be a comma.
		return String.format("%.1f", fev);
	}

	public static FEVEnterDataFragment getInstance(float currentFev1) {
		FEVEnterDataFragment fragment = new FEVEnterDataFragment();

		Bundle args = new Bundle();
		args.putFloat(FEVEnterDataFragment.CURRENT_FEV1_VALUE, currentFev1);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.pick_fev_enter_data,
				container, false);

		// The panel must exist before updateCurrentLabel runs, because that method writes into the
		// panel's value and description views. This fragment is passed as the controller that
		// receives the digit callbacks.
		keyboardPanel = new TitleWithKeyboardPanel(rootView,
				Lang.localizedStringForKey("L"), this);

		getData(savedInstanceState);

		this.updateCurrentLabel();

		return rootView;
	}

	@Override
	public void onStart() {

		super.onStart();

        FlurryAgent.logEvent("FEV_ENTER_DATA_SCREEN");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putFloat(CURRENT_FEV1_VALUE, fevValue);
		outState.putFloat(OLD_FEV1_VALUE, oldValue);
		super.onSaveInstanceState(outState);
	}

	private void getData(Bundle savedInstanceState) {
		// Saved state takes priority over arguments, so after rotation both the in-progress value
		// and the original come back. On first creation the two start out equal.
		if (savedInstanceState != null) {
			oldValue = savedInstanceState.getFloat(OLD_FEV1_VALUE);
			fevValue = savedInstanceState.getFloat(CURRENT_FEV1_VALUE);
		} else {
			fevValue = getArguments().getFloat(CURRENT_FEV1_VALUE);
			oldValue = fevValue;
		}
	}

	protected String getValueText() {
		return getFEVFormattedValueText(fevValue);
	}

	protected String getValueDescriptionText() {
		MDUser user = MDModel.getInstance(getActivity()).user;
		// A value of zero or less counts as no reading and gets empty text; getValueColor gives
		// light gray in the same case.
		return (fevValue > 0) ? UserMeasurementsColor.textFev(user, fevValue) : "";

	}

	protected int getValueColor() {

		MDUser user = MDModel.getInstance(getActivity()).user;
		return (fevValue > 0) ? UserMeasurementsColor.colorFev(user, fevValue) : Color.LTGRAY;
	}

	@Override
	protected void onCancelled() {
		// Restores the original in the record editor, since each keystroke has already overwritten
		// it there.
		recordEditor.setFEV1(oldValue);
		getActivity().onBackPressed();
	}

	@Override
	public void onDigitAdded(int digit) {
		float tmpValue = fevValue;

		// At most two digits can be entered. Each digit shifts the value up one decimal place:
		// starting at 0, typing 3 gives 0.3, then 5 gives 3.0 + 0.5 = 3.5. Once the value reaches
		// 1, further digits are ignored, so the largest reachable value is 9.9.
		if (tmpValue < 1) {
			tmpValue = (tmpValue * 10) + ((float) digit / 10);
			fevValue = tmpValue;
			updateCurrentLabel();
			recordEditor.setFEV1(fevValue);
		}
	}

	@Override
	public void onDigitRemoved() {
		// Drops the last digit, e.g. 3.5 becomes 0.3 and 1.0 becomes 0.1. Values in (0, 1)
		// become 0.
		if (fevValue >= 1) {
            fevValue = ((int) fevValue) / 10f;
		} else if (fevValue > 0) {
			fevValue = 0;
		}
		updateCurrentLabel();
        recordEditor.setFEV1(fevValue);
	}

	protected void updateCurrentLabel() {
		this.keyboardPanel.setValueText(this.getValueText());
		updateDescriptionText();
	}

	private void updateDescriptionText() {
		TextView descriptionText = this.keyboardPanel.getDescriptionText();
		String text = getValueDescriptionText();
		int color = getValueColor();

		// mutate() gives this view its own drawable state, so setColor does not recolour other
		// views that share the same background resource. The cast requires the layout's background
		// to be a GradientDrawable.
		GradientDrawable sd = (GradientDrawable) descriptionText.getBackground().mutate();
		sd.setColor(color);
		sd.invalidateSelf();

		descriptionText.setText(text);
	}

	@Override
	protected void setupNavigationBar()
	{
		super.setupNavigationBar();

		this.getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("FEV-1"));
	}
}
