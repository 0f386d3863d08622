/*
 * Acts as the diary tab's host. On creation it clears the fragment back stack. On each start it
 * shows a one-time rotate hint and then puts a fresh DiaryChartFragment on screen through the
 * activity.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;

public class DiaryChartTabFragment extends AsthmamdFragment {
	
	// constants
	
	public static final String FRAGMENT_BACK_STACK_KEY = "DIARY_CHART";
	private static final String ROTATE_DIALOG_SHOWED = "diary_rotate_dialog_showed";
	
	// state
	
	private View rootLayout;
	
	// life cycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing happens in onCreate so the tab starts from its root screen, without fragments
		// left over from earlier navigation.
		clearBackStack();
	}
	
	private void clearBackStack() {
		FragmentManager fragmentManager = getFragmentManager();
		
		if(fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry firstEntry = fragmentManager.getBackStackEntryAt(0);
			// Popping the first entry inclusively removes that entry and everything above it,
			// which empties the whole stack.
			fragmentManager.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootLayout = inflater.inflate(R.layout.tab_fragment_layout, container, false);
		return rootLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.logEvent("DIARY_CHART_SCREEN");
        
        // The hint flag is kept in the activity's private preferences, so the rotate view is shown
        // only on the first start ever.
        if(!getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(ROTATE_DIALOG_SHOWED, false)) {
        	rootLayout.findViewById(R.id.rotateView).setVisibility(View.VISIBLE);
        	getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(ROTATE_DIALOG_SHOWED, true).commit();
        }
		
		((TabHostActivity)getActivity()).showFragment(new DiaryChartFragment());
	}
	
	@Override
	protected void updateTopPanel() {
		
	}
	
	@Override
	public void reloadData() {
	}
}
