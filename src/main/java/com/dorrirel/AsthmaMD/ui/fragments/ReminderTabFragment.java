/*
 * Hosts the reminders tab. On creation it empties the fragment back stack, and each start shows a
 * new ReminderTableFragment through TabHostActivity. On pause it saves the model's current user
 * and schedules notifications from the medicines that table fragment shows, so onStart must have
 * set reminderFr first. A rotate hint appears once, tracked by a flag in the activity's private
 * preferences.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.receivers.ReminderHelper;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

public class ReminderTabFragment extends AsthmamdFragment {

    private MDUser user;
	/**
	 * Preference key for the flag recording that the rotate hint has been shown.
	 */
	private static final String ROTATE_DIALOG_SHOWED = "remainder_rotate_dialog_showed";
	private ReminderTableFragment reminderFr;	
	private View rootLayout;
	
	public static final String FRAGMENT_BACK_STACK_KEY = "REMINDER_TAB";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        clearBackStack();
    }
	
	private void clearBackStack() {
		FragmentManager fm = getFragmentManager();
		
		// Popping inclusively back to the first entry's id removes every entry; an empty stack is
		// left as it is.
		if (fm.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry firstEntry = fm.getBackStackEntryAt(0);
			fm.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootLayout = inflater.inflate(R.layout.reminder_tab_fragment, container, false);
    	
    	return rootLayout;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.logEvent("REMINDER_SCREEN");   

		// Shows the hint only while the flag is unset, and writes the flag with commit at once, so
		// later starts skip it.
		if (!getActivity().getPreferences(android.content.Context.MODE_PRIVATE).getBoolean(ROTATE_DIALOG_SHOWED, false)) {
			rootLayout.findViewById(R.id.rotateView).setVisibility(View.VISIBLE);
			getActivity().getPreferences(android.content.Context.MODE_PRIVATE).edit().putBoolean(ROTATE_DIALOG_SHOWED, true).commit();
		}
		// A new table fragment is made on every start; onPause reads its showedMeds.
		reminderFr = new ReminderTableFragment();
		((TabHostActivity)getActivity()).showFragment(reminderFr);
	    
		PreferencesManager.getInstance(AppClass.applicationContext).setNeedLoadRemindersAfterReboot(true);
	}
	
	@Override
	public void reloadData() {
		
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
		
		// A save failure is only logged, and the notifications below are still set up from the
		// user held in memory.
		try {
			MDModel.getInstance(AppClass.applicationContext).saveUser(user);
		} catch (APIException e) {
			e.printStackTrace();
		}		
		
		ReminderHelper.setupNotifications(AppClass.applicationContext, reminderFr.showedMeds, user);
	}

	@Override
	protected void updateTopPanel() {
		
	}
}
