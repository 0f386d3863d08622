/*
 * Shows the diary screen's asthma records either as a day-grouped list (portrait) or as a chart
 * (landscape), filtered to the last week, month, three months or everything. onStart reads the
 * views, applies the orientation layout and restores the filter button selection. onResume then
 * rebinds the shared navigation bar buttons and calls reloadData. reloadData rebuilds the list
 * adapter and hands the chart fragment fresh data. The filter buttons' selected states are the
 * shared state that recordsByDateFiltered reads, so a selection must be set before any reload.
 * Records that carry only medications are dropped from both the list and the chart.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.ui.DiaryRecordsAdapter;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DiaryChartFragment extends AsthmamdFragment implements View.OnClickListener {
	
	// types
	
	public static interface EditRecordDelegate {
		/**
		 * Called by the list adapter with the record the user chose to edit; reloadData's
		 * implementation opens EnterDataFragment with that record as JSON.
		 */
		public void editRecord(MDRecord record);
	}
	
	// constants
	
	public static final int WEEK_FILTER = 1;
	/**
	 * Filter codes kept in lastSelectedFilter and passed to the chart; the value 0 means no filter
	 * has been chosen yet.
	 */
	public static final int MONTH_FILTER = 2;
	public static final int THREE_MONTH_FILTER = 3;
	public static final int ALL_FILTER = 4;
	
	private static final String LAST_SELECTED_FILTER = "LAST_SELECTED_FILTER";
	
	// state
	
	private ViewGroup rootLayout;
	private RecordsChartFragment chartFragment;

	/**
	 * True once the chart fragment has been put into the chart container in landscape; it is reset
	 * with each new chartFragment in onCreateView, so the next landscape pass adds the new
	 * instance.
	 */
	private boolean chartIflated; 
	/**
	 * Set in onResume so that only the first reload after resuming asks the chart to recreate its
	 * data; reloadData clears it afterwards.
	 */
	private boolean needRecreateDataInChart;
	
	private Button weekBtn;
	private Button monthBtn;
	private Button threeMonthBtn;
	private Button allBtn;
	
	private Button sendReportButton;
	private Button changeUserButton; /* it's a left nav bar button */
	
	private TabHost tabHost;
	
	private View navigationBar; /* for landscape orientation these elements should be hided */
	
	private List<List<MDRecord>> showedRecords;
	
	private ListView recordsListView;
	
	/**
	 * Static, so the chosen filter is shared by every instance and outlives this fragment within
	 * the process.
	 */
	private static int lastSelectedFilter = 0;
	
	private int selectedButtonId = -1;
	
	// life cycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and reused; on later calls it is detached from its old
		// parent first, because a view with a parent cannot be returned again.
		if(rootLayout == null) {
			rootLayout = (ViewGroup)inflater.inflate(R.layout.diary_fragment, container, false);
		} else if(rootLayout.getParent() != null) {
			((ViewGroup)rootLayout.getParent()).removeView(rootLayout);
		}
		
		chartFragment = new RecordsChartFragment();
		chartIflated = false;
		
		return rootLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.logEvent("CHART_SCREEN");
		
		TabHostActivity tabHostActivity = (TabHostActivity)getActivity();
		if(tabHostActivity != null) {
			tabHostActivity.setEmptyStackCallback(null);
		}
		
		
		weekBtn = (Button)rootLayout.findViewById(R.id.weekBtn);
		weekBtn.setText(Lang.localizedStringForKey("1 W"));
		weekBtn.setOnClickListener(this);
		monthBtn = (Button)rootLayout.findViewById(R.id.monthBtn);
		monthBtn.setText(Lang.localizedStringForKey("1 M"));
		monthBtn.setOnClickListener(this);
		threeMonthBtn = (Button)rootLayout.findViewById(R.id.threeMonthBtn);
		threeMonthBtn.setText(Lang.localizedStringForKey("3 M"));
		threeMonthBtn.setOnClickListener(this);
		allBtn = (Button)rootLayout.findViewById(R.id.allBtn);
		allBtn.setText(Lang.localizedStringForKey("All"));
		allBtn.setOnClickListener(this);
		
		
		// The tab host and navigation bar belong to the activity window, not to this fragment's
		// layout, so they are looked up from the decor view.
		tabHost = (TabHost)getActivity().getWindow().getDecorView().findViewById(android.R.id.tabhost);
		navigationBar = getActivity().getWindow().getDecorView().findViewById(R.id.navigationBar);
		
		// records list view
		recordsListView = (ListView)rootLayout.findViewById(R.id.recordsListView);
		recordsListView.setDivider(null);
		
		// A fragment started while already in landscape gets no configuration change callback, so
		// the landscape setup (including adding the chart) is run here directly.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			onConfigurationChanged(getResources().getConfiguration());
		}
		
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// hide elements
			hideServiceElements();
		} else {
			showServiceElements();
		}
		
		// Only the button selection and lastSelectedFilter are set here; the data itself is loaded
		// later by onResume, which reads these selected states.
		if(lastSelectedFilter == 0) {
			weekButtonClicked(weekBtn);
			selectedButtonId = weekBtn.getId();
		} else {
			switch (lastSelectedFilter) {
			case WEEK_FILTER:
				weekButtonClicked(weekBtn);
				selectedButtonId = weekBtn.getId();
				break;
			case MONTH_FILTER:
				monthButtonClicked(monthBtn);
				selectedButtonId = monthBtn.getId();
				break;
			case THREE_MONTH_FILTER:
				threeMonthButtonClicked(threeMonthBtn);
				selectedButtonId = threeMonthBtn.getId();
				break;
			case ALL_FILTER:
				allButtonClicked(allBtn);
				selectedButtonId = allBtn.getId();
				break;

			default:
				break;
			}
		}
		
		updateTabDrawable();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LAST_SELECTED_FILTER, lastSelectedFilter);
	}
	

	private void updateTabDrawable() {
	}
	
	private void hideServiceElements() {
		hideTabs();
		navigationBar.setVisibility(View.GONE);
		
	}
	
	private void showServiceElements() {
		showTabs();
		navigationBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// On the first landscape pass the chart fragment is added with commitAllowingStateLoss, so
		// the commit does not throw if state was already saved. Later passes only make its
		// existing view visible again.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hideServiceElements();
			
			if(!chartIflated) {

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.chart, chartFragment);
				ft.commitAllowingStateLoss();
				
				chartIflated = true;
			} else {
				if(chartFragment.getView() != null) {
					chartFragment.getView().setVisibility(View.VISIBLE);
				}
			}
			
			// In landscape only the chart is shown; in portrait the chart view is hidden and the
			// list is shown, so exactly one of them is visible.
			recordsListView.setVisibility(View.GONE);
		} else {
			showServiceElements();
			
			if(chartFragment.getView() != null) {
				chartFragment.getView().setVisibility(View.GONE);
			}
			
			recordsListView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideTabs() {
		// Assumes the tab widget has at least five children; getChildAt returns null for a missing
		// index and the call would then throw.
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(4).setVisibility(View.GONE);
	}
	
	private void showTabs() {
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(3).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(4).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateTopPanel();
		
		// Forces the chart to rebuild its data on every resume, since records may have been added
		// or edited on another screen.
		needRecreateDataInChart = true;
		reloadData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	
	// action listener
	
	@Override
	public void onClick(View v) {
		// sendReportButton is assigned in updateTopPanel, which onResume calls, so this comparison
		// relies on that having run before any click arrives.
		if(v.getId() == R.id.navigationButtonLeft) {
			((TabHostActivity)getActivity()).showFragmentAnimated(new ChangeUserFragment(), DiaryChartTabFragment.FRAGMENT_BACK_STACK_KEY);
		} else 	if(v.getId() == sendReportButton.getId()) {
			((TabHostActivity)getActivity()).showFragmentAnimated(new SendReportFragment(), DiaryChartTabFragment.FRAGMENT_BACK_STACK_KEY);
		} else {
			switch (v.getId()) {
			case R.id.weekBtn:
				// Clicking the filter that is already selected does nothing, which avoids a
				// redundant reload.
				if(!weekBtn.isSelected()) {
					weekButtonClicked(v);
					reloadData();
					selectedButtonId = v.getId();
				}
				break;
			case R.id.monthBtn:
				if(!monthBtn.isSelected()) {
					monthButtonClicked(v);
					reloadData();
					selectedButtonId = v.getId();
				}
				break;
			case R.id.threeMonthBtn:
				if(!threeMonthBtn.isSelected()) {
					threeMonthButtonClicked(v);
					reloadData();
					selectedButtonId = v.getId();
				}
				break;
			case R.id.allBtn:
				if(!allBtn.isSelected()) {
					allButtonClicked(v);
					reloadData();
					selectedButtonId = v.getId();
				}
				break;

			default:
				break;
			}
		}
	}
	
	
	private void weekButtonClicked(View v) {
		lastSelectedFilter = WEEK_FILTER;
		resetSelectionButtons();
		weekBtn.setSelected(true);
	}
	
	private void monthButtonClicked(View v) {
		lastSelectedFilter = MONTH_FILTER;
		resetSelectionButtons();
		monthBtn.setSelected(true);
	}
	
	private void threeMonthButtonClicked(View v) {
		lastSelectedFilter = THREE_MONTH_FILTER;
		resetSelectionButtons();
		threeMonthBtn.setSelected(true);
	}
	
	private void allButtonClicked(View v) {
		lastSelectedFilter = ALL_FILTER;
		resetSelectionButtons();
		allBtn.setSelected(true);
	}
	
	public void resetSelectionButtons() {
		weekBtn.setSelected(false);
		monthBtn.setSelected(false);
		threeMonthBtn.setSelected(false);
		allBtn.setSelected(false);
	}
	
	
	// data
	
	@Override
	public void reloadData() {
		// Rebuilds the list adapter on every call instead of updating the old one. The list and
		// the chart both receive the result of the current filter.
		showedRecords = recordsByDateFiltered();
		
		ArrayAdapter<List<MDRecord>> listViewAdapter = new DiaryRecordsAdapter(getActivity(), R.layout.diary_day_records_layout, showedRecords,  new EditRecordDelegate() {
			
			@Override
			public void editRecord(MDRecord record) {
				EnterDataFragment enterDataFragment = new EnterDataFragment();
				
				Bundle bundle = new Bundle();
				
				try {
					// If the record cannot be serialized, the stack trace is printed and no editor
					// is opened.
					bundle.putString(EnterDataFragment.BUNDLE_EDITED_RECORD, MDRecord.JSONStringFromRecord(record));
					enterDataFragment.setArguments(bundle);
					
					if(DiaryChartFragment.this.getActivity() != null) {
						((TabHostActivity)DiaryChartFragment.this.getActivity()).showFragmentAnimated(enterDataFragment, DiaryChartTabFragment.FRAGMENT_BACK_STACK_KEY);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		recordsListView.setAdapter(listViewAdapter);
	
		// The data source captures these lists as they are at this reload; the chart sees new data
		// only after the next reloadData.
		final List<List<MDRecord>> chartData = showedRecords;
		final List<List<MDRecord>> allData = recordByDate();
		chartFragment.setDataSource(new RecordsChartFragment.IChartDataSource() {
			
			@Override
			public List<List<MDRecord>> getChartDataForRenderer() {
				return chartData;
			}
			
			@Override
			public List<List<MDRecord>> getAllDataForRenderer() {
				return allData;
			}
		});
		
		
		// Passes the filter code (1 to 4) so the chart can match its range; the recreate flag is
		// true only on the first reload after onResume.
		chartFragment.notifyDataChanged(lastSelectedFilter, needRecreateDataInChart);
		needRecreateDataInChart = false;
	}
	
	public List<List<MDRecord>> recordByDate() {
		MDModel mdModel = MDModel.getInstance(AppClass.applicationContext);
		
		final List<List<MDRecord>> recordsByDate = mdModel.recordsByDate;
		final List<List<MDRecord>> reverseArray = new ArrayList<List<MDRecord>>(recordsByDate.size());
		// Walks the model's day groups from last to first, so the result is in the reverse of the
		// model's order. Groups that become empty after filtering are skipped.
		for (int i = recordsByDate.size() - 1; i >= 0; i--) {
			List<MDRecord> recordsArray = recordsByDate.get(i);
			recordsArray = filterNonMedicationRecords(recordsArray);
			if(recordsArray.size() > 0) {
				reverseArray.add(recordsArray);
			}
		}
		
		return reverseArray;
	}
	
	public List<List<MDRecord>> recordsByDateFiltered() {
		MDModel mdModel = MDModel.getInstance(AppClass.applicationContext);
		
		final List<List<MDRecord>> recordsByDate = mdModel.recordsByDate;
		final List<List<MDRecord>> reverseArray;
		// With All selected every non-empty group is kept. Otherwise the range is chosen by
		// whichever of week or month is selected, and three months is the fallback when neither
		// is.
		if(allBtn.isSelected()) {
			reverseArray = new ArrayList<List<MDRecord>>(recordsByDate.size());
			for (int i = recordsByDate.size() - 1; i >= 0; i--) {
				List<MDRecord> recordsArray = recordsByDate.get(i);
				recordsArray = filterNonMedicationRecords(recordsArray);
				if(recordsArray.size() > 0) {
					reverseArray.add(recordsArray);
				}
			}
		} else {
			final List<List<MDRecord>> resultingArr = new ArrayList<List<MDRecord>>();
			for (int index = recordsByDate.size() - 1; index >= 0 ; index--) {
				final List<MDRecord> arr = recordsByDate.get(index);
				
				// Each day group is dated by its first record, so every group must hold at least
				// one record.
				MDRecord r = arr.get(0); 
				long secondsSinceNow = getRecordTimeSinceNowInMillisecs(r) / 1000L;
				// Limits are 7, 31 and 93 days in seconds (86400 per day). For example, a group
				// from 8 days ago gives 691200 s: above 604800, so it is left out of the week, but
				// under 2678400, so it is kept for the month.
				if(weekBtn.isSelected()) {
					// 7 days
					if(secondsSinceNow <= 604800L) {
						List<MDRecord> recordsArray = filterNonMedicationRecords(arr);
						if(recordsArray.size() > 0) {
							resultingArr.add(recordsArray);
						}
					}
				} else if(monthBtn.isSelected()) {
					// 31 days
					if(secondsSinceNow <= 2678400L) {
						List<MDRecord> recordsArray = filterNonMedicationRecords(arr);
						if(recordsArray.size() > 0) {
							resultingArr.add(recordsArray);
						}
					}
				} else {
					// 93 days
					if(secondsSinceNow <= 8035200L) {
						List<MDRecord> recordsArray = filterNonMedicationRecords(arr);
						if(recordsArray.size() > 0) {
							resultingArr.add(recordsArray);
						}
					}
				}
			}
			
			reverseArray = resultingArr;
		}
		
		return reverseArray;
	}
	
	private long getRecordTimeSinceNowInMillisecs(MDRecord r) {
		// The result is positive for past records and negative for future-dated ones, and negative
		// values always pass the range checks.
		long recordDateInMillisecs = r.date.getTime();
		long nowInMillisecs = System.currentTimeMillis();
		return nowInMillisecs - recordDateInMillisecs;
	}
	
	private boolean isMedicationRecord(MDRecord rec) {
		// True only when medications are set and none of peak flow, FEV1, oximetry, symptoms,
		// triggers or notes is set; a record with medications plus any other value counts as
		// non-medication.
		return rec.isSetMedications(AppClass.applicationContext) && !rec.isSetPeakflow() && !rec.isSetFev1() &&
				!rec.isSetOximetry() && !rec.isSetSymptoms() && !rec.isSetTriggers() && !rec.isSetNotes();
	}
	
	public List<MDRecord> filterNonMedicationRecords(List<MDRecord> dateRecords) {
		// Returns a new list and leaves the model's day group unchanged; it is empty if every
		// record was medication-only.
		List<MDRecord> recordsArray = new ArrayList<MDRecord>();
		for(MDRecord rec : dateRecords) {
			if(!isMedicationRecord(rec)) {
				recordsArray.add(rec);
			}
		}
		
		return recordsArray;
	}
	
	
	@Override
	protected void updateTopPanel() {
		if(getActivity() != null && getActivity() instanceof com.dorrirel.AsthmaMD.ui.TabHostActivity) {
			com.dorrirel.AsthmaMD.ui.TabHostActivity tabHostActivity = (com.dorrirel.AsthmaMD.ui.TabHostActivity)getActivity();
			
			// The navigation bar buttons belong to the activity and are shared with other screens,
			// so each resume restyles them, relabels them and points their click listener back at
			// this fragment.
			changeUserButton = tabHostActivity.leftNavBarButton;
			tabHostActivity.setSecondaryButtonStyleForButton(changeUserButton);
			changeUserButton.setText(Lang.localizedStringForKey("Change user"));
			changeUserButton.setOnClickListener(this);
			
			sendReportButton = tabHostActivity.rightNavBarButton;
			tabHostActivity.setPrimaryStyleForButton(sendReportButton);
			sendReportButton.setEnabled(true);
			sendReportButton.setText(Lang.localizedStringForKey("Send Report"));
			sendReportButton.setOnClickListener(this);
			tabHostActivity.updateUsername();
			
		}
	}
}
