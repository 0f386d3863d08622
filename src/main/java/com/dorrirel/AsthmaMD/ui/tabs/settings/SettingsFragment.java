/*
 * Builds the settings screen: it sets every row label from localized strings, mirrors the edited
 * user's notes, FEV-1 and pulse-oximetry flags in three switches, and sends each row tap either to
 * an HTML page in a WebViewFragment or to a native child fragment. The host activity must
 * implement IFragmentShower, ISettingsController and INavigationBarController, and it is also cast
 * to TabHostActivity. The edited user held by the settings controller is the shared state: the
 * switches write straight into it, and the options menu compares it with the current user. Saving
 * is delegated to the activity through the menu's save action.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.ChangeUserFragment;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;
import com.dorrirel.AsthmaMD.ui.interfaces.ISettingsController;
import com.dorrirel.AsthmaMD.utils.Lang;

public class SettingsFragment extends AsthmamdFragment implements View.OnClickListener {

    /**
     * Each switch's listener writes straight into the edited user. onStart and onResume both
     * re-read the three switches from the edited user, so edits made on other screens show up
     * here.
     */
    private SwitchCompat noteSwitch;
    private SwitchCompat fevSwitch;
    private SwitchCompat pulseOximetrySwitch;
    /**
     * Filled from the edited user on every onResume, so a code changed on the PSP screen is shown
     * after returning from it.
     */
    private TextView pspCodeValue;

    /**
     * Keys passed to toFragment. When no HTML page is wanted, the switch in toFragment maps each
     * key to one fragment class. PROFILE_SETTINGS_LINK is private because only this class uses it.
     */
    public static final String CHANGE_PEF_ZONE_LINK = "CHANGE_PEF_ZONE";
    public static final String CHANGE_FEV1_ZONE_LINK = "CHANGE_FEV1_ZONE";
    private static final String PROFILE_SETTINGS_LINK = "PROFILE_SETTINGS";
    public static final String PSP_CODE_LINK = "PSP_CODE_LINK";
    public static final String VIDEO_TUTORIAL_LINK = "VIDEO_TUTORIAL";
    public static final String SHARING_SETTINGS_LINK = "SHARING_SETTINGS_LINK";
    IFragmentShower fragmentShower;
    private ISettingsController settingsController;
    private INavigationBarController navigationBarController;

    public SettingsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the host activity does not implement that
        // interface, so this fragment works only inside an activity that implements all three.
        fragmentShower = (IFragmentShower) activity;
        settingsController = (ISettingsController) activity;
        navigationBarController = (INavigationBarController) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.settings, container, false);

        // Every visible label gets its text from Lang at runtime instead of from the layout, so a
        // change of language takes effect when the view is next created.
        TextView accountHeader = (TextView) rootView.findViewById(R.id.accountHeader);
        accountHeader.setText(Lang.localizedStringForKey("Account"));

        TextView profileLabel = (TextView) rootView.findViewById(R.id.profileLabel);
        profileLabel.setText(Lang.localizedStringForKey("Profile"));

        RelativeLayout profileButton = (RelativeLayout) rootView.findViewById(R.id.profileButton);

        TextView sharingLabel = (TextView) rootView.findViewById(R.id.sharingLabel);
        sharingLabel.setText(Lang.localizedStringForKey("Sharing"));

        RelativeLayout sharingButton = (RelativeLayout) rootView.findViewById(R.id.sharingButton);

        TextView advSettingsHeader = (TextView) rootView.findViewById(R.id.advSettingsHeader);
        advSettingsHeader.setText(Lang.localizedStringForKey("Advanced Settings"));

        TextView enableNotesLabel = (TextView) rootView.findViewById(R.id.enableNotesLabel);
        enableNotesLabel.setText(Lang.localizedStringForKey("Enable notes"));

        TextView enableFEV1Label = (TextView) rootView.findViewById(R.id.enableFEV1Label);
        enableFEV1Label.setText(Lang.localizedStringForKey("Enable FEV-1"));

        TextView enablePulceOximetryLabel = (TextView) rootView.findViewById(R.id.enablePulseOximetryLabel);
        enablePulceOximetryLabel.setText(Lang.localizedStringForKey("Enable pulse oximetry"));

        TextView changePEFZoneLabel = (TextView) rootView.findViewById(R.id.changePEFzoneLabel);
        changePEFZoneLabel.setText(Lang.localizedStringForKey("Change PEF zone"));

        TextView changeFEV1zoneLabel = (TextView) rootView.findViewById(R.id.changeFEV1zoneLabel);
        changeFEV1zoneLabel.setText(Lang.localizedStringForKey("Change FEV1 zone"));

        TextView otherHeader = (TextView) rootView.findViewById(R.id.otherHeader);
        otherHeader.setText(Lang.localizedStringForKey("Other"));

        TextView AsthmaMDFAQsLabel = (TextView) rootView.findViewById(R.id.AsthmaMDFAQsLabel);
        AsthmaMDFAQsLabel.setText(Lang.localizedStringForKey("AsthmaMD FAQs"));

        TextView VideoTutorialLabel = (TextView) rootView.findViewById(R.id.VideoTutorialsLabel);
        VideoTutorialLabel.setText(Lang.localizedStringForKey("Video Tutorials"));

        TextView AboutAsthmaMDLabel = (TextView) rootView.findViewById(R.id.AboutAsthmaMDLabel);
        AboutAsthmaMDLabel.setText(Lang.localizedStringForKey("About AsthmaMD"));

        TextView LicenseAgreementLabel = (TextView) rootView.findViewById(R.id.LicenseAgreementLabel);
        LicenseAgreementLabel.setText(Lang.localizedStringForKey("License agreement"));


        RelativeLayout faqsButton = (RelativeLayout) rootView.findViewById(R.id.AsthmaMDFAQsButton);
        RelativeLayout ppButton = (RelativeLayout) rootView.findViewById(R.id.PrivacyPolicyButton);
        RelativeLayout aboutButton = (RelativeLayout) rootView.findViewById(R.id.AboutAsthmaMDButton);
        RelativeLayout licenseButton = (RelativeLayout) rootView.findViewById(R.id.LicenseAgreementButton);
        RelativeLayout videoTutorialsButton = (RelativeLayout) rootView.findViewById(R.id.VideoTutorialsButton);

        RelativeLayout changePEFzoneButton = (RelativeLayout) rootView.findViewById(R.id.changePEFzoneButton);
        RelativeLayout changeFEV1zoneButton = (RelativeLayout) rootView.findViewById(R.id.changeFEV1zoneButton);

        RelativeLayout pspCodeButton = (RelativeLayout) rootView.findViewById(R.id.pspCodeButton);
        // This row registers its click listener here. The other rows are wired further down, and
        // all of them share onClick.
        pspCodeButton.setOnClickListener(this);
        TextView pspCodeLabel = (TextView) rootView.findViewById(R.id.pspCodeLabel);
        pspCodeLabel.setText(Lang.localizedStringForKey("PSP Code"));
        pspCodeValue = (TextView) rootView.findViewById(R.id.pspCodeValue);
        // The hint shows a localized "None" whenever the user's PSP code is empty.
        pspCodeValue.setHint(Lang.localizedStringForKey("None"));

        // set switchers
        noteSwitch = (SwitchCompat) rootView.findViewById(R.id.notesSwitch);
        // The change is only written to the edited user, not saved. Invalidating the menu makes
        // onCreateOptionsMenu run again, so the save action appears or disappears as the edited
        // user moves away from, or back to, the current user. A setChecked call in updateSwitches
        // that changes the state also fires this listener, but it writes back the same value it
        // read.
        noteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsController.getEditedUser().notesEnabled = isChecked;
                getActivity().invalidateOptionsMenu();
            }
        });

        fevSwitch = (SwitchCompat) rootView.findViewById(R.id.FEVSwitch);
        fevSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsController.getEditedUser().fev1Enabled = isChecked;
                getActivity().invalidateOptionsMenu();
            }
        });

        pulseOximetrySwitch = (SwitchCompat) rootView.findViewById(R.id.pulseOximetrySwitch);
        pulseOximetrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsController.getEditedUser().oximetryEnabled = isChecked;
                getActivity().invalidateOptionsMenu();
            }
        });


        faqsButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        licenseButton.setOnClickListener(this);
        videoTutorialsButton.setOnClickListener(this);
        changePEFzoneButton.setOnClickListener(this);
        changeFEV1zoneButton.setOnClickListener(this);
        sharingButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        ppButton.setOnClickListener(this);

        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The save menu is inflated only while there are unsaved edits, for example after the
        // FEV-1 switch is turned on and before it is saved. Otherwise the fragment adds nothing of
        // its own.
        if (isUsersNotEquals()) {
            menuInflater.inflate(R.menu.settings_menu, menu);
        } else {
            super.onCreateOptionsMenu(menu, menuInflater);
        }
    }

    private boolean isUsersNotEquals() {
        return !((TabHostActivity) getActivity()).isEditedUserEqualCurrentUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Save hands persistence to the activity. The home/up item opens a fresh
        // ChangeUserFragment instead of going back. Any other item falls through to the
        // superclass.
        if (item.getItemId() == R.id.action_save) {
            saveSettings();
            result = true;
        } else if (item.getItemId() == android.R.id.home) {
            ((TabHostActivity) getActivity()).showChangeUserFragment(new ChangeUserFragment());
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The event is logged on every start. The switches are refreshed because the edited user
        // may have changed while the fragment was stopped.
        FlurryAgent.logEvent("SETTINGS_SCREEN");
        updateSwitches();
    }

    private void updateSwitches() {
        noteSwitch.setChecked(settingsController.getEditedUser().notesEnabled);
        fevSwitch.setChecked(settingsController.getEditedUser().fev1Enabled);
        pulseOximetrySwitch.setChecked(settingsController.getEditedUser().oximetryEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is set up first, then the PSP code and the switches are refreshed. The
        // switches are therefore refreshed in both onStart and onResume.
        updateTopPanel();
        updateDataOnLayout();
    }

    private void updateDataOnLayout() {
        pspCodeValue.setText(settingsController.getEditedUser().pspCode);
        updateSwitches();
    }

    @Override
    public void reloadData() {

    }

    @Override
    public void onClick(View v) {
        // Every row except the privacy policy logs a Flurry event before navigating. The FAQ,
        // About and License rows pass an asset link with showHTMLPage true. The remaining rows
        // pass one of the link keys with false.
        switch (v.getId()) {
            case R.id.AsthmaMDFAQsButton:
                FlurryAgent.logEvent("ASTHMA_FAQ_SCREEN");
                toFragment(WebViewFragment.getFAQAssetFileLink(), true);
                break;
            case R.id.PrivacyPolicyButton:
                // The privacy policy opens in an external app through ACTION_VIEW rather than in
                // the in-app web view.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.health-app.example/privacy_policy/"));
                startActivity(browserIntent);
                break;
            case R.id.AboutAsthmaMDButton:
                FlurryAgent.logEvent("ASTHMA_ABOUT_SCREEN");
                toFragment(WebViewFragment.getAboutAssetFileLink(), true);
                break;
            case R.id.LicenseAgreementButton:
                FlurryAgent.logEvent("ASTHMA_LICENCE_SCREEN");
                toFragment(WebViewFragment.getLicenceAssetFileLink(), true);
                break;
            case R.id.VideoTutorialsButton:
                FlurryAgent.logEvent("ASTHMA_TUTORIAL_SCREEN");
                toFragment(VIDEO_TUTORIAL_LINK, false);
                break;
            case R.id.changePEFzoneButton:
                FlurryAgent.logEvent("CHANGE_PEF_ZONE_SCREEN");
                toFragment(CHANGE_PEF_ZONE_LINK, false);
                break;
            case R.id.changeFEV1zoneButton:
                FlurryAgent.logEvent("CHANGE_FEV1_ZONE_SCREEN");
                toFragment(CHANGE_FEV1_ZONE_LINK, false);
                break;
            case R.id.profileButton:
                FlurryAgent.logEvent("PROFILE_SCREEN");
                toFragment(PROFILE_SETTINGS_LINK, false);
                break;
            case R.id.pspCodeButton:
                FlurryAgent.logEvent("PSP_SCREEN");
                toFragment(PSP_CODE_LINK, false);
                break;
            case R.id.sharingButton:
                FlurryAgent.logEvent("SHARING_SCREEN");
                toFragment(SHARING_SETTINGS_LINK, false);
                break;
            default:
                break;
        }
    }

    private void saveSettings() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        activity.saveSettings();
    }

    /**
     * If showHTMLPage is true, the link itself is loaded by WebViewFragment. Otherwise it selects
     * a fragment; for example, CHANGE_PEF_ZONE_LINK yields a new ChangePEFzoneFragment. A key that
     * matches no case leaves nextFragment null, and nothing is shown.
     */
    private void toFragment(String link, Boolean showHTMLPage) {
        Fragment nextFragment = null;
        if (showHTMLPage) {
            nextFragment = WebViewFragment.getInstance(link);
        } else {
            switch (link) {
                case VIDEO_TUTORIAL_LINK:
                    nextFragment = new VideoTutorialFragment();
                    break;
                case CHANGE_PEF_ZONE_LINK:
                    nextFragment = new ChangePEFzoneFragment();
                    break;
                case CHANGE_FEV1_ZONE_LINK:
                    nextFragment = new ChangeFEV1zoneFragment();
                    break;
                case SHARING_SETTINGS_LINK:
                    nextFragment = new SettingsShareUsersFragment();
                    break;
                case PSP_CODE_LINK:
                    nextFragment = new SettingsPSPCodeFragment();
                    break;
                case PROFILE_SETTINGS_LINK:
                    nextFragment = EditUserFragment.getInstance();
                    break;
            }
        }
        if (nextFragment != null) {
            showFragmentAnimated(nextFragment);
        }
    }

    /**
     * Nothing happens if fragmentShower has not been set by onAttach.
     */
    private void showFragmentAnimated(Fragment nextFragment) {
        if (fragmentShower != null) {
            fragmentShower.showFragmentAnimated(nextFragment);
        }
    }

    @Override
    protected void updateTopPanel() {
        // Settings is a top-level tab, so the up arrow is turned off.
        navigationBarController.setHomeAsUpEnable(false);
        MDModel mdModel = MDModel.getInstance(getActivity());
        // The toolbar title is set only when the model has a user; otherwise the previous title
        // stays. The full name "first last" is passed through the localization lookup.
        if (null != mdModel.user) {
            navigationBarController.setToolbarTitle(
                    Lang.localizedStringForKey(MDModel.getInstance(getActivity()).user.getFirstName() + " " + MDModel.getInstance(getActivity()).user.getLastName()));
        }
        navigationBarController.setUserIcon();
    }
}
