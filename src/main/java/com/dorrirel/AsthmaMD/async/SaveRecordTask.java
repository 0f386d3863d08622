/*
 * Saves an existing record through the model on a background thread and reports success to the
 * callback. An APIException from saveRecord is logged to Crashlytics and reported as false, with
 * the exception field left null. No other exception type is caught.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;

class SaveRecordTask extends AsthmaMDAsyncTask {

    MDRecord record;

    private SaveRecordTask(@NonNull MDRecord record, @NonNull OperationCallback saveRecordsCallback) {
        super(saveRecordsCallback);
        this.record = record;
    }

    public static AsthmaMDAsyncTask createAndStartSaveRecordTask(@NonNull MDRecord record, @NonNull OperationCallback saveRecordsCallback) {
        AsthmaMDAsyncTask saveRecordTask = new SaveRecordTask(record, saveRecordsCallback);
        saveRecordTask.execute();

        return saveRecordTask;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            // The record is handed to saveRecord as given, with no medication merge as in
            // AddNewRecordTask.
            model.saveRecord(record);
        } catch (APIException e) {
            Crashlytics.logException(e);
            return false;
        }
        return true;
    }
}
