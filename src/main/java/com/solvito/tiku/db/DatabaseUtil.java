/*
 * Keeps the live_vod table of xueli.db at schema version 1, one row per vodId holding a status and
 * a local path; one method reads a row into a LiveVod, the other writes one back.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

// The app's database of recordings. Rows are written by the screen that lists recordings.
public class DatabaseUtil extends SQLiteOpenHelper {
    public static final String TABLE_LIVE_VOD = "live_vod";

    public DatabaseUtil(Context context) {
        super(context, "xueli.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // status may not be null, and a row inserted without it gets an empty string.
        db.execSQL("CREATE TABLE " + TABLE_LIVE_VOD
                + " (vodId TEXT PRIMARY KEY, status TEXT NOT NULL DEFAULT '', localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The row for vodId, or null when there is none.
    public LiveVod queryByVodId(String vodId) {
        try (Cursor c = getReadableDatabase().query(TABLE_LIVE_VOD, new String[]{"status", "localPath"},
                "vodId = ?", new String[]{vodId}, null, null, null)) {
            // No matching row leaves the cursor empty; try-with-resources closes it on both paths.
            if (!c.moveToFirst()) {
                return null;
            }
            LiveVod vod = new LiveVod();
            vod.status = c.getString(0);
            vod.localPath = c.getString(1);
            return vod;
        }
    }

    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        // Changes only a row that already has this vodId; for an unknown id nothing is written or
        // inserted.
        getWritableDatabase().update(TABLE_LIVE_VOD, values, "vodId = ?", new String[]{vodId});
    }
}
