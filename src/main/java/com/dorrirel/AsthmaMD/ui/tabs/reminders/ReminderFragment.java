/*
 * Shows a user's medication reminders as a list in portrait and a two-week adherence chart in
 * landscape, choosing by whether the screen is taller than it is wide. On each start it works out
 * daily adherence for last week and the current week from the model's recent records. It then
 * rebuilds the reminder list from the user's medications, draws fourteen day clocks plus an
 * overall and an ideal clock, and sets up the toolbar. The loaded medication list is kept in a
 * field, so that on pause the user is saved and notifications are rescheduled from it.
 */
package com.dorrirel.AsthmaMD.ui.tabs.reminders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.enums.MedicationType;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.ui.ChangeUserFragment;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReminderFragment extends AsthmamdFragment{

    /**
     * Key in the activity's private preferences; once it is set, onCreateView never shows the
     * rotate hint again for that activity.
     */
    private static final String ROTATE_DIALOG_SHOWED = "remainder_rotate_dialog_showed";
	private ListView listView;
	private ViewGroup adherenceLayout;
	private ViewGroup rootLayout;

    private INavigationBarController navigationBarController;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // INavigationBarController; updateTopPanel relies on this reference.
        navigationBarController = (INavigationBarController) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clearBackStack();
    }

    /**
     * Pops inclusively up to the first entry, which empties the whole back stack so this fragment
     * starts on a clean stack; when the stack is already empty nothing happens.
     */
    private void clearBackStack() {
        FragmentManager fm = getFragmentManager();
        if(fm.getBackStackEntryCount() > 0){
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Set by reloadMedications. The same list backs the adapter and is handed to the notification
     * setup in onPause, so it is null until onStart has run.
     */
    List<MDMedication> showedMeds;

    @Override
    public void onPause() {
        super.onPause();
        // Saving keeps the edits made through the reminder rows. A failed save is only printed,
        // and notifications are still scheduled afterwards.
        MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
        try {
            MDModel.getInstance(AppClass.applicationContext).saveUser(user);
        } catch (APIException e) {
            e.printStackTrace();  
        }
        ReminderHelper.setupNotifications(AppClass.applicationContext, showedMeds, user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (ViewGroup) inflater.inflate(R.layout.reminder_table_fragment, container, false);
        setHasOptionsMenu(true);

        // Shows the rotate hint only the first time the view is created. The flag is written at
        // once with commit, which writes synchronously, so later views skip the hint.
        if (!getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(ROTATE_DIALOG_SHOWED,false)) {
            rootLayout.findViewById(R.id.rotateView).setVisibility(View.VISIBLE);
            getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(ROTATE_DIALOG_SHOWED, true).commit();
        }
        return rootLayout;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	FlurryAgent.logEvent("REMINDER_SCREEN");

        PreferencesManager.getInstance(AppClass.applicationContext).setNeedLoadRemindersAfterReboot(true);
    	adherenceLayout = (ViewGroup)rootLayout.findViewById(R.id.adheranceLayout);
        listView = (ListView) rootLayout.findViewById(R.id.reminderListView);

        // Portrait, with height strictly greater than width, shows the reminder list. Landscape or
        // a square screen shows the adherence chart instead; updateTopPanel uses the same test for
        // the toolbar and tabs.
        if(getResources().getDisplayMetrics().heightPixels > getResources().getDisplayMetrics().widthPixels) {
            listView.setVisibility(View.VISIBLE);
            adherenceLayout.setVisibility(View.GONE);
        }else {
            listView.setVisibility(View.GONE);
            adherenceLayout.setVisibility(View.VISIBLE);
        }

        // loadWeekRecords must run before setupAdherenceView, which reads the two adherence lists
        // it fills. reloadData also sets showedMeds, which onPause needs.
        loadWeekRecords();

        reloadData();

        setupAdherenceView();

        updateTopPanel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {

            // The home button opens the user switcher instead of navigating up, and the event is
            // marked as handled.
            case android.R.id.home: {
                ((TabHostActivity)getActivity()).showChangeUserFragment(new ChangeUserFragment());
                result = true;
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    /**
     * Rebuilds both rows of seven day clocks from scratch on each call, then the overall and ideal
     * clocks. Progress is measured out of 360, so a value of 0.5 gives 180. Colours: below 0.30
     * red, below 0.60 yellow, otherwise green, so exactly 0.30 shows yellow.
     */
    @SuppressLint("InflateParams")
	private void setupAdherenceView(){

        ((TextView)adherenceLayout.findViewById(R.id.currentWeekTV)).setText(Lang.localizedStringForKey("Current Week"));
        ((TextView)adherenceLayout.findViewById(R.id.previousWeekTV)).setText(Lang.localizedStringForKey("Previous Week"));

    	 ViewGroup currentClocks = (ViewGroup) adherenceLayout.findViewById(R.id.currentWeekClocksLayout);
    	 ViewGroup previousClocks = (ViewGroup) adherenceLayout.findViewById(R.id.previousWeekClocksLayout);
    	 currentClocks.removeAllViews();
    	 previousClocks.removeAllViews();
    	 DateFormatSymbols symbols = new DateFormatSymbols();
         // getShortWeekdays is indexed by the Calendar day constants, which start at SUNDAY = 1
         // with index 0 unused. So dayNames[i + 1] labels column 0 as Sunday, matching the Sunday
         // week start from startDateWeeksBefore.
         String[] dayNames = symbols.getShortWeekdays();
    	 LayoutInflater layoutInflater
         = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	// Sum of every available day value across both weeks; it is later divided by their count
    	// to give the overall average.
    	float totals = 0;

         for(int i=0; i<7; i++){
        	 ViewGroup clockWidget = (ViewGroup) layoutInflater.inflate(R.layout.item_clock_layout, null);
        	 // Tags 1000 to 1006 mark the current-week clocks and 2000 to 2006 the previous-week
        	 // clocks.
        	 clockWidget.setTag(i+1000);
        	 ProgressBar clockProgress = (ProgressBar)clockWidget.findViewById(R.id.clock_progress);
        	 TextView dayLabel = (TextView)clockWidget.findViewById(R.id.dayLabel);
        	 dayLabel.setText(dayNames[i+1]);
        	 
        	 clockProgress.setMax(360);
        	 clockProgress.setSecondaryProgress(360);
        	 clockProgress.setProgress(360);
        	 // Days of the current week that have no value yet, because they come after today,
        	 // stay as a full gray ring.
        	 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_gray));

        	 if(i < currentWeekAdherence.size()){
        		 float val = currentWeekAdherence.get(i);
        		 totals+=val;
        		 clockProgress.setProgress((int)(360*val));
        		 if(val<0.30){
        			 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_red));
        		 }else if(val<0.60){
        			 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_yellow));
        		 } else {
        			 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_green));
        		 }
        	 }

        	 currentClocks.addView(clockWidget);
        	 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)clockWidget.getLayoutParams();
        	 params.weight = 1;
        	 // Zero width with weight 1 makes the seven clocks share the row equally. The cast
        	 // needs the clock rows to be LinearLayouts, whose default params addView has just
        	 // assigned, since the widget was inflated without a parent.
        	 params.width = 0;
        	 clockWidget.setLayoutParams(params);
         }

         for(int i=0; i<7; i++){
        	 ViewGroup clockWidget = (ViewGroup) layoutInflater.inflate(R.layout.item_clock_layout, null);
        	 clockWidget.setTag(i+2000);
        	 ProgressBar clockProgress = (ProgressBar)clockWidget.findViewById(R.id.clock_progress);
        	 TextView dayLabel = (TextView)clockWidget.findViewById(R.id.dayLabel);
        	 dayLabel.setText(dayNames[i+1]);
        	 
        	 clockProgress.setMax(360);
        	 clockProgress.setSecondaryProgress(360);
        	 // Previous-week clocks start red rather than gray; after loadWeekRecords that week
        	 // always has seven values, so each one is then coloured from its value.
        	 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_red));

        	 if(i < previousWeekAdherence.size()){
        		 float val = previousWeekAdherence.get(i);
        		 totals+=val;
        		 clockProgress.setProgress((int)(360*val));
        		 if(val<0.30){
        			 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_red));
        		 }else if(val<0.60){
        			 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_yellow));
        		 } else {
        			 setupClockProgressColor(clockProgress, getResources().getDrawable(R.drawable.circular_progress_bar_green));
        		 }
        	 }
        	 
        	 previousClocks.addView(clockWidget);
        	 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)clockWidget.getLayoutParams();
        	 params.weight = 1;
        	 params.width = 0;
        	 clockWidget.setLayoutParams(params);
         }

         // Averages over the number of day values actually present. Example: seven previous days
         // at 1.0 plus three current days at 0.5 give 8.5 / 10 = 0.85, so progress is 306 and the
         // clock is green.
         if (previousWeekAdherence.size() > 0 || currentWeekAdherence.size() > 0)
        	 totals /= (previousWeekAdherence.size() + currentWeekAdherence.size());

         ((TextView)adherenceLayout.findViewById(R.id.overallAdherenceTV)).setText(Lang.localizedStringForKey("Overall Adherence"));
         ProgressBar overallAdherance = (ProgressBar)adherenceLayout.findViewById(R.id.overallClockProgress);
         overallAdherance.setMax(360);
         overallAdherance.setProgress((int)(360*totals));
         overallAdherance.setSecondaryProgress(360);
         if(totals<0.30){
             setupClockProgressColor(overallAdherance, getResources().getDrawable(R.drawable.circular_progress_bar_red_big));
        }else if(totals<0.60){
            setupClockProgressColor(overallAdherance, getResources().getDrawable(R.drawable.circular_progress_bar_yellow_big));
        }else{
            setupClockProgressColor(overallAdherance, getResources().getDrawable(R.drawable.circular_progress_bar_green_big));
        }

        ((TextView)adherenceLayout.findViewById(R.id.idealAdherenceTV)).setText(Lang.localizedStringForKey("Ideal Adherence"));
        ProgressBar idealAdherance = (ProgressBar)adherenceLayout.findViewById(R.id.idealClockProgress);
        idealAdherance.setMax(360);
        // The ideal clock is fixed at 270 of 360, three quarters full.
        idealAdherance.setProgress(360-90);
        idealAdherance.setSecondaryProgress(360);
        setupClockProgressColor(idealAdherance, getResources().getDrawable(R.drawable.circular_progress_bar_green_big));

    }
    
    private void setupClockProgressColor(ProgressBar clockProgress, Drawable drawable){
    	clockProgress.setProgressDrawable(drawable);
    }

    @Override
    protected void updateTopPanel(){

        navigationBarController.setUserIcon();
        navigationBarController.setHomeAsUpEnable(false);
        if(MDModel.getInstance(getActivity()).user!=null){
            navigationBarController.setToolbarTitle(Lang.localizedStringForKey(MDModel.getInstance(getActivity()).user.getFirstName() + " " +MDModel.getInstance(getActivity()).user.getLastName()));
        }

        if (getResources().getDisplayMetrics().heightPixels > getResources().getDisplayMetrics().widthPixels) {
            navigationBarController.showToolbar();
            ((TabHostActivity)(getActivity())).showTabs();
        } else {
            navigationBarController.hideToolbar();
            ((TabHostActivity)(getActivity())).hideTabs();
        }
    }

	/**
	 * Fills previousWeekAdherence with seven daily values starting at last week's Sunday midnight,
	 * and currentWeekAdherence with one value per day of this week up to and including today.
	 * Example: on a Wednesday the loop stops at Thursday, so the current week holds four values,
	 * Sunday to Wednesday.
	 */
	private void loadWeekRecords(){
		ArrayList<List<MDRecord>> records = recordsByDateFiltered();
		
		Date startDate = startDateWeeksBefore(1);
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		// Midnight start, so each day below runs from one midnight to the next.
		cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    startDate = cal.getTime();
	    
	    ArrayList<Float> recordsThisWeek = new ArrayList<Float>();
	    ArrayList<Float> recordsLastWeek = new ArrayList<Float>();
		
		for (int i = 0; i < 14; i++) {
			cal.setTime(startDate);
			cal.add(Calendar.DAY_OF_MONTH, i);
			Date d1 = cal.getTime();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			Date d2 = cal.getTime();
			// Stops at the first day whose start is later than now, so future days get no entry
			// rather than a zero.
			if (d1.after(new Date()))
				break;
			MDRecord lastRecord = null;
			for (List<MDRecord> dr: records){
				for(MDRecord r:dr){
					// The start bound is inclusive and the end bound exclusive, so a record stamped
					// exactly at a day's midnight counts for that day. The last match in iteration
					// order is kept.
					if(!r.date.before(d1) && r.date.before(d2)){
						// A record stamped exactly at midnight is kept only while nothing else has
						// matched; any later match in the same day replaces it.
						if (lastRecord == null || r.date.after(d1)) {
							lastRecord = r;
						}
					}
				}
			}

		    // A day with no record scores 0.
		    float adherance = 0;
		    if (lastRecord != null) {
				int freqSum = 0;
				int dosesTakenSum = 0;

				for (MDMedication m : lastRecord.medications) {
		        	// Only scheduled medications count; those flagged as taken as needed and
		        	// rescue medications are left out. Example: frequencies 2 and 1 with one dose
		        	// taken of each give 2 / 3, about 0.67. A record with no scheduled doses, so a
		        	// frequency sum of 0, scores 1.
		        	if (!m.takenAsNeededSet && m.medicationType != MedicationType.ASTHMA_RESCUE) {
						freqSum += m.frequency;
						dosesTakenSum += m.dosesTaken;
					}
		        }
				adherance = freqSum != 0 ? ((float) dosesTakenSum / freqSum) : 1;
			}


		    // The first seven days belong to last week, the rest to this week.
		    if (i < 7)
		    	recordsLastWeek.add(adherance);
		    else
		    	recordsThisWeek.add(adherance);
		}
		previousWeekAdherence = recordsLastWeek;
		currentWeekAdherence = recordsThisWeek;
	}
	
	private ArrayList<Float> currentWeekAdherence;
	private ArrayList<Float> previousWeekAdherence;

	/**
	 * Goes back the given number of weeks from now, then back to day 1 of that week. Example: on a
	 * Wednesday (DAY_OF_WEEK 4) with weeks = 1, it moves to last Wednesday, then three days back
	 * to the Sunday before, keeping the current time of day; loadWeekRecords zeroes the time.
	 */
	public Date startDateWeeksBefore(int weeks) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.add(Calendar.WEEK_OF_YEAR, -weeks);
		cal.add(Calendar.DAY_OF_WEEK, -(cal.get(Calendar.DAY_OF_WEEK) - 1));
		return cal.getTime();
	}
	
	private long getRecordTimeSinceNowInMillisecs(MDRecord r) {
		long millisecond = r.date.getTime();
		return System.currentTimeMillis() - millisecond;
	}
	
	/**
	 * Walks the model's date groups from the end and stops at the first group whose first record
	 * is more than 14 days (1,209,600 seconds) old. This assumes the groups are ordered oldest
	 * first, and it returns them newest first. Each group must be non-empty, since get(0) is read.
	 * If the model has no grouped records it returns an empty list.
	 */
	public ArrayList<List<MDRecord>> recordsByDateFiltered() {
		List<List<MDRecord>> recordsByDate = MDModel.getInstance(AppClass.applicationContext).recordsByDate;
		if (recordsByDate != null) {
			ArrayList<List<MDRecord>> recordsByDateFiltered = new ArrayList<List<MDRecord>>();
			for (int i = recordsByDate.size() -1; i >= 0; --i) {
				List<MDRecord> recordsList = recordsByDate.get(i);
				MDRecord r = recordsList.get(0);
				long secsBetween = getRecordTimeSinceNowInMillisecs(r) / 1000;
				if (secsBetween > 60 * 60 * 24 * 14) {
					break;
				} else {
					recordsByDateFiltered.add(recordsList);
				}
			}
			return recordsByDateFiltered;
		} else {
			return new ArrayList<List<MDRecord>>();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        updateTopPanel();
     }

    @Override
    public void reloadData() {
        reloadMedications();
        // A new adapter is built on every reload, and this fragment is passed on to every row
        // view.
        listView.setAdapter(new ReminderListViewAdapter(getActivity(), R.layout.reminder_layout, showedMeds, this));
    }

    private void reloadMedications(){
        MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
        showedMeds = ReminderHelper.loadUserMedication(AppClass.applicationContext,user);
    }
}
