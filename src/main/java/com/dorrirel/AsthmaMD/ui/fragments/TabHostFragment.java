/*
 * Abstract Fragment whose subclasses must implement updateTopPanel to refresh the top panel.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.support.v4.app.Fragment;

public abstract class TabHostFragment extends Fragment {

	protected abstract void updateTopPanel();
	
}
