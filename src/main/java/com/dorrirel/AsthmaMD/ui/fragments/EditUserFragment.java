/*
 * Form that edits an MDUser's name, sex, birth date, height, highest peak flow, highest FEV-1 and
 * ethnicity, either for a user not yet stored (dbId below zero) or for an existing one.
 * onCreateView inflates the layout once and makes this fragment the click, focus and editor-action
 * listener of every row, button and name field; onStart and onResume then fill the labels from the
 * user. Each picker row opens a picker whose delegate writes the choice straight into the user and
 * its label. The done button validates the fields in a fixed order and, if all pass, saveInput
 * stores the user, switches to it and runs a full sync behind a progress gate. The host activity
 * must be a TabHostActivity, and an AsthmaMDActivity for the date picker.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.DBException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.MDUser.HeightMeasurementUnits;
import com.dorrirel.AsthmaMD.model.MDUser.UserEthnicity;
import com.dorrirel.AsthmaMD.model.OperationCallback;
import com.dorrirel.AsthmaMD.model.SyncOperation;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.DatePickerFragment.DatePickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.EthnicityPickerFragment.EthnicityPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.FEVPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.FEVPickerFragment.FEVPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPickerFragment.HeightPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPickerFragment.HeightSelectionFormat;
import com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPickerFragment.PFPickerDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.PickerHelper;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The only constructor takes the user to edit, which the ValidFragment lint check would otherwise
 * flag.
 */
