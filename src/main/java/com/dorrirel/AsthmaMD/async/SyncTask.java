/*
 * Delegates a sync to MDModel.sync on the shared model instance, which takes the callback and
 * returns the task it started.
 */
package com.dorrirel.AsthmaMD.async;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;

/**
 * Calls MDModel.sync() and returns the started task.
 */
class SyncTask{

    public static AsthmaMDAsyncTask createAndStartSyncTask(OperationCallback callback) {
        return MDModel.getInstance(AppClass.applicationContext).sync(callback);
    }

}
