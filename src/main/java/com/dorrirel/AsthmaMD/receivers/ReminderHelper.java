/*
 * Schedules and cancels AlarmManager alarms that start ReminderService for medication reminders
 * and action-plan check-ins, and re-arms medication alarms after a device reboot. Stored "h:mm"
 * times are parsed by getDateTimeFromString and wrapped with a user id and medication name in a
 * ReminderMedicationModel. Each model is moved to its next future occurrence and turned into a
 * service PendingIntent whose data Uri encodes user, name and time. A cancel rebuilds that
 * PendingIntent from the same three values, so it only removes an alarm when they match the ones
 * used to set it. loadUserMedication normalizes reminder times before setupNotifications arms
 * them.
 */
package com.dorrirel.AsthmaMD.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.services.ReminderService;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ReminderHelper extends BroadcastReceiver
{
	

	
	/**
	 * Marker type with no members; ReminderMedicationModel is its only implementer.
	 */
	private static interface IReminderModel
	{
		
	}
	
	/***
	 * Reminder data: user id, reminder time and medication name
	 *
	 */
	public static class ReminderMedicationModel implements IReminderModel
	{
		/**
		 * Only the hour and minute of this calendar reach the alarm Uri and extras. The date
		 * matters only when the alarm is actually set, after setupNotificationForModelWithTime has
		 * replaced it.
		 */
		public Calendar time;
		public int userId;
		public  String medication_name;
		
		public ReminderMedicationModel(int userId,Calendar time,String medicationName)
		{
			this.userId = userId;
			this.time = time;
			this.medication_name = medicationName;
		}
		
		public static ReminderMedicationModel createFromIntent(Intent intent)
		{
			// Falls back to 8:00 when the extras are missing, the same default ReminderService
			// uses.
			int hour = intent.getIntExtra(TIME_HOUR, 8);
			int minute = intent.getIntExtra(TIME_MINUTE, 0);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, hour);

			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			
			// A missing USER_ID becomes -1, which ReminderService treats as no user and ignores.
			ReminderMedicationModel model = new ReminderMedicationModel(
					 intent.getIntExtra(USER_ID, -1),
					 calendar,
					 intent.getStringExtra(MED_NAME)
					);
			return model;
		}
		

	}

	/**
	 * BroadcastReceiver method
	 * Use when recieve broadcast messages
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Only the boot broadcast is handled. AlarmManager alarms do not survive a reboot, so they
		// are rebuilt here from the database for the last signed-in user.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) 
		{
			if(PreferencesManager.getInstance(context).getNeedLoadRemindersAfterReboot())
			{
				// On reboot
			    int userId = PreferencesManager.getInstance(context).getLastUserID();
			    Log.d("MEDICATIONS","User id = "+String.valueOf(userId));
			    // A non-positive id means there is no stored user, so nothing is re-armed.
			    if (userId>0)
			    {
				    try 
				    {
						MDUser user = new MDUser();
						user.dbId = userId;
						// The lookup is keyed by the dbId set just above, and the medication list
						// read next comes from this same user object.
						MDModel.getInstance(context).getDB().userById(user);
				    	// Normalizes reminder times and keeps only green-zone, not-as-needed
				    	// medications before arming.
				    	List<MDMedication> medication = ReminderHelper.loadUserMedication(context, user);
						Log.d("MEDICATIONS",MDMedication.medicationsStringFromArray(medication));
						ReminderHelper.setupNotifications(context, medication, user);
					}
				    catch (Exception e) 
				    {
						// Any failure while reading or arming is logged, and the boot broadcast
						// finishes normally.
						Log.w("MEDICATIONS", e.getMessage());
						e.printStackTrace();
					}
			    }
			}
		}
	}
	
	/**
	 * Public method for reminder setup
	 * @param context
	 * @param meds
	 * @param user
	 */
	static public void setupNotifications(Context context, List<MDMedication> meds, MDUser user)
	{
        // Every stored time is cancelled before re-arming, so alarms left from earlier times are
        // removed. ONCE_A_DAY re-arms only the first time but still cancels all of them, and
        // SWITCHED_OFF re-arms none.
        for (int i = 0;i<meds.size();i++)
        {
        	MDMedication med = meds.get(i);
        	for(int j=0;j<med.reminderTimes.size();j++)
        	{
        		ReminderHelper.cancelNotification(context, med, med.reminderTimes.get(j));
        		if (med.reminderType == MDMedication.ReminderType.ONCE_A_DAY)
        		{
        			if (j==0)
        			{
        				setupNotificationForMedsWithTime(context,med,med.reminderTimes.get(0),user);
        			}
        		}
        		else if (med.reminderType != MDMedication.ReminderType.SWITCHED_OFF)
        		{
        			setupNotificationForMedsWithTime(context,med,med.reminderTimes.get(j),user);
        		}
        	}
        }
	}
	
	/**
	 * Public method for cancel already setted up reminder 
	 * @param context
	 * @param med
	 * @param reminderDateString
	 */
	static public void cancelNotification(Context context,MDMedication med,String reminderDateString)
	{
		try 
		{
			// A cancel needs the same hour and minute used when setting. The date part is
			// irrelevant because only hour and minute go into the PendingIntent.
			Date time = getDateTimeFromString(reminderDateString);
			Calendar cal = new GregorianCalendar();
			cal.setTime(time);
			int hour    = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			Calendar clndr = Calendar.getInstance();
	        clndr.setTime(new Date(System.currentTimeMillis()));
	        clndr.set(Calendar.HOUR_OF_DAY, hour);
	        clndr.set(Calendar.MINUTE, minutes);
	        clndr.set(Calendar.SECOND, 0);
			
			// The user id comes from MDModel's current user, so it must equal the id the alarm was
			// set with for the cancel to find it.
			MDUser user = MDModel.getInstance(context).user;
			ReminderMedicationModel model = new ReminderMedicationModel(user.dbId, clndr, med.name);
			ReminderHelper.cancelMedicationAlarm(context, model);
		}  
		catch (Exception e) 
		{
			// An unparseable time string leaves any alarm for it in place.
			e.printStackTrace();
		}

	}
	
	/***
	 * Get Date from string  "hh:mm"
	 * @param reminderDateString
	 * @return
	 * @throws Exception
	 */
	static public Date getDateTimeFromString(String reminderDateString) throws Exception
	{
		// "8:00" splits to ["8","00"], giving hour 8 and minute 0. A string without a colon throws
		// ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException; both
		// callers here catch Exception.
		String[] hourMinuteStrings = reminderDateString.split(":");
		int hour = Integer.parseInt(hourMinuteStrings[0]);
		int minute = Integer.parseInt(hourMinuteStrings[1]);
		// Year, month and day are placeholders; callers read back only HOUR_OF_DAY and MINUTE.
		Date time = new GregorianCalendar(0,0,0,hour,minute,0).getTime();
		return time;
	}
	
	
	/***
	 * Setup new notification for medication time
	 * @param context
	 * @param med
	 */
	static public void setupNotificationForModelWithTime(Context context,ReminderMedicationModel med)
	{
		int h = med.time.get(Calendar.HOUR_OF_DAY);
		int m = med.time.get(Calendar.MINUTE);
		/**
		 * if the time has already passed today, schedule for next day
		 */
		{
			Calendar clndr = Calendar.getInstance();
			clndr.setTimeInMillis(System.currentTimeMillis());
			// An equal minute counts as passed. At 14:30, a 14:30 reminder is scheduled for
			// tomorrow while a 15:00 one stays today.
			if ((h<clndr.get(Calendar.HOUR_OF_DAY)) || (h==clndr.get(Calendar.HOUR_OF_DAY) && (m<=clndr.get(Calendar.MINUTE))))
			{
		        // Adding the day before setting hour and minute lets Calendar roll over month and
		        // year ends.
		        clndr.add(Calendar.DATE,1);
			}
	        clndr.set(Calendar.SECOND, 0);
	        clndr.set(Calendar.HOUR_OF_DAY, h);
	        clndr.set(Calendar.MINUTE, m);
			
			med.time = clndr;
		}
		// Cancel then set leaves a single alarm for this user, name and time.
		ReminderHelper.cancelMedicationAlarm(context, med);
		ReminderHelper.setMedicationAlarm(context, med);
	}
	
	/***
	 * Setup new notification for medication time
	 * @param context
	 * @param med
	 * @param reminderDateString
	 * @param user
	 */
	static private void setupNotificationForMedsWithTime(Context context,MDMedication med,String reminderDateString,MDUser user)
	{
		try 
		{
			Date time = getDateTimeFromString(reminderDateString);
			Calendar cal = new GregorianCalendar();
			cal.setTime(time);
			// The calendar's date is getDateTimeFromString's placeholder; the next call replaces
			// it with today or tomorrow.
			ReminderMedicationModel model = new ReminderMedicationModel(user.dbId, cal, med.name) ;
			ReminderHelper.setupNotificationForModelWithTime(context,model);
		}  
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/***
	 * Set an exact alarm for specific medication date time
	 * @param context
	 * @param model
	 */
	static private void setMedicationAlarm(Context context,ReminderMedicationModel model) 
	{
		PendingIntent pendingIntent = ReminderHelper.createMedicationPendingIntent(context, model);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be deferred by the system, so setExact keeps the reminder on
        // its minute.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
        	alarmManager.setExact(AlarmManager.RTC_WAKEUP, model.time.getTimeInMillis(), pendingIntent);
        }
        else
        {
        	alarmManager.set(AlarmManager.RTC_WAKEUP, model.time.getTimeInMillis(), pendingIntent);
        }
	}
	
	static private void cancelMedicationAlarm(Context context, ReminderMedicationModel model) 
	{
        PendingIntent pendingIntent = ReminderHelper.createMedicationPendingIntent(context, model);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	public static final String MED_ID = "med_id";
	public static final String USER_ID = "user_id";
	public static final String TIME_HOUR = "time_hour";
	public static final String TIME_MINUTE = "time_minute";
	public static final String MED_NAME = "med_name";
	
	/**
	 * Android matches PendingIntents by action, component and data Uri, not by extras. The Uri
	 * therefore carries user, name and time, so each medication time gets its own alarm.
	 */
	static private PendingIntent createMedicationPendingIntent(Context context, ReminderMedicationModel model)
	{
		Intent intent = new Intent(context, ReminderService.class);
		intent.setAction(ReminderService.ACTION_SHOW_SELECTED_MEDICATION_LIST);
		int userId = model.userId;
		int hour = model.time.get(Calendar.HOUR_OF_DAY);
		int minute = model.time.get(Calendar.MINUTE);
		// Minutes are not zero-padded, so 8:05 becomes "8:5". Set and cancel both build the Uri
		// here, so they agree.
		String stringTime = String.valueOf(hour)+":"+String.valueOf(minute);
		String medicationName = model.medication_name;
				
		Uri medUri = Uri.parse("medication:\\"+
							String.valueOf(userId) +"\\"+ medicationName + "\\"
							+ stringTime +"\\");
		intent.setData(medUri);
		// The extras repeat these values so ReminderService can read them without parsing the Uri.
		intent.putExtra(USER_ID, userId);
		intent.putExtra(TIME_HOUR, hour);
		intent.putExtra(TIME_MINUTE, minute);
		intent.putExtra(MED_NAME, medicationName);
		
		return createPendingIntentForAlarm(context,intent);
	}
	
	
	static private PendingIntent createPendingIntentForAlarm(Context context,Intent intent)
	{
		// Request code 0 is shared by every alarm, so alarms are told apart only by their intents.
		// FLAG_UPDATE_CURRENT refreshes the extras when an intent matches.
		return PendingIntent.getService(context, 0, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	static public List<MDMedication> loadUserMedication(Context context,MDUser user)
	{
		if (user==null)
			Log.d("MEDICATIONS","USER IS NULL");
		
    	List<MDMedication> allUserMeds = user.medications;
    	ArrayList<MDMedication> showedMeds = new ArrayList<MDMedication>();
    	
    	// Only green-zone medications that are not taken as needed get reminders.
    	for (MDMedication m : allUserMeds)
    	{
    		if ((m.medicationZone==MDMedication.MedicationZone.GREEN) && !m.takenAsNeededSet)
    		{
    			showedMeds.add(m);
    		}
    	}
    	
    	// The list holds the user's own medication objects, so the time changes below also apply
    	// to user.medications.
    	for (MDMedication m : showedMeds)
    	{
    		switch (m.reminderType)
    		{
				case ONCE_A_DAY:
				{
					// Any count other than one, including zero, resets to a single 8:00 reminder.
					if (m.reminderTimes.size()!=1)
					{
						m.reminderTimes = new ArrayList<String>();
						m.reminderTimes.add("8:00");
					}
				}
   	    		break;
				case AS_PRESCRIBED:
				{
    	    		// Existing times are kept when there are at least as many as the frequency;
    	    		// otherwise every time is regenerated.
    	    		if (m.reminderTimes.size()<m.frequency)
    	    		{
    	    			ArrayList<String> times = new ArrayList<String>();
        				// frequency per day
        				// spread over the day from 8:00 (6:00 for four or more), 18 / frequency hours apart
        				int start = 8;
        				if (m.frequency >= 4)
        				{
        					start = 6;
        				}
        				
        				// Frequency 3 gives 8:00, 14:00, 20:00. Frequency 4 steps by 18/4 = 4
        				// through integer division, giving 6:00, 10:00, 14:00, 18:00.
        				for (int x = 0 ;x < m.frequency; x++)
        				{
        					times.add(String.format("%d:00", start));
        					start = start + 18 / m.frequency;
        				}
        				m.reminderTimes = times;
    	    		}
				}
				break;
				case SWITCHED_OFF:
				{
					// An empty list gives setupNotifications nothing to arm for this medication.
					m.reminderTimes = new ArrayList<String>();
				}
				break;
			
    		}
    		
    	}
    	
    	return showedMeds;

	}
	
	
	/**
	 * No data Uri is set, so all action-plan PendingIntents match one another. Only one
	 * action-plan alarm can be pending at a time.
	 */
	static private PendingIntent createActionPlanPendingIntent(Context context, ReminderMedicationModel model)
	{
		Intent intent = new Intent(context, ReminderService.class);
		intent.setAction(ReminderService.ACTION_SHOW_ACTION_PLAN);
		int userId = model.userId;
		int hour = model.time.get(Calendar.HOUR_OF_DAY);
		int minute = model.time.get(Calendar.MINUTE);
		
		intent.putExtra(USER_ID, userId);
		intent.putExtra(TIME_HOUR, hour);
		intent.putExtra(TIME_MINUTE, minute);
		
		return createPendingIntentForAlarm(context,intent);
	}
	
	@SuppressLint("NewApi")
	static public void setActionPlanAlarm(Context context,Date time,MDUser user)
	{
		
		Calendar cal = new GregorianCalendar();
		cal.setTime(time);
		// The medication name is null because the action-plan intent does not carry one.
		ReminderMedicationModel model = new ReminderMedicationModel(user.dbId, cal, null);
		PendingIntent pendingIntent = createActionPlanPendingIntent(context, model);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
        	// The time is used as given, with no next-day adjustment, so a time already past fires
        	// at once.
        	alarmManager.setExact(AlarmManager.RTC_WAKEUP, model.time.getTimeInMillis(), pendingIntent);
        }
        else
        {
        	alarmManager.set(AlarmManager.RTC_WAKEUP, model.time.getTimeInMillis(), pendingIntent);
        }

	}
	
	/**
	 * Only model.time must be non-null; which alarm is cancelled does not depend on the model's
	 * values.
	 */
	static public void cancelActionPlanAlarm(Context context, ReminderMedicationModel model)
	{
		PendingIntent pendingIntent = createActionPlanPendingIntent(context, model);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
}
