/*
 * Edits the user's maximum peak flow with a TitleWithKeyboardPanel, which calls back onDigitAdded
 * and onDigitRemoved. Each accepted key updates the three-digit label and writes the value
 * straight to the edited user's maxPef. The value at entry is kept in oldValue, and cancelling
 * writes it back. Both values are saved in the instance state across recreation.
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

public class PeakFlowSettingsFragment extends SettingItemChildFragment implements TitleWithKeyboardPanel.IKeyboardController {

	protected static final String CURRENT_PF_VALUE = "CURRENT_PF_VALUE";
	private static final String OLD_PF_VALUE = "CURRENT_OLD_VALUE";
	private TitleWithKeyboardPanel keyboardPanel;
	private int pfValue;
	/**
	 * The value when the screen opened, used by onCancelled to undo live edits.
	 */
	protected int oldValue;

	public static PeakFlowSettingsFragment getInstance(int pfValue) {
		PeakFlowSettingsFragment fragment = new PeakFlowSettingsFragment();

		Bundle args = new Bundle();
		args.putInt(CURRENT_PF_VALUE, pfValue);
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
	 * Saved state is preferred, so the edit and the undo value survive recreation.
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
		// The panel must exist before updateCurrentLabel runs below, since the label is set
		// through it.
		keyboardPanel = new TitleWithKeyboardPanel(rootView, Lang.localizedStringForKey("l/min"), this);

		getData(savedInstanceState);
		updateCurrentLabel();
		return rootView;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cancel_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.action_cancel) {
			onCancelled();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Pads with leading zeros to three characters: 85 gives "085" and 7 gives "007".
	 */
	protected String getValueText() {
		String peakFLowStr = String.valueOf(pfValue);
		while (peakFLowStr.length() < 3) {
			peakFLowStr = String.format("0%s", peakFLowStr);
		}
		return peakFLowStr;
	}

	/**
	 * Zero means no reading, so no text is shown. The text and color are worked out against the
	 * model's current user, not the edited user.
	 */
	protected String getValueDescriptionText() {
		MDUser deviceUser = MDModel.getInstance(getActivity()).user;
		return pfValue > 0 ? UserMeasurementsColor.text(deviceUser, pfValue) : "";
	}

	protected int getValueColor() {
		MDUser deviceUser = MDModel.getInstance(getActivity()).user;
		// Zero falls back to light gray instead of a zone color.
		return pfValue > 0 ? UserMeasurementsColor.color(deviceUser, pfValue) : Color.LTGRAY;
	}


	@Override
	public void onCancelled() {
		setPeakFlow(oldValue);
		getActivity().onBackPressed();
	}

	protected void setPeakFlow(int value) {
		settingsController.getEditedUser().maxPef = value;
	}

	@Override
	public void onDigitAdded(int digit) {
		// Only values below 100 accept another digit, so at most three digits (999) can be
		// entered.
		if (pfValue < 100) {
			pfValue = pfValue * 10 + digit;
			updateCurrentLabel();
			setPeakFlow(pfValue);
		}
	}

	@Override
	public void onDigitRemoved() {
		if (pfValue > 0) {
			// The int compound assignment truncates, removing the last digit: 123 becomes 12.
			pfValue *= 0.1;
			updateCurrentLabel();
			setPeakFlow(pfValue);
		}
	}

	protected void updateCurrentLabel() {
		keyboardPanel.setValueText(getValueText());
	}

	private void updateDescriptionText() {
		TextView descriptionText = keyboardPanel.getDescriptionText();
		String text = getValueDescriptionText();
		int color = getValueColor();
		// The background must be a GradientDrawable. mutate() gives this view its own copy of the
		// drawable, so the color change does not reach other views sharing it.
		GradientDrawable sd = (GradientDrawable) descriptionText.getBackground().mutate();
		sd.setColor(color);
		sd.invalidateSelf();
		descriptionText.setText(text);

	}

	@Override
	protected void setupNavigationBar() {
		super.setupNavigationBar();
		getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Max Peak Flow"));
	}
}
