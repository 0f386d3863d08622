/*
 * A screen that shows a chosen date and time in two fields and lets the user change either one,
 * jump to the current time, or cancel. Tapping the date or time field opens the host activity's
 * date or time dialog. The result is merged with the unchanged part of selectedDate, pulled back
 * to the current time if it lies in the future, redisplayed, and reported to the delegate at once.
 * Cancel reports the date given at construction and then pops the back stack. Only the tab version
 * wires a Cancel button, using the TabHostActivity's right nav bar button.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Suppresses the lint check against fragments with non-default constructors, which this class uses
 * to receive its date and delegate.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends Fragment implements View.OnClickListener {

	private EditText dateEditText;
	private EditText timeEditText;
	/**
	 * The current choice. Each change replaces it with a new Date rather than editing it.
	 */
	private Date selectedDate;
	/**
	 * A separate copy of the starting value, so Cancel can hand it back even if the caller later
	 * changes the Date object it passed in.
	 */
	private Date oldDate;
	private View rootView;
	private DatePickerDelegate delegate;
	private Button cancelBtn;
	private Button currentTimeButton;
	private boolean fromModal;
    private boolean isShowTimePicker;
	
	/**
	 * Used by the system when it re-creates the fragment. The tab fragment then clears the back
	 * stack before any view is built, so this instance is never shown.
	 */
	public DatePickerFragment() {
	}
	
	/**
	 * selectedDate must not be null, because its time is read immediately to build oldDate.
	 */
	public DatePickerFragment(Date selectedDate, DatePickerDelegate delegate, boolean fromModal, boolean isShowTimePicker) {
		this.selectedDate = selectedDate;
		
        oldDate = new Date(selectedDate.getTime());
        
		this.delegate = delegate;
		this.fromModal = fromModal;
        this.isShowTimePicker = isShowTimePicker;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.pick_date, container, false);
		initializeScreen();
		
		// The nav bar is wired in onCreateView, where getActivity already returns the
		// TabHostActivity host.
		if (!fromModal) {
			// For tab-only version
			updateTopButtons();
		}
		
		return rootView;
	
	}
	
	private void initializeScreen() {
		dateEditText = (EditText) rootView.findViewById(R.id.dateEditText);
		dateEditText.setOnClickListener(this);
		timeEditText = (EditText) rootView.findViewById(R.id.timeEditText);
		timeEditText.setOnClickListener(this);
		showDateText();
		
		TextView label = (TextView)rootView.findViewById(R.id.picker_selected_date_label);
		label.setText(Lang.localizedStringForKey("Selected date:"));
		
		currentTimeButton = (Button) rootView.findViewById(R.id.current_time_button);
		currentTimeButton.setText(Lang.localizedStringForKey("Current Time"));
		currentTimeButton.setOnClickListener(this);
	}
	
	private void showDateText() {
		dateEditText.setText(Utils.formatBirthDate(selectedDate));
		timeEditText.setText(Utils.getShortTimeForm(selectedDate));
	}
	
    private void updateTopButtons()
    {
        TabHostActivity activity = (TabHostActivity)getActivity();
        
        cancelBtn = activity.rightNavBarButton;
        cancelBtn.setText(Lang.localizedStringForKey("Cancel")); 
        cancelBtn.setOnClickListener(this);
        cancelBtn.setVisibility(View.VISIBLE);
        
        activity.leftNavBarButton.setVisibility(View.INVISIBLE);        
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (currentTimeButton != null && id == currentTimeButton.getId()) {
			setCurrentTime();
		} else if (cancelBtn != null && id == cancelBtn.getId()) {
			
			if (delegate != null) {
				// Cancel hands the delegate the original value, undoing the changes it was sent
				// immediately as they were made.
				delegate.dateSelected(oldDate);
			}
			
			getFragmentManager().popBackStack();
		} 
		else if (id == dateEditText.getId()) {
			
            ((AsthmaMDActivity)getActivity()).showNewDatePickerDialog(selectedDate, new DatePickerDelegate() {
                @Override
                public void dateSelected(Date date) {
                    
            	    // Holds the previous hour and minute so that picking a new day keeps the time
            	    // of day: a selection at 14:30 moved to another day stays at 14:30.
            	    Calendar selectedTime = Calendar.getInstance();
            	    selectedTime.setTime(selectedDate);
            	    
            	    Calendar c = Calendar.getInstance();
            	    c.setTime(selectedDate);
            	    c.setTime(date);
            	    c.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
            	    c.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
            	    
            	    Date d = c.getTime();
        		    Date currentDate = new Date();
                    
        		    // Future results are clamped to the current time. For example, picking today
        		    // while the kept time is 23:00 and the clock reads 10:00 gives 10:00.
        		    if (d.getTime() > currentDate.getTime()) {
        		    	c.setTime(currentDate);
        		    	selectedDate = currentDate;
        		    }
        		    else {
        		    	selectedDate = d;
        		    }
            	    
            	    showDateText();
        			if (delegate != null) {
					    delegate.dateSelected(selectedDate);
    			    }

                }
            });
        }
        else if (id == timeEditText.getId()) {
			
            // Seeds the time dialog with the current hour and minute, using a 24-hour face only if
            // the device is set to 24-hour time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);

            ((AsthmaMDActivity)getActivity()).showNewTimePickerDialog(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(AppClass.applicationContext), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int min) {

                    Calendar c = Calendar.getInstance();
            	    c.setTime(selectedDate);
            	    // Only the hour and minute are replaced; the day, seconds and milliseconds
            	    // stay from the previous selection.
            	    c.set(Calendar.HOUR_OF_DAY, hour);
            	    c.set(Calendar.MINUTE, min);
            	    
            	    Date d = c.getTime();
        		    Date currentDate = new Date();
                    
        		    // Applies the same clamp as the date path, so a time later today than the
        		    // current moment becomes the current moment.
        		    if (d.getTime() > currentDate.getTime()) {
        		    	c.setTime(currentDate);
        		    	selectedDate = currentDate;
        		    }
        		    else {
        		    	selectedDate = d;
        		    }
        		    
                    showDateText();
            	    
            	    if (delegate != null) {
        			    delegate.dateSelected(selectedDate);
    			     }
                }
            });
        }
	}

	
	private void setCurrentTime() {
		Calendar cal = Calendar.getInstance();
		cal.get(Calendar.YEAR);
	    cal.get(Calendar.MONTH);
	    cal.get(Calendar.DATE);
	    cal.get(Calendar.HOUR_OF_DAY);
	    cal.get(Calendar.MINUTE);
	    
	    // The result comes from System.currentTimeMillis(), not from the Calendar above.
	    selectedDate = new Date(System.currentTimeMillis());
	    showDateText();
	    
	    if (delegate != null) {
	    	delegate.dateSelected(selectedDate);
	    }
	}
	
	
	/**
	 * Called after every change and on cancel, so the receiver always holds the latest value, or
	 * the original value after a cancel.
	 */
	public static interface DatePickerDelegate {
		void dateSelected(Date date);
	}
}
