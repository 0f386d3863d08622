/*
 * Shows four tutorial rows, each opening a video in whatever app handles web links. Each setup
 * method registers this fragment as the row's click listener and sets the row's localized title.
 * onClick maps the clicked row id to an analytics event name, logs it with FlurryAgent, then
 * passes the matching link to startYouTubeVideo. setupNavigationBar puts the screen title in the
 * toolbar.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.utils.Lang;

public class VideoTutorialFragment extends SettingItemChildFragment {
	
	/**
	 * Each of the four links is used by exactly one case in onClick, keyed by its row's view id.
	 */
	private static final String UNDERSTANDING_ASTHMA_VIDEO_LINK = "http://www.youtube.com/watch?v=HTrY8URPytI";
	private static final String PEAK_FLOW_METER_VIDEO_LINK = "http://www.youtube.com/watch?v=FMb0mw6r25w";
	private static final String MEDICATION_SIMPLIFIED_VIDEO_LINK = "http://www.youtube.com/watch?v=6g7tt0m1Ia0";
	private static final String APP_TUTORIAL_VIDEO_LINK = "http://www.youtube.com/watch?v=KFPZChV59SM";

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_tutorial_layout, container, false);
		setupUsingPeakFlowLayout(rootView);
		setupUnderstandingAsthmaLayout(rootView);
		setupSimplifiedMedicationsLayout(rootView);
		setupAppTutorialLayout(rootView);
		return rootView;
	}

	private void setupAppTutorialLayout(View rootView) {
		RelativeLayout appTutorial = (RelativeLayout) rootView.findViewById(R.id.appTutorialButton);
		// Passing this works because SettingItemChildFragment must itself be a
		// View.OnClickListener; onClick below dispatches on the row id.
		appTutorial.setOnClickListener(this);
		
		TextView asthmaAppTutorialTitle = (TextView) rootView.findViewById(R.id.asthmaAppTutorialTitle);
		asthmaAppTutorialTitle.setText(Lang.localizedStringForKey("AsthmaMD app tutorial"));
	}

	private void setupSimplifiedMedicationsLayout(View rootView) {
		RelativeLayout medicationSimplified = (RelativeLayout) rootView.findViewById(R.id.AsthmaMedicationSimplifiedButton);
		medicationSimplified.setOnClickListener(this);
		
		TextView asthmaMedicationSimplifiedTitle = (TextView) rootView.findViewById(R.id.asthmaMedicationSimplifiedTitle);
		asthmaMedicationSimplifiedTitle.setText(Lang.localizedStringForKey("Asthma medication simplified"));
	}

	private void setupUnderstandingAsthmaLayout(View rootView) {
		RelativeLayout understanding = (RelativeLayout) rootView.findViewById(R.id.UnderstandingAsthmaButton);
		understanding.setOnClickListener(this);
		
		TextView understandingAsthmaTitle = (TextView) rootView.findViewById(R.id.understandingAsthmaTitle);
		understandingAsthmaTitle.setText(Lang.localizedStringForKey("Understanding asthma"));
	}

	private void setupUsingPeakFlowLayout(View rootView) {
		RelativeLayout usingMeter = (RelativeLayout) rootView.findViewById(R.id.peakFlowMeterButton);
		usingMeter.setOnClickListener(this);
		
		TextView usingPeakFlowMeterTitle = (TextView) rootView.findViewById(R.id.usingPeakFlowMeterTitle);
		usingPeakFlowMeterTitle.setText(Lang.localizedStringForKey("Using your peak flow meter"));
	}

	@Override
	public void onClick(View v)
	{
		// The base class handling runs first for every click, before the row-specific dispatch.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.peakFlowMeterButton: {
				// The event is logged before the intent is started, so it is recorded even if no
				// app can open the link.
				FlurryAgent.logEvent("OPEN_USING_PEAK_FLOW_METER_VIDEO");
				startYouTubeVideo(PEAK_FLOW_METER_VIDEO_LINK);
				break;
			}
			case R.id.UnderstandingAsthmaButton: {
				FlurryAgent.logEvent("OPEN_UNDERSTANDING_ASTHMA_VIDEO");
				startYouTubeVideo(UNDERSTANDING_ASTHMA_VIDEO_LINK);
				break;
			}
			case R.id.AsthmaMedicationSimplifiedButton: {
				FlurryAgent.logEvent("OPEN_ASTHMA_MEDICATION_SIMPLIFIED_VIDEO");
				startYouTubeVideo(MEDICATION_SIMPLIFIED_VIDEO_LINK);
				break;
			}
			case R.id.appTutorialButton: {
				FlurryAgent.logEvent("OPEN_ASTHMAMD_APP_TUTORIAL_VIDEO");
				startYouTubeVideo(APP_TUTORIAL_VIDEO_LINK);
				break;
			}
			// Any other view id is ignored here, leaving it to the base class handling above.
			default:
				break;
		}
	}
	
	public void startYouTubeVideo(final String link) {
	    // ACTION_VIEW with an http URI lets the system pick a video app or browser; startActivity
	    // throws ActivityNotFoundException if nothing on the device can handle it.
	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
	
	@Override
	protected void setupNavigationBar() {
        super.setupNavigationBar();
        // Set after super.setupNavigationBar so this title is the one applied last.
        getNavigationBarController().setToolbarTitle("Video Tutorials");
    }

}
