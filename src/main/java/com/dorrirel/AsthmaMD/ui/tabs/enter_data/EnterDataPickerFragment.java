/*
 * Base for the enter-data picker screens. On attach it keeps the host activity as the record
 * editor, picker host and fragment shower that subclasses call. It turns on an options menu with a
 * cancel item whose action runs onCancelled, which by default hides the keyboard and goes back;
 * subclasses override the menu, onCancelled or the toolbar setup.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.fragments.ToolBarControllerFragment;
import com.dorrirel.AsthmaMD.ui.interfaces.IFragmentShower;
import com.dorrirel.AsthmaMD.ui.interfaces.IPickerHost;
import com.dorrirel.AsthmaMD.ui.interfaces.IRecordEditor;

public class EnterDataPickerFragment extends ToolBarControllerFragment {

	/**
	 * Set in onAttach and not before, so subclasses can use these only while attached.
	 */
	protected IRecordEditor recordEditor;
	protected IFragmentShower fragmentHost;
	protected IPickerHost pickerHost;

	public EnterDataPickerFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The host must be an IRecordEditor, an IPickerHost and an IFragmentShower, or attaching
        // throws ClassCastException.
        recordEditor = (IRecordEditor)activity;
        pickerHost = (IPickerHost)activity;
		fragmentHost = (IFragmentShower)activity;
	}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cancel_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cancel item is handled here; other items go to the parent.
        if (item.getItemId() == R.id.action_cancel) {
            onCancelled();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Default cancel: hide the keyboard, then let the activity go back; subclasses may override it
	 * to undo edits first.
	 */
	protected void onCancelled() {
		AsthmaMDActivity.hideSoftKeyboard(getActivity());
		getActivity().onBackPressed();
	}

	@Override
	protected void setupNavigationBar() {
        super.setupNavigationBar();
	}
}
