/*
 * Receives an async operation's outcome: a success flag, whether it was cancelled, and any error.
 */
package com.dorrirel.AsthmaMD.async.interfaces;

import android.support.annotation.Nullable;

/**
 * AsyncTask Callback interface
 */
public interface OperationCallback {
    void operationCompleted(boolean result, boolean cancelled, @Nullable Exception e);
}
