/*
 * Lets a caller ask the host to present a fragment modally.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import android.support.v4.app.Fragment;

public interface IModalViewController {
    public void showModalFragment(Fragment fragment);
}
