/*
 * Runs the diary screen: a row of period filter buttons, a nested chart fragment and a list of day
 * records, all fed from MDModel.recordsByDate. onStart adds a new RecordsChartFragment, wires the
 * buttons and reselects the last filter, and onResume then calls reloadData. reloadData builds the
 * lists on an AsyncTask and, back on the main thread, sets the list adapter and hands the chart a
 * data source before telling it to redraw. The filter lives in a static field, so it outlives any
 * one fragment instance, and the buttons' selected state is what recordsByDateFiltered reads to
 * choose the time window. onStop removes the chart fragment that onStart added.
 */
package com.dorrirel.AsthmaMD.ui.tabs.diary_chart;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.ui.ChangeUserFragment;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.adapters.DiaryRecordsAdapter;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.ui.fragments.SendReportFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.EditRecordDelegate;
import com.dorrirel.AsthmaMD.ui.interfaces.IChartDataSource;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

public class DiaryChartFragment extends AsthmamdFragment implements View.OnClickListener {

	/**
	 * Filter codes stored in lastSelectedFilter and passed to the chart in notifyDataChanged; 0
	 * means no filter has been chosen yet.
	 */
	public static final int WEEK_FILTER = 1;
	public static final int MONTH_FILTER = 2;
	public static final int THREE_MONTH_FILTER = 3;
	public static final int ALL_FILTER = 4;
	/**
	 * Key in the activity's private preferences recording that the rotate-device hint has been
	 * shown once.
	 */
	private static final String ROTATE_DIALOG_SHOWED = "diary_rotate_dialog_showed";
	private static final String LAST_SELECTED_FILTER = "LAST_SELECTED_FILTER";

	/**
	 * Static, so the choice carries over to later instances; its default 0 makes onStart pick the
	 * week filter.
	 */
	private static int lastSelectedFilter;

	private INavigationBarController navigationBarController;
	private IFragmentShower fragmentShower;

	private ViewGroup rootLayout;

	private Button weekBtn;
	private Button monthBtn;
	private Button allBtn;
	private Button threeMonthBtn;

	/**
	 * Only the most recently started reload; onPause checks it to cancel a running one.
	 */
	private AsyncTask<Void, Void, Void> reloadTask;
	/**
	 * A new one is added in each onStart and removed again in onStop.
	 */
	private RecordsChartFragment chartFragment;
	private ListView recordsListView;

	/**
	 * Set true in onResume and cleared after the first completed reload, so only the first reload
	 * after resuming asks the chart to recreate its data, while filter changes just refresh it.
	 */
	private boolean needRecreateDataInChart;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// Both casts require the host activity to implement these interfaces, otherwise attaching
		// throws ClassCastException.
		fragmentShower = (IFragmentShower) activity;
		navigationBarController = (INavigationBarController) activity;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		rootLayout = (ViewGroup) inflater.inflate( R.layout.diary_fragment, container, false );
		return rootLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new chart fragment is needed on every start because onStop removes the previous one.
		chartFragment = new RecordsChartFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add( R.id.chart, chartFragment );
		ft.commit();
		FlurryAgent.logEvent( "DIARY_CHART_SCREEN" );

		// Load rotate device view
		if ( !getActivity().getPreferences( Activity.MODE_PRIVATE ).getBoolean( ROTATE_DIALOG_SHOWED, false ) ) {
			rootLayout.findViewById( R.id.rotateView ).setVisibility( View.VISIBLE );
			getActivity().getPreferences( Activity.MODE_PRIVATE ).edit().putBoolean( ROTATE_DIALOG_SHOWED, true ).commit();
		}
		FlurryAgent.logEvent( "CHART_SCREEN" );
		TabHostActivity activity = (TabHostActivity) getActivity();
		if ( activity != null ) {
			activity.setEmptyStackCallback( null );
		}

		weekBtn = (Button) rootLayout.findViewById( R.id.weekBtn );
		weekBtn.setText( Lang.localizedStringForKey( "1 W" ) );
		weekBtn.setOnClickListener( this );

		monthBtn = (Button) rootLayout.findViewById( R.id.monthBtn );
		monthBtn.setText( Lang.localizedStringForKey( "1 M" ) );
		monthBtn.setOnClickListener( this );

