package com.eldatec.libs.monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored monitoring events: table events, one JSON line each in blob_string. An upload takes
 * unsent rows in batches (marking them sent and staging their lines for MonitoringUploader),
 * deletes the sent rows and flushes, all in one transaction, so a failure puts every row back.
 */
class MonitoringStorage {

    private static final int BATCH_SIZE = 100;

    final SQLiteDatabase database;
    /** The lines of the batches taken in the current upload, for MonitoringUploader. */
    final List<String> staged = new ArrayList<>();

    MonitoringStorage(Context context) {
        database = new SQLiteOpenHelper(context, "monitoring.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, blob_string TEXT NOT NULL, sent INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /** Runs the body in a transaction; if it throws, the transaction rolls back and the staged lines are dropped. */
    void runInTransaction(Runnable body) {
        database.beginTransaction();
        try {
            body.run();
            database.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Logger.warn(this, "Monitoring upload failed", e);
        } finally {
            staged.clear();
            database.endTransaction();
        }
    }

    long getEventCount() {
        return DatabaseUtils.queryNumEntries(database, "events");
    }

    /** Takes the next batch; status 1 tells that unsent rows remain after it. */
    boolean uploadBatch(EventBatch batch) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = database.query("events", new String[]{"id", "blob_string"}, "sent = 0", null, null, null, "id", String.valueOf(BATCH_SIZE))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
                staged.add(cursor.getString(1));
            }
        }
        ContentValues sent = new ContentValues();
        sent.put("sent", 1);
        for (String id : ids) {
            database.update("events", sent, "id = ?", new String[]{id});
        }
        batch.status = DatabaseUtils.queryNumEntries(database, "events", "sent = 0") > 0 ? 1 : 2;
        return true;
    }

    boolean deleteSent() {
        database.delete("events", "sent = 1", null);
        return true;
    }

    static class EventBatch {
        int status;
    }
}
