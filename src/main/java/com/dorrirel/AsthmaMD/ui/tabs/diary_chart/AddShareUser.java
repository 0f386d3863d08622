package com.dorrirel.AsthmaMD.ui.tabs.diary_chart;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.tabs.settings.AddUserToShareSettingsFragment;

import java.util.ArrayList;

/**
 * Adds the person from the form to the current user's share contacts and saves the user.
 */
public class AddShareUser extends AddUserToShareSettingsFragment {

	@Override
	protected void saveNewUser() {
		MDModel model = MDModel.getInstance( getActivity() );
		MDUser user = MDModel.getInstance( AppClass.applicationContext ).user;
		String jsonContacts = user.getContacts();
		ArrayList< MDSharePerson > persons = MDSharePerson
				.contactsJSONToShareContacts( jsonContacts );
		// new share person
		MDSharePerson newPerson = getPerson();
		// The person is appended with no check for an existing entry, so adding someone twice
		// stores a duplicate.
		persons.add( newPerson );
		// store updated contacts in the user and save the user
		try {
			user.setContacts( MDSharePerson.contactsArrayToJSON( persons ) );
			model.saveUser( user );
		} catch ( Exception e ) {
			// Failures are only printed. The in-memory user's contacts are put back to the
			// list that was stored before this call.
			user.setContacts( jsonContacts );
			e.printStackTrace();
		}
	}

}