		threeMonthBtn = (Button) rootLayout.findViewById( R.id.threeMonthBtn );
		threeMonthBtn.setText( Lang.localizedStringForKey( "3 M" ) );
		threeMonthBtn.setOnClickListener( this );

		allBtn = (Button) rootLayout.findViewById( R.id.allBtn );
		allBtn.setText( Lang.localizedStringForKey( "All" ) );
		allBtn.setOnClickListener( this );
		recordsListView = (ListView) rootLayout.findViewById( R.id.recordsListView );
		recordsListView.setDivider( null );

		// When the screen starts in a non-portrait orientation, the current configuration goes
		// through onConfigurationChanged, so it is handled like a later rotation.
		if ( getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ) {
			onConfigurationChanged( getResources().getConfiguration() );
		}

		// These calls only restore the button selection and the filter code; the data itself is
		// loaded in onResume.
		if ( lastSelectedFilter == 0 ) {
			weekButtonClicked();
		} else {
			switch ( lastSelectedFilter ) {
			case WEEK_FILTER:
				weekButtonClicked();
				break;
			case MONTH_FILTER:
				monthButtonClicked();
				break;
			case THREE_MONTH_FILTER:
				threeMonthButtonClicked();
				break;
			case ALL_FILTER:
				allButtonClicked();
				break;
			default:
				break;
			}
		}

		setHasOptionsMenu( true );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		inflater.inflate( R.menu.diary_chart, menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;
		// Send opens the report screen, home opens the change-user screen, and any other item goes
		// to the superclass.
		if ( item.getItemId() == R.id.action_send ) {
			startSendFragment();
			result = true;
		} else if ( item.getItemId() == android.R.id.home ) {
			( (TabHostActivity) getActivity() ).showChangeUserFragment( new ChangeUserFragment() );
			result = true;
		} else {
			result = super.onOptionsItemSelected( item );
		}
		return result;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Writes the current filter code into the saved state.
		outState.putInt( LAST_SELECTED_FILTER, lastSelectedFilter );
	}

	@Override
	public void onResume() {
		super.onResume();
		// In landscape the record list is hidden.
		if ( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			recordsListView.setVisibility( View.GONE );
		} else {
			recordsListView.setVisibility( View.VISIBLE );
		}
		updateTopPanel();
		// The next reload asks the chart to recreate its data rather than just refresh it.
		needRecreateDataInChart = true;
		reloadData();
	}

	@Override
	public void onPause() {
		super.onPause();

		// cancel reload task
		if ( reloadTask != null && reloadTask.getStatus() == AsyncTask.Status.RUNNING ) {
			reloadTask.cancel( true );
			fragmentShower.hideLoadingScreen();
		}
	}

	@Override
	public void onClick( View v ) {
		// A click on the button that is already selected is ignored, so the same data is not
		// reloaded again.
		switch ( v.getId() ) {
		case R.id.weekBtn:
			if ( !weekBtn.isSelected() ) {
				weekButtonClicked();
				reloadData();
			}
			break;
		case R.id.monthBtn:
			if ( !monthBtn.isSelected() ) {
				monthButtonClicked();
				reloadData();
			}
			break;
		case R.id.threeMonthBtn:
			if ( !threeMonthBtn.isSelected() ) {
				threeMonthButtonClicked();
				reloadData();
			}
			break;

		case R.id.allBtn:
			if ( !allBtn.isSelected() ) {
				allButtonClicked();
				reloadData();
			}
			break;
		}
	}

	private void startSendFragment() {
		( (TabHostActivity) getActivity() ).showFragmentAnimated( new SendReportFragment() );
	}

	/**
	 * Each of these four methods stores its filter code and leaves exactly one button selected,
	 * which is the state recordsByDateFiltered checks.
	 */
	private void weekButtonClicked() {
		lastSelectedFilter = WEEK_FILTER;
		resetSelectionButtons();
		weekBtn.setSelected( true );
	}

	private void monthButtonClicked() {
		lastSelectedFilter = MONTH_FILTER;
		resetSelectionButtons();
		monthBtn.setSelected( true );
	}

	private void threeMonthButtonClicked() {
		lastSelectedFilter = THREE_MONTH_FILTER;
		resetSelectionButtons();
		threeMonthBtn.setSelected( true );
	}

	private void allButtonClicked() {
		lastSelectedFilter = ALL_FILTER;
		resetSelectionButtons();
		allBtn.setSelected( true );
	}

