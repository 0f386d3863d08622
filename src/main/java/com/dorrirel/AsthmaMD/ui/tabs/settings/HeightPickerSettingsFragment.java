/*
 * Lets the user pick a height with three digit pickers and a fourth unit picker, holding the
 * height in centimeters whatever unit is shown. readData first loads the current and entry values
 * from saved state or arguments. onCreateView then sets picker ranges with setPickersParams and
 * spreads the height over the pickers with setupPickerWithHeight. From there, updateHeight
 * rebuilds the height from the pickers and writes it, with its units, into the settings
 * controller's edited user on each change. Cancelling writes the entry height and format back to
 * the user.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDUser.HeightMeasurementUnits;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPicker.HeightSelectionFormat;
import com.dorrirel.AsthmaMD.utils.Lang;

/*
 extend from Abstract Settings Fragment
  */
public class HeightPickerSettingsFragment extends SettingItemChildFragment implements NumberPicker.OnValueChangeListener, View.OnClickListener {

	/**
	 * Used both as the argument key and as the saved-state key for the current height in
	 * centimeters, just as FORMAT_ARG holds the format's enum name in both places.
	 */
	protected static final String INITIAL_HEIGHT_ARG = "INITIAL_ARG";
	protected static final String FORMAT_ARG = "FORMAT_ARG";
	private static final String OLD_HEIGHT_ARG = "OLD_HEIGHT_ARG";
	private static final String OLD_FORMAT_ARG = "OLD_FORMAT_ARG";
	private static final int INC_PER_FT = 12;
	private static final float CM_PER_INCH = (float) 2.54;
	private NumberPicker firstPicker, secondPicker, thirdPicker, fourthPicker;
	private TextView heightText;
	/**
	 * format and height track the live selection; oldFormat and oldHeight keep the values the
	 * screen opened with, so onCancelled can restore them.
	 */
	private HeightSelectionFormat format, oldFormat;
	private int height, oldHeight;

	public HeightPickerSettingsFragment() {
		// Required empty public constructor
	}

