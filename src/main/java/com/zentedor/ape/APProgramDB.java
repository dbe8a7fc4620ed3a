/*
 * Persists two strings per program id. The state string goes in the SQLite table programs, with
 * columns PID and CSTATE. The model string goes in a private file named by APDB.buildKey with the
 * suffix. Each database operation opens the helper connection and closes it before returning, and
 * the public methods are synchronized so these steps on the one database field do not interleave.
 * Iteration yields a snapshot of ids from the table, not from the files.
 */
package com.zentedor.ape;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zentedor.ape.io.APIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class APProgramDB implements Iterable<Integer> {

    private static final String FILE_SUFFIX = ".com.zentedor.ape.sm";

    private SQLiteDatabase database;

    private APProgramSQLiteHelper helper;

    private Context context;

    /**
     * Renames each suffix file to fileName of its decoded prefix; Integer.decode also accepts
     * forms such as 0x1A for 26. If the target exists or the rename fails, the old file is
     * deleted. Any exception, such as a non-numeric prefix or listFiles returning null, ends the
     * whole pass silently.
     */
    APProgramDB(Context context) {
        this.context = context;
        this.database = null;
        this.helper = new APProgramSQLiteHelper(this.context);
        try {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(FILE_SUFFIX);
                }
            };
            File[] files = this.context.getFilesDir().listFiles(filter);
            if (files.length > 0) {
                int suffixLength = FILE_SUFFIX.length();
                // rename state files whose names do not match the current naming scheme
                for (File file : files) {
                    String name = file.getName();
                    String expectedName = fileName(Integer.decode(name.substring(0, name.length() - suffixLength)));
                    if (!name.equals(expectedName)) {
                        File renamedFile = this.context.getFileStreamPath(expectedName);
                        if (renamedFile.exists() || !file.renameTo(renamedFile)) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Failures are swallowed; the database is closed in every case.
     */
    synchronized void saveState(int programId, String stateStr) {
        try {
            try {
                openDatabase();
                replaceRow(programId, stateStr);
            } catch (Exception unused) {
            }
        } finally {
            closeDatabase();
        }
    }

    /**
     * Returns null both when no row exists and when the query fails.
     */
    synchronized String loadState(int programId) {
        String stateStr = null;
        try {
            try {
                openDatabase();
                stateStr = queryState(programId);
            } catch (Exception unused) {
            }
            return stateStr;
        } finally {
            closeDatabase();
        }
    }

    /**
     * The file is deleted only after the row delete succeeds; a database failure returns early and
     * keeps the model file.
     */
    synchronized void remove(int programId) {
        try {
            openDatabase();
            deleteRow(programId);
        } catch (Exception unused) {
            return;
        } finally {
            closeDatabase();
        }
        deleteFile(programId);
    }

    /**
     * State is written first; a failure there is swallowed, so the model file is still written.
     */
    synchronized void save(int programId, String modelStr, String stateStr) {
        saveState(programId, stateStr);
        writeFile(programId, modelStr);
    }

    /**
     * Reads only the model file, with state coming from loadState; null when the file cannot be
     * read.
     */
    synchronized String load(int programId) {
        return readFile(fileName(programId));
    }

    @Override
    public synchronized Iterator<Integer> iterator() {
        List<Integer> ids;
        try {
            openDatabase();
            ids = queryAllIds();
        } catch (SQLException unused) {
            ids = Collections.emptyList();
        } catch (Throwable th) {
            closeDatabase();
            throw th;
        }
        closeDatabase();
        return ids.iterator();
    }

    private void openDatabase() {
        if (this.database == null) {
            this.database = this.helper.getWritableDatabase();
        }
    }

    private void closeDatabase() {
        if (this.database != null) {
            this.helper.close();
            this.database = null;
        }
    }

    /**
     * SQLiteDatabase.replace inserts the row, first deleting any existing row that conflicts on a
     * unique constraint.
     */
    private long replaceRow(int programId, String stateStr) {
        return this.database.replace("programs", null, toContentValues(programId, stateStr));
    }

    private String queryState(int programId) {
        String stateStr = null;
        // Only the first matching row is read.
        Cursor cursor = this.database.query("programs", APProgramSQLiteHelper.COLUMNS, "PID = " + programId, null, null, null, null);
        if (cursor.moveToFirst()) {
            stateStr = readState(cursor);
        }
        cursor.close();
        return stateStr;
    }

    private List<Integer> queryAllIds() {
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = this.database.rawQuery("SELECT  * FROM programs", null);
        while (cursor.moveToNext()) {
            ids.add(readId(cursor));
        }
        cursor.close();
        return ids;
    }

    private void deleteRow(int programId) {
        this.database.delete("programs", "PID = " + programId, null);
    }

    private int readId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("PID"));
    }

    private String readState(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("CSTATE"));
    }

    private ContentValues toContentValues(int id, String stateStr) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("PID", id);
        contentValues.put("CSTATE", stateStr);
        return contentValues;
    }

    private String readFile(String fileName) {
        try {
            return APIOUtils.toString(this.context.openFileInput(fileName));
        } catch (IOException unused) {
            return null;
        }
    }

    private void writeFile(int programId, String modelStr) {
        try {
            // MODE_PRIVATE carries no append flag, so earlier content is replaced.
            FileOutputStream stream = this.context.openFileOutput(fileName(programId), Context.MODE_PRIVATE);
            try {
                // The writer uses the platform default charset.
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                writer.write(modelStr);
                writer.flush();
                writer.close();
            } finally {
                stream.close();
            }
        } catch (IOException unused) {
        }
    }

    private void deleteFile(int programId) {
        this.context.deleteFile(fileName(programId));
    }

    private String fileName(int programId) {
        return APDB.buildKey(programId, FILE_SUFFIX);
    }
}