	public void resetSelectionButtons() {
		weekBtn.setSelected( false );
		monthBtn.setSelected( false );
		threeMonthBtn.setSelected( false );
		allBtn.setSelected( false );
	}

	@Override
	public void reloadData() {
		// onPreExecute shows the loading screen, doInBackground builds the lists, and
		// onPostExecute applies them to the list and the chart.
		reloadTask = new AsyncTask< Void, Void, Void >() {

			public List< List< MDRecord > > allData, chartData, showedRecords;
			public DiaryRecordsAdapter listViewAdapter;

			@Override
			protected void onPreExecute() {
				fragmentShower.showLoadingScreen();
			}

			@Override
			protected Void doInBackground( Void... params ) {
				// The filtered day lists feed the list adapter, and chartData refers to the same
				// list.
				showedRecords = recordsByDateFiltered();
				listViewAdapter = new DiaryRecordsAdapter( getActivity(), R.layout.diary_day_records_layout, showedRecords, new EditRecordDelegate() {

					@Override
					public void editRecord( MDRecord record ) {
						fragmentShower.showEnterDataFragment( record );
					}
				} );
				chartData = showedRecords;
				// allData ignores the time filter and gives the chart every day that has visible
				// records.
				allData = recordByDate();
				return null;
			}

			@Override
			protected void onPostExecute( Void aVoid ) {
				super.onPostExecute( aVoid );
				// A cancelled task leaves the list and the chart unchanged.
				if ( !isCancelled() ) {
					recordsListView.setAdapter( listViewAdapter );
					chartFragment.setDataSource( new IChartDataSource() {

						@Override
						public List< List< MDRecord > > getChartDataForRenderer() {
							return chartData;
						}

						@Override
						public List< List< MDRecord > > getAllDataForRenderer() {
							return allData;
						}
					} );
					chartFragment.notifyDataChanged( lastSelectedFilter, needRecreateDataInChart );
					// After this first completed reload, later reloads such as filter changes only
					// refresh the chart.
					needRecreateDataInChart = false;
					fragmentShower.hideLoadingScreen();
				}
			}
		};
		reloadTask.execute();
	}

	/**
	 * Walks model.recordsByDate from last to first, so the result is in the reverse order of the
	 * model's list. It drops medication-only and deleted records and leaves out days that end up
	 * empty; a null model list gives an empty result. Example: [[a],[b deleted],[c]] becomes
	 * [[c],[a]].
	 */
	public List< List< MDRecord > > recordByDate() {
		MDModel model = MDModel.getInstance( AppClass.applicationContext );
		final List< List< MDRecord > > recordsByDate = model.recordsByDate;
		List< List< MDRecord > > reverseArray;
		if ( recordsByDate == null ) {
			reverseArray = new ArrayList< List< MDRecord > >();
		} else {
			reverseArray = new ArrayList< List< MDRecord > >( recordsByDate.size() );
			// Reversing array
			for ( int index = recordsByDate.size() - 1; index >= 0; index-- ) {
				List< MDRecord > recordsArray = recordsByDate.get( index );
				// Copy non medication, not deleted records
				recordsArray = filterNonMedicationAndNotDeletedRecords( recordsArray );

				if ( recordsArray.size() > 0 ) {
					reverseArray.add( recordsArray );
				}

			}
		}

		return reverseArray;
	}

