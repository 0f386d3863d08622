/*
 * Runs a callback each time the support back stack changes, chosen by the name of the entry now on
 * top: the Runnable registered for that name, or the empty-stack Runnable once no entries remain.
 */
package com.dorrirel.AsthmaMD.ui;

import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

public class BackStackChangedListener implements FragmentManager.OnBackStackChangedListener {

    private Map<String, Runnable> tagCallbacks = new HashMap<String, Runnable>();

    private Runnable emptyStackCallback;

    private FragmentManager fm;

    public BackStackChangedListener(FragmentManager fm) {
        this.fm = fm;
    }

    @Override
    public void onBackStackChanged() {
        int entryCount = fm.getBackStackEntryCount();
        if (entryCount > 0) {
            FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(entryCount - 1);
            String tag = backEntry.getName();

            // Unnamed entries report null, which HashMap accepts as a key; registering a name
            // again replaces its earlier callback.
            Runnable callback = tagCallbacks.get(tag);
            if (callback != null) {
                callback.run();
            }
        } else if (emptyStackCallback != null) {
            emptyStackCallback.run();
        }
    }

    public void setCallbackForTag(String tag, Runnable runnable) {
        tagCallbacks.put(tag, runnable);
    }

    public void setEmptyStackCallback(Runnable runnable) {
        emptyStackCallback = runnable;
    }
}
