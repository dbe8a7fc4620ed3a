/*
 * Creates and versions the SQLite database that holds one row per program: the program id as the
 * integer primary key and the current state as text.
 */
package com.zentedor.ape;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class APProgramSQLiteHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "com.zentedor.ape.program.db";
    private static final int DATABASE_VERSION = 2;

    static final String TABLE_NAME = "programs";
    static final String COLUMN_PID = "PID";
    static final String COLUMN_CSTATE = "CSTATE";
    static final String[] COLUMNS = new String[] { COLUMN_PID, COLUMN_CSTATE };

    private static final String CREATE_TABLE_SQL;

    static
    {
        CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + COLUMN_PID + " INTEGER PRIMARY KEY, " + COLUMN_CSTATE + " TEXT" + ");";
    }

    public APProgramSQLiteHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Any version change drops the table and recreates it empty, so every stored program and state
     * is lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

        onCreate(db);
    }
}