	public List< List< MDRecord > > recordsByDateFiltered() {
		MDModel model = MDModel.getInstance( AppClass.applicationContext );
		final List< List< MDRecord > > recordsByDate = model.recordsByDate;
		List< List< MDRecord > > reverseArray;
		// With All selected this matches recordByDate. Otherwise each day is kept only if it falls
		// inside the week, month or three-month window, and a null model list gives an empty
		// result.
		if ( allBtn.isSelected() && recordsByDate != null ) {
			reverseArray = new ArrayList< List< MDRecord > >( recordsByDate.size() );
			// Reversing array
			for ( int index = recordsByDate.size() - 1; index >= 0; index-- ) {
				List< MDRecord > recordsArray = recordsByDate.get( index );
				// Copy non medication, not deleted records
				recordsArray = filterNonMedicationAndNotDeletedRecords( recordsArray );
				if ( recordsArray.size() > 0 ) {
					reverseArray.add( recordsArray );
				}

			}
		} else {
			List< List< MDRecord > > resultingArr = new ArrayList< List< MDRecord > >();
			if ( recordsByDate == null ) {
				reverseArray = new ArrayList< List< MDRecord > >();
			} else {
				// Reversing array
				for ( int index = recordsByDate.size() - 1; index >= 0; index-- ) {
					List< MDRecord > arr = recordsByDate.get( index );

					// The day's first record decides whether the whole day falls in the window;
					// every day list must hold at least one record, since get(0) throws on an
					// empty list.
					MDRecord r = arr.get( 0 );
					// Elapsed time in seconds. A record dated in the future gives a negative
					// value, which passes every window.
					long sinceNow = getRecordTimeSinceNowInMillisecs( r ) / 1000;

					// Example: a record 5 days old gives 432000 s, which is at most 604800, so it
					// is kept for the week. Month uses 31 days (2678400 s) and the remaining case
					// uses 93 days (8035200 s).
					if ( weekBtn.isSelected() ) {
						// one week = 604800 sec
						if ( sinceNow <= ( 60 * 60 * 24 * 7 ) ) {
							List< MDRecord > recordsArray = filterNonMedicationAndNotDeletedRecords( arr );
							if ( recordsArray.size() > 0 ) {
								resultingArr.add( recordsArray );
							}
						}
					} else if ( monthBtn.isSelected() ) {
						// one month = 2678400 sec
						if ( sinceNow <= ( 60 * 60 * 24 * 31 ) ) {
							List< MDRecord > recordsArray = filterNonMedicationAndNotDeletedRecords( arr );
							if ( recordsArray.size() > 0 ) {
								resultingArr.add( recordsArray );
							}
						}
					} else {
						// three month = 8035200 sec
						if ( sinceNow <= ( 60 * 60 * 24 * 31 * 3 ) ) {
							List< MDRecord > recordsArray = filterNonMedicationAndNotDeletedRecords( arr );
							if ( recordsArray.size() > 0 ) {
								resultingArr.add( recordsArray );
							}
						}
					}
				}
				reverseArray = resultingArr;
			}
		}
		return reverseArray;
	}

	@Override
	public void onStop() {
		// Removing the chart here pairs with the add in onStart, so fragments do not pile up.
		// commitAllowingStateLoss lets the commit go through even after the state has been saved.
		getFragmentManager().beginTransaction().remove( chartFragment ).commitAllowingStateLoss();
		super.onStop();
	}

	private long getRecordTimeSinceNowInMillisecs( MDRecord r ) {
		// r.date must not be null.
		long millisecond = r.date.getTime();
		return System.currentTimeMillis() - millisecond;
	}

	private boolean isMedicationRecord( MDRecord rec ) {
		// A record counts as medication-only when it has medications and none of peak flow, FEV1,
		// oximetry, symptoms, triggers or notes.
		return rec.isSetMedications( AppClass.applicationContext ) && !rec.isSetPeakflow() && !rec.isSetFev1() && !rec.isSetOximetry() && !rec.isSetSymptoms() && !rec.isSetTriggers()
				&& !rec.isSetNotes();
	}

	/**
	 * Builds a new list and leaves the input as it is. It keeps records that are neither
	 * medication-only nor deleted, in their original order.
	 */
	public List< MDRecord > filterNonMedicationAndNotDeletedRecords( final List< MDRecord > dateRecords ) {
		List< MDRecord > recordsArray = new ArrayList< MDRecord >();
		for ( MDRecord rec : dateRecords ) {
			if ( !isMedicationRecord( rec ) && !rec.deleted ) {
				recordsArray.add( rec );
			}
		}
		return recordsArray;
	}

	@Override
	protected void updateTopPanel() {
		navigationBarController.setHomeAsUpEnable( false );
		if ( MDModel.getInstance( getActivity() ).user != null ) {
			navigationBarController.setToolbarTitle( Lang.localizedStringForKey( MDModel.getInstance( getActivity() ).user.getFirstName() + " " + MDModel.getInstance( getActivity() ).user.getLastName() ) );
		}
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			navigationBarController.hideToolbar();
			( (TabHostActivity) getActivity() ).hideTabs();
		} else {
			navigationBarController.showToolbar();
			navigationBarController.setUserIcon();
			( (TabHostActivity) getActivity() ).showTabs();
		}
	}
}