@SuppressLint("ValidFragment")
public class EditUserFragment extends Fragment implements OnClickListener,
		OnFocusChangeListener, OnEditorActionListener {

	private Button femaleButton;
	private Button maleButton;
	private Button doneButton;
	/**
	 * Root view cached across onCreateView calls, so the widgets and the values shown in them are
	 * reused rather than rebuilt when the view is requested again.
	 */
	private ViewGroup v;

	/**
	 * 0 stands for male and 1 for female; the done button turns it into user.isMale.
	 */
	private int segmentButtonSelectedIndex = 0;
	private RelativeLayout dobLayout;
	private RelativeLayout heightLayout;
	private RelativeLayout pfLayout;
	private RelativeLayout fevLayout;
	private RelativeLayout etnicityLayout;
	private TextView dobText;
	private TextView fevText;
	private TextView pfText;
	private TextView etnicityText;
	private TextView heightText;

	private EditText firstNameText;
	private EditText lastNameText;

	/**
	 * Edited in place by every picker delegate before done is pressed; in edit mode saveInput
	 * copies its fields onto the model's matching instance.
	 */
	private MDUser user;
	/**
	 * Decides between addChild and saveUser, and whether the user is switched to a second time
	 * after the sync.
	 */
	private boolean createUserMode;

	public EditUserFragment(MDUser user) {
		this.user = user;
		// a user without a database id has not been stored yet
		createUserMode = user.dbId < 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only the first call inflates and wires the views; later calls return the cached root.
		if (v == null) {
			v = (ViewGroup) inflater.inflate(R.layout.edit_user, container,
					false);

			dobLayout = (RelativeLayout) v
					.findViewById(R.id.edit_user_second_dob_btn);
			dobLayout.setOnClickListener(this);

			heightLayout = (RelativeLayout) v
					.findViewById(R.id.edit_user_second_height_btn);
			heightLayout.setOnClickListener(this);

			pfLayout = (RelativeLayout) v
					.findViewById(R.id.edit_user_second_pf_btn);
			pfLayout.setOnClickListener(this);

			fevLayout = (RelativeLayout) v
					.findViewById(R.id.edit_user_second_fev_btn);
			fevLayout.setOnClickListener(this);

			etnicityLayout = (RelativeLayout) v
					.findViewById(R.id.edit_user_second_etnicity_btn);
			etnicityLayout.setOnClickListener(this);

			// Hides the ethnicity row unless FEV-1 is enabled or a positive maxFev is set.
			refreshEtnicity();

			femaleButton = (Button) v
					.findViewById(R.id.edit_user_second_female_btn);
			femaleButton.setOnClickListener(this);
			femaleButton.setText(Lang.localizedStringForKey("Female"));
			femaleButton.setSelected(false);
			femaleButton.setTextColor(getResources().getColor(
					R.color.dark_gray_text_color));

			maleButton = (Button) v
					.findViewById(R.id.edit_user_second_male_btn);
			maleButton.setOnClickListener(this);
			maleButton.setText(Lang.localizedStringForKey("Male"));
			// Male starts selected; in create mode it stays so whatever user.isMale holds.
			maleButton.setSelected(true);
			maleButton.setTextColor(Color.WHITE);

			// Going through onClick also sets segmentButtonSelectedIndex to 1, so the done button
			// keeps the stored sex.
			if (!createUserMode && !user.isMale) {
				onClick(femaleButton);
			}

			doneButton = (Button) v.findViewById(R.id.edit_user_second_done);
			doneButton.setOnClickListener(this);
			doneButton.setText(Lang.localizedStringForKey("DONE"));

			firstNameText = (EditText) v.findViewById(R.id.edit_user_first_name);
			firstNameText
					.setHint(Lang.localizedStringForKey("First Name"));
			firstNameText.setOnFocusChangeListener(this);
			firstNameText.setOnEditorActionListener(this);

			lastNameText = (EditText) v.findViewById(R.id.edit_user_last_name);
			lastNameText.setHint(Lang.localizedStringForKey("Last Name"));
			lastNameText.setOnFocusChangeListener(this);
			lastNameText.setOnEditorActionListener(this);

			dobText = (TextView) v.findViewById(R.id.edit_user_second_dob_value);
			heightText = (TextView) v
					.findViewById(R.id.edit_user_second_height_value);
			fevText = (TextView) v.findViewById(R.id.edit_user_second_fev_value);
			pfText = (TextView) v.findViewById(R.id.edit_user_second_pf_value);
			etnicityText = (TextView) v
					.findViewById(R.id.edit_user_second_etnicity_value);
			etnicityText.setText(user.etnicity.getString());

			((TextView) v.findViewById(R.id.edit_user_second_dob_description))
					.setText(Lang.localizedStringForKey("Date of Birth"));
			((TextView) v
					.findViewById(R.id.edit_user_second_height_description))
					.setText(Lang.localizedStringForKey("Height"));
			((TextView) v.findViewById(R.id.edit_user_second_fev_description))
					.setText(Lang.localizedStringForKey("Highest FEV-1"));
			((TextView) v.findViewById(R.id.edit_user_second_pf_description))
					.setText(Lang.localizedStringForKey("Highest Peak Flow"));
			((TextView) v
					.findViewById(R.id.edit_user_second_etnicity_description))
					.setText(Lang.localizedStringForKey("Ethnicity"));

			((TextView) v.findViewById(R.id.edit_user_second_optional))
					.setText(Lang.localizedStringForKey("Optional"));

		} else {

			// A reused view may still be attached to its former container, and a view can have
			// only one parent, so it is detached before being returned.
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The height unit is reset from the locale on every resume: country US or GB gives feet
		// and inches, any other country (for example FR) gives centimetres, replacing the unit a
		// picker stored earlier.
		Locale current = getResources().getConfiguration().locale;
		String countryCode = current.getCountry();

		if (countryCode.compareToIgnoreCase("US") == 0
				|| countryCode.compareToIgnoreCase("GB") == 0) {
			user.heightMeasurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_FT_INCH;
		} else {
			user.heightMeasurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
		}

		// Same visibility rule as refreshEtnicity.
		if (user.fev1Enabled || user.maxFev > 0) {
			etnicityLayout.setVisibility(View.VISIBLE);
		} else {
			etnicityLayout.setVisibility(View.GONE);
		}

		// Refreshes the label after returning from the date picker.
		if (user.dob != null) {
			dobText.setText(Utils.formatBirthDate(user.dob));
		}
	}

	/**
	 * Paired with onStart, which hides the navigation bar while this form is visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((TabHostActivity) getActivity()).showNavBar();
	}

	@Override
	public void onStart() {
		super.onStart();

		firstNameText.setText(user.getFirstName());
		lastNameText.setText(user.getLastName());

		if (user.dob != null) {
			dobText.setText(Utils.formatBirthDate(user.dob));
		}

		// Zero means unset for height, maxFev and maxPef; their labels then keep the layout's
		// default text.
		if (user.height != 0) {
			heightText.setText(HeightPickerFragment.localizedHeight(user.height,
					user, getActivity()));
		}

		if (user.maxFev != 0) {
			fevText.setText(String.valueOf(user.maxFev));
		}

		if (user.maxPef != 0) {
			pfText.setText(String.valueOf(user.maxPef));
		}

		setEditTextBg(firstNameText);
		setEditTextBg(lastNameText);

		((TabHostActivity) getActivity()).hideNavBar();
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		// Dispatches by view id; every branch compares against widgets assigned in onCreateView.
		if (id == maleButton.getId()) {

			segmentButtonSelectedIndex = 0;
			femaleButton.setSelected(false);
			femaleButton.setTextColor(getResources().getColor(
					R.color.dark_gray_text_color));
			maleButton.setSelected(true);
			maleButton.setTextColor(Color.WHITE);
		}

		else if (id == femaleButton.getId()) {
			segmentButtonSelectedIndex = 1;
			maleButton.setSelected(false);
			maleButton.setTextColor(getResources().getColor(
					R.color.dark_gray_text_color));
			femaleButton.setSelected(true);
			femaleButton.setTextColor(Color.WHITE);
		}

		else if (id == dobLayout.getId()) {
			// With no birth date the picker opens ten years before now; that default is only
			// stored if the delegate returns a non-null date.
			Date birthday = user.dob;
			if (birthday == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				calendar.add(Calendar.YEAR, -10);
				birthday = calendar.getTime();
			}
			showDatePicker(birthday, new DatePickerDelegate() {

				@Override
				public void dateSelected(Date date) {
					if (date != null) {
						user.dob = date;
						dobText.setText(Utils.formatBirthDate(date));
					}
				}
			});

		}

		else if (id == heightLayout.getId()) {
			// Maps the stored unit onto the picker's format; centimetres is the fallback when no
			// case matches.
			HeightSelectionFormat format = HeightSelectionFormat.HEIGHT_FORMAT_CM;
			switch (user.heightMeasurementUnits) {
			case HEIGHT_MEASUREMENT_UNITS_CM:
				format = HeightSelectionFormat.HEIGHT_FORMAT_CM;
				break;
			case HEIGHT_MEASUREMENT_UNITS_INCH:
				format = HeightSelectionFormat.HEIGHT_FORMAT_IN;
				break;
			case HEIGHT_MEASUREMENT_UNITS_FT_INCH:
				format = HeightSelectionFormat.HEIGHT_FORMAT_FT_IN;
				break;
			}

			showHeightPicker(format, user.height, new HeightPickerDelegate() {

				@Override
				public void heightSelected(int height,
						HeightMeasurementUnits heightMeasurementUnit) {
					// The picker's unit is stored with the height, but onResume overwrites it from
					// the locale; zero clears the label.
					user.height = height;
					user.heightMeasurementUnits = heightMeasurementUnit;
					if (height != 0) {
						heightText.setText(HeightPickerFragment
								.localizedHeight(height, user, getActivity()));
					} else {
						heightText.setText("");
					}
				}
			});
		}

		else if (id == fevLayout.getId()) {
			showFEVPicker(user.maxFev, new FEVPickerDelegate() {

				@Override
				public void fevSelected(float fev) {
					user.maxFev = fev;
					if (fev != 0) {
						fevText.setText(FEVPickerFragment
								.getFEVFormattedValueText(fev));
					} else {
						fevText.setText("");
					}
					// Re-evaluates the ethnicity row, so setting a positive FEV shows it and
					// clearing it hides it again unless FEV-1 is enabled.
					refreshEtnicity();
				}
			});
		}

		else if (id == pfLayout.getId()) {
			showPFPicker(user.maxPef, new PFPickerDelegate() {

				@Override
				public void pfSelected(int pf) {
					user.maxPef = pf;
					if (pf != 0) {
						pfText.setText(String.valueOf(pf));
					} else {
						pfText.setText("");
					}
				}
			});
		}

		else if (id == etnicityLayout.getId()) {
			showEtnicityPicker(user.etnicity, new EthnicityPickerDelegate() {
				@Override
				public void ethnicitySelected(UserEthnicity etnicity) {
					user.etnicity = etnicity;
					etnicityText.setText(user.etnicity.getString());
				}
			});
		}

		else if (id == doneButton.getId()) {

			// Index 0 gives true (male), anything else false.
			user.isMale = segmentButtonSelectedIndex == 0 ? true : false;

			String firstName = firstNameText.getText().toString();
			String lastName = lastNameText.getText().toString();

			// Checks run in order: first name, last name, birth date, height, then ethnicity when
			// FEV applies; only the first failure is shown, and the first name is already written
			// to the user before the last name is checked. For example "Al" passes and "A" fails.
			if (!checkFirstName(firstName)) {
				DialogUtils.createOkAlertDialog(
						getActivity(),
						Lang.localizedStringForKey("Need to fill first name"))
						.show();
			} else {
				user.setFirstName(firstName);

				if (!checkLastName(lastName)) {
					DialogUtils.createOkAlertDialog(
							getActivity(), Lang
									.localizedStringForKey("Need to fill last name"))
							.show();
				} else {
					user.setLastName(lastName);

					if (user.dob == null) {
						DialogUtils
								.createOkAlertDialog(
										getActivity(),
										Lang.localizedStringForKey("Please fill date of birth"))
								.show();
					} else if (user.height == 0) {
						DialogUtils
								.createOkAlertDialog(
										getActivity(),
										Lang.localizedStringForKey("Please fill height"))
								.show();
					} else if ((user.fev1Enabled || user.maxFev > 0)
							&& user.etnicity == null) {
						DialogUtils
								.createOkAlertDialog(
										getActivity(),
										Lang.localizedStringForKey("Please fill the etnicity"))
								.show();
					} else {
						// The model singleton is fetched with the application context, not the
						// activity.
						final MDModel model = MDModel
								.getInstance(AppClass.applicationContext);
						saveInput(model);
					}
				}
			}
		}
	}

	/**
	 * In edit mode, the fields are copied onto the model's own instance, found among children or
	 * parent by dbId and parentId. In create mode, the user is added as a child. An API error on
	 * saving is only logged, and the user switch and full sync still run. One on adding is shown,
	 * and the switch and sync are skipped.
	 */
	private void saveInput(final MDModel model) {
		if (!createUserMode) {
			// Children are searched before the parent, and the first entry matching both dbId and
			// parentId wins.
			List<MDUser> users = new ArrayList<MDUser>();
			users.addAll(model.children);
			users.add(model.parent);
			MDUser updatedUser = null;
			for (MDUser tmpUser : users) {
				if (tmpUser.dbId == user.dbId
						&& tmpUser.parentId == user.parentId) {
					updatedUser = tmpUser;
					break;
				}
			}

			updatedUser.setFirstName(user.getFirstName());
			updatedUser.setLastName(user.getLastName());
			updatedUser.dob = user.dob;
			updatedUser.height = user.height;
			updatedUser.isMale = user.isMale;
			updatedUser.maxPef = user.maxPef;
			updatedUser.maxFev = user.maxFev;
			updatedUser.etnicity = user.etnicity;

			try {
				model.saveUser(updatedUser);
			} catch (APIException e) {
				Log.e("AsthmaMD", "Error saving user", e);
			}
		} else {
			try {
				model.addChild(user);
			} catch (APIException e) {
				Log.e("AsthmaMD", "Error adding child user", e);
				DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Error occured")).show();
				return;
			}
		}

		// Switches to this fragment's own user object, not the model instance updated above; any
		// exception from here, including a DBException, ends in the alert below.
		try {
			model.switchUser(user);

			// The callback runs once the sync finishes or is cancelled.
			final SyncOperation sync = MDModel.getInstance(
					AppClass.applicationContext).syncFull(
					new OperationCallback() {
						@Override
						public void operationCompleted(boolean cancelled,
								APIException exception) {

							((TabHostActivity) getActivity()).hideProgressGate();

							// Whatever the outcome, pops every back stack entry down to and
							// including the one named CHANGE_USER.
							getFragmentManager().popBackStackImmediate(
									"CHANGE_USER",
									FragmentManager.POP_BACK_STACK_INCLUSIVE);

							// A cancelled sync shows no error and reloads nothing.
							if (!cancelled) {
								if (exception != null) {
									Log.e("AsthmaMD", "Error changing user",
											exception);
									DialogUtils.createOkAlertDialog(
											getActivity(), exception.getMessage())
											.show();

								} else {
									// After a successful sync a newly created user is switched to
									// again; a failure there is only logged.
									if (createUserMode) {
										try {
											model.switchUser(user);
										} catch (DBException e) {
											Log.e("AsthmaMD",
													"Error switching user", e);
										}
									}

									// Reloads the data-entry tab, found by its "enterData" tag,
									// only if that fragment exists.
									EnterDataTabFragment fragment = (EnterDataTabFragment) getActivity()
											.getSupportFragmentManager()
											.findFragmentByTag("enterData");
									if (fragment != null) {
										fragment.reloadData();
									}

								}
							}
						}
					});

			((TabHostActivity) getActivity())
					.showProgressGate(new ProgressGateDelegate() {
						@Override
						public void skipPressed() {
							// Pressing skip on the gate cancels the running sync.
							sync.cancel(true);
						}
					});
		} catch (Exception e) {
			Log.e("AsthmaMD", "Error changing user", e);
			DialogUtils.createOkAlertDialog(getActivity(), e.getMessage())
					.show();
		}
	}

	/**
	 * Ethnicity is relevant only when FEV-1 is enabled or a positive maxFev is set; the done
	 * button uses the same test to demand it.
	 */
	private void refreshEtnicity() {
		if (user.fev1Enabled || user.maxFev > 0) {
			etnicityLayout.setVisibility(View.VISIBLE);
		} else {
			etnicityLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A name must have at least two characters; null is rejected. The done button uses these
	 * String checks.
	 */
	private boolean checkFirstName(String name) {
		return name != null && name.length() > 1;
	}

	private boolean checkLastName(String name) {
		return name != null && name.length() > 1;
	}

	/**
	 * Requires the host to be an AsthmaMDActivity.
	 */
	public void showDatePicker(Date date, DatePickerDelegate pickerDelegate) {
		((AsthmaMDActivity) getActivity()).showNewDatePickerDialog(date,
				pickerDelegate);
	}

	public void showHeightPicker(HeightSelectionFormat heightSelectionFormat,
			int height, HeightPickerDelegate delegate) {

		// The pickers here are placed in the activity's android.R.id.tabcontent container through
		// its support fragment manager.
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		PickerHelper
				.showHeightPicker(fragmentManager, android.R.id.tabcontent,
						heightSelectionFormat, height, delegate, false);
	}

	public void showPFPicker(int pf, PFPickerDelegate pfPickerDelegate) {
		PickerHelper.showPFPicker(getActivity().getSupportFragmentManager(),
				android.R.id.tabcontent, pf, pfPickerDelegate, false);
	}

	public void showFEVPicker(float fev, FEVPickerDelegate fevPickerDelegate) {
		PickerHelper.showFEVPicker(getActivity().getSupportFragmentManager(),
				android.R.id.tabcontent, fev, fevPickerDelegate, false);
	}

	public void showEtnicityPicker(UserEthnicity etnicity,
			EthnicityPickerDelegate delegate) {
		PickerHelper.showEtnicityPicker(getActivity()
				.getSupportFragmentManager(), android.R.id.tabcontent,
				etnicity, delegate, false);
	}

	/**
	 * Same two-character rule as the String checks, used only to colour the field backgrounds.
	 */
	private boolean checkFirstName(Editable editable) {
		String name = editable.toString();
		return name != null && name.length() >= 2;
	}

	private boolean checkLastName(Editable editable) {
		String name = editable.toString();
		return name != null && name.length() >= 2;
	}

	/**
	 * Returns false so the editor action is not consumed and its default handling still runs.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		setEditTextBg((EditText) v);
		return false;
	}

	/**
	 * Green for a valid name, red otherwise; an EditText other than the two name fields always
	 * gets red.
	 */
	private void setEditTextBg(EditText editText) {
		boolean edittextCorrect = false;
		if (editText == firstNameText) {
			edittextCorrect = checkFirstName(editText.getEditableText());

		} else if (editText == lastNameText) {
			edittextCorrect = checkLastName(editText.getEditableText());
		}

		// changing the background resets the padding, so restore it afterwards
		int padding = editText.getPaddingLeft();
		editText.setBackgroundResource(edittextCorrect ? R.drawable.edit_text_bg_green
				: R.drawable.edit_text_bg_red);
		editText.setPadding(padding, editText.getPaddingTop(),
				editText.getPaddingRight(), editText.getPaddingBottom());
	}

	/**
	 * Fields are recoloured only when they lose focus, so the colour reflects the finished entry.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			setEditTextBg((EditText) v);
		}

	}

}
