package com.zentedor.ape;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentedor.ape.io.APIOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores resources for campaigns. Each table holds the ID and the
 * expire date time of its entries, while the data of each entry is stored
 * as a separate file in the local storage.
 */
class APResourceDB extends SQLiteOpenHelper {

    /**
     * Data files are named tableName + "." + id + this suffix in app-private storage, e.g. table
     * "image", id 42 gives "image.42.com.zentedor.ape.res".
     */
    private final static String FILE_SUFFIX = ".com.zentedor.ape.res";

    private final static int DB_VERSION = 1;
    private final static String RID_COLUMN = "RID";
    private final static String EXPIRE_COLUMN = "EXPIRE";

    private final static String CREATE_TABLE_PREFIX = "create table ";
    /**
     * RID is the primary key, so inserting an id already in the table fails. EXPIRE receives epoch
     * milliseconds as longs.
     */
    private final static String CREATE_TABLE_COLUMNS = "(" + RID_COLUMN + " integer primary key, " + EXPIRE_COLUMN + " text);";
    /**
     * Each private query helper checks tableName against this list before building SQL. It returns
     * false, null or an empty list for any other name, so only names given to the constructor
     * reach the SQL text.
     */
    private final List<String> tableNames = new ArrayList<>();
    private final List<String> createStatements = new ArrayList<>();

    private final Context context;

