/*
 * Tab container for data entry: on creation it keeps its arguments and empties the fragment back
 * stack, and on each start it builds a fresh EnterDataFragment, hands it those arguments and asks
 * TabHostActivity to show it, logging a Flurry event. Reload requests go to the current child.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;

public class EnterDataTabFragment extends AsthmamdFragment {

	private View rootLayout;
	private EnterDataFragment enterDataFragment;
	private Bundle action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Handed to the child only once; onStart clears it, so later starts create the child
		// without arguments.
		action = getArguments();
		clearBackStack();
	}

	private void clearBackStack() {

		FragmentManager fragmentManager = getFragmentManager();
		// Popping inclusively from the first entry removes the whole back stack.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			BackStackEntry backStackEntryAt = fragmentManager
					.getBackStackEntryAt(0);
			fragmentManager.popBackStack(backStackEntryAt.getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootLayout = inflater.inflate(R.layout.tab_fragment_layout, container,
				false);
		return rootLayout;
	}

	@Override
	public void onStart() {

		super.onStart();
		FlurryAgent.logEvent("ENTER_DATA_SCREEN");
		enterDataFragment = new EnterDataFragment();
		enterDataFragment.setArguments(action);
		action = null;
		((TabHostActivity) this.getActivity())
				.showFragment(enterDataFragment);

	}

	/**
	 * Intentionally empty: this tab sets nothing in the top panel.
	 */
	@Override
	protected void updateTopPanel() {
	}

	@Override
	public void reloadData() {
		if (enterDataFragment != null) {
			enterDataFragment.reloadData();
		}
	}

}
