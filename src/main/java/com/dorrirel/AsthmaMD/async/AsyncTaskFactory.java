/*
 * Single entry point for the background operations. Each method builds the matching task and
 * starts it at once, returning the running task so the caller can keep or cancel it. Results come
 * back through the given OperationCallback, called on the main thread by AsyncTask, rather than
 * through the return value. Because each task has already been executed, calling execute on the
 * returned object again makes AsyncTask throw IllegalStateException.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;

import java.util.List;

public class AsyncTaskFactory {

    public static AsthmaMDAsyncTask getSyncTask(@NonNull OperationCallback operationCallback){
        return SyncTask.createAndStartSyncTask(operationCallback);
    }

    public static AsthmaMDAsyncTask getSaveRecordTask(@NonNull MDRecord record, @NonNull OperationCallback saveRecordCallback){
        return SaveRecordTask.createAndStartSaveRecordTask(record, saveRecordCallback);
    }

    public static AsthmaMDAsyncTask getAddNewRecordTask(@NonNull MDRecord record, @NonNull OperationCallback addNewRecordCallback){
        return AddNewRecordTask.createAndStartAddNewRecordTask(record, addNewRecordCallback);
    }

    public static AsthmaMDAsyncTask getChangeUserTask(@NonNull MDUser user, @NonNull OperationCallback changeUserCallback) {
        return ChangeUserTask.createAndStartChangeUserTask(user, changeUserCallback);
    }

    public static AsthmaMDAsyncTask getSyncRecordsTask(@NonNull OperationCallback syncRecordsCallback){
        return SyncRecordsTask.createAndStartSyncRecordsTask(syncRecordsCallback);
    }
    public static AsthmaMDAsyncTask getSaveUserTask(@NonNull MDUser user, @NonNull OperationCallback saveUserCallback){
        // Copies only name, birth date, height, sex, the peak-flow and FEV1 maxima and ethnicity
        // onto the model's matching user before saving.
        return SaveUserTask.createAndStartSaveUserTask(user, saveUserCallback);
    }

    public static AsthmaMDAsyncTask getAddChildTask(@NonNull MDUser user, @NonNull OperationCallback addChildCallback){
        // Adds the user as a child through the model.
        return AddChildTask.createAndStartAddChildTask(user, addChildCallback);
    }

    public static AsthmaMDAsyncTask getSyncFullTask(@NonNull OperationCallback operationCallback) {
        return SyncFullTask.createAndStartSyncFullTask(operationCallback);
    }

    public static AsthmaMDAsyncTask getLoginLocallyUserTask( @NonNull OperationCallback operationCallback) {
        return LoginLocallyUserTask.createAndStartLoginLocallyUserTask(operationCallback);
    }

    public static AsthmaMDAsyncTask getUpdateUserAsyncTask(@NonNull MDUser user, @NonNull OperationCallback operationCallback) {
        return UpdateUserTask.createAndStartUpdateUserTask(user, operationCallback);
    }

    public static AsthmaMDAsyncTask getPutShareEmailsTask(@NonNull MDUser user, @NonNull OperationCallback operationCallback) {
        return PutShareEmailsTask.createAndStartPutShareEmailsTask(user, operationCallback);
    }

    public static AsthmaMDAsyncTask getShareUserWithEmailsTask(@NonNull MDUser user, @NonNull List<String> emails, @NonNull OperationCallback operationCallback) {
        // The task works on its own copy of emails, so later changes to the caller's list do not
        // affect the request.
        return ShareUserWithEmailsTask.createAndStartShareUserWithEmailsTask(user, emails, operationCallback);
    }
}
