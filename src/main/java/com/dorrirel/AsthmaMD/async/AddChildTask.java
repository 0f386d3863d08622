/*
 * Adds a user as a child through the model on a background thread and reports the outcome to the
 * callback. Any exception from the model is logged to Crashlytics and reported as false, and the
 * exception field stays null.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;

class AddChildTask extends AsthmaMDAsyncTask {

    private final MDUser user;

    protected AddChildTask(@NonNull MDUser user, @NonNull OperationCallback taskCallback) {
        super(taskCallback);
        this.user = user;
    }

    public static AsthmaMDAsyncTask createAndStartAddChildTask(@NonNull MDUser user, @NonNull OperationCallback addChildCallback) {
        AsthmaMDAsyncTask addChildAsyncTask = new AddChildTask(user, addChildCallback);
        // Starts the task before returning it, so the caller must not call execute again.
        addChildAsyncTask.execute();

        return addChildAsyncTask;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try{
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            model.addChild(user);
        } catch(Exception ex) {
            Crashlytics.logException(ex);
            return false;
        }
        return true;
    }
}
