/*
 * Shows the user's asthma action plan for the green, yellow or red zone in portrait, and overlays
 * a landscape child fragment when the device is rotated. Zone buttons and onStart call reloadPlan,
 * which fills the shared items list from the stored plan or the user's medications, then
 * setupZone, which styles the buttons, shows or hides the call buttons and redraws the matching
 * adapter. The green, yellow and red adapters all render that one items list, so reloadPlan must
 * run before setupZone. The yellow plan advances through OnActiveRowChanged callbacks, which store
 * the current row in the user's actionPlanStage and save the user through the MDModel singleton.
 * The inflated view is kept and reused on later onCreateView calls.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem.Type;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedication.MedicationType;
import com.dorrirel.AsthmaMD.model.MDMedication.MedicationZone;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.actionPlan.ActionPlanEnterDataFragment.EnterDataDelegate;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActionPlanFragmentPortrait extends AsthmamdFragment implements
		OnClickListener, ActiveRowChangeListener {
	/**
	 * items is the one list the green, yellow and red adapters share; reloadPlan clears and
	 * refills it in place, so switching zones needs no new adapters. startItems holds a single
	 * null entry, giving the start adapter exactly one row.
	 */
	private List<MDActionPlanItem> items, greenActionPlanItems,
			yellowActionPlanItems, redActionPlanItems, startItems;
	private ActionPlanGreenExecutionAdapter greenAdapter, redAdapter;
	private ActionPlanYellowExecutionAdapter yellowAdapter;
	private ActionPlanYellowStartAdapter startAdapter;
	/**
	 * activeRow is the row the current zone's adapter highlights; in the yellow zone -1 means no
	 * plan is running, and setupZone then shows the start table.
	 */
	private int greenPlanStage, redPlanStage, activeRow;
	private Button greenZoneBtn, yellowZoneBtn, redZoneBtn, callEmergencyBtn,
			callDoctorBtn;
	private View planTableView;
	private View actionPlanBtn;
	private TextView doctorOrEmergencyTitle;
	private ViewGroup v;
	private ActionPlanFragmentLandscape actionPlanLandscape;
	/**
	 * Last zone passed to setupZone, restored by onStart; yellow is shown first.
	 */
	private MedicationZone shownZone = MedicationZone.YELLOW;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and reused; on later calls it is detached from its old parent,
		// because Android throws IllegalStateException when a view that already has a parent is
		// added again.
		if (v == null) {
			v = (ViewGroup) inflater.inflate(
					R.layout.action_plan_content_portrait, container, false);

			items = new ArrayList<MDActionPlanItem>();

			startItems = new ArrayList<MDActionPlanItem>();
			startItems.add(null);

			greenActionPlanItems = new ArrayList<MDActionPlanItem>();
			yellowActionPlanItems = new ArrayList<MDActionPlanItem>();
			redActionPlanItems = new ArrayList<MDActionPlanItem>();

			planTableView = v.findViewById(R.id.plan_table_layout);

			// The green and red adapters get a null listener, so only the start and yellow
			// adapters report row changes back through OnActiveRowChanged.
			greenAdapter = new ActionPlanGreenExecutionAdapter(inflater, v,
					R.id.plan_table_layout, items, null);
			startAdapter = new ActionPlanYellowStartAdapter(inflater, v,
					R.id.plan_table_layout, startItems, this);
			yellowAdapter = new ActionPlanYellowExecutionAdapter(inflater, v,
					R.id.plan_table_layout, items, this);
			redAdapter = new ActionPlanGreenExecutionAdapter(inflater, v,
					R.id.plan_table_layout, items, null);

			actionPlanBtn = v.findViewById(R.id.action_plan_create_btn);

			TextView title = (TextView) v
					.findViewById(R.id.action_plan_create_btn_title);
			title.setText(Lang.localizedStringForKey("ASTHMA ACTION PLAN"));

			actionPlanBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TabHostActivity) getActivity())
							.showFragmentAnimated(
									new ActionPlanMedSelectorFragment(true),
									"STEP");
				}
			});

			callEmergencyBtn = (Button) v
					.findViewById(R.id.action_plan_call_emergency_btn);
			callEmergencyBtn.setText(Lang
					.localizedStringForKey("Call Emergency"));
			callEmergencyBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("ACTION_PLAN_CALL_EMERGENCY_CLICK");
					// Without a ready SIM the click only logs the event. ACTION_DIAL opens the
					// dialer with the number filled in but does not place the call.
					if (isTelephonyEnabled()) {
						MDModel model = MDModel
								.getInstance(AppClass.applicationContext);
						String number = model.user.getEmergencyPhone();
						Intent dialIntent = new Intent(Intent.ACTION_DIAL);
						dialIntent.setData(Uri.parse("tel:" + number));
						startActivity(dialIntent);
					}
				}
			});

			doctorOrEmergencyTitle = (TextView) v
					.findViewById(R.id.action_plan_doctor_or_emergency_title);
			doctorOrEmergencyTitle.setText("OR");

			callDoctorBtn = (Button) v
					.findViewById(R.id.action_plan_call_doctor_btn);
			callDoctorBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("ACTION_PLAN_CALL_DOCTOR_CLICK");
					if (isTelephonyEnabled()) {
						MDModel model = MDModel
								.getInstance(AppClass.applicationContext);
						String number = model.user.getDoctorPhone();
						Intent dialIntent = new Intent(Intent.ACTION_DIAL);
						dialIntent.setData(Uri.parse("tel:" + number));
						startActivity(dialIntent);
					}
				}
			});

			greenZoneBtn = (Button) v.findViewById(R.id.green_plan_btn);
			greenZoneBtn.setText(Lang.localizedStringForKey("Green"));
			greenZoneBtn.setOnClickListener(this);
			yellowZoneBtn = (Button) v.findViewById(R.id.yellow_plan_btn);
			yellowZoneBtn.setText(Lang.localizedStringForKey("Yellow"));
			yellowZoneBtn.setOnClickListener(this);
			redZoneBtn = (Button) v.findViewById(R.id.red_plan_btn);
			redZoneBtn.setText(Lang.localizedStringForKey("Red"));
			redZoneBtn.setOnClickListener(this);

			getActivity().getWindow().getDecorView()
					.findViewById(R.id.navigationBar).setVisibility(View.VISIBLE);
			
			// Created once per inflated view; onConfigurationChanged attaches it to the landscape
			// container the first time landscape is entered.
			actionPlanLandscape = new ActionPlanFragmentLandscape();
		} else {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}

		return v;
	}

	@Override
	protected void updateTopPanel() {
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The yellow adapter is unpaused before the plan is reloaded and redrawn; onPause sets it
		// back to paused.
		yellowAdapter.setOnPause(false);
		reloadPlan(shownZone);
		setupZone(shownZone);
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		// Runs after setupZone, so the row just drawn keeps the value reloadPlan chose, while the
		// field now holds the stored yellow stage for later callbacks.
		activeRow = model.user.actionPlanStage;
		
		((TabHostActivity) getActivity()).showNavBar();
		showAlternativeNavBar();
		// Starting already in landscape fires no configuration change, so the handler is called by
		// hand to attach or show the landscape fragment.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			onConfigurationChanged(getResources().getConfiguration());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showAlternativeNavBar();
	}

	@Override
	public void onPause() {
		hideAlternativeNavBar();
		yellowAdapter.setOnPause(true);

		super.onPause();
	}

	/**
	 * The switcher is advanced only when the action plan bar is the next child, so calls from both
	 * onStart and onResume do not flip it back to the other bar.
	 */
	private void showAlternativeNavBar() {
		View navigationBar = getActivity().getWindow().getDecorView()
				.findViewById(R.id.navigationBar);
		TextView title = (TextView) navigationBar
				.findViewById(R.id.nav_bar_alternative_title);
		title.setText(Lang.localizedStringForKey("Action Plan"));

		ViewSwitcher vs = (ViewSwitcher) navigationBar
				.findViewById(R.id.nav_bar_view_switcher);
		if (vs.getNextView().getId() == R.id.nav_bar_action_plan) {
			vs.showNext();
		}
	}

	private void hideAlternativeNavBar() {
		ViewSwitcher vs = (ViewSwitcher) getActivity().getWindow()
				.getDecorView().findViewById(R.id.navigationBar)
				.findViewById(R.id.nav_bar_view_switcher);
		// Mirrors showAlternativeNavBar: steps back only if the action plan bar is the one
		// showing.
		if (vs.getCurrentView().getId() == R.id.nav_bar_action_plan) {
			vs.showPrevious();
		}
	}

	@Override
	public void reloadData() {
	}

	private void reloadPlan(MedicationZone zone) {
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;

		if (zone == MedicationZone.YELLOW) {
			// A plan in progress (stage 0 or more with stored items) is shown as stored, resuming
			// at the saved row.
			if (user.actionPlanStage >= 0 && user.actionPlanItems != null
					&& user.actionPlanItems.size() > 0) {
				this.yellowActionPlanItems = user.actionPlanItems;
				this.activeRow = user.actionPlanStage;
			} else if (user.actionPlanItems == null
					|| user.actionPlanItems.size() == 0) {
				// With no stored items, a fresh plan is built only if some medication is in the
				// yellow zone; otherwise the list stays null, items ends empty and setupZone shows
				// the create button.
				this.yellowActionPlanItems = null;
				for (MDMedication med : user.medications) {
					if (med.medicationZone == MedicationZone.YELLOW) {
						this.yellowActionPlanItems = MDActionPlanItem
								.cleanActionPlanStateForUser(user,
										MedicationZone.YELLOW);
						user.actionPlanItems = this.yellowActionPlanItems;
						break;
					}
				}
				this.activeRow = user.actionPlanStage;
			} else {
				// Remaining case: items are stored but the stage is negative, so the plan is reset
				// to a clean state and activeRow -1 makes setupZone show the start table.
				this.yellowActionPlanItems = MDActionPlanItem
						.cleanActionPlanStateForUser(user, MedicationZone.YELLOW);
				user.actionPlanItems = this.yellowActionPlanItems;
				this.activeRow = -1;
			}

			items.clear();
			if (yellowActionPlanItems != null) {
				items.addAll(yellowActionPlanItems);
			}
		} else if (zone == MedicationZone.GREEN) {
			greenActionPlanItems.clear();

			// Two passes put every asthma-control medication before every rescue one whatever the
			// order in user.medications; for example [rescue A, control B] becomes [B, A].
			for (MDMedication med : user.medications) {
				if (med.medicationZone == MedicationZone.GREEN
						&& med.medicationType == MedicationType.ASTHMA_CONTROL) {
					MDActionPlanItem item = new MDActionPlanItem();
					item.itemType = Type.MED;
					item.title = med.name;

					// Control medications read "If taken as needed" or just the prescription,
					// while rescue ones below are prefixed with "Take".
					if (med.takenAsNeededSet) {
						item.subtitle = Lang
								.localizedStringForKey("If taken as needed");
					} else {
						item.subtitle = med.prescriptionString();
					}

					greenActionPlanItems.add(item);
				}
			}

			for (MDMedication med : user.medications) {
				if (med.medicationZone == MedicationZone.GREEN
						&& med.medicationType == MedicationType.ASTHMA_RESCUE) {
					MDActionPlanItem item = new MDActionPlanItem();
					item.itemType = Type.MED;
					item.title = med.name;

					if (med.takenAsNeededSet) {
						item.subtitle = Lang
								.localizedStringForKey("Take as needed");
					} else {
						item.subtitle = Lang.localizedStringForKey("Take")
								+ " " + med.prescriptionString();
					}

					greenActionPlanItems.add(item);
				}
			}

			activeRow = greenPlanStage;
			items.clear();
			items.addAll(greenActionPlanItems);
		} else if (zone == MedicationZone.RED) {
			redActionPlanItems.clear();

			// The red zone lists only rescue medications, worded like the green rescue rows.
			for (MDMedication med : user.medications) {
				if (med.medicationZone == MedicationZone.RED
						&& med.medicationType == MedicationType.ASTHMA_RESCUE) {
					MDActionPlanItem item = new MDActionPlanItem();
					item.itemType = Type.MED;
					item.title = med.name;

					if (med.takenAsNeededSet) {
						item.subtitle = Lang
								.localizedStringForKey("Take as needed");
					} else {
						item.subtitle = Lang.localizedStringForKey("Take")
								+ " " + med.prescriptionString();
					}

					redActionPlanItems.add(item);
				}
			}

			activeRow = redPlanStage;
			items.clear();
			items.addAll(redActionPlanItems);
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		// Clicks are told apart by comparing view ids with the three zone buttons; any other id is
		// ignored.
		if (vId == greenZoneBtn.getId()) {
			FlurryAgent.logEvent("ACTION_PLAN_GREEN_SCREEN");
			reloadPlan(MedicationZone.GREEN);
			setupZone(MedicationZone.GREEN);
		} else if (vId == yellowZoneBtn.getId()) {
			FlurryAgent.logEvent("ACTION_PLAN_YELLOW_SCREEN");
			reloadPlan(MedicationZone.YELLOW);
			setupZone(MedicationZone.YELLOW);
		} else if (vId == redZoneBtn.getId()) {
			FlurryAgent.logEvent("ACTION_PLAN_RED_SCREEN");
			reloadPlan(MedicationZone.RED);
			setupZone(MedicationZone.RED);
		}
	}

	private void setupZone(MedicationZone zone) {
		shownZone = zone;
		// Each zone has its own selected/activated pattern on all three buttons (green: neither,
		// yellow: selected, red: activated), and only the shown zone's button gets white text.
		if (zone == MedicationZone.GREEN) {
			greenZoneBtn.setTextColor(Color.WHITE);
			greenZoneBtn.setSelected(false);
			greenZoneBtn.setActivated(false);
			yellowZoneBtn.setTextColor(Color.BLACK);
			yellowZoneBtn.setSelected(false);
			yellowZoneBtn.setActivated(false);
			redZoneBtn.setTextColor(Color.BLACK);
			redZoneBtn.setSelected(false);
			redZoneBtn.setActivated(false);

			callEmergencyBtn.setVisibility(View.GONE);
			doctorOrEmergencyTitle.setVisibility(View.GONE);
			callDoctorBtn.setVisibility(View.GONE);
			planTableView.setVisibility(View.VISIBLE);

			greenAdapter.setActiveRow(activeRow);
			greenAdapter.reloadTable();

		} else if (zone == MedicationZone.YELLOW) {
			yellowZoneBtn.setTextColor(Color.WHITE);
			yellowZoneBtn.setSelected(true);
			yellowZoneBtn.setActivated(false);
			greenZoneBtn.setTextColor(Color.BLACK);
			greenZoneBtn.setSelected(true);
			greenZoneBtn.setActivated(false);
			redZoneBtn.setTextColor(Color.BLACK);
			redZoneBtn.setSelected(true);
			redZoneBtn.setActivated(false);

			callEmergencyBtn.setVisibility(View.GONE);
			doctorOrEmergencyTitle.setVisibility(View.GONE);
			callDoctorBtn.setVisibility(View.GONE);

			// activeRow -1, set by reloadPlan when no yellow plan is running, shows the single-row
			// start table instead of the plan steps.
			if (activeRow == -1) {
				startAdapter.reloadTable();
			} else {
				yellowAdapter.setActiveRow(activeRow);
				yellowAdapter.reloadTable();
			}
		} else if (zone == MedicationZone.RED) {
			redZoneBtn.setTextColor(Color.WHITE);
			redZoneBtn.setSelected(false);
			redZoneBtn.setActivated(true);
			greenZoneBtn.setTextColor(Color.BLACK);
			greenZoneBtn.setSelected(false);
			greenZoneBtn.setActivated(true);
			yellowZoneBtn.setTextColor(Color.BLACK);
			yellowZoneBtn.setSelected(false);
			yellowZoneBtn.setActivated(true);

			callEmergencyBtn.setVisibility(View.VISIBLE);
			MDModel model = MDModel.getInstance(AppClass.applicationContext);
			String phone = model.user.getDoctorPhone();
			// The "OR" title and doctor button appear only when the doctor phone is not the empty
			// string, with the number written into the button text.
			if (!"".equals(phone)) {
				doctorOrEmergencyTitle.setVisibility(View.VISIBLE);
				callDoctorBtn.setVisibility(View.VISIBLE);
				callDoctorBtn.setText(Lang.localizedStringForKey("Call") + " "
						+ phone);
			}
			planTableView.setVisibility(View.VISIBLE);

			redAdapter.setActiveRow(activeRow);
			redAdapter.reloadTable();
		}

		// An empty list means there is no plan for this zone, so the create button replaces the
		// plan view; action_plan_view is looked up in the activity and may be absent.
		if (items == null || items.size() == 0) {
			actionPlanBtn.setVisibility(View.VISIBLE);
			View actionPlanView = getActivity().findViewById(R.id.action_plan_view);
			if (actionPlanView != null){
				actionPlanView.setVisibility(View.GONE);
			}
		} else {
			actionPlanBtn.setVisibility(View.GONE);
			View actionPlanView = getActivity().findViewById(R.id.action_plan_view);
			if (actionPlanView != null){
				actionPlanView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupUserToStartPlan() {
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;

		// Only starts a plan that is not already running: the stage goes from negative to row 2,
		// is saved, and the yellow adapter is redrawn from that row.
		if (user.actionPlanStage < 0) {
			user.actionPlanStage = 2;
			this.activeRow = user.actionPlanStage;
			try {
				model.saveUser(user);
			} catch (Exception e) {
				Log.e("AsthmaMD", "Error setting up user for action plan", e);
			}

			yellowAdapter.setActiveRow(activeRow);
			yellowAdapter.reloadTable();
		}
	}

	/**
	 * Row codes: -2 starts the yellow plan, -1 stops it, Integer.MAX_VALUE shows a notice to keep
	 * taking yellow-zone medications, and any other value moves to that row.
	 */
	@Override
	public void OnActiveRowChanged(int row) {
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;
		if (row == -2) {
			setupUserToStartPlan();
		} else if (row == -1) {
			stopYellowPlan();
		} else if(row == Integer.MAX_VALUE) {
			DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Continue to take medications as prescribed for your yellow zone.")).show();
		} else {
			// A row past the end of the stored items changes nothing, though the user is still
			// saved below.
			if (user.actionPlanItems.size() > row) {
				// Check if actually reached end of plan
				updateActiveRow(row);
				MDActionPlanItem nextItem = user.actionPlanItems.get(row);
				// A WAIT row records its start time on the stored item, which the save below
				// persists; a CHECK row opens the data entry screen instead.
				if (nextItem.itemType == Type.WAIT) {
					nextItem.startedAt = new Date();
				} else if (nextItem.itemType == Type.CHECK) {
					final TabHostActivity activity = (TabHostActivity) getActivity();
					if (activity != null) {
						activity.showFragmentAnimated(new ActionPlanEnterDataFragment(
								user, new EnterDataDelegate() {
							
									@Override
									public void dataSaved(boolean actionPlanDisabled, boolean actionPlanRed) {
										// If entering data ends the plan, the yellow plan is
										// reset, and when the data calls for the red zone that
										// zone is loaded and shown; otherwise the plan moves one
										// row past activeRow.
										if (actionPlanDisabled) {
											stopYellowPlan();
											
											if (actionPlanRed){
												reloadPlan(MedicationZone.RED);
												setupZone(MedicationZone.RED);
											}
										} else {
											updateActiveRow(activeRow + 1);
										}
									}
								}), "ENTER_DATA");
					}
				}
			}
		}

		// Saved after every callback so the stage and any WAIT start time survive a restart; a
		// failed save is only logged.
		try {
			model.saveUser(user);
		} catch (Exception e) {
			Log.e("AsthmaMD", "Error saving action plan active row", e);
		}
	}
	
	/**
	 * Resets the stored yellow items and sets the stage to -1, so the reloadPlan call below sets
	 * activeRow to -1 and the start table is redrawn; shownZone is left unchanged.
	 */
	private void stopYellowPlan(){
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;
		user.actionPlanItems = MDActionPlanItem.cleanActionPlanStateForUser(
				user, MedicationZone.YELLOW);
		user.actionPlanStage = -1;
		try {
			model.saveUser(user);
		} catch (Exception e) {
			Log.e("AsthmaMD",
					"Error saving user after disabling action plan", e);
		}

		reloadPlan(MedicationZone.YELLOW);
		startAdapter.reloadTable();
	}
	
	/**
	 * Keeps activeRow and the user's stored stage equal, saving right away; a failed save is only
	 * logged.
	 */
	private void updateActiveRow(int row){
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;
		
		activeRow = row;
		user.actionPlanStage = activeRow;
		try {
			model.saveUser(user);
		} catch (Exception e) {
			Log.e("AsthmaMD",
					"Error saving action plan active row after entering data",
					e);
		}
	}
	
	private boolean isTelephonyEnabled() {
		TelephonyManager telephonyManager = ((TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE));
		// Calls are attempted only when a TelephonyManager exists and the SIM reports
		// SIM_STATE_READY.
		return telephonyManager != null
				&& telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Resets the yellow adapter's countdown whenever instance state is saved.
		yellowAdapter.resetCountdown();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Landscape hides the activity's service elements. The landscape fragment is added only
		// while its container is still empty, and later rotations only make its view visible
		// again.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			((TabHostActivity)getActivity()).hideServiceElements();
			
			ViewGroup landscapeContent = (ViewGroup) v.findViewById(R.id.action_plan_content_landscape);
			if (landscapeContent.getChildCount() == 0){
				FragmentTransaction ft = getFragmentManager().beginTransaction();
		        ft.replace(R.id.action_plan_content_landscape, actionPlanLandscape);
				ft.commit();
			}else{
				if (actionPlanLandscape.getView() != null){
					actionPlanLandscape.getView().setVisibility(View.VISIBLE);
				}
			}
		} else {
			((TabHostActivity)getActivity()).showServiceElements();
			
			// Portrait restores the service elements and hides the landscape fragment's view,
			// leaving the fragment attached for the next rotation.
			if (actionPlanLandscape.getView() != null){
				actionPlanLandscape.getView().setVisibility(View.GONE);
			}
		}
	}
}