    /**
     * Constructor which creates or updates database file for ApplicationContext.
     *
     * @param context  Application context in which database is created.
     * @param dbName    Name of database file.
     * @param tableNames Create tables with this name in given database file.
     */
    APResourceDB(Context context, String dbName, String... tableNames) {
        // Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade on the next open of an existing
        // file.
        super(context, dbName, null, DB_VERSION);
        this.context = context;
        for (String tableName : tableNames) {
            this.tableNames.add(tableName);
            // Example: "create table image(RID integer primary key, EXPIRE text);".
            String sqlCmd = CREATE_TABLE_PREFIX + tableName + CREATE_TABLE_COLUMNS;
            this.createStatements.add(sqlCmd);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        for (String sqlCmd : this.createStatements) {
            db.execSQL(sqlCmd);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when DB_VERSION is above the version recorded in the file. Every configured
        // table is dropped together with its rows, then created again empty.
        for (String tableName : this.tableNames) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        onCreate(db);
    }

    /**
     * Returns number of records in table.
     *
     * @param tableName Name of table.
     * @return Number of records.
     */
    synchronized long count(String tableName) {
        return this.countEntries(tableName);
    }

    /**
     * Stores an entry into a table and its data into a file.
     *
     * @param tableName  Storing into table with name.
     * @param id        ID of entry.
     * @param expire    Store entry with expire date time.
     * @param ascii     Data of entry.
     * @return True if stored successfully, false otherwise.
     */
    synchronized boolean store(String tableName, long id, long expire, byte[] ascii) {
        // The row is inserted before the file is written. A duplicate id fails the insert, so
        // store returns false and leaves the existing file untouched.
        if (this.insertRow(tableName, id, expire)) {
            return this.writeFile(tableName, id, ascii);
        }
        return false;
    }

    /**
     * Loads the data of an entry in a table from its file.
     *
     * @param tableName Table that contains the entry.
     * @param id       Key.
     * @return          Array of bytes, null if there is no entry with 'id' in table.
     */
    synchronized byte[] load(String tableName, long id) {
        // The table row, not the file, decides whether an entry exists. A row whose file cannot be
        // read still yields null from readFile.
        if (this.exists(tableName, id)) {
            return this.readFile(tableName, id);
        } else {
            return null;
        }
    }

    /**
     * Returns expire date time for given image id in table.
     * @param tableName Searches in table named 'tableName'.
     * @param id        ID of record.
     * @return          Long value that represents expire date time, null if record does not exist in table.
     */
    public synchronized Long getExpire(String tableName, long id) {
        return this.queryExpire(tableName, id);
    }

    /**
     * Updates expire date time for a specific record in table.
     * @param tableName Table containing record.
     * @param id       ID of record.
     * @param expire   New expire date time.
     * @return          True if update was successful.
     */
    synchronized boolean updateExpire(String tableName, long id, long expire) {
        return this.updateExpireRow(tableName, id, expire);
    }

    /**
     * Remove all entries from table.
     * @param tableName Table where entries should be removed.
     */
    void clear(String tableName){
        // Long.MAX_VALUE makes every EXPIRE value match "<= cutoff". The lock is taken inside the
        // synchronized removeExpired.
        this.removeExpired(tableName, Long.MAX_VALUE);
    }

    /**
     * Removes all expired entries from table.
     * @param tableName  Table where expired entries should be removed.
     * @param expire    Remove all entries with an expire date time at or before this date time.
     */
    synchronized void removeExpired(String tableName, long expire) {
        // Rows are deleted first and only the returned ids lose their files. If the query fails
        // the list is empty and no file is deleted.
        List<Long> expiredIDs = this.deleteExpired(tableName, expire);
        for (Long id : expiredIDs) {
            this.deleteFile(tableName, id);
        }
    }

    /**
     * Looks for value stored in given table with attached
     * id.
     *
     * @param tableName Table to look for value.
     * @param id       Value is attached to id.
     * @return True if value exists, false otherwise.
     */
    private boolean exists(String tableName, long id) {
        if (!this.tableNames.contains(tableName)) {
            return false;
        }

        SQLiteDatabase db = null;
        Cursor cur = null;
        boolean exists = false;
        try {
            // id is a long, so the concatenated text is only digits and an optional minus sign.
            String sqlCmd = "Select * from " + tableName + " where " + RID_COLUMN + " = " + id;
            db = this.getWritableDatabase();
            cur = db.rawQuery(sqlCmd, null);
            // Each helper opens and closes the database itself. A SQLiteException becomes false,
            // meaning "not found".
            exists = cur.getCount() > 0;
        } catch (SQLiteException e) {
            exists = false;
        } finally {
            if (cur != null) cur.close();
            if (db != null) db.close();
            return exists;
        }
    }

    /**
     * Return number of records in table.
     * @param tableName Name of table.
     * @return Number of table entries.
     */
    private long countEntries(String tableName) {
        return DatabaseUtils.queryNumEntries(this.getWritableDatabase(), tableName);
    }

    /**
     * Returns expire date time for given record ID in table.
     * @param tableName Table containing record.
     * @param id       ID of record.
     * @return EXPIRE value of record in table, null if record does not exists in table.
     */
    private Long queryExpire(String tableName, long id) {
        if (!this.tableNames.contains(tableName)) {
            return null;
        }

        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            String sqlCmd = "Select " + EXPIRE_COLUMN + " from " + tableName + " where " + RID_COLUMN + " = " + id;
            db = this.getWritableDatabase();
            cur = db.rawQuery(sqlCmd, null);
            if (cur.moveToFirst()) {
                // SQLite converts the stored EXPIRE value to a long on getLong.
                long dateTime = cur.getLong(cur.getColumnIndex(EXPIRE_COLUMN));
                return dateTime;
            } else {
                return null;
            }
        } catch (SQLiteException ex) {
            return null;
        } finally {
            if (cur != null) cur.close();
            if (db != null) db.close();
        }
    }

    /**
     * Updates Expire date time for a specific record.
     * @param tableName Table containing record.
     * @param id       Record ID.
     * @param expire   New expire date time.
     * @return True if expire date time has been updated successfully.
     */
    private boolean updateExpireRow(String tableName, long id, long expire) {

        if (!this.tableNames.contains(tableName)) {
            return false;
        }

        SQLiteDatabase db = null;
        Cursor cur = null;
        String whereCause = RID_COLUMN + "=" + id;
        try {
            // The select is done first, so a missing row returns false without running the update.
            // update returns the number of affected rows.
            String sqlCmd = "Select " + EXPIRE_COLUMN + " from " + tableName + " where " + whereCause;
            db = this.getWritableDatabase();
            cur = db.rawQuery(sqlCmd, null);
            if (cur.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(EXPIRE_COLUMN, expire);
                return db.update(tableName, values, whereCause, null) != 0;
            } else {
                return false;
            }
        } catch (SQLiteException ex) {
            return false;
        } finally {
            if (cur != null) cur.close();
            if (db != null) db.close();
        }

    }

    /**
     * Insert a row into table tableName.
     *
     * @param tableName  Storing into table tableName.
     * @param id        ID of record.
     * @param expire    EXPIRE date time of record.
     * @return          True if data has been stored to the table successfully.
     */
    private boolean insertRow(String tableName, long id, long expire) {
        if (!this.tableNames.contains(tableName)) {
            return false;
        }

        SQLiteDatabase db = null;
        long rowId = -1;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(RID_COLUMN, id);
            values.put(EXPIRE_COLUMN, expire);
            // With CONFLICT_NONE a duplicate RID raises a constraint SQLiteException. It is
            // caught, rowId stays -1 and the method returns false.
            rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_NONE);
        } catch (SQLiteException ex) {

        } finally {
            if (db != null) {
                db.close();
            }
            // Returning from finally makes the result depend only on rowId, whatever happened in
            // the try block.
            return rowId != -1;
        }
    }

    /**
     * Removes all expired entries from database where
     * all expire date times will be compared to expire.
     *
     * @param tableName Table containing expired entries.
     * @param expire   Entries with this expire date time or lower will be removed.
     * @return          List of all expired IDs that has been removed from table.
     */
    private List<Long> deleteExpired(String tableName, long expire) {
        if (!this.tableNames.contains(tableName)) {
            return Collections.emptyList();
        }

        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            List<Long> expiredIDs = new ArrayList<>();
            // The comparison is inclusive: a cutoff of 1000 also removes an entry whose EXPIRE is
            // 1000.
            String sqlCmd = "Select * from " + tableName + " where " + EXPIRE_COLUMN + "<=" + expire;
            db = this.getWritableDatabase();
            cur = db.rawQuery(sqlCmd, null);

            while (cur.moveToNext()) {
                expiredIDs.add(cur.getLong(cur.getColumnIndex(RID_COLUMN)));
            }

            // No DELETE is issued when no row matched.
            if (!expiredIDs.isEmpty()) {
                // Example: ids [3, 7] give "DELETE FROM image WHERE RID IN (3, 7);".
                String ids = TextUtils.join(", ", expiredIDs);
                String mySQLcmd = String.format("DELETE FROM %s WHERE %s IN (%s);", tableName, RID_COLUMN, ids);
                db.execSQL(mySQLcmd);
            }

            return expiredIDs;
        } catch (SQLiteException ex) {
            return Collections.emptyList();
        } finally {
            if (cur != null) cur.close();
            if (db != null) db.close();
        }
    }

    /**
     * Creates a file with data inside and unique file name
     *
     * @param tableName Table of the entry.
     * @param id        ID of the entry.
     * @param ascii     Data to write.
     * @return true on success
     */
    private boolean writeFile(String tableName, long id, byte[] ascii) {
        FileOutputStream fos;
        try {
            String fileName = fileName(tableName, id);
            // MODE_PRIVATE replaces any existing file of the same name.
            fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(ascii);
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return true on success
     */
    private boolean deleteFile(String tableName, long id) {
        String fileName = fileName(tableName, id);
        // Returns false when no such file exists.
        return this.context.deleteFile(fileName);
    }

    private byte[] readFile(String tableName, long id) {
        try {
            String fileName = fileName(tableName, id);
            // A missing file raises FileNotFoundException, an IOException, so the result is null.
            return APIOUtils.toByteArray(this.context.openFileInput(fileName));
        } catch (IOException e) {
            return null;
        }
    }

    @NonNull
    private String fileName(String tableName, long id) {
        StringBuilder sb = new StringBuilder();
        sb.append(tableName).append(".").append(id).append(FILE_SUFFIX);
        return sb.toString();
    }
}
