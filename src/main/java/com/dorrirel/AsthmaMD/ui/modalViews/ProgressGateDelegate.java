/*
 * Callback for the progress gate's skip button.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

public interface ProgressGateDelegate {
    void skipPressed();
}
