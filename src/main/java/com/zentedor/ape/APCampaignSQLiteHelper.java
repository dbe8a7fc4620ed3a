/*
 * Creates and upgrades the campaign database. It holds one table with a row per campaign id,
 * storing start and stop as text, token, key and algorithm as text, and two integer ids. Version 3
 * is current, and onUpgrade brings older tables to it.
 */
package com.zentedor.ape;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class APCampaignSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "com.zentedor.ape.campaign.db";
    private static final int DATABASE_VERSION = 3;
    static final String TABLE_NAME = "campaigns";
    static final String COLUMN_CID = "CID";
    static final String COLUMN_START = "START";
    static final String COLUMN_STOP = "STOP";
    static final String COLUMN_TOKEN = "TOKEN";
    static final String COLUMN_KEY = "KEY";
    static final String COLUMN_ALGO = "ALGO";
    static final String COLUMN_PNID = "PNID";
    static final String COLUMN_CNID = "CNID";

    /**
     * Same order as the table definition, so a cursor over these columns has STOP at index 1 and
     * START at index 2.
     */
    static final String[] ALL_COLUMNS = { COLUMN_CID, COLUMN_STOP, COLUMN_START, COLUMN_TOKEN, COLUMN_KEY, COLUMN_ALGO, COLUMN_PNID, COLUMN_CNID };

    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_CID + " INTEGER PRIMARY KEY, " +
            COLUMN_STOP + " TEXT, " +
            COLUMN_START + " TEXT, " +
            COLUMN_TOKEN + " TEXT, " +
            COLUMN_KEY + " TEXT, " +
            COLUMN_ALGO + " TEXT, " +
            COLUMN_PNID + " INTEGER, " +
            COLUMN_CNID + " INTEGER" +
            ");";

    /**
     * DEFAULT 0 gives rows already in a version 2 table the value 0 in the new column.
     */
    private static final String ADD_PNID_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PNID + " INTEGER DEFAULT 0;";
    private static final String ADD_CNID_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CNID + " INTEGER DEFAULT 0;";

    public APCampaignSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A table from before version 2 is dropped with all its rows and rebuilt at the current
        // layout.
        if (oldVersion < 2)
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            this.onCreate(db);
        }
        // A table rebuilt above already has PNID and CNID, so only a version 2 table gets them
        // added.
        else if (oldVersion < 3)
        {
            db.execSQL(ADD_PNID_COLUMN_SQL);
            db.execSQL(ADD_CNID_COLUMN_SQL);
        }
    }
}
