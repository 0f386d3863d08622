/*
 * Sends the user's share emails to the server through MDGaeClient on a background thread and
 * reports the result to the callback.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDUser;

class PutShareEmailsTask extends AsthmaMDAsyncTask {

    private final MDUser user;

    public PutShareEmailsTask(@NonNull MDUser user, @NonNull OperationCallback operationCallback) {
        super(operationCallback);
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            MDGaeClient.putShareEmails(user);
        } catch (Exception ex) {
            // Any failure prints its stack trace and reports false. It is not sent to Crashlytics,
            // and the exception field stays null.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static AsthmaMDAsyncTask createAndStartPutShareEmailsTask(@NonNull MDUser user, @NonNull OperationCallback operationCallback) {
        AsthmaMDAsyncTask task = new PutShareEmailsTask(user, operationCallback);
        task.execute();
        return task;
    }
}
