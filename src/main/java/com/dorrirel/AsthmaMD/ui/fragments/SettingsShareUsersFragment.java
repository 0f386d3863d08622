/*
 * Lists the people the current user's asthma record is shared with and lets the user add them,
 * switch sharing on or off for each, or delete them. The list lives as a contacts JSON string on
 * SettingsTabFragment.currentUser. Every change parses that string into MDSharePerson objects,
 * edits the list and writes the whole list back with setContacts. The host TabHostActivity's left
 * and right nav bar buttons become Settings (back) and Edit/Done. An edit flag decides which
 * controls each row shows, and toggling it or adding a person rebuilds all rows.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ModalAddUserToSharePhaseOneFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsShareUsersFragment extends Fragment implements View.OnClickListener{

	private View rootView;
	private Button goBackSettingsButton;
	private Button editDoneButton;
	private Button addPeopleButton;
	private LinearLayout namesList;
	/**
	 * Kept on the fragment instance, so onStart reapplies the last mode instead of resetting it.
	 */
	private boolean isEditState = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.settings_share_users_fragment,container, false);
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Must come before setupObjectByCurrentState, which writes to editDoneButton; namesList
		// and addPeopleButton below are also needed by that call.
		setupNavigationButtons();
		TextView screenTitle = (TextView) rootView.findViewById(R.id.screenTitle);
		screenTitle.setText(Lang.localizedStringForKey("Asthma record shared with:").toUpperCase(Locale.getDefault()));
		
		namesList = (LinearLayout) rootView.findViewById(R.id.namesLayout);
		
		addPeopleButton = (Button) rootView.findViewById(R.id.addPeopleToShare);
		addPeopleButton.setText(Lang.localizedStringForKey("+ Add people to share"));
		addPeopleButton.setOnClickListener(this);
		
		// setup object by current state
		setupObjectByCurrentState();
	}
	
	/**
	 * In edit mode the right button reads Done and adding is disabled; otherwise it reads Edit and
	 * adding is enabled. Either way the rows are rebuilt so their switches and delete buttons
	 * match the mode.
	 */
	private void setupObjectByCurrentState() {
		if(isEditState == true){
			editDoneButton.setText(Lang.localizedStringForKey("Done"));
			addPeopleButton.setEnabled(false);
		}else{
			editDoneButton.setText(Lang.localizedStringForKey("Edit"));
			addPeopleButton.setEnabled(true);	
		}
		updateUserList();
	}
	
	private void setupNavigationButtons() {
		
		// These buttons are shared activity views, so their text, listener and visibility are set
		// again on every start.
		TabHostActivity activity = (TabHostActivity) getActivity();
		
		// settings button
		goBackSettingsButton = activity.leftNavBarButton;
		goBackSettingsButton.setText(Lang.localizedStringForKey("Settings"));
		goBackSettingsButton.setOnClickListener(this);
		goBackSettingsButton.setVisibility(View.VISIBLE);
		goBackSettingsButton.setEnabled(true);
		
		// edit/done button
		editDoneButton = activity.rightNavBarButton;					  
		editDoneButton.setOnClickListener(this);
		editDoneButton.setVisibility(View.VISIBLE);
		editDoneButton.setEnabled(true);
	}

	/**
	 * The add button is matched by id, while the two nav bar buttons are matched by reference
	 * because they are the activity's own views.
	 */
	@Override
	public void onClick(View v) {
		
		// add people to list
		if(v.getId() == R.id.addPeopleToShare)
		{
			TabHostActivity activity = (TabHostActivity)getActivity();
			
			ModalAddUserToSharePhaseOneFragment infoView =  new ModalAddUserToSharePhaseOneFragment(new ModalAddUserToSharePhaseOneFragment.ICreateNewUserToShare() {
				
				@Override
				public void createdNewUserToShare(MDSharePerson newPerson) {
					// Re-reads the stored JSON so the new person is appended to the latest saved
					// contacts.
					String jsonContacts = SettingsTabFragment.currentUser.getContacts();
					ArrayList<MDSharePerson> persons = MDSharePerson.contactsJSONToShareContacts(jsonContacts);
					persons.add(newPerson);
					try {
						SettingsTabFragment.currentUser.setContacts(MDSharePerson.contactsArrayToJSON(persons));
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateUserList();
				}
			});
			activity.showModalFragment(infoView);	
		}
		else{
			
			// hit the edit done button
			if(v == editDoneButton){
				isEditState = !isEditState; // toggle the edit state
				setupObjectByCurrentState();
			}
			
			// return back to settings
			if(v == goBackSettingsButton){
				getFragmentManager().popBackStack();
			}
		}
	}
	
	/**
	 * Pairs a row with its person so one delete click can drop both the list entry and the row
	 * view.
	 */
	public static class DeleteUserButtonTag{
		public View itemRowView;
		public MDSharePerson person;
		
		public DeleteUserButtonTag(View itemRowView, MDSharePerson person) {
			this.person = person;
			this.itemRowView = itemRowView;
		}
	}
	
	/**
	 * All row listeners share this one persons list, so each switch or delete re-serializes the
	 * full current list.
	 */
	private void updateUserList(){
		namesList.removeAllViews();
		
		String jsonContacts = SettingsTabFragment.currentUser.getContacts();
		final ArrayList<MDSharePerson> persons = MDSharePerson.contactsJSONToShareContacts(jsonContacts);
		
		LayoutInflater inflater = (LayoutInflater) AppClass.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// i counts rows from 1. With three persons it reaches 3 on the last row, which equals
		// size(), so only that row hides its separator. An empty list adds no rows.
		int i = 0;
		for (MDSharePerson shareUser : persons) {
			i++;
			View shareUserView = inflater.inflate(R.layout.share_user_item_settings, null);
			
			if(i == persons.size()){
				shareUserView.findViewById(R.id.name_separator).setVisibility(View.GONE); // last user remove separator
			}
			
			TextView textViewText = (TextView) shareUserView.findViewById(R.id.shareUserName);
			textViewText.setText(shareUser.name);
			
			Switch userSwitch = (Switch) shareUserView.findViewById(R.id.userSwitch);
			userSwitch.setChecked(shareUser.enabled); // set default value to switch on or off
			userSwitch.setTag(shareUser); // set person object as tag
			
			userSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag is the same object held in persons, so setting enabled here changes
					// the list that is then saved.
					MDSharePerson person = (MDSharePerson) buttonView.getTag();
					person.enabled = isChecked;
					SettingsTabFragment.currentUser.setContacts(MDSharePerson.contactsArrayToJSON(persons));
				}
			});
			
			if(isEditState){
				// INVISIBLE rather than GONE keeps the switch's space in the row.
				userSwitch.setVisibility(View.INVISIBLE);
			}else{
				userSwitch.setVisibility(View.VISIBLE);
			}
			
			ImageButton delete = (ImageButton) shareUserView.findViewById(R.id.deleteUserButton);
			delete.setTag(new DeleteUserButtonTag(shareUserView, shareUser));
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DeleteUserButtonTag tag = (DeleteUserButtonTag) v.getTag();
					// The tag holds the very instance from persons, so remove(Object) drops that
					// entry before the list is saved.
					persons.remove(tag.person);
					
					// save changes to shared persons
					SettingsTabFragment.currentUser.setContacts(MDSharePerson.contactsArrayToJSON(persons));
					
					namesList.removeView(tag.itemRowView); // remove from ui
				}
			});
			
			if(isEditState){
				delete.setVisibility(View.VISIBLE);
			}else{
				delete.setVisibility(View.INVISIBLE);
			}	
			namesList.addView(shareUserView);
		}
	}
	
	/**
	 * Puts the given JSON on MDModel's user and persists it with saveUser; an APIException is only
	 * printed.
	 */
	private void saveUserState(String shareUsersJSON){
		MDUser currentUser = MDModel.getInstance(AppClass.applicationContext).user;
		currentUser.setContacts(shareUsersJSON);
		try {
			MDModel.getInstance(AppClass.applicationContext).saveUser(currentUser);
		} catch (APIException e) {
			e.printStackTrace();
		}
	}
}
