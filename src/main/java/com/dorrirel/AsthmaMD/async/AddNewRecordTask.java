/*
 * Stores a new record through the model on a background thread, first replacing its medication
 * list with the one returned by mergeMedications.
 */
package com.dorrirel.AsthmaMD.async;

import android.support.annotation.NonNull;
import android.util.Log;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;

class AddNewRecordTask extends AsthmaMDAsyncTask {

    private final MDRecord record;

    private AddNewRecordTask(@NonNull MDRecord record, @NonNull OperationCallback addNewRecordCallback){
        super(addNewRecordCallback);
        this.record = record;
    }

    public static AsthmaMDAsyncTask createAndStartAddNewRecordTask(@NonNull MDRecord record, @NonNull OperationCallback operationCallbackWithResult){
        AsthmaMDAsyncTask asthmaMDAsyncTask = new AddNewRecordTask(record, operationCallbackWithResult);
        asthmaMDAsyncTask.execute();

        return asthmaMDAsyncTask;
    }

    @Override
    protected Boolean doInBackground(Void... args) {

        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        // Runs before addRecord so the stored record carries the merged list. It sits outside the
        // try, so only an APIException from addRecord becomes false.
        record.medications = model.mergeMedications(record);
        try {
            MDModel.getInstance(AppClass.applicationContext).addRecord(record);
        } catch (APIException e) {
            // The exception field is left null, so the callback gets false with no exception.
            Log.e("add record", "error");
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
