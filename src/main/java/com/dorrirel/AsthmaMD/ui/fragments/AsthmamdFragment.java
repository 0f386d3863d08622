/*
 * Adds to TabHostFragment a reloadData hook each subclass must implement.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

public abstract class AsthmamdFragment extends TabHostFragment {

    public abstract void reloadData();

}
