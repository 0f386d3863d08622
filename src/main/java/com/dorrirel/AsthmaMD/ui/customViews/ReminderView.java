/*
 * Shows one medication's reminder setting as a three-step slider (off, once a day, as prescribed)
 * above a list of editable reminder times. Every change, from the slider or from code, goes
 * through setReminderType and then updateReminderBar, which highlights the matching label and
 * writes the type into the medication. It then rebuilds the time list. The time list is rebuilt
 * from med.reminderTimes after each change, and each row opens a time picker that overwrites its
 * entry. The medication object is changed in place rather than copied.
 */
package com.dorrirel.AsthmaMD.ui.customViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.fragments.ReminderTableFragment;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReminderView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, android.view.View.OnClickListener
{
	private Activity activity;

	private ViewGroup rootView;
	private TextView labelOff;
	private TextView labelDay;
	private TextView labelPrescribed;

	private SeekBar reminderSlider;
	private MDMedication.ReminderType reminderType;
	private ReminderTableFragment parentFragment;
	private MDMedication med;

	private ViewGroup calendarList;
	private LayoutInflater inflater;

	public ReminderView(Context context, MDMedication med, ReminderTableFragment parentFragment)
	{
		super(context);
		this.parentFragment = parentFragment;
		this.med = med;
		
		initView();

		loadContent();
	}

	private void loadContent()
	{
		((TextView) findViewById(R.id.labelOff)).setText(Lang.localizedStringForKey("Off"));
		((TextView) findViewById(R.id.labelDay)).setText(Lang.localizedStringForKey("Once a day"));
		((TextView) findViewById(R.id.labelPrescribed)).setText(Lang.localizedStringForKey("As prescribed"));
		((TextView) findViewById(R.id.MedicationName)).setText(med.name);
		((TextView) findViewById(R.id.MedicationPrescription)).setText(med.prescriptionString());

		calendarList = (ViewGroup) findViewById(R.id.calendarList);

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Applies the stored type with isFromSlider false so the slider is moved to match;
		// inflater must be set before this, because the setup methods pass it on.
		setReminderType(med.reminderType, false);
	}

	/**
	 * Clears the list and adds one row per stored reminder time; each row's tag holds its index so
	 * its click handler can find the entry.
	 */
	private void setupCalendarList(LayoutInflater inflater)
	{
		calendarList.removeAllViews();

		
		for (int i = 0; i < med.reminderTimes.size(); i++)
		{
			String calendarItemName = "";
			// Rows are named by position up to the eighth; any later row gets an empty title.
			switch (i + 1)
			{
			case 1:
				calendarItemName = Lang.localizedStringForKey("First");
				break;
			case 2:
				calendarItemName = Lang.localizedStringForKey("Second");
				break;
			case 3:
				calendarItemName = Lang.localizedStringForKey("Third");
				break;
			case 4:
				calendarItemName = Lang.localizedStringForKey("Fourth");
				break;
			case 5:
				calendarItemName = Lang.localizedStringForKey("Fifth");
				break;
			case 6:
				calendarItemName = Lang.localizedStringForKey("Sixth");
				break;
			case 7:
				calendarItemName = Lang.localizedStringForKey("Seventh");
				break;
			case 8:
				calendarItemName = Lang.localizedStringForKey("Eight");
				break;
			}

			final ViewGroup calendarView = (ViewGroup) inflater.inflate(R.layout.reminder_calendar_item, null);

			((TextView) calendarView.findViewById(R.id.CalendarTitle)).setText(calendarItemName);
			((TextView) calendarView.findViewById(R.id.calendarTime)).setText(getLocalFormattedDate(med.reminderTimes.get(i)));
			calendarView.setTag(i);
			calendarView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The tag gives back the row index so that the click changes the right entry.
					final int position = (Integer) v.getTag();
					ReminderHelper.cancelNotification(getContext(), med, med.reminderTimes.get(position));

					Date time;
					// Defaults used for the picker if the stored time cannot be parsed.
					int hour = 8;
					int minute = 0;
					try
					{
						// Parses the stored text and takes hour and minute in 24-hour form to seed
						// the picker.
						time = ReminderHelper.getDateTimeFromString(med.reminderTimes.get(position));
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(time);

						hour = cal.get(Calendar.HOUR_OF_DAY);
						minute = cal.get(Calendar.MINUTE);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					((AsthmaMDActivity) parentFragment.getActivity()).showNewTimePickerDialog(hour, minute,  DateFormat.is24HourFormat(AppClass.applicationContext), new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
							// Stores the picked time as hour:minute text and redraws the whole
							// list so titles, times and tags match the list again.
							med.reminderTimes.set(position, "" + hourOfDay + ":" + minute);
							setupCalendarList(inflater);
							
						}
					});
				}
			});
			calendarList.addView(calendarView);
		}
	
	}

	private void setupOff()
	{
		med.reminderType = MDMedication.ReminderType.SWITCHED_OFF;

		setupCalendarList(inflater);
	}

	private void setupOnceDayCalendar()
	{
		// Check if user selected reminder that medication isn't ready to
		// support, and set default
		// Else just leave as it is, since there can be user specified custom
		// time
		if (med.reminderTimes.size() != 1)
		{
			// Anything other than exactly one time is replaced by a single 8:00 time; a single
			// existing time is kept as the user set it.
			med.reminderTimes = new ArrayList<String>();
			med.reminderTimes.add("8:00");
		}

		// Setup calendar
		setupCalendarList(inflater);
	
	}

	private void setupAsPrescribed()
	{
		// New times are made only when there are fewer than the prescribed frequency, so extra or
		// custom times stay as they are.
		if (med.reminderTimes.size() < med.frequency)
		{
			ArrayList<String> times = new ArrayList<String>();

			int start = 8;
			// Times are spread from the start hour in steps of 18/frequency whole hours: frequency
			// 3 gives 8:00, 14:00 and 20:00, and frequency 4 gives 6:00, 10:00, 14:00 and 18:00.
			if (med.frequency >= 4)
				start = 6;

			for (int x = 0; x < med.frequency; x++)
			{
				times.add(String.format("%d:00", start));
				start+=(18/med.frequency);
			}

			med.reminderTimes = times;
		}
		
		setupCalendarList(inflater);

		
	}

	/**
	 * Converts stored time text into the short time form for display.
	 */
	private String getLocalFormattedDate(String med_time)
	{
		String time = "";
		Date myDate;
		try
		{
	
			myDate = ReminderHelper.getDateTimeFromString(med_time);
		
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(myDate);		
			
			time = Utils.getShortTimeForm(cal.getTime());	
			
			
					
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returns an empty string if parsing or formatting throws.
		return time;

	}

	private void initView()
	{
		// In the layout editor nothing is inflated, so the label and slider fields stay null.
		if (!isInEditMode())
		{
			rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.reminder_layout,
					(ViewGroup) getRootView(), false);
			addView(rootView);

			labelOff = (TextView) rootView.findViewById(R.id.labelOff);
			labelDay = (TextView) rootView.findViewById(R.id.labelDay);
			labelPrescribed = (TextView) rootView.findViewById(R.id.labelPrescribed);

			reminderSlider = (SeekBar) rootView.findViewById(R.id.reminderSlider);
			reminderSlider.setOnSeekBarChangeListener(this);

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Slider positions 0, 1 and 2 map to the three reminder types; fromUser is passed on so a
		// drag does not set the slider position again.
		switch (progress)
		{
		case 0:
			setReminderType(MDMedication.ReminderType.SWITCHED_OFF, fromUser);
			break;
		case 1:
			setReminderType(MDMedication.ReminderType.ONCE_A_DAY, fromUser);
			break;
		case 2:
			setReminderType(MDMedication.ReminderType.AS_PRESCRIBED, fromUser);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onClick(View v)
	{

	}

	/**
	 * Entry point for all type changes; the caller states whether the slider is already in the
	 * right place.
	 */
	public void setReminderType(MDMedication.ReminderType reminderType, boolean isFromSlider)
	{
		this.reminderType = reminderType;
		updateReminderBar(isFromSlider);
	}

	/**
	 * Greys all three labels, then blackens the chosen one, writes the type into the medication
	 * and runs that type's setup, which may replace med.reminderTimes.
	 */
	private void updateReminderBar(boolean isFromSlider)
	{
		labelOff.setTextColor(getResources().getColor(R.color.reminder_label_deactive));
		labelDay.setTextColor(getResources().getColor(R.color.reminder_label_deactive));
		labelPrescribed.setTextColor(getResources().getColor(R.color.reminder_label_deactive));

		switch (reminderType)
		{
		case SWITCHED_OFF:
			labelOff.setTextColor(Color.BLACK);
			// Setting the position from code can call onProgressChanged with fromUser false, which
			// runs this again for the same type; the repeat setProgress does not change the value,
			// so it stops there.
			if (!isFromSlider)
				reminderSlider.setProgress(0);
			med.reminderType = MDMedication.ReminderType.SWITCHED_OFF;
			setupOff();
			break;
		case ONCE_A_DAY:
			labelDay.setTextColor(Color.BLACK);
			if (!isFromSlider)
				reminderSlider.setProgress(1);

			med.reminderType = MDMedication.ReminderType.ONCE_A_DAY;
			setupOnceDayCalendar();
			break;
		case AS_PRESCRIBED:
			labelPrescribed.setTextColor(Color.BLACK);
			if (!isFromSlider)
				reminderSlider.setProgress(2);

			med.reminderType = MDMedication.ReminderType.AS_PRESCRIBED;
			setupAsPrescribed();
			break;
		}

	}

	public MDMedication.ReminderType getReminderType()
	{
		return reminderType;
	}

	/**
	 * Callback shape that receives the view along with the reminder types before and after a
	 * change.
	 */
	public interface IReminderChanged {
		void onReminderChanged(ReminderView reminderView, MDMedication.ReminderType oldValue, MDMedication.ReminderType newValue);
	}
}
