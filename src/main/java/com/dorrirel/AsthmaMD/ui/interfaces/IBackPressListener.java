/*
 * Callback run when a back press is forwarded to it.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

public interface IBackPressListener {
    void onBackPressed();
}
