/*
 * Sends the user passed to the constructor to MDGaeClient.updateUser in doInBackground, started by
 * the factory method through execute. Success is reported as a Boolean, and any APIException is
 * kept on the task.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDGaeClient;
import com.dorrirel.AsthmaMD.model.MDUser;

/**
 * Updates the given user through MDGaeClient.
 */
class UpdateUserTask extends AsthmaMDAsyncTask {

    private final MDUser user;


    protected UpdateUserTask(@NonNull MDUser userToUpdate, @NonNull OperationCallback callback) {
        super(callback);
        this.user = userToUpdate;
    }

    public static AsthmaMDAsyncTask createAndStartUpdateUserTask(@NonNull MDUser userToUpdate, @NonNull OperationCallback callback) {
        AsthmaMDAsyncTask task = new UpdateUserTask(userToUpdate, callback);
        task.execute();
        return task;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        Boolean result = false;
        try {
            // The result becomes true only if updateUser returns without throwing.
            MDGaeClient.updateUser(user);
            result = true;
        } catch (APIException e) {
            e.printStackTrace();
            // Stored in the exception field inherited from AsthmaMDAsyncTask alongside the false
            // result.
            exception = e;
        }
        return result;
    }

}
