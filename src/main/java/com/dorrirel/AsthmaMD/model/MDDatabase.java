/*
 * Wraps one writable SQLite database, opened at construction through MDDatabaseHelper, and reads
 * and writes its user and record tables. Multi-row reads run in two phases: first collect matching
 * ids, then load each row by id into the caller's object through the MDUserTable or MDRecordTable
 * reader. Inserts write the new row id into the object's dbId, and later updates and lookups rely
 * on it. A row that cannot be found or inserted raises DBException.
 */
package com.dorrirel.AsthmaMD.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class MDDatabase {
  private MDDatabaseHelper dbHelper;
  /**
   * Set by open, which the constructor calls; calling open again replaces this handle.
   */
  private SQLiteDatabase db;

  public MDDatabase(Context context){
    this.dbHelper = new MDDatabaseHelper(context);
    this.open();
  }

  public void open(){
    this.db = dbHelper.getWritableDatabase();
  }

  /**
   * Only the first row matching email, password and parent id is used. Its id goes into user.dbId,
   * and then userById fills in the remaining fields. No match throws DBException.
   */
  public void parentUser(@NonNull MDUser user) throws DBException {
    String selection = this.getParentUserWhereSelection();
    // bound as strings so that quotes in email or password cannot alter the query
    String[] selectionArgs = new String[]{String.valueOf(user.email), String.valueOf(user.password), String.valueOf(user.parentId)};

    String[] columns = new String[]{"id"};

    Cursor cur = db.query("user",columns, selection, selectionArgs, null, null, null);

    if (cur.moveToNext()){
      user.dbId = cur.getInt(0);
    }
    else{
      cur.close();
      throw new DBException();
    }
    cur.close();

    this.userById(user);
  }

  private String getParentUserWhereSelection(){
    return "email = ? AND password = ? AND parentId = ?";
  }

  /**
   * Overwrites the user's fields from the row whose id is user.dbId and throws when there is none.
   * Only the int id enters the query text.
   */
  public void userById(@NonNull MDUser user) throws DBException {
    String selection = "id = " + user.dbId;

    String[] columns = MDUserTable.COMMON_USER_COLUMNS;

    Cursor cur = db.query("user",columns, selection, null, null, null, null, null);

    if (cur.moveToNext()){
      MDUserTable.readUserFromCursor(user, cur);
      cur.close();
    }
    else{
      cur.close();
      throw new DBException();
    }
  }

  /**
   * Returns an empty list when the parent has no children, but null, not a partial list, when any
   * child fails to load. The cursor closes in the finally block after both loops.
   */
  @Nullable public ArrayList<MDUser> children(@NonNull MDUser parent) throws DBException {
    String selection = "parentId = " + parent.dbId;

    String[] columns = new String[]{"id"};

    Cursor cur = db.query("user",columns, selection, null, null, null, null, null);

  try{
    ArrayList<MDUser> userList = new ArrayList<>();
    while (cur.moveToNext()){
      MDUser user = new MDUser();
      user.dbId = cur.getInt(0);
      userList.add(user);
    }
      for (MDUser user: userList){
        try{
         this.userById(user);
        }
        catch (DBException error){
          userList = null;
          break;
        }
      }
      return  userList;
    }
    finally {
    cur.close();
    }
  }

  public void insertUser(@NonNull MDUser user) throws DBException {
    ContentValues cv = MDUserTable.prepareContentValuesForUser(user);
    // updatedAt is not among the prepared columns, so insert and update write it here.
    cv.put("updatedAt", user.updatedAt.getTime());

    // SQLiteDatabase.insert returns -1 on failure, which is turned into DBException; otherwise the
    // row id is narrowed to int and stored in dbId.
    long lastRowID = db.insert("user",null, cv);
    if (lastRowID != -1){
      user.dbId = (int)lastRowID;
    }
    else{
      throw new DBException();
    }
  }

  public void updateUser(MDUser user){
    ContentValues cv = MDUserTable.prepareContentValuesForUser(user);
    cv.put("updatedAt", user.updatedAt.getTime());

    String selection = "id = ?";
    String[] whereParams = new String[]{String.valueOf(user.dbId)};

    // Matches on user.dbId, so the user must have been inserted or loaded first.
    db.update("user", cv, selection, whereParams);
  }

  /**
   * Never returns null. If any record fails to load, the failure is logged and an empty list is
   * returned instead of the records read so far.
   */
  @NonNull public List<MDRecord> recordsForUser(@NonNull MDUser user) {
    String selection = "userId = " + user.dbId;

    String[] columns = new String[]{"id"};

    Cursor cur = db.query("record",columns, selection, null, null, null, null, null);

  try {
    ArrayList<MDRecord> recordList = new ArrayList<>();
    while (cur.moveToNext()) {
      MDRecord record = new MDRecord();
      record.dbId = cur.getInt(0);
      recordList.add(record);
    }
      for (MDRecord record : recordList)
        try {
          this.recordById(record);
        } catch (DBException e){
            Crashlytics.logException(e);

          recordList = new ArrayList<>();
          break;
        }
      return  recordList;
    }
    finally{
      cur.close();
    }
  }

  /**
   * Throws DBException when no row has this id, or when the reader fails; a reader failure is
   * logged first.
   */
  private void recordById(@NonNull MDRecord record) throws DBException {
    String selection = "id = " + record.dbId;

    String[] columns = MDRecordTable.COMMON_RECORD_COLUMNS;

    Cursor cur = db.query("record",columns, selection, null, null, null, null, null);

    if (cur.moveToNext()) {
      try {
        MDRecordTable.readRecordFromCursor(record, cur);
      }
      catch (Exception ex){
        Crashlytics.logException(ex);
        throw new DBException();
      }
      finally{
        cur.close();
      }
    } else {
      throw new DBException();
    }
  }

  public void insertRecord(@NonNull MDRecord record) throws DBException {
    ContentValues cv = MDRecordTable.prepareContentValuesForRecord(record);

    // As with users, -1 means the insert failed, and otherwise the new row id becomes record.dbId.
    long lastRowID = db.insert("record",null, cv);
    if (lastRowID != -1){
      record.dbId = (int)lastRowID;
    }
    else{
      throw new DBException();
    }
  }

  public void updateRecord(@NonNull MDRecord record) throws DBException {
    ContentValues cv = MDRecordTable.prepareContentValuesForRecord(record);

    String selection = "id = ?";
    String[] whereParams = new String[]{String.valueOf(record.dbId)};

    // Matches on record.dbId, so the record must already have a row.
    db.update("record", cv, selection, whereParams);
  }

  /**
   * Returns the largest updatedAt among the user's records, or 0 when there are none. Values that
   * fail to read are printed and skipped. For stored values 5, 9 and 7 the result is 9. The method
   * is synchronized on this instance.
   */
  public synchronized  int recordsTimestamp(@NonNull MDUser user) {
    String selection = "userId = ?";

    String[] columns = new String[]{"updatedAt"};

    Cursor cur = db.query("record",columns, selection, new String[]{String.valueOf(user.dbId)}, null, null, null);
    int max = 0;
    try {
      if (cur.moveToNext()) {
        // moveToNext has already moved onto the first row, and moving back to it makes the do loop
        // read that row too.
        cur.moveToFirst();
        do {
          try {
            int timeStamp = cur.getInt(0);
            if (timeStamp > max) {
              max = timeStamp;
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } while (cur.moveToNext());
      }
    }
    finally {
      cur.close();
    }

    return max;
  }
}
