/*
 * Keeps geofence tracking state in a SQLite database with two tables, plus a private JSON file
 * caching the last registered subset: geofences holds tracked campaign IDs, and visits holds one
 * row per geofence ID with the time a visit started. Every non-private method is synchronized and
 * wraps its work in openDatabase and a finally that calls closeDatabase, so the database field is
 * null between calls and no connection stays open. Errors are swallowed: writes do nothing, and
 * reads yield an empty list or false. syncVisits keeps the visit rows in step, markVisitStart
 * stamps them, and updateVisitDurations turns them into durations.
 */
package com.zentedor.ape.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.zentedor.ape.collections.APCollections;
import com.zentedor.ape.io.APIOUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class APGeofenceDB extends SQLiteOpenHelper {

    private  static final String DB_NAME = "com.zentedor.ape.geofence.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade only
     * creates the visits table.
     */
    private static final int DB_VERSION = 2;
    private static final String TABLE_GEOFENCES = "geofences";
    private static final String COLUMN_CID = "CID";
    private static final String[] COLUMNS_CID = {
        COLUMN_CID
    };
    /**
     * CID is the primary key, so each campaign ID is stored at most once.
     */
    private static final String TABLE_COLUMNS_SQL = "(" + COLUMN_CID + " INTEGER PRIMARY KEY )";
    private static final String CREATE_GEOFENCES_SQL = "CREATE TABLE " + TABLE_GEOFENCES + " " + TABLE_COLUMNS_SQL + ";";
    private static final String JSON_FILE_NAME = "com.zentedor.ape.geofence.json";

    /**
     * A row's _ID is the geofence ID itself, not a generated key. START holds the
     * System.currentTimeMillis value passed in by the manager, or 0 when no visit is open.
     */
    static class Visit implements BaseColumns {
        public static final String TABLE_NAME = "visits";

        public static final String COLUMN_START = "START";
        private static final String[] COLUMNS = {
                _ID,
                COLUMN_START
        };

        private static final String TABLE_SQL = "(" + _ID + " INTEGER PRIMARY KEY, " +
                Visit.COLUMN_START + " INTEGER )";

        private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " " + TABLE_SQL + ";";
    }

    /**
     * Non-null only inside a synchronized method, between openDatabase and closeDatabase.
     */
    private SQLiteDatabase database;
    private final Context context;

    //region Constructors

    APGeofenceDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;
        this.database = null;
    }

    //endregion

    synchronized void addGeofence(int campaignId) {
        // Any exception is swallowed here, not only SQLException, so the caller cannot tell
        // whether the ID was stored.
        try {
            openDatabase();
            insertGeofence(campaignId);
        } catch (Exception ignored){
        } finally {
            closeDatabase();
        }
    }

    synchronized void removeGeofence(int campaignId) {
        try {
            openDatabase();
            deleteGeofence(campaignId);
        } catch (Exception ignored){
        } finally {
            closeDatabase();
        }
    }

    /**
     * Only SQLException is mapped to an empty list; other runtime exceptions propagate after the
     * database is closed.
     */
    synchronized List<Integer> getGeofenceIds() {
        try {
            openDatabase();
            return queryGeofenceIds();
        } catch (SQLException e) {
            return Collections.emptyList();
        } finally {
            closeDatabase();
        }
    }

    synchronized boolean hasGeofences() {
        boolean result;
        try {
            openDatabase();
            result = !queryGeofenceIds().isEmpty();
        } catch (SQLException e) {
            result = false;
        } finally {
            closeDatabase();
        }

        return result;
    }

    synchronized boolean containsGeofence(int campaignId) {
        try {
            openDatabase();
            return isGeofenceStored(campaignId);
        } catch (SQLException e) {
            return false;
        } finally {
            closeDatabase();
        }
    }

    synchronized void syncVisits(List<APGeofenceItem> geofences) {
        try {
            List<Integer> gfIDs = new ArrayList<>();
            for (APGeofenceItem item : geofences) {
                gfIDs.add(item.id);
            }

            openDatabase();
            List<Integer> visitIDs = queryVisits();
            // Only two of the returned lists are used. Index 0 is inserted as new visit rows with
            // START 0 and index 2 is deleted; all other rows keep their START value.
            List<Integer>[] toProcess = APCollections.intersect(gfIDs, visitIDs);

            insertVisits(toProcess[0]);
            deleteVisits(toProcess[2]);
        } catch (SQLException ignored){
        } finally {
            closeDatabase();
        }
    }

    synchronized void markVisitStart(List<APGeofenceItem> geofences, long visitStart) {
        try {
            openDatabase();
            List<Integer> gfIDs = new ArrayList<>();
            for (APGeofenceItem item : geofences) {
                gfIDs.add(item.id);
            }

            setVisitStart(gfIDs, visitStart);
        } catch (SQLException ignored){
        } finally {
            closeDatabase();
        }
    }

    synchronized void updateVisitDurations(List<APGeofenceItem> geofences, long visitEnd) {
        try {
            openDatabase();

            List<Integer> gfIDs = new ArrayList<>();
            for (APGeofenceItem item : geofences) {
                gfIDs.add(item.id);
            }

            // Only IDs that have a visits row come back, so a geofence that was never synced gets
            // no map entry.
            Map<Integer, Long> idStartMap = queryVisitStarts(gfIDs);
            for (Map.Entry<Integer, Long> entry : idStartMap.entrySet()) {
                long start = entry.getValue();
                // Example: start 1000 with visitEnd 5000 gives 4000. A start of 0, meaning no
                // recorded entry, or an end not after the start gives 0.
                entry.setValue(start > 0 && visitEnd > start ? (visitEnd - start) : 0);
            }

            // Resets START to 0 for every ID that had a row, so a second exit without a new entry
            // yields duration 0.
            setVisitStart(idStartMap.keySet(), 0);

            // The result is written onto the caller's items, which is where
            // APGeofenceItem.getDuration reads it for EXIT; items without a row get 0.
            for (APGeofenceItem item : geofences) {
                Long duration = idStartMap.get(item.id);
                item.visitDuration = duration != null ? duration : 0;
            }
        } catch (SQLException ignored){
        } finally {
            closeDatabase();
        }
    }

    synchronized void saveSubsetJson(String json) {
        writeJsonFile(json);
    }


    synchronized void clearSubsetJson() {
        deleteJsonFile();
    }

    synchronized String getSubsetJson() {
        return readJsonFile();
    }

    /**
     * Opens lazily; getWritableDatabase may create or upgrade the file, which runs onCreate or
     * onUpgrade.
     */
    private void openDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        }
    }

    private void closeDatabase() {
        if (database != null) {
            // close() closes the helper's open database; clearing the field makes the next
            // openDatabase reopen it.
            close();
            database = null;
        }
    }

    //region Private Methods

    private List<Integer> queryGeofenceIds() {
        List<Integer> result = new ArrayList<>();
        // Reads every row of the geofences table and collects the CID of each into the list.
        Cursor cursor = database.rawQuery("SELECT  * FROM " + TABLE_GEOFENCES, null);
        while (cursor.moveToNext()) {
            int cidIndex = cursor.getColumnIndex(COLUMN_CID);
            int campaignId = cursor.getInt(cidIndex);

            result.add(campaignId);
        }
        cursor.close();

        return result;
    }

    private void insertGeofence(int campaignId) {
        // Existence is checked first, so a duplicate campaign ID is skipped instead of reaching
        // the primary key conflict.
        if (!isGeofenceStored(campaignId)) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_CID, campaignId);

            database.insertWithOnConflict(TABLE_GEOFENCES, null, values, SQLiteDatabase.CONFLICT_NONE);
        }
    }

    private void deleteGeofence(int campaignId) {
        if (isGeofenceStored(campaignId)) {
            // The integer ID is concatenated straight into the WHERE clause, e.g. CID = 42; the
            // same form is used in isGeofenceStored.
            database.delete(TABLE_GEOFENCES, COLUMN_CID + " = " + campaignId, null);
        }
    }

    private int deleteAllGeofences() {
        return database.delete(TABLE_GEOFENCES, null, null);
    }

    private boolean isGeofenceStored(int campaignId) {
        Cursor cursor = database.query(TABLE_GEOFENCES, COLUMNS_CID, COLUMN_CID + " = " + campaignId, null, null, null, null);
        boolean result = cursor.moveToFirst();
        cursor.close();

        return result;
    }

    private List<Integer> queryVisits() {
        Cursor cursor = database.query(Visit.TABLE_NAME, null, null, null, null, null, null);
        // A null or empty cursor gives an immutable empty list rather than a new ArrayList.
        if (cursor != null && cursor.getCount() > 0) {
            List<Integer> result = new ArrayList<>();
            cursor.moveToFirst();

            do {
                int index = cursor.getColumnIndex(Visit._ID);
                result.add(cursor.getInt(index));
            } while (cursor.moveToNext());

            cursor.close();
            return result;
        }

        if (cursor != null) cursor.close();
        return Collections.emptyList();
    }

    private void insertVisits(List<Integer> geofenceIds) {
        for (int id : geofenceIds) {
            ContentValues values = new ContentValues();
            values.put(Visit._ID, id);
            values.put(Visit.COLUMN_START, 0);

            // SQLiteDatabase.insert returns -1 instead of throwing when the _ID already exists, so
            // the loop carries on with the next ID.
            database.insert(Visit.TABLE_NAME, null, values);
        }
    }

    private void deleteVisits(List<Integer> geofenceIds) {
        // Example: IDs [3, 7] give the condition _id IN (3, 7); setVisitStart and queryVisitStarts
        // build the same condition.
        String ids = TextUtils.join(", ", geofenceIds);
        String cond = String.format("%s IN (%s)", Visit._ID, ids);
        database.delete(Visit.TABLE_NAME, cond, null);
    }

    private void setVisitStart(Collection<Integer> geofenceIds, long startTime) {
        ContentValues values = new ContentValues();
        values.put(Visit.COLUMN_START, startTime);

        String ids = TextUtils.join(", ", geofenceIds);
        String cond = String.format("%s IN (%s)", Visit._ID, ids);
        database.update(Visit.TABLE_NAME, values, cond, null);
    }

    private Map<Integer, Long> queryVisitStarts(List<Integer> geofenceIds) {
        String ids = TextUtils.join(", ", geofenceIds);
        String cond = String.format("%s IN (%s)", Visit._ID, ids);

        Cursor cursor = database.query(Visit.TABLE_NAME, Visit.COLUMNS, cond, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Entries of this ArrayMap accept setValue, which updateVisitDurations relies on. The
            // empty case returns an immutable map, and that loop's body then never runs.
            Map<Integer, Long> result = new ArrayMap<>();
            cursor.moveToFirst();

            do {
                int index = cursor.getColumnIndex(Visit._ID);
                int id = cursor.getInt(index);

                index = cursor.getColumnIndex(Visit.COLUMN_START);
                long start = cursor.getLong(index);

                result.put(id, start);
            } while (cursor.moveToNext());

            cursor.close();
            return result;
        }

        if (cursor != null) cursor.close();
        return Collections.emptyMap();
    }

    private String readJsonFile() {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so
            // getSubsetJson returns null until a subset is saved and again after it is cleared.
            FileInputStream inStream = context.openFileInput(JSON_FILE_NAME);
            return APIOUtils.toString(inStream);
        } catch (IOException ignored) {}

        return null;
    }

    private void writeJsonFile(String json) {
        try {
            // MODE_PRIVATE replaces any earlier content; the writer encodes with the platform
            // default charset.
            FileOutputStream outStream = context.openFileOutput(JSON_FILE_NAME, Context.MODE_PRIVATE);
            OutputStreamWriter sw = new OutputStreamWriter(outStream);
            sw.write(json);
            sw.flush();
            sw.close();
        } catch (IOException ignored) {
        }
    }

    private void deleteJsonFile() {
        context.deleteFile(JSON_FILE_NAME);
    }

    //endregion

    //region SQLiteOpenHelper members

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not exist yet, and creates both tables.
        database.execSQL(CREATE_GEOFENCES_SQL);
        database.execSQL(Visit.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Creates only the visits table; existing rows in the geofences table are kept.
        database.execSQL(Visit.CREATE_SQL);
    }

    //endregion
}
