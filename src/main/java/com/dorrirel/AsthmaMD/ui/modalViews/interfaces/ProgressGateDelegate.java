/*
 * Callback interface letting an owner react when skip is pressed.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.interfaces;

public interface ProgressGateDelegate {
    void skipPressed();
}
