/*
 * A tab fragment for the action plan. When created, it empties the fragment back stack. On every
 * start it logs a Flurry screen event, enables the activity's right nav button and hands a new
 * ActionPlanFragmentPortrait to TabHostActivity.showFragment. A rotate hint view is made visible
 * only the first time, tracked by a boolean in the activity's private preferences. reloadData and
 * updateTopPanel do nothing.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.actionPlan.ActionPlanFragmentPortrait;

public class ActionPlanTabFragment extends AsthmamdFragment {
    private View rootLayout;

    private static final String ROTATE_DIALOG_SHOWED = "action_plan_rotate_dialog_showed";

    @Override
    public void reloadData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// clear the back stack when opening Action Plan tab
	clearBackStack();
    }

    private void clearBackStack() {
	FragmentManager fragmentManager = getFragmentManager();
	// Popping to the bottom entry's name with POP_BACK_STACK_INCLUSIVE removes that entry and
	// every entry above it.
	if (fragmentManager.getBackStackEntryCount() > 0) {
	    BackStackEntry stackEntryAt = fragmentManager.getBackStackEntryAt(0);
	    fragmentManager.popBackStack(stackEntryAt.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	rootLayout = inflater.inflate(R.layout.tab_fragment_layout, container, false);
	return rootLayout;
    }

    @Override
    public void onStart() {
	super.onStart();
	FlurryAgent.logEvent("ACTION_PLAN_SCREEN");
	SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
	if (!prefs.getBoolean(ROTATE_DIALOG_SHOWED, false)) {
	    rootLayout.findViewById(R.id.rotateView).setVisibility(View.VISIBLE);
	    // The flag is saved with commit, which writes synchronously, so the hint stays hidden on
	    // later starts.
	    getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(ROTATE_DIALOG_SHOWED, true).commit();
	}

	((TabHostActivity) getActivity()).rightNavBarButton.setEnabled(true);

	((TabHostActivity) getActivity()).showFragment(new ActionPlanFragmentPortrait());
    }

    @Override
    protected void updateTopPanel() {}
}
