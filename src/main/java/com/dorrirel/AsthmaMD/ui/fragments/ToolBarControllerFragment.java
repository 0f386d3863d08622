/*
 * Base fragment that takes its host activity as an INavigationBarController on attach and turns
 * the up arrow on every time it resumes. Subclasses can override setupNavigationBar to configure
 * the bar further. A toolbar home press becomes the activity's back press, and other menu items
 * get the default handling.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.dorrirel.AsthmaMD.ui.interfaces.INavigationBarController;

public abstract class ToolBarControllerFragment extends Fragment implements View.OnClickListener {
    private INavigationBarController navigationBarController;

    public ToolBarControllerFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement INavigationBarController, or this cast throws
        // ClassCastException.
        this.navigationBarController = (INavigationBarController) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupNavigationBar();
    }

    @NonNull
    public INavigationBarController getNavigationBarController() {
        return navigationBarController;
    }

    /**
     * Overrides should call super to keep the up arrow enabled.
     */
    protected void setupNavigationBar() {
        navigationBarController.setHomeAsUpEnable(true);
    }

    /**
     * Empty by default so subclasses handle only the clicks they need.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void onBackPressed() {
        getActivity().onBackPressed();
    }
}
