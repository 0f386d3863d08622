/*
 * Runs a server sync of the users and records held in MDModel on a background thread and reports
 * the outcome through an OperationCallback. The factories choose between an incremental sync,
 * which pushes only users flagged dirty, and a full sync. The full sync also logs in or signs up a
 * default parent and matches the parent's childUids against local children. Both paths end in
 * syncRecords, which pushes dirty records and merges the server's reply into the database and the
 * model. The factories do not set the public db field, so it must be assigned before execute
 * because every path writes through it.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SyncOperation extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    public MDDatabase db;
    private OperationCallback callback;
    /**
     * Holds the APIException caught in the background so the main-thread callbacks can pass it on;
     * it stays null on success.
     */
    private APIException exception;
    private boolean isFull;

    public static SyncOperation syncOperation(@NonNull Context context, @NonNull OperationCallback callback) {
        SyncOperation syncOperation = prepareSyncOperation(context, callback);
        syncOperation.isFull = false;
        return syncOperation;
    }

    public static SyncOperation fullSyncOperation(@NonNull Context context, @NonNull OperationCallback callback) {
        SyncOperation syncOperation = prepareSyncOperation(context, callback);
        syncOperation.isFull = true;
        return syncOperation;
    }

    @NonNull
    private static SyncOperation prepareSyncOperation(@NonNull Context context, @NonNull OperationCallback callback) {
        SyncOperation syncOperation = new SyncOperation();
        syncOperation.context = context;
        syncOperation.callback = callback;
        return syncOperation;
    }

    /**
     * Only APIException is caught: it is stored and false is returned. The callback never receives
     * this Boolean, so callers learn of a failure from a non-null exception.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (isFull) {
                fullSync();
            } else {
                sync();
            }
        } catch (APIException e) {
            this.exception = e;
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled and calls onCancelled otherwise,
     * so the callback fires once on either route.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        if (callback != null) {
            callback.operationCompleted(isCancelled(), exception);
        }
    }

    /**
     * Also passes any exception stored before the cancellation took effect.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (callback != null) {
            callback.operationCompleted(true, exception);
        }
    }

    /**
     * Logs in the parent only when it has no token yet, then pushes the parent and each dirty
     * child, then the records. Each isCancelled check returns early, and AsyncTask then reports
     * through onCancelled.
     */
    private void sync() throws APIException {
        if (isCancelled()) return;
        MDModel model = MDModel.getInstance(context);
        if (model.parent.token == null) {
            MDGaeClient.loginWithUser(model.parent);
        }
        if (isCancelled()) return;
        if (model.parent.dirty) {
            syncUser(model.parent);
        }
        for (MDUser child : model.children) {
            if (child.dirty) {
                if (isCancelled()) return;
                syncUser(child);
            }
        }
        if (isCancelled()) return;
        syncRecords();
    }

    private void fullSync() throws APIException {
        if (isCancelled()) return;
        MDModel model = MDModel.getInstance(context);
        // For a default parent without a token, any APIException from login, not only an unknown
        // account, leads to a signup attempt.
        if (model.parent.isDefault && (model.parent.token == null || model.parent.token.length() == 0)) {
            try {
                MDGaeClient.loginWithUser(model.parent);
            } catch (APIException e) {
                MDGaeClient.signupWithUser(model.parent);
            }
        }
        // Unlike sync, the full path pushes the parent whether or not it is dirty.
        syncUser(model.parent);

        for (int childId : model.parent.childUids) {
            if (isCancelled()) return;
            // Child already stored locally, if any
            MDUser localChild = null;
            for (MDUser c : model.children) {
                if (c.childUid == childId) {
                    localChild = c;
                    break;
                }
            }
            // child is either the matching local user or a new one tied to the parent's database
            // id; localChild remains the marker for choosing update or insert.
            MDUser child = localChild;
            if (child == null) {
                child = new MDUser();
                child.childUid = childId;
                child.parentId = model.parent.dbId;
            }
            if (isCancelled()) return;
            MDGaeClient.loginChild(child, model.parent);
            if (isCancelled()) return;
            MDGaeClient.updateUser(child);

            // Dirty is cleared before saving, so the stored row is clean and the loop below skips
            // this child.
            child.dirty = false;
            if (localChild != null) {
                try {
                    db.updateUser(child);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Database failures become APIException so doInBackground records them for the
                    // callback.
                    throw new APIException();
                }
            } else {
                try {
                    db.insertUser(child);
                } catch (DBException e) {
                    e.printStackTrace();
                    throw new APIException();
                }
                // The new child is appended and handed back through forceSetChildren; the search
                // over model.children has already finished, so adding to it here is safe.
                List<MDUser> children = model.children;
                children.add(child);
                model.forceSetChildren(children);
            }
        }
        // Every child handled above now has dirty false, so this reaches only children still
        // dirty. An example is one created locally whose childUid is not in the parent's list: it
        // is created on the server, updated and saved.
        for (MDUser child : model.children) {
            if (child.dirty) {
                if (isCancelled()) return;
                MDGaeClient.createChild(child, model.parent);
                child.dirty = false;
                MDGaeClient.updateUser(child);

                try {
                    db.updateUser(child);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new APIException();
                }
            }
        }
        if (isCancelled()) return;
        syncRecords();
    }

    /**
     * Picks the login route by object identity with model.parent, pushes the user, clears dirty
     * and persists it; any failure of the database write becomes an APIException.
     */
    private void syncUser(MDUser user) throws APIException {
        MDModel model = MDModel.getInstance(context);
        if (user == model.parent) {
            MDGaeClient.loginWithUser(model.parent);
        } else {
            MDGaeClient.loginChild(user, model.parent);
        }
        MDGaeClient.updateUser(user);
        user.dirty = false;

        try {
            db.updateUser(user);
        } catch (Exception e) {
            e.printStackTrace();
            throw new APIException();
        }
    }

    private void syncRecords() throws APIException {
        MDModel model = MDModel.getInstance(context);
        // Records belong to model.user, which may be the parent or a child, so that user is logged
        // in first when it has no token.
        if (model.user.token == null) {
            try {
                if (model.user == model.parent) {
                    MDGaeClient.loginWithUser(model.parent);
                } else {
                    MDGaeClient.loginChild(model.user, model.parent);
                }
            } catch (Exception e) {
                Log.e("AsthmaMD", "Error syncing record", e);
                throw new APIException("Error syncing record");
            }

        }
        try {
            List<MDRecord> dirtyRecords = new ArrayList<>();
            for (MDRecord record : model.records) {
                if (record.dirty) {
                    dirtyRecords.add(record);
                }
            }

            // The stored timestamp is sent with the dirty records, and the server's reply is taken
            // as the records to merge.
            int lastUpdatedTimestamp = db.recordsTimestamp(model.user);
            List<MDRecord> recordsFromServer = MDGaeClient.pushRecordsForUser(dirtyRecords, model.user, lastUpdatedTimestamp);
            if (isCancelled()) return;

            // Works on a copy, so model.records keeps its old contents and stays the search target
            // until forceSetRecords. A cancel midway skips that call while rows already written
            // stay in the database.
            ArrayList<MDRecord> recordsList = new ArrayList<>(model.records.size());
            for (int i = 0; i < model.records.size(); i++) {
                recordsList.add(model.records.get(i));
            }
            // Example: local A (uid 1, dirty) and B (uid 2), server returns uid 1 and uid 3. The
            // uid 1 record takes A's dbId, replaces A and is updated, giving [B, A']. The uid 3
            // record is inserted and appended, giving [B, A', C].
            for (MDRecord serverRecord : recordsFromServer) {
                if (isCancelled()) return;
                MDRecord foundRecord = null;
                for (MDRecord localRecord : model.records) {
                    if (serverRecord.uid == localRecord.uid) {
                        foundRecord = localRecord;
                        break;
                    }
                }
                serverRecord.dirty = false;
                serverRecord.userId = model.user.dbId;
                if (foundRecord == null) {
                    db.insertRecord(serverRecord);
                    recordsList.add(serverRecord);
                } else {
                    serverRecord.dbId = foundRecord.dbId;
                    serverRecord.userId = model.user.dbId;
                    recordsList.remove(foundRecord);
                    db.updateRecord(serverRecord);
                    recordsList.add(serverRecord);
                }
            }
            // Any record still dirty here was pushed but not echoed back by the server; it is
            // marked clean and saved.
            for (MDRecord localRecord : recordsList) {
                if (isCancelled()) return;
                if (localRecord.dirty) {
                    localRecord.dirty = false;
                    db.updateRecord(localRecord);
                }
            }

            model.forceSetRecords(recordsList);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AsthmaMD", "Error syncing record", e);
            throw new APIException("Error syncing record");
        }
    }
}
