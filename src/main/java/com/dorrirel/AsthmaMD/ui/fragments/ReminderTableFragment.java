/*
 * Shows the user's medication reminders as a list in portrait, and in landscape shows a row of
 * per-day adherence clocks for the previous week and one for the current week, plus overall and
 * ideal gauges. onStart picks the layout from the screen shape. It then calls loadWeekRecords,
 * which fills the two adherence lists from the model's recent day groups using
 * recordsByDateFiltered and startDateWeeksBefore. Next, reloadData fills the list, and
 * setupAdherenceView draws the clocks from the adherence lists. The adherence lists, showedMeds
 * and the looked-up views are fields shared between these steps, so loadWeekRecords must run
 * before setupAdherenceView. onConfigurationChanged only swaps visibility; the data is rebuilt on
 * the next onStart.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.customViews.ReminderView;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReminderTableFragment extends AsthmamdFragment implements View.OnClickListener
{
    /**
     * Inflated once and kept across view recreations; see onCreateView.
     */
    private ViewGroup rootLayout;
    private ListView listView;
    private ViewGroup adherenceLayout;
    
    /**
     * Per-day adherence ratios, where index 0 is Sunday; the current week holds only days up to
     * today, so it can have fewer than 7 entries. Set by loadWeekRecords.
     */
    private ArrayList<Float> currentWeekAdherence;
    private ArrayList<Float> previousWeekAdherence;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	    Bundle savedInstanceState) 
    {
    
    	// The view is reused between onCreateView calls, and a reused view may still be attached
    	// to its old container; a view that already has a parent cannot be added to a new one, so
    	// it is detached first.
    	if(rootLayout == null)
    	{
        	rootLayout = (ViewGroup) inflater.inflate(R.layout.reminder_table_fragment, container, false);
        	
    	}
    	else if (rootLayout.getParent() != null) 
    	{
    	    ((ViewGroup)rootLayout.getParent()).removeView(rootLayout);
    	}
    
    	return rootLayout;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// reloadData and setupAdherenceView read these fields, so they must be looked up before
    	// the calls below.
    	adherenceLayout = (ViewGroup)rootLayout.findViewById(R.id.adheranceLayout);
        listView = (ListView)rootLayout.findViewById(R.id.reminderListView);

        // Portrait means height greater than width; a square screen counts as landscape and shows
        // the adherence view.
        if(getResources().getDisplayMetrics().heightPixels>getResources().getDisplayMetrics().widthPixels)
		{
        	listView.setVisibility(View.VISIBLE);
            ((TabHostActivity)getActivity()).showTabs();
            ((TabHostActivity)getActivity()).showNavBar();
            adherenceLayout.setVisibility(View.GONE);
		}
		else
		{
			listView.setVisibility(View.GONE);
            ((TabHostActivity)getActivity()).hideTabs();
            ((TabHostActivity)getActivity()).hideNavBar();
            adherenceLayout.setVisibility(View.VISIBLE);
		}

        // loadWeekRecords fills the adherence lists that setupAdherenceView reads, so this order
        // must be kept.
        loadWeekRecords();
        reloadData();
        setupAdherenceView();
        updateTopPanel();
    }

	@SuppressLint("InflateParams")
	private void setupAdherenceView() 
    {
    	((TextView)adherenceLayout.findViewById(R.id.currentWeekTV)).setText(Lang.localizedStringForKey("Current Week"));
    	((TextView)adherenceLayout.findViewById(R.id.previousWeekTV)).setText(Lang.localizedStringForKey("Previous Week"));
    	// Both rows are cleared because this runs again on every start and would otherwise append
    	// a second set of clocks.
    	ViewGroup currentClocks = (ViewGroup)adherenceLayout.findViewById(R.id.currentWeekClocksLayout);
    	ViewGroup previousClocks = (ViewGroup)adherenceLayout.findViewById(R.id.previousWeekClocksLayout);
    	currentClocks.removeAllViews();
    	previousClocks.removeAllViews();
    	
    	DateFormatSymbols symbols = new DateFormatSymbols();
    	// The short weekday array is indexed by the Calendar day constants, where index 1 is
    	// Sunday, hence dayNames[tag + 1]; tag 0 is Sunday, matching the Sunday week start from
    	// startDateWeeksBefore.
    	String[] dayNames = symbols.getShortWeekdays();
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Running sum of every day value in both weeks, later divided by the number of values to
    	// give the overall average.
    	float totals = 0;
    	for(int tag = 0; tag < 7; tag++)
    	{
    		ViewGroup clockWidget = (ViewGroup) inflater.inflate(R.layout.item_clock_layout, null);
    		// Tags 1000 to 1006 mark current-week clocks, and tags 2000 to 2006 mark previous-week
    		// clocks.
    		clockWidget.setTag(tag+1000);
    		ProgressBar clockProgress = ((ProgressBar)clockWidget.findViewById(R.id.clock_progress));
    		TextView dayLabel = ((TextView)clockWidget.findViewById(R.id.dayLabel));
    		dayLabel.setText(dayNames[tag + 1]);
    		// Progress is measured out of 360 like degrees, so a ratio r becomes 360 * r; for
    		// example, 0.5 gives 180, a half circle.
    		clockProgress.setMax(360);
    		clockProgress.setSecondaryProgress(360);
    		// A day with no entry yet, because it is after today, stays a full gray circle.
    		clockProgress.setProgress(360);
    		setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_gray));
    		if(tag < currentWeekAdherence.size())
    		{
    			float val = currentWeekAdherence.get(tag);
    			totals+=val;
    			clockProgress.setProgress((int) (360 * (val)));
    			// Below 0.3 is red, below 0.6 is yellow, and anything else is green; for example,
    			// 0.25 is red, 0.5 is yellow and 0.75 is green.
    			if(val<0.3)
    			{
    				setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_red));
    			}
    			else if(val<0.6)
    			{
    				setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_yellow));
    			}
    			else
    			{
    				setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_green));
    			}
    		}
    		// The widget is inflated with no parent, so it has no layout params until it is added
    		// here; reading them before addView would give null. Weight 1 with width 0 makes the
    		// seven clocks split the row width evenly.
    		currentClocks.addView(clockWidget);
    		
    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clockWidget.getLayoutParams();
    		params.weight=1;
    		params.width=0;
    		clockWidget.setLayoutParams(params);
    	}
    	
    	for(int tag = 0; tag < 7; tag++)
    	{
    		ViewGroup clockWidget = (ViewGroup) inflater.inflate(R.layout.item_clock_layout, null);
    		clockWidget.setTag(tag+2000);
    		ProgressBar clockProgress = ((ProgressBar)clockWidget.findViewById(R.id.clock_progress));
    		TextView dayLabel = ((TextView)clockWidget.findViewById(R.id.dayLabel));
    		dayLabel.setText(dayNames[tag + 1]);
    		clockProgress.setMax(360);
    		clockProgress.setSecondaryProgress(360);
    		// sets color of uncompleted part
    		setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_red)); 

    		// Uses the same ratio-to-degrees conversion and colour thresholds as the current week.
    		if(tag < previousWeekAdherence.size())
    		{
    			float val = previousWeekAdherence.get(tag);
    			totals+=val;
    			clockProgress.setProgress((int) (360 * (val)));
    			if(val<0.3)
    			{
    				setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_red));
    			}
    			else if(val<0.6)
    			{
    				setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_yellow));
    			}
    			else
    			{
    				setupClockProgressColor(clockProgress,getResources().getDrawable(R.drawable.circular_progress_bar_green));
    			}
    		}
    		previousClocks.addView(clockWidget);
    		
    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clockWidget.getLayoutParams();
    		params.weight=1;
    		params.width=0;
    		clockWidget.setLayoutParams(params);
    	}
    	
    	// Example: three values 1.0, 0.5 and 0.0 give 1.5 / 3 = 0.5, a yellow gauge at 180. With
    	// no values at all, the total stays 0 and the gauge is red at 0.
    	if(previousWeekAdherence.size()>0 || currentWeekAdherence.size()>0)
    		totals=totals/(previousWeekAdherence.size()+currentWeekAdherence.size());
    	((TextView)adherenceLayout.findViewById(R.id.overallAdherenceTV)).setText(Lang.localizedStringForKey("Overall Adherence"));
    	ProgressBar overallAdherance = ((ProgressBar)adherenceLayout.findViewById(R.id.overallClockProgress));
    	overallAdherance.setMax(360);
    	overallAdherance.setProgress((int) (360 * totals));
    	overallAdherance.setSecondaryProgress(360);
    	if(totals<0.3)
		{
			setupClockProgressColor(overallAdherance,getResources().getDrawable(R.drawable.circular_progress_bar_red_big));		
		}
		else if(totals<0.6)
		{
			setupClockProgressColor(overallAdherance,getResources().getDrawable(R.drawable.circular_progress_bar_yellow_big));
		}
		else
		{
			setupClockProgressColor(overallAdherance,getResources().getDrawable(R.drawable.circular_progress_bar_green_big));
		}
    	
    	((TextView)adherenceLayout.findViewById(R.id.idealAdherenceTV)).setText(Lang.localizedStringForKey("Ideal Adherence"));
    	ProgressBar idealAdherance = ((ProgressBar)adherenceLayout.findViewById(R.id.idealClockProgress));
    	idealAdherance.setMax(360);
    	// The ideal gauge is fixed at 270 of 360, which is 75 percent, and is always green.
    	idealAdherance.setProgress(270);
    	idealAdherance.setSecondaryProgress(360);
    	setupClockProgressColor(idealAdherance,getResources().getDrawable(R.drawable.circular_progress_bar_green_big));
	}
    
    /**
     * The colour comes entirely from which drawable the caller passes in.
     */
    private void setupClockProgressColor(ProgressBar clockProgress, Drawable drawable){
    	clockProgress.setProgressDrawable(drawable);
    }
    
    @Override
    protected void updateTopPanel()
    {
        // The nav bar buttons belong to the host activity, so their text, style and listener are
        // reset here on both start and resume.
        if (getActivity() != null && getActivity() instanceof TabHostActivity)
        {
            TabHostActivity activity = (TabHostActivity)getActivity();

            Button changeUserButton = activity.leftNavBarButton;
            activity.setSecondaryButtonStyleForButton(changeUserButton);
            changeUserButton.setText(Lang.localizedStringForKey("Change user"));
            changeUserButton.setOnClickListener(this);

            // The right button is labelled Send Report but hidden, so only the left button can be
            // used on this screen.
            Button saveButton = activity.rightNavBarButton;
            activity.setPrimaryStyleForButton(saveButton);
            saveButton.setEnabled(true);
            saveButton.setText(Lang.localizedStringForKey("Send Report"));
            saveButton.setOnClickListener(this);
            saveButton.setVisibility(View.INVISIBLE);

            activity.updateUsername();
        }
    }
    
    /**
     * Builds a new ReminderView for each row and ignores convertView, so rows are never recycled.
     */
    class ReminderListViewAdapter extends ArrayAdapter<MDMedication> 
	{
		public ReminderListViewAdapter(Context context,
				int textViewResourceId, List<MDMedication> objects) 
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			MDMedication med = getItem(position);
			
			ReminderView row = new ReminderView(getActivity(),med,ReminderTableFragment.this);
			return row;
		}
		
	}
    
    /**
     * Computes one ratio per day from the start of last week through today: 0 for a day with no
     * record, otherwise doses taken divided by doses expected.
     */
    private void loadWeekRecords()
    {
    	ArrayList<List<MDRecord>> records = recordsByDateFiltered();
    	
    	// The start of last week, a Sunday, with the time of day cleared below so that day
    	// boundaries fall at midnight.
    	Date weekStart = startDateWeeksBefore(1);
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(weekStart);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        weekStart = calendar.getTime();
        
        ArrayList<Float> recordsThisWeek = new ArrayList<Float>();
        ArrayList<Float> recordsLastWeek = new ArrayList<Float>();
        // Covers 14 days: i from 0 to 6 is the previous week, and i from 7 to 13 is the current
        // week.
        for (int i = 0; i < 14; i++) 
        {
            calendar.setTime(weekStart);
            calendar.add(Calendar.DAY_OF_MONTH, i);
            Date begin = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Date end = calendar.getTime();

            // Stops at the first day that begins after now, so today is the last day included; for
            // example, on a Wednesday i runs from 0 to 10 and the current week gets 4 entries,
            // Sunday to Wednesday.
            if (begin.after(new Date())) 
            {
                break;
            }

            MDRecord lastRecord = null;

            for (List<MDRecord> dayRecords : records) 
            {
                for (MDRecord rec : dayRecords) 
                {
                    // The start bound is inclusive and the end bound exclusive, so a record dated
                    // exactly on a day boundary is counted for the day that begins there.
                    if (!rec.date.before(begin) && rec.date.before(end))
                    {
                        // The first matching record is always taken; after that, any later-scanned
                        // match strictly after midnight replaces it. A record at exactly midnight
                        // therefore never replaces an earlier match.
                        if (lastRecord == null || rec.date.after(begin))
                        {
                            lastRecord = rec;
                        }
                    }
                }
            }

            // A day with no record counts as 0.
            float adherance = 0;

            if (lastRecord != null) 
            {
                int estimated = 0;
                int taken = 0;

                // rescue and as-needed medications don't count towards adherence
                for (MDMedication med : lastRecord.medications)
                {
                    if (!med.takenAsNeededSet && med.medicationType != MDMedication.MedicationType.ASTHMA_RESCUE)
                    {
                        // Example: medications with frequency 2 and 1 give an estimate of 3; with
                        // 2 doses taken, the day scores 2 / 3, about 0.67, which shows green.
                        estimated += med.frequency;
                        taken += med.dosesTaken;
                    }
                }

                if (estimated != 0)
                {
                    adherance = (float)taken / (float)estimated;
                } 
                else 
                {
                    // A record whose medications are all excluded, or which has none, counts as
                    // full adherence, 1.0.
                    adherance = 1.f;
                }
            }

            // The first seven days go to the previous week.
            if (i < 7) 
            {
                recordsLastWeek.add(adherance);
            } 
            else 
            {
                recordsThisWeek.add(adherance);
            }
        }

        previousWeekAdherence = recordsLastWeek;
        currentWeekAdherence = recordsThisWeek;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {  
    	// Uses the reported orientation here, while onStart compares pixel sizes; only visibility
    	// changes, and the clock data is not reloaded.
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		adherenceLayout.setVisibility(View.VISIBLE);
            ((TabHostActivity)getActivity()).hideTabs();
            ((TabHostActivity)getActivity()).hideNavBar();
            listView.setVisibility(View.GONE);
    	}
    	else
    	{
    		adherenceLayout.setVisibility(View.GONE);
            ((TabHostActivity)getActivity()).showTabs();
            ((TabHostActivity)getActivity()).showNavBar();
            listView.setVisibility(View.VISIBLE);
    	}
    	
        super.onConfigurationChanged(newConfig);
    }
    
    public Date startDateWeeksBefore(int before)
    {
        // Example: on a Wednesday (DAY_OF_WEEK 4) with before set to 1, the date moves back to the
        // previous Wednesday, then back 3 more days to that week's Sunday (DAY_OF_WEEK 1). The
        // time of day is kept.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.add(Calendar.WEEK_OF_YEAR, -before);
        cal.add(Calendar.DAY_OF_WEEK, -(cal.get(Calendar.DAY_OF_WEEK) - 1));
        return cal.getTime();
    }
    
    private long getRecordTimeSinceNowInMillisecs(MDRecord r)
    {
        long millisecond = r.date.getTime();
        
        return System.currentTimeMillis() - millisecond;
    }

    public ArrayList<List<MDRecord>> recordsByDateFiltered()
    {
        List<List<MDRecord>> recordsByDate = MDModel.getInstance(AppClass.applicationContext).recordsByDate;
        ArrayList<List<MDRecord>> filteredRecords = new ArrayList<List<MDRecord>>();

        // Walks the day groups from the end of the model list and stops at the first group whose
        // first record is more than 14 days (1,209,600 seconds) old, so groups before it are never
        // examined. The result is in reverse model order, and each group must hold at least one
        // record because get(0) is called on it.
        for (int i = recordsByDate.size() - 1; i >= 0; i--) 
        {
            List<MDRecord> dayRecords = recordsByDate.get(i);
            MDRecord firstRecord = dayRecords.get(0);
            if (getRecordTimeSinceNowInMillisecs(firstRecord) / 1000 > 2 * 7 * 24 * 60 * 60)
            {
                break;
            } 
            else 
            {
                filteredRecords.add(dayRecords);
            }
        }

        return filteredRecords;
    }
    
    /**
     * Medications for the current user; reloadMedications replaces this list, and it is handed to
     * the list adapter.
     */
    List<MDMedication> showedMeds;

    @Override
    public void onResume() {
        super.onResume();

        updateTopPanel();
    }

    @Override
    public void reloadData() {
        reloadMedications();
        // A new adapter is built on every reload; listView must already have been looked up in
        // onStart.
        listView.setAdapter(new ReminderListViewAdapter(getActivity(), R.layout.reminder_layout, showedMeds));
    }

    private void reloadMedications()
    {
        MDUser user = MDModel.getInstance(AppClass.applicationContext).user;

        showedMeds = ReminderHelper.loadUserMedication(AppClass.applicationContext,user);
    }
    
    @Override
    public void onClick(View v)
    {
        // Only the left nav button is handled, and it opens the change-user screen.
        if(v.getId()==R.id.navigationButtonLeft)
        {
            ((TabHostActivity)getActivity()).showFragmentAnimated(new ChangeUserFragment(),
                    "DIARY_CHART");
        }
    }
}