	/**
	 * The format is stored by enum name and read back with valueOf in readData, so the two must
	 * stay in step.
	 */
	public static HeightPickerSettingsFragment getInstance(HeightSelectionFormat format, int initialHeight) {
		HeightPickerSettingsFragment fragment = new HeightPickerSettingsFragment();
		Bundle args = new Bundle();

		args.putInt(INITIAL_HEIGHT_ARG, initialHeight);
		args.putString(FORMAT_ARG, format.toString());
		fragment.setArguments(args);
		return fragment;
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		readData(savedInstanceState);
		View v = inflater.inflate(R.layout.pick_height, container, false);
		heightText = (TextView) v.findViewById(R.id.picker_selected_height_value);
		firstPicker = (NumberPicker) v.findViewById(R.id.picker_height_first);
		firstPicker.setOnValueChangedListener(this);
		secondPicker = (NumberPicker) v.findViewById(R.id.picker_height_second);
		secondPicker.setOnValueChangedListener(this);
		thirdPicker = (NumberPicker) v.findViewById(R.id.picker_height_third);
		thirdPicker.setOnValueChangedListener(this);
		fourthPicker = (NumberPicker) v.findViewById(R.id.picker_height_fourth);
		fourthPicker.setOnValueChangedListener(this);

		setPickersParams();
		setupPickerWithHeight(height);

		heightText.setText(formatHeight());

		// Units ft - in; Inches; Cm
		fourthPicker.setMinValue(0);
		fourthPicker.setMaxValue(2);
		// The unit picker's index is the format's integer value, so the order of unitsStrings must
		// match that mapping, which fromInteger also uses in onValueChange.
		fourthPicker.setValue(format.getValue());
		String[] unitsStrings = new String[]{Lang.localizedStringForKey("Ft - In"), Lang.localizedStringForKey("inches"), Lang.localizedStringForKey("cm")};
		fourthPicker.setDisplayedValues(unitsStrings);


		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	/**
	 * Saved state is preferred so that after recreation both the edited value and the value for
	 * cancel survive; on a first start the entry values equal the arguments.
	 */
	private void readData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			height = savedInstanceState.getInt(INITIAL_HEIGHT_ARG);
			oldHeight = savedInstanceState.getInt(OLD_HEIGHT_ARG);
			format = HeightSelectionFormat.valueOf(savedInstanceState.getString(FORMAT_ARG));
			oldFormat = HeightSelectionFormat.valueOf(savedInstanceState.getString(OLD_FORMAT_ARG));
		} else {
			height = getArguments().getInt(INITIAL_HEIGHT_ARG);
			oldHeight = height;
			format = HeightSelectionFormat.valueOf(getArguments().getString(FORMAT_ARG));
			oldFormat = format;
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(INITIAL_HEIGHT_ARG, height);
		outState.putInt(OLD_HEIGHT_ARG, oldHeight);
		outState.putString(FORMAT_ARG, format.toString());
		outState.putString(OLD_FORMAT_ARG, oldFormat.toString());
		super.onSaveInstanceState(outState);
	}
	/**
	 * Example: in cm mode 175 gives 1, 7, 5. In feet-inches mode 170 cm becomes round(66.93) = 67
	 * in, or 5 ft 7 in. The middle picker is left alone there, since its only value is the dash.
	 * In inches mode 67 becomes 6 and 7.
	 */
	private void setupPickerWithHeight(int height) {
		switch (format) {
			case HEIGHT_FORMAT_CM:
				// Format: X XX
				int cmHundreds = height / 100;
				int cmTens = (height - cmHundreds * 100) / 10;
				int cmOnes = (height - cmHundreds * 100 - cmTens * 10);
				firstPicker.setValue(cmHundreds);
				secondPicker.setValue(cmTens);
				thirdPicker.setValue(cmOnes);
				break;

			case HEIGHT_FORMAT_FT_IN:
				// Format: X - XX
				int heightInInches = Math.round(height / CM_PER_INCH);
				int feets = heightInInches / INC_PER_FT;
				int inches = (heightInInches - feets * INC_PER_FT);
				firstPicker.setValue(feets);
				thirdPicker.setValue(inches);
				break;

			case HEIGHT_FORMAT_IN:
				// Format: XX

				heightInInches = Math.round(height / CM_PER_INCH);
				int iTens = heightInInches / 10;
				int iOnes = (heightInInches - iTens * 10);
				secondPicker.setValue(iTens);
				thirdPicker.setValue(iOnes);
				break;

		}
		// Re-reading the pickers rounds the height to whole units and saves it. For example, 181
		// cm becomes 71 in and then round(180.34) = 180 cm.
		updateHeight();
	}

	/**
	 * The ranges cap the input at 299 cm, 9 ft 11 in, or 99 in.
	 */
	private void setPickersParams() {
		switch (format) {
			case HEIGHT_FORMAT_CM:
				// Format: X XX
				firstPicker.setVisibility(View.VISIBLE);
				firstPicker.setMinValue(0);
				firstPicker.setMaxValue(2);
				// Clears the single "-" label left by feet-inches mode before the range grows back
				// to 0–9.
				secondPicker.setDisplayedValues(null);
				secondPicker.setMinValue(0);
				secondPicker.setMaxValue(9);
				thirdPicker.setMinValue(0);
				thirdPicker.setMaxValue(9);
				break;
			case HEIGHT_FORMAT_FT_IN:
				// Format: X - XX
				firstPicker.setVisibility(View.VISIBLE);
				firstPicker.setMinValue(0);
				firstPicker.setMaxValue(9);
				// The range shrinks to one value before the one-entry label array is set, so the
				// label count matches the range.
				secondPicker.setMinValue(0);
				secondPicker.setMaxValue(0);
				secondPicker.setDisplayedValues(new String[]{"-"});
				thirdPicker.setMinValue(0);
				thirdPicker.setMaxValue(INC_PER_FT - 1);
				break;
			case HEIGHT_FORMAT_IN:
				// Format: XX
				firstPicker.setVisibility(View.INVISIBLE);
				secondPicker.setDisplayedValues(null);
				secondPicker.setMinValue(0);
				secondPicker.setMaxValue(9);
				thirdPicker.setMinValue(0);
				thirdPicker.setMaxValue(9);
				break;
		}
	}

