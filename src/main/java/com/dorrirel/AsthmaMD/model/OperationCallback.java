/*
 * Callback reporting a finished operation, whether it was cancelled, and any API error.
 */
package com.dorrirel.AsthmaMD.model;

import android.support.annotation.Nullable;

public interface OperationCallback {
    void operationCompleted(boolean isCanceled, @Nullable APIException exception);
}
