/*
 * Delegates a full sync to the shared MDModel instance. MDModel receives the callback and returns
 * the task it started.
 */
package com.dorrirel.AsthmaMD.async;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;

/**
 * Calls MDModel.syncFull() and returns the started task.
 */
class SyncFullTask {

    public static AsthmaMDAsyncTask createAndStartSyncFullTask(OperationCallback callback) {
        return MDModel.getInstance(AppClass.applicationContext).syncFull(callback);
    }

}
