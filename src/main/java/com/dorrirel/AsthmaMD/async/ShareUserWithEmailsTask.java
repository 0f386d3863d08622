/*
 * Asks MDGaeClient to share a user with a list of email addresses on a background thread and
 * reports success to the callback. An APIException is logged to Crashlytics and reported as false,
 * and the exception field stays null.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDUser;

import java.util.ArrayList;
import java.util.List;

class ShareUserWithEmailsTask extends AsthmaMDAsyncTask {
    private MDUser user;
    private List<String> emails;

    protected ShareUserWithEmailsTask(@NonNull MDUser user, @NonNull List<String> emails, OperationCallback taskCallback) {
        super(taskCallback);
        this.user = user;
        this.emails = emails;
    }

    public static AsthmaMDAsyncTask createAndStartShareUserWithEmailsTask(@NonNull MDUser user, @NonNull List<String> emails, @NonNull OperationCallback operationCallback) {
        AsthmaMDAsyncTask task = new ShareUserWithEmailsTask(user, emails, operationCallback);
        task.execute();
        return task;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try{
            // Passes a new ArrayList built from emails, so the call gets its own list even if the
            // caller's list changes or is not an ArrayList.
            MDGaeClient.shareUserWithEmails(user, new ArrayList<>(emails));
        } catch (APIException e) {
            Crashlytics.logException(e);
            return false;
        }
        return true;
    }
}
