/*
 * Applies edits from the given user to the matching user held by the model and saves that instance
 * on a background thread. The match is looked up among the model's children and then its parent,
 * by DB id and parent id together. Only the profile fields listed below are copied, and no match
 * or any exception gives false.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;

import java.util.ArrayList;
import java.util.List;

class SaveUserTask extends AsthmaMDAsyncTask {

    private final MDUser user;

    public SaveUserTask(@NonNull MDUser user, @NonNull OperationCallback saveUserCallback){
        super(saveUserCallback);
        this.user = user;
    }

    public static AsthmaMDAsyncTask createAndStartSaveUserTask(@NonNull MDUser user, @NonNull OperationCallback saveUserCallback) {
        AsthmaMDAsyncTask asthmaMDAsyncTask = new SaveUserTask(user, saveUserCallback);
        asthmaMDAsyncTask.execute();

        return asthmaMDAsyncTask;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            List<MDUser> users = new ArrayList<>();
            users.addAll(model.children);
            // The parent goes last, so a child matching both keys is chosen over the parent.
            users.add(model.parent);
            MDUser realUser = null;
            for (MDUser u: users){
                if(u.getDBId() == user.getDBId() && u.parentId == user.parentId)
                {
                    realUser = u;
                    break;
                }
            }
            // The given user is never saved itself; without a match in the model nothing is
            // written.
            if(realUser == null) return false;

            // Fields not copied here, such as pspCode or the zone calculation types, keep the
            // model's values.
            realUser.setFirstName(user.getFirstName());
            realUser.setLastName(user.getLastName());
            realUser.dob = user.dob;
            realUser.height = user.height;
            realUser.isMale = user.isMale;
            realUser.maxPef = user.maxPef;
            realUser.maxFev = user.maxFev;
            realUser.etnicity = user.etnicity;
            model.saveUser(realUser);
        } catch(Exception ex) {
            Crashlytics.logException(ex);
            return false;
        }
        return true;
    }
}
