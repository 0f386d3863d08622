/*
 * Lets a fragment ask its host to show another fragment with animation, open data entry for a
 * record, and show or hide a loading screen.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import android.support.v4.app.Fragment;

import com.dorrirel.AsthmaMD.model.MDRecord;

/**
 * Implemented by activities that can show fragments.
 */
public interface IFragmentShower {
    void showFragmentAnimated(Fragment fragment);
    void showEnterDataFragment(MDRecord record);
    void showLoadingScreen();
    void hideLoadingScreen();
}
