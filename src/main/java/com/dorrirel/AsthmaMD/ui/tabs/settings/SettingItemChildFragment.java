/*
 * Base class for settings child screens. On attach it casts the host activity to IFragmentShower
 * and ISettingsController, so the host must implement both or attaching fails with a
 * ClassCastException. It turns on the options menu and routes the cancel action to onCancelled.
 * Subclasses override onCancelled to restore the values they edited live before going back.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.fragments.ToolBarControllerFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.ui.interfaces.ISettingsController;

abstract public class SettingItemChildFragment extends ToolBarControllerFragment {

	protected IFragmentShower fragmentHost;

	/**
	 * Gives subclasses the edited user and formula setters; it is set in onAttach, so it is null
	 * before attach.
	 */
	protected ISettingsController settingsController;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fragmentHost = (IFragmentShower)activity;
		settingsController = (ISettingsController)activity;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the subclasses' onCreateOptionsMenu would not be called and the cancel
		// item would never appear.
		this.setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The cancel item comes from the menu that subclasses inflate; any other item goes to the
		// parent class.
		if (item.getItemId() == R.id.action_cancel) {
			onCancelled();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * This default cancel hides the soft keyboard and goes back.
	 */
	protected void onCancelled()
	{
		AsthmaMDActivity.hideSoftKeyboard(getActivity());
		getActivity().onBackPressed();
	}
}
