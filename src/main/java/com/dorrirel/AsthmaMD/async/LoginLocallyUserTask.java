/*
 * Signs in on the device from the stored account, on a background thread. loadAccount fills a
 * fresh MDUser and reports whether an account was found, and only then is loginLocallyUser called
 * with that user.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.UserAccountData;
import com.dorrirel.AsthmaMD.model.DBException;

class LoginLocallyUserTask extends AsthmaMDAsyncTask {
    protected LoginLocallyUserTask(@NonNull OperationCallback taskCallback) {
        super(taskCallback);
    }

    public static AsthmaMDAsyncTask createAndStartLoginLocallyUserTask(@NonNull OperationCallback operationCallback) {
        AsthmaMDAsyncTask task = new LoginLocallyUserTask(operationCallback);
        task.execute();
        return task;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = new MDUser();
        if (model.loadAccount(user)) {
            try {
                model.loginLocallyUser(user);
                return true;
            } catch (DBException e) {
                // A DBException during login is kept so the callback receives it with false.
                exception = e;
                return false;
            }
        } else {
            // No stored account gives false with a null exception, which lets the callback tell it
            // apart from a DBException during login.
            return false;
        }
    }
}
