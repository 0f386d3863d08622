/*
 * Through AsthmaMDAsyncTask, marks the model's current user as dirty and saves it, returning true
 * only when saveUser completes without an APIException.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;

/**
 * Async Task that flags the current user as dirty and saves it through MDModel.
 */
class SyncRecordsTask extends AsthmaMDAsyncTask {

    SyncRecordsTask(@NonNull OperationCallback callback) {
        super(callback);
    }

    public static AsthmaMDAsyncTask createAndStartSyncRecordsTask(@NonNull OperationCallback callback) {
        AsthmaMDAsyncTask task = new SyncRecordsTask(callback);
        task.execute();
        return task;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            MDUser userObj = MDModel.getInstance(AppClass.applicationContext).user;
            // The flag is set on the shared model's user object before the save, so saveUser
            // receives the user already flagged.
            userObj.dirty = true;
            MDModel.getInstance(AppClass.applicationContext).saveUser(userObj);
            return true;

        } catch (APIException e) {
            // The error is only logged here; the inherited exception field is left unset, and the
            // method falls through to return false.
            Crashlytics.logException(e);
        }

        return false;
    }

}
