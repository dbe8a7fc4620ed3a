/*
 * Writes the badge count into a launcher content provider. It looks up this app's row by package
 * and updates its badgecount. When no row exists it inserts one with the package, the entry
 * activity class and the count.
 */
package com.zentedor.ape.ui.badge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * This class is to manage the Samsung launcher badges.
 */
public class SamsungBadge extends APBadge {

    private static final String CONTENT_URI = "content://com.sec.badge/apps?notify=true";

    public SamsungBadge(Context context) {
        super(context);
    }

    @Override
    protected void createBadge(int count) {
        Uri uri = Uri.parse(CONTENT_URI);
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "package=?";
        String[] selectionArgs = new String[]{getContextPackageName()};

        // Only the _id column is requested, and the first matching row is the one updated.
        Cursor cursor = contentResolver.query(uri, new String[]{"_id"}, selection, selectionArgs, null);

        try {
            // A null cursor is treated like a missing row and leads to an insert.
            if (cursor != null && cursor.moveToNext()) {

                int appId = cursor.getInt(0);

                ContentValues values = new ContentValues();
                values.put("badgecount", count);

                // The row is addressed by _id, so only that row changes even if several rows share
                // the package.
                contentResolver.update(uri, values, "_id=?", new String[]{String.valueOf(appId)});
            } else {
                ContentValues values = new ContentValues();
                values.put("package", getContextPackageName());
                values.put("class", getEntryActivityName());
                values.put("badgecount", count);

                contentResolver.insert(uri, values);
            }
        } finally {
            // Closed in finally, so the cursor is released even when the update or insert throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
