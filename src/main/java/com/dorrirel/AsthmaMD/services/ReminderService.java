/*
 * Shows reminder notifications when an alarm PendingIntent from ReminderHelper starts the service,
 * and passes medication alarms back to ReminderHelper to be re-armed. Before notifying,
 * startNotification checks a medication alarm against the last signed-in user and the current
 * database. A stale alarm for another user or an outdated once-a-day time therefore shows nothing.
 * Action-plan alarms always notify and share one notification id, which hideActionPlanNotification
 * removes.
 */
package com.dorrirel.AsthmaMD.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.DBException;
import com.dorrirel.AsthmaMD.model.MDDatabase;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import java.util.List;

/**
 * Started by alarm PendingIntents. It shows the notification, wakes the screen and re-arms a
 * medication alarm for the next day.
 */
public class ReminderService extends Service 
{

	public static String TAG = ReminderService.class.getSimpleName();
	public static final String ACTION_SHOW_SELECTED_MEDICATION_LIST = "show_selected_medication_list";
	public static final String ACTION_SHOW_ACTION_PLAN = "show_action_plan";
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			ReminderService.this.startNotification(intent);
			ReminderService.this.lightScreenWhenNotification(getApplicationContext());
			// Because the alarm's own minute counts as passed, the re-armed time lands on the
			// following day. Only medication alarms repeat; an action-plan alarm fires once.
			if (ACTION_SHOW_SELECTED_MEDICATION_LIST.equals(intent.getAction()))
				ReminderHelper.setupNotificationForModelWithTime(getApplicationContext(), ReminderHelper.ReminderMedicationModel.createFromIntent(intent));
		}
		// If the process is killed, the service is not restarted with a null intent; the scheduled
		// alarms remain.
		return START_NOT_STICKY;
	}

	private void startNotification(Intent intent) 
	{ 
		if (intent != null)
		{
			if (intent.getAction().equals(ACTION_SHOW_SELECTED_MEDICATION_LIST))
			{
				int userID = intent.getIntExtra(ReminderHelper.USER_ID, -1);
				int lastUserId = PreferencesManager.getInstance(ReminderService.this.getApplicationContext()).getLastUserID();
				// Alarms with no user id, or for a user other than the last one signed in, are
				// dropped without a notification.
				if (userID == -1 || (lastUserId!=userID))
				{
					return;
				}
	
				try 
				{
					MDUser mdu = new MDUser();
					mdu.dbId = userID;
	
					MDDatabase db = new MDDatabase(getApplicationContext());
					db.userById(mdu);
	
					List<MDMedication> medications = mdu.medications;
	
					String medName = intent.getStringExtra(ReminderHelper.MED_NAME);
	
					int hour = intent.getIntExtra(ReminderHelper.TIME_HOUR, 8);
					int minute = intent.getIntExtra(ReminderHelper.TIME_MINUTE, 0);
	
					// This is the unpadded form used in the alarm Uri, for example "8:5" for 8:05.
					String time = String.valueOf(hour)+":"+String.valueOf(minute);
					// stored reminder times use two-digit minutes, e.g. "8:00"
					String paddedTime = String.valueOf(hour)+":"+String.format("%02d", minute);
					// A notification is posted for every medication whose name matches, so two
					// entries with the same name post two.
					for (int i = 0; i<medications.size();i++)
					{
						MDMedication med = medications.get(i);
						if (medications.get(i).name.equals(medName))
						{
							if (med.reminderType == MDMedication.ReminderType.ONCE_A_DAY)
							{
								
								// A once-a-day medication is notified only while its single stored
								// time still equals the alarm's time, so an alarm left from an
								// older time is ignored. Other reminder types notify without this
								// check.
								if ((med.reminderTimes==null)
									||(med.reminderTimes.size()>0 && !med.reminderTimes.get(0).equals(time)
										&& !med.reminderTimes.get(0).equals(paddedTime))
									||(med.reminderTimes.size()==0)
								)
								{
									return;
								}
							}
							
							ReminderService.this.startMedicationNotification(intent);
						}
					}
				}
				catch (DBException e) 
				{
					e.printStackTrace();
				}
	        }
			else 
			if (intent.getAction().equals(ACTION_SHOW_ACTION_PLAN))
			{
				ReminderService.this.startActionPlanNotification(intent);
			}
		}
	}
	
	public void lightScreenWhenNotification(Context context)
	{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();

		if(!isScreenOn) 
		{
		    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
		    // Both wake locks release on their own after 10 seconds, so no release call is needed.
		    wl.acquire(10000);
		    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyCpuLock");
		    wl_cpu.acquire(10000);
		}
	}
	
	static public final int ACTION_PLAN_NOTIFICATON_ID = 1034; 
	
	private void startMedicationNotification(Intent intent)
	{
        ReminderHelper.ReminderMedicationModel model = ReminderHelper.ReminderMedicationModel.createFromIntent(intent);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(getNotificationIconId())
		        .setContentTitle("AsthmaMD")
		        .setContentText(Lang.localizedStringForKey("Medication notification.") + " "+  intent.getStringExtra(ReminderHelper.MED_NAME))
		        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
		        .setAutoCancel(true)
		        .setOnlyAlertOnce(true)
		        .setWhen(model.time.getTimeInMillis());
		       
		
		Intent resultIntent = new Intent(this, TabHostActivity.class); 
		resultIntent.setAction(ACTION_SHOW_SELECTED_MEDICATION_LIST); 
		// Copying the alarm's Uri keeps each medication's content intent distinct. Otherwise
		// request code 1 with FLAG_UPDATE_CURRENT would make them share one PendingIntent.
		resultIntent.setData(intent.getData());
		
		PendingIntent resultPendingIntent =  PendingIntent.getActivity(this, 1,
				resultIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

		
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The id is the clock modulo 1000 (0 to 999), so successive medication notifications
		// usually stack rather than replace each other.
		int mId = (int) (System.currentTimeMillis() % 1000);
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
	private void startActionPlanNotification(Intent intent)
	{
        ReminderHelper.ReminderMedicationModel model = ReminderHelper.ReminderMedicationModel.createFromIntent(intent);
		NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(this)
        .setSmallIcon(getNotificationIconId())
        .setContentTitle("AsthmaMD")
        .setContentText(Lang.localizedStringForKey("How are you?"))
        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setWhen(model.time.getTimeInMillis());
       
		
		Intent resultIntent = new Intent(this, TabHostActivity.class); 
		resultIntent.setAction(ACTION_SHOW_ACTION_PLAN); 
		// The action-plan alarm intent has no data, so this sets null and every action-plan
		// notification shares one content intent.
		resultIntent.setData(intent.getData());
		
		PendingIntent resultPendingIntent =  PendingIntent.getActivity(this, 1,
				resultIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		/*
		 * Action plan notification uses a fixed id, so a new one
		 * replaces the old
		 */
		mNotificationManager.notify(ACTION_PLAN_NOTIFICATON_ID, mBuilder.build());

	}
	
	public static void hideActionPlanNotification(Context context)
	{
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes only the shown action-plan notification by its fixed id; any pending action-plan
		// alarm stays scheduled.
		mNotificationManager.cancel(ACTION_PLAN_NOTIFICATON_ID);
	}
	
	private int getNotificationIconId()
	{
		// Lollipop and later use a separate drawable for the status bar icon.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.notification_icon_lolipop : R.drawable.ic_launcher;
	}
}