	/**
	 * Example in feet-inches mode: 5 and 7 give 67 in, then round(170.18) = 170 cm. The label and
	 * the edited user are then refreshed.
	 */
	private void updateHeight() {
		switch (format) {
			case HEIGHT_FORMAT_CM:
				int cmHundreds = firstPicker.getValue();
				int cmTens = secondPicker.getValue();
				int cmOnes = thirdPicker.getValue();
				height = cmHundreds * 100 + cmTens * 10 + cmOnes ;
				break;
			case HEIGHT_FORMAT_FT_IN:
				int feets = firstPicker.getValue();
				int inches = thirdPicker.getValue();
				int heightInInches = feets * INC_PER_FT + inches;
				height = Math.round(heightInInches * CM_PER_INCH);
				break;
			case HEIGHT_FORMAT_IN:
				int iTens = secondPicker.getValue();
				int iOnes = thirdPicker.getValue();
				heightInInches = iTens * 10 + iOnes;
				height = Math.round(heightInInches * CM_PER_INCH);
				break;
		}
		heightText.setText(formatHeight());
		updateUserWithHeight();
	}

	private void updateUserWithHeight() {
		// The edited user is updated on each change, not on leaving the screen; onCancelled undoes
		// this.
		setHeightAndHeightFormat(height, format);
	}

	private String formatHeight() {
		String heightString = "";

		switch (format) {

			case HEIGHT_FORMAT_CM:
				heightString = String.valueOf(height) + Lang.localizedStringForKey("cm");
				break;
			case HEIGHT_FORMAT_FT_IN:


				// The label is built from the stored centimeters, so in imperial modes it shows
				// the rounded value again, matching the pickers.
				int heightInInches = Math.round(height / CM_PER_INCH);
				int feets = heightInInches / INC_PER_FT;
				int inches = (heightInInches - feets * INC_PER_FT);
				heightString = String.valueOf(feets) + Lang.localizedStringForKey("ft") + " - " + String.valueOf(inches) + Lang.localizedStringForKey("in");
				break;
			case HEIGHT_FORMAT_IN:
				heightInInches = Math.round(height / CM_PER_INCH);
				heightString = String.valueOf(heightInInches) + Lang.localizedStringForKey("in");
				break;

		}
		return heightString;

	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// On a unit change the ranges are reset before any values are set, so the new values fall
		// within the new bounds; the same height is then spread over the pickers.
		if (picker == fourthPicker) {
			format = HeightSelectionFormat.fromInteger(fourthPicker.getValue());
			setPickersParams();
			setupPickerWithHeight(height);
			heightText.setText(formatHeight());
		} else {
			updateHeight();
		}
	}

	/**
	 * Maps the picker format to the user's measurement units, falling back to centimeters.
	 */
	protected HeightMeasurementUnits selectedUnits(HeightSelectionFormat format) {
		HeightMeasurementUnits measurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
		switch (format) {
			case HEIGHT_FORMAT_CM:
				measurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
				break;
			case HEIGHT_FORMAT_FT_IN:
				measurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_FT_INCH;
				break;
			case HEIGHT_FORMAT_IN:
				measurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_INCH;
				break;
		}
		return measurementUnits;

	}

	/**
	 * Unlike the base version, this one does not hide the soft keyboard; it restores the entry
	 * values before going back.
	 */
	@Override
	public void onCancelled() {
		setHeightAndHeightFormat(oldHeight, oldFormat);
		getActivity().onBackPressed();
	}

	protected void setHeightAndHeightFormat(int value, HeightSelectionFormat formatValue) {
		settingsController.getEditedUser().height = value;
		settingsController.getEditedUser().heightMeasurementUnits = selectedUnits(formatValue);
	}
}
