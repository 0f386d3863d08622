/*
 * Base for the app's background operations. Subclasses do the work in doInBackground and return
 * success, and this class hands the result, the cancelled flag and any exception a subclass stored
 * to the one callback.
 */
package com.dorrirel.AsthmaMD.async;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;

public abstract class AsthmaMDAsyncTask extends AsyncTask<Void, Void, Boolean> {

    protected OperationCallback taskCallback;
    protected Exception exception;

    protected AsthmaMDAsyncTask(@NonNull OperationCallback taskCallback){
        this.taskCallback = taskCallback;
    }

    @Override
    protected final void onPostExecute(final Boolean success) {
        this.taskCallback.operationCompleted(success, isCancelled(), exception);
    }

    @Override
    protected void onCancelled(Boolean result) {
        // AsyncTask calls this instead of onPostExecute after cancel, so the callback is still
        // called once, with false.
        taskCallback.operationCompleted(false, isCancelled(), exception);
    }
}
