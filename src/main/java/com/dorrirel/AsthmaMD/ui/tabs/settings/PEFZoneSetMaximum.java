/*
 * Collects a maximum peak flow in l/min from ten digit buttons and a back button, shown as three
 * digits. The value in progress lives in maxValue. The last committed value lives in the static
 * oldValue, which every instance shares, so reopening the screen starts from it. On pause, a
 * non-zero value is committed and passed to the settings controller as a maximum-based zone
 * formula.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.enums.ZoneCalculationType;
import com.dorrirel.AsthmaMD.ui.interfaces.ISettingsController;
import com.dorrirel.AsthmaMD.utils.Lang;

public class PEFZoneSetMaximum extends SettingItemChildFragment implements View.OnClickListener {
	/**
	 * Shared by all instances; zero means no value has been entered yet.
	 */
	static int oldValue = 0;
	private TextView valueText;
	private ImageButton keyboardBack;
	private int maxValue;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		settingsController = (ISettingsController) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pef_zone_set_maximum, container, false);
		setupKeyBoard(rootView);
		setupValueTextView(rootView);
		maxValue = oldValue;
		return rootView;
	}

	private void setupValueTextView(View rootView) {
		valueText = (TextView) rootView.findViewById(R.id.value_text);
		((TextView) rootView.findViewById(R.id.measurement_units_text)).setText(Lang.localizedStringForKey("l/min"));
		((TextView) rootView.findViewById(R.id.description_text)).setText(Lang.localizedStringForKey("HIGHEST VALUE"));
		valueText.setText(getFormattedValueText(oldValue));
	}

	private void setupKeyBoard(View rootView) {
		Button keyboard0 = (Button) rootView.findViewById(R.id.keyboard0);
		keyboard0.setOnClickListener(this);
		Button keyboard1 = (Button) rootView.findViewById(R.id.keyboard1);
		keyboard1.setOnClickListener(this);
		Button keyboard2 = (Button) rootView.findViewById(R.id.keyboard2);
		keyboard2.setOnClickListener(this);
		Button keyboard3 = (Button) rootView.findViewById(R.id.keyboard3);
		keyboard3.setOnClickListener(this);
		Button keyboard4 = (Button) rootView.findViewById(R.id.keyboard4);
		keyboard4.setOnClickListener(this);
		Button keyboard5 = (Button) rootView.findViewById(R.id.keyboard5);
		keyboard5.setOnClickListener(this);
		Button keyboard6 = (Button) rootView.findViewById(R.id.keyboard6);
		keyboard6.setOnClickListener(this);
		Button keyboard7 = (Button) rootView.findViewById(R.id.keyboard7);
		keyboard7.setOnClickListener(this);
		Button keyboard8 = (Button) rootView.findViewById(R.id.keyboard8);
		keyboard8.setOnClickListener(this);
		Button keyboard9 = (Button) rootView.findViewById(R.id.keyboard9);
		keyboard9.setOnClickListener(this);
		keyboardBack = (ImageButton) rootView.findViewById(R.id.keyboard_back);
		keyboardBack.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume restarts editing from the committed value.
		maxValue = oldValue;
		valueText.setText(getFormattedValueText(maxValue));
	}

	@Override
	public void onPause() {
		super.onPause();
		// A value cleared to zero does not overwrite the previous one, and if nothing was ever
		// entered no formula is set.
		if (maxValue != 0) {
			oldValue = maxValue;
		}

		if (oldValue != 0) {
		settingsController.setPEFFormula(ZoneCalculationType.ZONE_CALCULATION_MAX, oldValue);}
	}

	/**
	 * Splits the value into hundreds, tens and ones. Example: 85 shows as "085".
	 */
	private String getFormattedValueText(int value) {
		String result = "";
		int f = value / 100;
		int s = (value - f * 100) / 10;
		int t = (value - f * 100 - s * 10);
		result = String.valueOf(f) + String.valueOf(s) + String.valueOf(t);
		return result;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		int id = view.getId();
		if (id == keyboardBack.getId()) {
			if (maxValue > 0) {
				// The int compound assignment truncates, so this drops the last digit: 123 becomes
				// 12.
				maxValue *= 0.1;
				valueText.setText(getFormattedValueText(maxValue));
			}
		} else {
			// Digits are appended only below 100, so the value stays at three digits, at most 999.
			if (maxValue < 100) {
				int val;
				Button clickedButton = (Button) view;
				String s = clickedButton.getText().toString();
				// The digit comes from the button's own label, so each digit button's text must
				// parse as an integer.
				val = Integer.parseInt(s);
				maxValue = maxValue * 10 + val;
				valueText.setText(getFormattedValueText(maxValue));
			}
		}
	}
}
