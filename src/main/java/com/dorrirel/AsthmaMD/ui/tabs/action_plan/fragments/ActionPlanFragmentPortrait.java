/*
 * Shows the asthma action plan in portrait. Three zone buttons (green, yellow, red) pick which
 * plan the shared ActionPlanController reloads and which adapter draws into the single plan table.
 * onCreateView builds four adapters over that table. onStart reloads the controller's current
 * zone, styles the buttons and sets the active row from the user's actionPlanStage. The yellow
 * adapters report row changes through OnActiveRowChanged, which starts, stops or advances the plan
 * and then saves the user. In landscape, the landscape fragment is placed into a frame inside this
 * layout, and it is removed again on pause.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.interfaces.IControllersHost;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.enums.ActionPlanItemType;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.ui.ChangeUserFragment;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.ActionPlanController;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter.ActionPlanGreenExecutionAdapter;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter.ActionPlanYellowExecutionAdapter;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter.ActionPlanYellowStartAdapter;
import com.dorrirel.AsthmaMD.ui.tabs.action_plan.interfaces.ActiveRowChangeListener;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class ActionPlanFragmentPortrait extends AsthmamdFragment implements
		OnClickListener, ActiveRowChangeListener {

	/**
	 * Key in the activity's private preferences that records whether the rotate hint has been
	 * shown, so onStart shows it only on the first start.
	 */
	private static final String ROTATE_DIALOG_SHOWED = "action_plan_rotate_dialog_showed";
	private Button greenZoneBtn;

	private View actionPlanBtn;

	private Button yellowZoneBtn;
	private Button redZoneBtn;

	private Button callEmergencyBtn;
	private Button callDoctorBtn;
	private TextView doctorOrEmergencyTitle;

	private TableLayout planTableView;
	private ScrollView sv;

	/**
	 * All four adapters draw into the same plan_table_layout. Green and red share one adapter
	 * class and get no row listener; the yellow start and execution adapters report row changes
	 * back to this fragment.
	 */
	private ActionPlanGreenExecutionAdapter greenAdapter;
	private ActionPlanYellowStartAdapter startAdapter;
	private ActionPlanYellowExecutionAdapter yellowAdapter;
	private ActionPlanGreenExecutionAdapter redAdapter;

	/**
	 * Supplied by the host activity in onAttach; holds the plan items, the current zone and the
	 * active row that every setup method reads.
	 */
	private ActionPlanController actionPlanController;

	private INavigationBarController navigationBarController;

	private ViewGroup landscapeFrame;

	/**
	 * Created once per view and reused by every landscape replace and remove, so the same instance
	 * is both added and removed.
	 */
	private ActionPlanFragmentLandscape actionPlanLandscape;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement both INavigationBarController and IControllersHost;
		// otherwise these casts throw at attach time.
		navigationBarController = (INavigationBarController) activity;
		actionPlanController = ((IControllersHost) activity)
				.getActionPlanController();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the edit item can appear.
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.action_plan_content_portrait, container, false);
		landscapeFrame = (ViewGroup) v
				.findViewById(R.id.action_plan_content_landscape);

		// The start adapter shows a single placeholder row
		List<MDActionPlanItem> startItems = new ArrayList<MDActionPlanItem>();
		startItems.add(null);

		sv = (ScrollView) v.findViewById(R.id.scrollView);
		planTableView = (TableLayout) v.findViewById(R.id.plan_table_layout);

		// getItems() is read once here, so these three adapters are built on whatever list the
		// controller returns at view creation.
		greenAdapter = new ActionPlanGreenExecutionAdapter(inflater, v,
				R.id.plan_table_layout, actionPlanController.getItems(), null);
		startAdapter = new ActionPlanYellowStartAdapter(inflater, v,
				R.id.plan_table_layout, startItems, this);
		yellowAdapter = new ActionPlanYellowExecutionAdapter(inflater, v,
				R.id.plan_table_layout, actionPlanController.getItems(), this);
		redAdapter = new ActionPlanGreenExecutionAdapter(inflater, v,
				R.id.plan_table_layout, actionPlanController.getItems(), null);
		actionPlanBtn = v.findViewById(R.id.action_plan_create_btn);

		TextView title = (TextView) v
				.findViewById(R.id.action_plan_create_btn_title);
		title.setText(Lang.localizedStringForKey("ASTHMA ACTION PLAN"));

		actionPlanBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				startEditActionPlan();
			}
		});

		callEmergencyBtn = (Button) v.findViewById(R.id.action_plan_call_emergency_btn);
        callEmergencyBtn.setText(Lang.localizedStringForKey("Call Emergency"));
		callEmergencyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("ACTION_PLAN_CALL_EMERGENCY_CLICK");
				// Only opens the dialer when the SIM is ready; otherwise the tap is just logged.
				// ACTION_DIAL fills in the number but leaves placing the call to the user.
				if (isTelephonyEnabled()) {
					MDModel model = MDModel
							.getInstance(AppClass.applicationContext);
					String phoneNumber = model.user.getEmergencyPhone();
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + phoneNumber));
					startActivity(callIntent);
				}
			}
		});

		doctorOrEmergencyTitle = (TextView) v
				.findViewById(R.id.action_plan_doctor_or_emergency_title);
		doctorOrEmergencyTitle.setText("OR");
		callDoctorBtn = (Button) v.findViewById(R.id.action_plan_call_doctor_btn);
		callDoctorBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("ACTION_PLAN_CALL_DOCTOR_CLICK");

				if (isTelephonyEnabled()) {
					MDModel model = MDModel
							.getInstance(AppClass.applicationContext);
					String phoneNumber = model.user.getDoctorPhone();
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + phoneNumber));
					startActivity(callIntent);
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

		// Created here rather than in onCreate, so a recreated view gets a fresh landscape
		// fragment.
		actionPlanLandscape = new ActionPlanFragmentLandscape();

		return v;
	}

	private void startEditActionPlan() {
		((TabHostActivity) getActivity())
				.showFragmentAnimated(ActionPlanMedSelectorFragment
						.getInstance(true, null));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MDUser user = MDModel.getInstance(getActivity()).user;
		// The edit item appears only when a user and items exist, the plan stage is not running
		// (at most 0) and the user has at least one plan item. For example, stage 2 means a yellow
		// plan is under way, so no edit item is shown.
		if (user != null
                && actionPlanController.getItems() != null
                && user.actionPlanStage <= 0
				&& user.actionPlanItems != null
				&& user.actionPlanItems.size() > 0) {
			inflater.inflate(R.menu.edit_menu, menu);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit) {
			startEditActionPlan();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			ChangeUserFragment fragment = new ChangeUserFragment();
			((TabHostActivity) getActivity()).showChangeUserFragment(fragment);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
        FlurryAgent.logEvent("ACTION_PLAN_SCREEN");

		// Only on the first start ever is the rotate hint view made visible; the flag is committed
		// immediately, so later starts skip it.
		if (!getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(
				ROTATE_DIALOG_SHOWED, false)) {
			View needShow = getView().findViewById(R.id.rotateView);
			needShow.setVisibility(View.VISIBLE);
			getActivity().getPreferences(Context.MODE_PRIVATE).edit()
					.putBoolean(ROTATE_DIALOG_SHOWED, true).commit();
		}

		// Clears the pause flag set in onPause so the yellow adapter resumes.
		yellowAdapter.setOnPause(false);

		// The zone's plan is reloaded before setupZone, because setupZone decides between the
		// create button and the plan by the controller's items.
		reloadPlan(actionPlanController.getCurrentZone());

		setupZone(actionPlanController.getCurrentZone());

		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		if (model.user != null) {
			actionPlanController.setActiveRow(model.user.actionPlanStage);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		updateTopPanel();
		getActivity().invalidateOptionsMenu();
		// onPause removed the landscape fragment, so resuming in landscape calls
		// onConfigurationChanged to put it back.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			onConfigurationChanged(getResources().getConfiguration());
		}
	}

	@Override
	public void onPause() {
		yellowAdapter.setOnPause(true);
		// Paired with the re-add in onResume, so the landscape fragment is present only while this
		// fragment is resumed.
		removeLadscapeFragment();
		super.onPause();
	}

	@Override
	public void reloadData() {
	}

	/**
	 * Reloads the controller's plan for the given zone and records it as current; any other value,
	 * including null, leaves the controller unchanged.
	 */
	private void reloadPlan(MedicationZone zone) {
		if (zone == MedicationZone.YELLOW) {
			actionPlanController.reloadPlanForYellowZone();
			actionPlanController.setCurrentZone(MedicationZone.YELLOW);
		} else if (zone == MedicationZone.GREEN) {
			actionPlanController.reloadPlanGreenZone();
			actionPlanController.setCurrentZone(MedicationZone.GREEN);
		} else if (zone == MedicationZone.RED) {
			actionPlanController.reloadPlanRedZone();
			actionPlanController.setCurrentZone(MedicationZone.RED);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Only the three zone buttons use this listener; each click logs an event, reloads that
		// zone and restyles the screen.
		if (id == greenZoneBtn.getId()) {
            FlurryAgent.logEvent("ACTION_PLAN_GREEN_SCREEN");

			reloadPlan(MedicationZone.GREEN);
			setupZone(MedicationZone.GREEN);
		} else if (id == yellowZoneBtn.getId()) {
            FlurryAgent.logEvent("ACTION_PLAN_YELLOW_SCREEN");

			reloadPlan(MedicationZone.YELLOW);
			setupZone(MedicationZone.YELLOW);
		} else if (id == redZoneBtn.getId()) {
            FlurryAgent.logEvent("ACTION_PLAN_RED_SCREEN");

			reloadPlan(MedicationZone.RED);
			setupZone(MedicationZone.RED);
		}
	}

	/**
	 * After the zone-specific setup, the create button and the action plan view are swapped. With
	 * no items (null or empty), the create button shows and the plan view hides. action_plan_view
	 * is looked up through the activity and may be absent.
	 */
	private void setupZone(MedicationZone zone) {
		if (zone == MedicationZone.GREEN) {
			setupGreenZone();
		} else if (zone == MedicationZone.YELLOW) {
			setupYellowZone();
		} else if (zone == MedicationZone.RED) {
			setupZoneRed();
		}

		if (actionPlanController.getItems() != null
				&& actionPlanController.getItems().size() != 0) {
			actionPlanBtn.setVisibility(View.GONE);
			View actionPlanView = getActivity().findViewById(
					R.id.action_plan_view);
			if (actionPlanView != null)
				actionPlanView.setVisibility(View.VISIBLE);
		} else {
			actionPlanBtn.setVisibility(View.VISIBLE);
			View actionPlanView = getActivity().findViewById(
					R.id.action_plan_view);
			if (actionPlanView != null)
				actionPlanView.setVisibility(View.GONE);
		}
	}

	/**
	 * The selected and activated flags encode the zone for the button drawables: green sets
	 * neither, yellow sets selected, red sets activated. The chosen zone's button alone gets white
	 * text.
	 */
	private void setupZoneRed() {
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
		String doctorPhone = model.user.getDoctorPhone();

		// The doctor row is shown only when a doctor phone is stored, e.g. a stored number gives
		// the label "Call" followed by that number. Green and yellow setup hide it again.
		if (!doctorPhone.isEmpty()) {
			doctorOrEmergencyTitle.setVisibility(View.VISIBLE);
			callDoctorBtn.setVisibility(View.VISIBLE);
			callDoctorBtn.setText(Lang.localizedStringForKey("Call") + " "
					+ doctorPhone);
		}

		planTableView.setVisibility(View.VISIBLE);

		redAdapter.setActiveRow(actionPlanController.getActiveRow());
		redAdapter.reloadTable();
	}

	private void setupYellowZone() {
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

		// -1 means the yellow plan has not been started yet
		if (actionPlanController.getActiveRow() == -1) {
			startAdapter.reloadTable();
		} else {
			yellowAdapter.setActiveRow(actionPlanController.getActiveRow());
			yellowAdapter.reloadTable();
		}

		tryScrollTable();
	}

	/**
	 * Scrolls only in the yellow zone with a visible table and an active row of 2 or more. For
	 * example, active row 3 scrolls to the bottom of the fourth table row. The scroll is posted so
	 * it runs after the reloaded rows are laid out.
	 */
	private void tryScrollTable() {
		try {
			final int currentItem = actionPlanController.getActiveRow();
			if (actionPlanController.getCurrentZone() == MedicationZone.YELLOW
					&& planTableView.getVisibility() == View.VISIBLE
					&& currentItem >= 2) {
				final View child = planTableView.getChildAt(currentItem);
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						sv.smoothScrollTo(0, child.getBottom());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	private void setupGreenZone() {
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

		greenAdapter.setActiveRow(actionPlanController.getActiveRow());
		greenAdapter.reloadTable();
	}

	/**
	 * Starts the yellow plan only if its stage is negative: stage -1 becomes 2, which becomes the
	 * active row, is saved and redraws the execution table. A stage of 0 or more leaves everything
	 * untouched.
	 */
	private void setupUserToStartPlan() {
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;
		if (user.actionPlanStage < 0) {
			user.actionPlanStage = 2;
			actionPlanController.setActiveRow(user.actionPlanStage);
			try {
				model.saveUser(user);
			} catch (Exception e) {
				// A failed save is only logged, so the in-memory stage and active row stay changed
				// even if persisting fails.
				Log.e("AsthmaMD", "Error setting up user for action plan", e);
			}
			yellowAdapter.setActiveRow(actionPlanController.getActiveRow());
			yellowAdapter.reloadTable();
		}
	}

	@Override
	public void OnActiveRowChanged(int newActiveRow) {
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;

		// -2 starts the plan, -1 stops it, Integer.MAX_VALUE marks its end
		if (newActiveRow == -2) {
			setupUserToStartPlan();
		} else if (newActiveRow == -1) {
			actionPlanController.stopYellowPlan();
			yellowAdapter.resetCountdown();
			startAdapter.reloadTable();
		} else if(newActiveRow == Integer.MAX_VALUE){
			DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Continue to take medications as prescribed for your yellow zone.")).show();
		} else {
			if (user.actionPlanItems != null
					&& user.actionPlanItems.size() > newActiveRow) {
				actionPlanController.updateActiveRow(newActiveRow);
				MDActionPlanItem nextItem = user.actionPlanItems
						.get(newActiveRow);
				if (nextItem.itemType == ActionPlanItemType.WAIT) {
					nextItem.startedAt = new Date();
				} else if (nextItem.itemType == ActionPlanItemType.CHECK) {
					TabHostActivity activity = ((TabHostActivity) getActivity());
					// getActivity() can be null if the callback arrives after detach, so the check
					// keeps the CHECK step from crashing here.
					if (activity != null) {
						activity.showFragmentAnimated(new ActionPlanEnterDataFragment());
					}
				}
			}
		}
		try {
			model.saveUser(user);
		} catch (Exception e) {
			Log.e("AsthmaMD", "Error saving action plan active row", e);
		}
	}

	/**
	 * Telephony counts as enabled only when a telephony service exists and the SIM state is READY;
	 * any other SIM state disables both call buttons.
	 */
	private boolean isTelephonyEnabled() {
		TelephonyManager tm = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY)
			return true;
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Uses replace rather than add, so repeated calls while in landscape leave a single
		// landscape fragment in the frame.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.action_plan_content_landscape, actionPlanLandscape);
			ft.commit();
		}
	}

	/**
	 * Removes the fragment only when the frame has children, so pausing in portrait issues no
	 * transaction. removeAllViews then clears any views left in the frame.
	 */
	private void removeLadscapeFragment() {
		if (landscapeFrame.getChildCount() != 0) {
			getFragmentManager().beginTransaction().remove(actionPlanLandscape)
					.commit();
			landscapeFrame.removeAllViews();
		}
	}

	@Override
	protected void updateTopPanel() {
		navigationBarController.setHomeAsUpEnable(false);

		if (MDModel.getInstance(getActivity()).user != null)
			navigationBarController.setToolbarTitle(Lang
					.localizedStringForKey(MDModel
							.getInstance(getActivity()).user.getFirstName()
							+ " "
							+ MDModel.getInstance(getActivity()).user
									.getLastName()));
		navigationBarController.setUserIcon();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			navigationBarController.hideToolbar();
			((TabHostActivity) getActivity()).hideTabs();
		} else {
			navigationBarController.showToolbar();
			((TabHostActivity) getActivity()).showTabs();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
