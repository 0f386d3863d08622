/*
 * Lets the user pick which saved contacts to notify and sends them the current user's report.
 * onActivityCreated parses the user's JSON contacts into persons, which updateUserList shows as
 * checkable rows and both onClick branches read or extend. Adding a person goes through a modal
 * whose callback saves the user and redraws the list. Sending collects the checked emails and asks
 * MDGaeClient to share; a background task then stores the share emails, and the result is reported
 * in a dialog.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDSharePerson;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ModalAddUserToSharePhaseOneFragment;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;

public class SendReportFragment extends Fragment implements View.OnClickListener 
{
	private View rootView;
    /**
     * The contacts shown on screen; each row toggles its contact's enabled flag, which decides who
     * receives the report.
     */
    private ArrayList<MDSharePerson> persons;
    private LinearLayout namesList;
    private Button cancelButton;
    private TextView checkNamesTip;
    private Button addPeopleButton;
    private Button sendReportButton;
    private ProgressDialog progress;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	// Runs before onStart in the fragment lifecycle, so persons is ready when updateUserList
    	// first draws it.
    	MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
        String jsonContacts = user.getContacts();
        
        persons = MDSharePerson.contactsJSONToShareContacts(jsonContacts);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {    
    	rootView = inflater.inflate(R.layout.send_report_fragment, container, false);
    	return rootView;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
        
    	// The nav bar buttons belong to the host activity, so they are reset each time this screen
    	// starts.
    	setupNavigationButtons();
        
    	FlurryAgent.logEvent("SEND_REPORT_SCREEN");
        
        namesList = (LinearLayout)rootView.findViewById(R.id.namesLayout);
        checkNamesTip = (TextView)rootView.findViewById(R.id.checkNamesTip);
        checkNamesTip.setText(Lang.localizedStringForKey("Check names to notify now"));
        addPeopleButton = (Button)rootView.findViewById(R.id.addPeopleToShare);
        addPeopleButton.setText(Lang.localizedStringForKey("+ Add people to share"));
        addPeopleButton.setOnClickListener(this);
        sendReportButton = (Button)rootView.findViewById(R.id.sendReport);
        sendReportButton.setText(Lang.localizedStringForKey("SEND REPORT"));
        sendReportButton.setOnClickListener(this);
        
    	updateUserList();
    }
    
    private void setupNavigationButtons() 
    {
    	 TabHostActivity activity = ((TabHostActivity)getActivity());
         
         cancelButton = activity.leftNavBarButton;
         cancelButton.setText(Lang.localizedStringForKey("Cancel"));
         cancelButton.setOnClickListener(this);
         cancelButton.setVisibility(View.VISIBLE);
         // Only the left Cancel button is shown; the right button is hidden.
         activity.rightNavBarButton.setVisibility(View.INVISIBLE);
         
	}
    
    @Override
	public void onClick(View v) 
    {
    	// Cancel returns to the previous screen by popping the back stack.
    	if(v.getId()==R.id.navigationButtonLeft)
        {
          getFragmentManager().popBackStack();
        }
    	else
    	{
    		final MDModel model = MDModel.getInstance(AppClass.applicationContext);
	        final MDUser user = model.user;
    		// The two checks below are separate ifs, but a view has one id, so at most one branch
    		// runs.
    		if(v.getId()==R.id.addPeopleToShare)
            {
              TabHostActivity activity = ((TabHostActivity)getActivity());
              // The callback runs once the modal has created a person, and it uses the model and
              // user captured above.
              activity.showModalFragment(new ModalAddUserToSharePhaseOneFragment(new ModalAddUserToSharePhaseOneFragment.ICreateNewUserToShare() 
              {

                    @Override
                    public void createdNewUserToShare(MDSharePerson newPerson) 
                    {
                    	
                    	// The new person is added in memory and the whole list is re-serialised
                    	// into the user. If saving throws, the person is taken out of the list and
                    	// the user again and an error is shown.
                    	persons.add(newPerson);
                        try 
                        {
                            user.setContacts(MDSharePerson.contactsArrayToJSON(persons));
                            model.saveUser(user);
                        } 
                        catch (Exception e) 
                        {
                            e.printStackTrace();
                            persons.remove(newPerson);
                            user.setContacts(MDSharePerson.contactsArrayToJSON(persons));
                            if(getActivity()!=null)
                            {
                                DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Error occured")).show();
                            }
                        }
                        
                        // The list is redrawn in both outcomes, so it matches persons whether or
                        // not the save succeeded.
                        updateUserList();
                    }
                }));
            }
    		if(v.getId()==R.id.sendReport)
            {
    			FlurryAgent.logEvent("SEND_REPORT_BUTTON_CLICK");
                
                final ArrayList<String> emails = new ArrayList<String>();
                // Only checked contacts are collected; if none are checked, no request is made and
                // a dialog says there is no recipient.
                for (MDSharePerson person : persons) {
                    if (person.enabled) {
                         emails.add(person.email);
                    }
                }
                
                if (emails.size() > 0) 
                {
                	// The loading screen shown here is hidden again in onPostExecute after the
                	// share finishes.
                	if(getActivity()!=null)
            		{
            			((TabHostActivity)getActivity()).showLoadingScreen();
            		}
                    
                    MDGaeClient.shareUserWithEmails(user, emails, new MDGaeClient.IShareCallbackListener() 
                    {
                        
                        @Override
                        public void shareToUsers(final ArrayList<String> emails, final MDUser sharedUser, final boolean isError) 
                        {
                        	// doInBackground runs the follow-up call off the main thread, and
                        	// onPostExecute then updates the UI on the main thread.
                        	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() 
                        	  {
								@Override
	                            protected Void doInBackground(Void... params) 
								{
	                                
	                                // putShareEmails is called only after a successful share; an
	                                // APIException from it is only printed, and the dialog depends
	                                // on isError alone.
	                                if (!isError)
	                                {
	                                    try 
	                                    {
	                                        MDGaeClient.putShareEmails(user);
	                                    }
	                                    catch (APIException e) 
	                                    {
	                                        e.printStackTrace();
	                                    }
	                                }
	                                return null;
	                            }
	                            
	                            @Override
	                            protected void onPostExecute(Void result)
	                            {
	                                // If the fragment is no longer attached, there is no activity
	                                // to host a dialog, so nothing more is shown.
	                                if(getActivity()!=null)
	                        		{
	                        			((TabHostActivity)getActivity()).hideLoadingScreen();
	                        		}
	                                else
	                                {
	                                    return;
	                                }

	                                if (isError)
	                                {
	                                    DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Error occured")).show();
	                                }
	                                else
	                                {
	                                    // The count comes from the emails list passed into the
	                                    // callback, which shadows the list built locally above.
	                                    DialogUtils.createOkAlertDialog(getActivity(), ""+emails.size() + " "+Lang.localizedStringForKey("recipient(s) was notified to view your asthma record")).show();
	                                }
	                            }
	                        };
	                        asyncTask.execute();
                        }
                    });
                } 
                else 
                {
                    DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("No recepient to send report to")).show();
                }
            }
    	}
            
    }
    
    private void updateUserList()
    {
    	// Rows are rebuilt from scratch on every call; with no persons, the list stays empty.
    	this.namesList.removeAllViews();
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	int i = 0;
    	for(MDSharePerson shareUser:persons)
    	{
    		i++;
            final View shareUserView = inflater.inflate(R.layout.share_user_item, null);
            // i counts from 1, so it equals the size only on the last row, whose separator is
            // hidden.
            if(i==persons.size())
            {
            	shareUserView.findViewById(R.id.name_separator).setVisibility(View.GONE);
            }
    		((TextView) shareUserView.findViewById(R.id.shareUserName)).setText(shareUser.name);
    		if(shareUser.enabled)
    		{
    	    	shareUserView.findViewById(R.id.shareUserCheckmark).setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			shareUserView.findViewById(R.id.shareUserCheckmark).setVisibility(View.INVISIBLE);
    		}
    		// The row's tag holds its person so that the click handler can find and flip it.
    		shareUserView.setTag(shareUser);
    		shareUserView.setOnClickListener(new View.OnClickListener() 
    		{
                @Override
                public void onClick(View view) 
                {
                    MDSharePerson shareUser = (MDSharePerson)shareUserView.getTag();
                    // Flipping changes only the in-memory person and the checkmark; nothing here
                    // writes the change back to the user.
                    shareUser.enabled = !shareUser.enabled;
                    if(shareUser.enabled)
                    {
                    	shareUserView.findViewById(R.id.shareUserCheckmark).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                    	shareUserView.findViewById(R.id.shareUserCheckmark).setVisibility(View.INVISIBLE);
                    }
                }
            });
            
    		namesList.addView(shareUserView);
    	}
    }
}
