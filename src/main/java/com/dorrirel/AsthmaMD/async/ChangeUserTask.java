/*
 * Switches the model's active user on a background thread and reports the result to the callback.
 * Unlike the other tasks' factory methods, this one returns the concrete ChangeUserTask type,
 * already started.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;

class ChangeUserTask extends AsthmaMDAsyncTask {

    private final MDUser user;

    private ChangeUserTask(@NonNull MDUser user, @NonNull OperationCallback changeUserOperationCallback) {
        super(changeUserOperationCallback);
        this.user = user;
    }

    public static ChangeUserTask createAndStartChangeUserTask(@NonNull MDUser user, @NonNull OperationCallback changeUserOperationCallback) {
        ChangeUserTask task = new ChangeUserTask(user, changeUserOperationCallback);
        // Once started here, the task must not be executed again; AsyncTask allows one execute per
        // instance.
        task.execute();
        return task;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        try {
            // Any exception from switchUser is kept in exception, so the callback receives it along
            // with false.
            model.switchUser(user);
            return true;
        } catch (Exception e) {
            exception = e;
            return false;
        }
    }
}
