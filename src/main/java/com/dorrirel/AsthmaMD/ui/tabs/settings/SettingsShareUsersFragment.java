/*
 * Lists the edited user's sharing contacts as rows, each with a name, an enable switch and a
 * delete button. The contacts are stored as one JSON string on the edited user; updateUserList
 * parses it into a list of persons, and every switch toggle or deletion writes the whole list back
 * as JSON. The edit state decides whether switches or delete buttons are visible, and it is
 * carried across recreation through the saved instance state. The add button hands navigation to
 * the host activity through IFragmentShower.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsShareUsersFragment extends SettingItemChildFragment implements View.OnClickListener{
    private IFragmentShower fragmentShower;
	private View rootView;
	private static final String IS_EDIT_STATE = "IS_EDIT_STATE";
	private boolean isEditState = false;
	private Button addPeopleButton;
	private LinearLayout namesList;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// IFragmentShower; onClick relies on this reference to open the add-contact screen.
		fragmentShower = (IFragmentShower) activity;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_share_users_fragment,
                container, false);
        // On first creation the bundle is null, so isEditState stays false; after recreation it
        // gets back the value written in onSaveInstanceState.
        if (savedInstanceState != null) {
            isEditState = savedInstanceState.getBoolean(IS_EDIT_STATE);
        }
        return rootView;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putBoolean(IS_EDIT_STATE, isEditState);
	    super.onSaveInstanceState(outState);
	};
	
	

	@Override
	public void onStart() {
		// onStart runs each time the fragment becomes visible again, so the views are looked up
		// and the list is rebuilt from the stored JSON, and any contact change made elsewhere
		// appears.
		super.onStart();
		
		((TextView)rootView.findViewById(R.id.screenTitle)).setText(Lang.localizedStringForKey("Asthma record shared with:").toUpperCase(Locale.getDefault()));
		
		
		namesList = (LinearLayout) rootView.findViewById(R.id.namesLayout);
		
		addPeopleButton = (Button) rootView.findViewById(R.id.addPeopleToShare);
		addPeopleButton.setText(Lang.localizedStringForKey("+ Add people to share"));
		addPeopleButton.setOnClickListener(this);
		
		setupObjectByCurrentState();
	}
	
	private void setupObjectByCurrentState() {
	    updateUserList();
	}

	

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.addPeopleToShare:
            fragmentShower.showFragmentAnimated(new AddUserToShareSettingsFragment());
            break;

        default:
            break;
        }
    }
	private void updateUserList() {
	    
        // Clearing first keeps repeated onStart calls from stacking duplicate rows.
        namesList.removeAllViews();
        String jsonContacts = settingsController.getEditedUser().getContacts();
        // The list is final so that every row's listeners share and mutate this one instance
        // before it is serialized back.
        final ArrayList<MDSharePerson> persons = MDSharePerson.contactsJSONToShareContacts(jsonContacts);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int index = 0;
        for (MDSharePerson shareUser : persons) {
            // index is 1-based after the increment, so only the last row matches the size; with 3
            // persons, the third row hides its separator.
            ++index;
            View shareUserView = inflater.inflate(R.layout.share_user_item_settings, null);
            if (index == persons.size()) {
                shareUserView.findViewById(R.id.name_separator).setVisibility(View.GONE);
            }
            ((TextView) shareUserView.findViewById(R.id.shareUserName)).setText(shareUser.name);
            SwitchCompat userSwitch = (SwitchCompat) shareUserView.findViewById(R.id.userSwitch);
            userSwitch.setChecked(shareUser.enabled);
            // The listener reads the person back from the tag, so toggling changes that object
            // inside persons and the next serialization includes the new state.
            userSwitch.setTag(shareUser);
            userSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MDSharePerson person = (MDSharePerson)buttonView.getTag();
                    person.enabled = isChecked;
                    settingsController.getEditedUser().setContacts(MDSharePerson.contactsArrayToJSON(persons));
                }
            });
            // Edit state swaps the switch for the delete button; INVISIBLE rather than GONE keeps
            // the space reserved, so rows keep the same layout in both states.
            if (isEditState) {
                userSwitch.setVisibility(View.INVISIBLE);
            } else {
                userSwitch.setVisibility(View.VISIBLE);
            }
            
            ImageButton deleteUserButton = (ImageButton)shareUserView.findViewById(R.id.deleteUserButton); 
                    // The tag carries both the row view and its person, so one click can drop the
                    // person from the list and the row from the screen.
                    deleteUserButton.setTag(new DeleteUserButtonTag(shareUserView, shareUser));
                    deleteUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteUserButtonTag tag = (DeleteUserButtonTag)v.getTag();
                    persons.remove(tag.person);
                    settingsController.getEditedUser().setContacts(MDSharePerson.contactsArrayToJSON(persons));
                    // Only this row is removed from the layout instead of rebuilding the whole
                    // list.
                    namesList.removeView(tag.itemRowView);
                }
            });
            if (isEditState) {
                deleteUserButton.setVisibility(View.VISIBLE);
            } else {
                deleteUserButton.setVisibility(View.INVISIBLE);
            }
            namesList.addView(shareUserView);
        }        
    }

}
