/*
 * Lets a back-press listener be registered and later removed.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

public interface IBackPressNotifier {
    void setListener(IBackPressListener backPressListener);
    void removeListener();
}
