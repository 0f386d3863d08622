/*
 * Shows the settings screen and edits a draft user held in SettingsTabFragment.currentUser rather
 * than the stored MDModel user. The notes, FEV-1 and pulse-oximetry switches write into that draft
 * and call updateSaveButton, which enables Save only while the draft differs from MDModel's user.
 * Saving copies the draft's fields into the model user, stores it locally, then uploads it on a
 * background AsyncTask behind the activity's progress gate. The other rows log an analytics event
 * and push a sub-screen onto TabHostActivity through toFragment. updateTopPanel must run in
 * onCreateView before onStart sets the switches, because the switch listeners use saveButton.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

public class SettingsFragment extends AsthmamdFragment implements View.OnClickListener {

	private View view;
	/**
	 * Tappable rows, each routed by its view id in onClick.
	 */
	private RelativeLayout sharingButton,faqsButton,aboutButton,licenseButton,videoTutorialsButton,changePEFzoneButton,changeFEV1zoneButton;
	private Switch noteSwitch;
	private Switch fevSwitch;
	private Switch pulseOximetrySwitch;
	private TextView pspCodeValue;

	/**
	 * Keys passed to toFragment to pick a native sub-screen; toFragment compares them by
	 * reference, so callers pass these constants themselves rather than equal strings.
	 */
	public static final String SHARING_SETTINGS_LINK = "SHARING_SETTINGS_LINK";
	public static final String VIDEO_TUTORIAL_LINK = "VIDEO_TUTORIAL";
	public static final String CHANGE_PEF_ZONE_LINK = "CHANGE_PEF_ZONE";
	public static final String CHANGE_FEV1_ZONE_LINK = "CHANGE_FEV1_ZONE";
    public static final String PSP_CODE_LINK = "PSP_CODE_LINK";


	private Button changeUserButton;
	private Button saveButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so no layout params come from the container; the label texts
		// below are replaced with localized strings looked up by key.
		view = inflater.inflate(R.layout.settings, null);

		((TextView) view.findViewById(R.id.accountHeader)).setText(Lang.localizedStringForKey("Account"));
		((TextView) view.findViewById(R.id.sharingLabel)).setText(Lang.localizedStringForKey("Sharing"));
		((TextView) view.findViewById(R.id.advSettingsHeader)).setText(Lang.localizedStringForKey("Advanced Settings"));
		((TextView) view.findViewById(R.id.enableNotesLabel)).setText(Lang.localizedStringForKey("Enable notes"));
		((TextView) view.findViewById(R.id.enableFEV1Label)).setText(Lang.localizedStringForKey("Enable FEV-1"));
        ((TextView) view.findViewById(R.id.enablePulseOximetryLabel)).setText(Lang.localizedStringForKey("Enable pulse oximetry"));
		((TextView) view.findViewById(R.id.changePEFzoneLabel)).setText(Lang.localizedStringForKey("Change PEF zone"));
		((TextView) view.findViewById(R.id.changeFEV1zoneLabel)).setText(Lang.localizedStringForKey("Change FEV1 zone"));
		((TextView) view.findViewById(R.id.otherHeader)).setText(Lang.localizedStringForKey("Other"));
		((TextView) view.findViewById(R.id.AsthmaMDFAQsLabel)).setText(Lang.localizedStringForKey("AsthmaMD FAQs"));
		((TextView) view.findViewById(R.id.VideoTutorialsLabel)).setText(Lang.localizedStringForKey("Video Tutorials"));
		((TextView) view.findViewById(R.id.AboutAsthmaMDLabel)).setText(Lang.localizedStringForKey("About AsthmaMD"));
		((TextView) view.findViewById(R.id.LicenseAgreementLabel)).setText(Lang.localizedStringForKey("License agreement"));
		


		faqsButton = (RelativeLayout)view.findViewById(R.id.AsthmaMDFAQsButton);
		aboutButton = (RelativeLayout)view.findViewById(R.id.AboutAsthmaMDButton);
		licenseButton =(RelativeLayout)view.findViewById(R.id.LicenseAgreementButton);
		videoTutorialsButton = (RelativeLayout)view.findViewById(R.id.VideoTutorialsButton);
        changePEFzoneButton=(RelativeLayout)view.findViewById(R.id.changePEFzoneButton);
		changeFEV1zoneButton=(RelativeLayout)view.findViewById(R.id.changeFEV1zoneButton);

        sharingButton = (RelativeLayout)view.findViewById(R.id.sharingButton);
        // Kept as a local because nothing else uses it; its clicks still reach onClick through the
        // pspCodeButton id.
        RelativeLayout pspCodeButton = (RelativeLayout)view.findViewById(R.id.pspCodeButton);
        pspCodeButton.setOnClickListener(this);

        ((TextView)view.findViewById(R.id.pspCodeLabel)).setText(Lang.localizedStringForKey("PSP Code"));
        pspCodeValue = (TextView)view.findViewById(R.id.pspCodeValue);

		noteSwitch = (Switch)view.findViewById(R.id.notesSwitch);
		// Each switch writes straight into the draft user, never into MDModel's user, so a toggle
		// is kept only once Save runs saveSettings.
		noteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (SettingsTabFragment.currentUser!=null){
					SettingsTabFragment.currentUser.notesEnabled = isChecked;
					updateSaveButton();
				}

			}
		});

		fevSwitch = (Switch)view.findViewById(R.id.FEVSwitch);
		fevSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (SettingsTabFragment.currentUser!=null){
					SettingsTabFragment.currentUser.fev1Enabled = isChecked;
					updateSaveButton();
				}

			}
		});

        pulseOximetrySwitch = (Switch)view.findViewById(R.id.pulseOximetrySwitch);
        pulseOximetrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SettingsTabFragment.currentUser.oximetryEnabled = isChecked;
                updateSaveButton();
            }
        });
		
		faqsButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		licenseButton.setOnClickListener(this);
		videoTutorialsButton.setOnClickListener(this);
	    changePEFzoneButton.setOnClickListener(this);
		changeFEV1zoneButton.setOnClickListener(this);
		sharingButton.setOnClickListener(this);
		
	


		// With no container the fragment shows nothing, although the listeners above are already
		// registered on the inflated view.
		if (container == null) {
			return null;
		}
		
		// Sets saveButton here, before onStart toggles the switches whose listeners call
		// updateSaveButton.
		updateTopPanel();
		return view;
	}

	/**
	 * Compares MDModel's stored user with the draft through isEqualToUser: any difference enables
	 * Save, and a match disables it. It runs after each switch change, in onResume and after a
	 * successful local save.
	 */
	public void updateSaveButton(){
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		MDUser user = model.user;

		if (!user.isEqualToUser(SettingsTabFragment.currentUser)){
			saveButton.setEnabled(true);
		}else{
			saveButton.setEnabled(false);
		}

	}


	@Override
	public void onStart() {
		super.onStart();

		// setChecked fires the switch listeners only when the state actually changes, so a switch
		// that already matches the draft does not re-run updateSaveButton.
		updateSwitches();

		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		// Shows the stored PSP code, not the draft's, since the PSP screen saves its code straight
		// to MDModel's user.
		pspCodeValue.setText(model.user.pspCode);
	}

	private void updateSwitches(){
		noteSwitch.setChecked(SettingsTabFragment.currentUser.notesEnabled);
		fevSwitch.setChecked(SettingsTabFragment.currentUser.fev1Enabled);
        pulseOximetrySwitch.setChecked(SettingsTabFragment.currentUser.oximetryEnabled);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Replaces the enabled state that updateTopPanel always gives saveButton, so Save starts
		// disabled when nothing has been edited.
		updateSaveButton();
	}

	@Override
	public void reloadData() {

	}

	/**
	 * Takes over the activity's shared left and right nav-bar buttons, restyling and relabeling
	 * them as Change user and Save and sending their clicks to this fragment; nothing happens when
	 * the fragment is detached or hosted by another activity type.
	 */
	@Override
	protected void updateTopPanel() {

		if (getActivity() != null) {

			if (getActivity() instanceof TabHostActivity) {

				TabHostActivity tabHostActivity = ((TabHostActivity) getActivity());

				changeUserButton = tabHostActivity.leftNavBarButton;
				tabHostActivity.setSecondaryButtonStyleForButton(changeUserButton);
				changeUserButton.setText(Lang.localizedStringForKey("Change user"));
				changeUserButton.setOnClickListener(this);

				saveButton = tabHostActivity.rightNavBarButton;
				tabHostActivity.setPrimaryStyleForButton(saveButton);
				saveButton.setEnabled(true);
				saveButton.setText(Lang.localizedStringForKey("Save"));
				saveButton.setOnClickListener(this);

				tabHostActivity.updateUsername();
			}
		}

	}

	@Override
	public void onClick(View v) {
		String linkName =null;
		switch (v.getId()) {
		case R.id.navigationButtonLeft:
			((TabHostActivity)getActivity()).showFragmentAnimated(new ChangeUserFragment(), "CHANGE_USER");
			break;
		case R.id.navigationButtonRight:
			saveSettings();
			break;
		case R.id.sharingButton:
			FlurryAgent.logEvent("SHARING_SCREEN");
			linkName=SHARING_SETTINGS_LINK;
			toFragment(linkName,false);
			break;
        case R.id.pspCodeButton:
            FlurryAgent.logEvent("PSP_SCREEN");
            linkName=PSP_CODE_LINK;
            toFragment(linkName,false);
            break;
		case R.id.changePEFzoneButton:
			FlurryAgent.logEvent("CHANGE_PEF_ZONE_SCREEN");
			linkName=CHANGE_PEF_ZONE_LINK;
			toFragment(linkName,false);
			break;
		case R.id.changeFEV1zoneButton:
			FlurryAgent.logEvent("CHANGE_FEV1_ZONE_SCREEN");
			linkName=CHANGE_FEV1_ZONE_LINK;
			toFragment(linkName,false);
			break;			
		case R.id.AsthmaMDFAQsButton:
			FlurryAgent.logEvent("ASTHMA_FAQ_SCREEN");
			linkName="file:///android_asset/FAQ.html";
			toFragment(linkName,true);
			break;
		case R.id.VideoTutorialsButton:
			FlurryAgent.logEvent("ASTHMA_TUTORIAL_SCREEN");
			linkName=VIDEO_TUTORIAL_LINK;
			toFragment(linkName,false);
			break;
		case R.id.AboutAsthmaMDButton:
			FlurryAgent.logEvent("ASTHMA_ABOUT_SCREEN");
			linkName="file:///android_asset/about.html";
			toFragment(linkName,true);
			break;
		case R.id.LicenseAgreementButton:
			FlurryAgent.logEvent("ASTHMA_LICENCE_SCREEN");
			linkName="file:///android_asset/license.html";
			toFragment(linkName,true);
			break;

		default:
			break;
		}

	}

	/**
	 * Copies the draft's fields (ethnicity, switches, zone calculation types, maximum FEV and PEF,
	 * contacts) onto MDModel's user, then persists and uploads it.
	 */
	private void saveSettings(){
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		final MDUser user = model.user;
		user.etnicity = SettingsTabFragment.currentUser.etnicity;
		user.notesEnabled = SettingsTabFragment.currentUser.notesEnabled;
		user.fev1Enabled = SettingsTabFragment.currentUser.fev1Enabled;
        user.oximetryEnabled = SettingsTabFragment.currentUser.oximetryEnabled;
		user.zoneCalculationTypePef = SettingsTabFragment.currentUser.zoneCalculationTypePef;
		user.zoneCalculationTypeFev1 = SettingsTabFragment.currentUser.zoneCalculationTypeFev1;
		user.maxFev = SettingsTabFragment.currentUser.maxFev;
		user.maxPef = SettingsTabFragment.currentUser.maxPef;
		user.setContacts(SettingsTabFragment.currentUser.getContacts());
		// A local save failure shows an error dialog and returns before any upload, leaving the
		// copied values on the in-memory user.
		try {
			MDModel.getInstance(AppClass.applicationContext).saveUser(user);
		} catch (APIException e) {
			e.printStackTrace();
			DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Error occured")).show();
			return;
		}
		// The stored user now carries the draft's values, so this normally disables Save again.
		updateSaveButton();

		// Uploads after the local save: onPreExecute shows the progress gate on the UI thread,
		// doInBackground makes the two network calls, and onPostExecute hides the gate and reports
		// any failure.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			// Set on the background thread and read in onPostExecute; AsyncTask runs
			// doInBackground to completion before onPostExecute, so the flag is final when read.
			private boolean uploadFailed;

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

				if (getActivity() != null) {
					((TabHostActivity)getActivity()).showProgressGate(new ProgressGateDelegate() {

						// Skip only hides the gate; the upload keeps running and its error dialog
						// may still appear later.
						@Override
						public void skipPressed() {
							if (getActivity() != null){
								((TabHostActivity)getActivity()).hideProgressGate();
							}

						}
					});
				}

			}

			@Override
			protected Void doInBackground(Void... params) {
				// Each call has its own try, so a failure in putShareEmails does not skip updateUser.
				// Failures are shown when the upload ends. The local save from above stays in place
				// either way.
				try {
					MDGaeClient.putShareEmails(user);
				} catch (Exception ex) {
					ex.printStackTrace();
					uploadFailed = true;
				}
				try {
					MDGaeClient.updateUser(user);
				} catch (Exception ex) {
					ex.printStackTrace();
					uploadFailed = true;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Skipped when the fragment has left its activity in the meantime, so a finished
				// upload does not touch a detached screen.
				if (getActivity() != null){
					((TabHostActivity)getActivity()).hideProgressGate();
					if (uploadFailed) {
						DialogUtils.createOkAlertDialog(getActivity(), Lang.localizedStringForKey("Internet connection error")).show();
					}
				}

			}
		};
		asyncTask.execute();


	}
	/**
	 * Opens the screen for linkName on TabHostActivity under the SETTINGS tag. With html true,
	 * linkName is an asset path handed to WebViewFragment through FILE_NAME; otherwise it must be
	 * one of the link constants, matched by reference, and an unmatched value opens nothing.
	 */
	private void toFragment( String linkName, Boolean html) {
		
		if (html) {
			
			WebViewFragment nextFragment = new WebViewFragment();
	        Bundle args= new Bundle();
	        args.putString(WebViewFragment.FILE_NAME, linkName);
	        nextFragment.setArguments(args);
	        ((TabHostActivity)getActivity()).showFragmentAnimated(nextFragment, "SETTINGS");
		}
		else if(linkName == VIDEO_TUTORIAL_LINK){
			VideoTutorialFragment nextFragment = new VideoTutorialFragment();
			((TabHostActivity)getActivity()).showFragmentAnimated(nextFragment, "SETTINGS");
			
		}else if(linkName == CHANGE_PEF_ZONE_LINK){
			ChangePEFzoneFragment nextFragment = new ChangePEFzoneFragment();
			((TabHostActivity)getActivity()).showFragmentAnimated(nextFragment, "SETTINGS");
		
		}else if(linkName == CHANGE_FEV1_ZONE_LINK){
			ChangeFEV1zoneFragment nextFragment = new ChangeFEV1zoneFragment();
			((TabHostActivity)getActivity()).showFragmentAnimated(nextFragment, "SETTINGS");
		
		}else if(linkName == SHARING_SETTINGS_LINK){
			SettingsShareUsersFragment nextFragment = new SettingsShareUsersFragment();
			((TabHostActivity)getActivity()).showFragmentAnimated(nextFragment, "SETTINGS");
		
		}else if(linkName == PSP_CODE_LINK){
            SettingsPSPCodeFragment nextFragment = new SettingsPSPCodeFragment();
            ((TabHostActivity)getActivity()).showFragmentAnimated(nextFragment, "SETTINGS");

        }
	}
	
}
