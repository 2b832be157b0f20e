/*
 * Gives app-wide access to the one CamerasDB and can empty its camera table. initialize must run
 * before getCamerasDB or clearTables, since camerasDB stays null until then.
 */
package com.ellerex.webcams.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseHelper {

    public static final String TAG = DatabaseHelper.class.getSimpleName();

    private static volatile DatabaseHelper instance;

    private CamerasDB camerasDB;

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        camerasDB = CamerasDB.getInstance(context);
    }

    public CamerasDB getCamerasDB() {
        return camerasDB;
    }

    public void clearTables(Context context) {
        int camerasRemoved;

        // Deletes every camera row but keeps the table and its schema.
        SQLiteDatabase db = getCamerasDB().getWritableDatabase();
        camerasRemoved = db.delete(CamerasDB.TABLE_NAME, null, null);

        Log.d(TAG, "clearTables: " + "\n" + "camerasRemoved: " + camerasRemoved + "\n");
    }
}
