/*
 * Stores campaign records in the SQLite table "campaigns", one row per campaign id, through an
 * APCampaignSQLiteHelper. Each non-private operation is synchronized on the instance. It opens the
 * writable database, does its work, and closes the helper in a finally block, so no handle stays
 * open between calls. SQL errors are swallowed and reported as false, null, zero or an empty
 * iterator.
 */
package com.zentedor.ape;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zentedor.ape.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class APCampaignDB implements Iterable<Integer> {

    /**
     * database is non-null only between openDatabase and closeDatabase within one synchronized
     * call; the private helpers assume it is open.
     */
    private APCampaignSQLiteHelper helper = null;
    private SQLiteDatabase database = null;

    APCampaignDB(Context context) {
        helper = new APCampaignSQLiteHelper(context);
    }

    private void openDatabase() {
        // Reuses a handle that is already open, so a second open within the same call does
        // nothing.
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    private void closeDatabase() {
        if (database != null) {
            // Closing the helper closes the database it handed out; clearing the field lets the
            // next call reopen it.
            helper.close();
            database = null;
        }
    }

    // Add a campaign in the table
    synchronized boolean saveCampaign(int cid, APCampaign campaign) {
        // replace overwrites an existing row with the same cid instead of failing; an SQLException
        // gives false after the database is closed.
        try {
            openDatabase();
            return insertCampaign(cid, campaign);
        } catch (SQLException ignored) {
        } finally {
            closeDatabase();
        }
        return false;
    }

    // Update the CNID of a campaign in the table and return the updated campaign
    synchronized APCampaign setCnid(int cid, int cnid) {
        // Returns the rewritten campaign, or null if cid is absent or the write fails.
        try {
            openDatabase();

            // The old cnid moves into the pnid slot and the new value becomes cnid; for pnid 3 and
            // cnid 7, setCnid(cid, 9) stores pnid 7 and cnid 9.
            APCampaign campaign = queryCampaign(cid);
            if (campaign != null) {
                campaign = new APCampaign(campaign.stop, campaign.start, campaign.token,
                        campaign.key, campaign.algo, campaign.cnid, cnid);
                if (insertCampaign(cid, campaign)) {
                    return campaign;
                }
            }
        } catch (SQLException ignored) {
        } finally {
            closeDatabase();
        }
        return null;
    }

    // Return a campaign from the table
    synchronized APCampaign getCampaign(int cid) {
        try {
            // null means either an unknown cid or an SQL error; callers cannot tell the two apart.
            openDatabase();
            return queryCampaign(cid);
        } catch (SQLException ignored) {
        } finally {
            closeDatabase();
        }
        return null;
    }

    // Delete a campaign from the table and return number of rows deleted
    synchronized int removeCampaign(int cid) {
        try {
            // Returns the number of rows that matched cid, or 0 when none matched or an error
            // occurred.
            openDatabase();
            return deleteRow(cid);
        } catch (SQLException ignored) {
        } finally {
            closeDatabase();
        }
        return 0;
    }

    @Override
    public synchronized Iterator<Integer> iterator() {
        try {
            openDatabase();

            // The whole id list is read before the finally block closes the database, so the
            // iterator works on a detached copy; its remove changes only that copy, not the table.
            return queryCampaignIds().iterator();
        } catch (SQLException ignored) {
        } finally {
            closeDatabase();
        }
        return Collections.<Integer>emptyList().iterator();
    }

    /**
     * replace returns the new row id, or -1 on failure, so a value of 0 or more means the row was
     * written.
     */
    private boolean insertCampaign(int cid, APCampaign campaign) {
        // Row Values
        ContentValues values = toContentValues(cid, campaign);
        // Insert row
        long rowid = database.replace("campaigns", null, values);
        // Check
        return rowid >= 0;
    }

    /**
     * Takes only the first matching row and returns null when there is none. The cursor is closed
     * before returning.
     */
    private APCampaign queryCampaign(long cid) {
        // Result
        APCampaign campaign = null;
        // Query the campaign by its id
        Cursor cursor = database.query("campaigns",
                APCampaignSQLiteHelper.ALL_COLUMNS, "CID = " + cid, null,
                null, null, null);

        // if we got a result we take the first
        if (cursor.moveToFirst()) {
            campaign = readCampaign(cursor);
        }
        cursor.close();
        return campaign;
    }

    /**
     * Collects the CID of every row, in the order the query returns them.
     */
    private List<Integer> queryCampaignIds() {
        // Result
        List<Integer> ids = new ArrayList<>();

        // Query
        String selectQuery = "SELECT  * FROM campaigns";
        Cursor cursor = database.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            ids.add(readId(cursor));
        }
        cursor.close();
        return ids;
    }

    private int deleteRow(int cid) {
        // delete the campaign from the table
        return database.delete("campaigns", "CID = " + cid, null);
    }

    /**
     * Dates are stored as local-time text through DateUtils.format and read back with
     * DateUtils.parse in readCampaign.
     */
    private ContentValues toContentValues(int cid, APCampaign campaign) {
        ContentValues values = new ContentValues();
        values.put("CID", cid);
        values.put("STOP", DateUtils.format(campaign.stop, DateUtils.Zone.LOCAL));
        values.put("START", DateUtils.format(campaign.start, DateUtils.Zone.LOCAL));
        values.put("TOKEN", campaign.token);
        values.put("KEY", campaign.key);
        values.put("ALGO", campaign.algo);
        values.put("PNID", campaign.pnid);
        values.put("CNID", campaign.cnid);
        return values;
    }

    private int readId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("CID"));
    }

    /**
     * Columns are looked up by name, so their physical order in the table does not matter.
     */
    private APCampaign readCampaign(Cursor cursor) {
        Date stop = DateUtils.parse(cursor.getString(cursor.getColumnIndex("STOP")));
        Date start = DateUtils.parse(cursor.getString(cursor.getColumnIndex("START")));
        String token = cursor.getString(cursor.getColumnIndex("TOKEN"));
        String key = cursor.getString(cursor.getColumnIndex("KEY"));
        String algo = cursor.getString(cursor.getColumnIndex("ALGO"));
        int pnid = cursor.getInt(cursor.getColumnIndex("PNID"));
        int cnid = cursor.getInt(cursor.getColumnIndex("CNID"));
        return new APCampaign(stop, start, token, key, algo, pnid, cnid);
    }
}
