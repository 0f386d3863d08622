/*
 * Shows a menu of four tutorial videos. Tapping one logs a FlurryAgent event for it and opens its
 * web link through an ACTION_VIEW intent, leaving the choice of app to the system. On each resume
 * it reconfigures the host TabHostActivity's shared navigation bar. The left button becomes a
 * Settings back button and the title text shows the localized screen name. The user icon and the
 * right button are hidden.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

public class VideoTutorialFragment extends Fragment implements View.OnClickListener{

	private View view;
	private RelativeLayout usingMeter;
	private RelativeLayout understanding;
	private RelativeLayout medicationSimplified;
	private RelativeLayout appTutorial;
	private Button settingsButton;
	private Button saveButton;
	
	public final static String FILE_NAME_ARGUMENT = "FILE_NAME_ARG";
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so no container supplies layout params; the lint warning
		// for this is suppressed above.
		view = inflater.inflate(R.layout.video_tutorial_layout, null); 
		usingMeter = (RelativeLayout) view.findViewById(R.id.peakFlowMeterButton);
		understanding = (RelativeLayout) view.findViewById(R.id.UnderstandingAsthmaButton);
		medicationSimplified = (RelativeLayout) view.findViewById(R.id.AsthmaMedicationSimplifiedButton);
		appTutorial = (RelativeLayout) view.findViewById(R.id.appTutorialButton);
		
		usingMeter.setOnClickListener(this);
		understanding.setOnClickListener(this);
		medicationSimplified.setOnClickListener(this);
		appTutorial.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Done in onResume because other screens change the same activity views, and returning
		// here must restore them.
		setupNavigationButtons();
	}
	
	@SuppressLint("NewApi")
	private void setupNavigationButtons(){
		// setup top navigation buttons
		TabHostActivity activity = (TabHostActivity) getActivity();
	
		// settings button
		settingsButton = activity.leftNavBarButton;
		settingsButton.setText(Lang.localizedStringForKey("Settings"));
		
		settingsButton.setTextColor(getResources().getColor(R.color.white_button_color));
		
		// setBackground exists only from API 16 (Jelly Bean); older devices use
		// setBackgroundDrawable, hence the NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			settingsButton.setBackground(getResources().getDrawable(R.drawable.cancel_button_selector)); 
		else
			settingsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_button_selector));

		settingsButton.setOnClickListener(this);
		settingsButton.setVisibility(View.VISIBLE);
		
		// navigationUsernameText is the activity's title text, reused here for this screen's title
		// at size 20 in scaled pixels.
		getActivity().findViewById(R.id.navigationUsernameText).setVisibility(View.VISIBLE);
		((TextView)getActivity().findViewById(R.id.navigationUsernameText)).setText(Lang.localizedStringForKey("Video Tutorials"));
		((TextView)getActivity().findViewById(R.id.navigationUsernameText)).setTextSize(20);
		getActivity().findViewById(R.id.userIconId).setVisibility(View.GONE);
		
		// done button
		saveButton = activity.rightNavBarButton;
		// GONE removes the right button from the layout, so it neither shows nor takes clicks.
		saveButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// The switch below still runs after the back stack is popped; only the four row ids start
		// a video.
		if(v.getId() == settingsButton.getId())
			getFragmentManager().popBackStack();
		
		switch(v.getId()){
		case R.id.peakFlowMeterButton:
			FlurryAgent.logEvent("OPEN_USING_PEAK_FLOW_METER_VIDEO");
			startYouTubeVideo("http://www.youtube.com/watch?v=FMb0mw6r25w");
			break;
		case R.id.UnderstandingAsthmaButton:
			FlurryAgent.logEvent("OPEN_UNDERSTANDING_ASTHMA_VIDEO");
			startYouTubeVideo("http://www.youtube.com/watch?v=HTrY8URPytI");
			break;
		case R.id.AsthmaMedicationSimplifiedButton:
			FlurryAgent.logEvent("OPEN_ASTHMA_MEDICATION_SIMPLIFIED_VIDEO");
			startYouTubeVideo("http://www.youtube.com/watch?v=6g7tt0m1Ia0");
			break;
		case R.id.appTutorialButton:
			FlurryAgent.logEvent("OPEN_ASTHMAMD_APP_TUTORIAL_VIDEO");
			startYouTubeVideo("http://www.youtube.com/watch?v=KFPZChV59SM");
			break;
		}
	}
	
	/**
	 * Uri.parse turns the link into the intent's data, and the system chooses the activity that
	 * handles it.
	 */
	public void startYouTubeVideo(String link) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
}
