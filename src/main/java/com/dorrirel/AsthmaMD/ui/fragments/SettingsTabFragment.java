/*
 * Shows the settings screens inside a tab. Creation empties the fragment back stack. Each start
 * first refreshes the shared working user and then shows the main settings fragment, so that
 * fragment always begins from the model's current user.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;

/**
 * Settings tab. Each start, and each switch of user, takes a new working copy of the model's user
 * into currentUser, which the settings screens edit until Save copies it back.
 */
public class SettingsTabFragment extends AsthmamdFragment {

	public static MDUser currentUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Popping to the first entry inclusive removes every entry, so the tab opens on its root
		// rather than on a screen left from before.
		clearBackStack();
	}

	private void clearBackStack() {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry firstEntry = fragmentManager.getBackStackEntryAt(0);
			fragmentManager.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_fragment_layout, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs before showFragment so the new SettingsFragment finds a fresh copy rather than one
		// left by an unsaved edit.
		reloadData();
		((TabHostActivity) getActivity()).showFragment(new SettingsFragment());
	}

	/**
	 * Left empty: this tab adds nothing to the top panel.
	 */
	@Override
	protected void updateTopPanel() {
	}

	@Override
	public void reloadData() {
		currentUser = MDModel.getInstance(AppClass.applicationContext).user.copyUser();
	}
}
