/*
 * Stores cameras in one SQLite table, matched by camera name, and reads them back as Camera
 * objects or as names. A single instance created through getInstance opens the writable database
 * in its constructor and keeps it in db. Every read and write method checks db with isOpen before
 * touching it; when it is closed, reads return null or an empty list and writes do nothing. Saving
 * is an upsert: saveCamera asks isCameraExist for a row with the same name, then updates that row
 * or inserts a new one. Every query closes its cursor before the method returns.
 */
package com.ellerex.webcams.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ellerex.webcams.models.Camera;

import java.util.ArrayList;
import java.util.List;

public class CamerasDB extends SQLiteOpenHelper {

    public static final String TAG = CamerasDB.class.getSimpleName();

    private static CamerasDB instance;

    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Cameras.db";

    public static final String TABLE_NAME = "camera_info";
    private static final String FIELD__ID = "_id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_URL = "url";
    private static final String FIELD_IMAGE_URL = "image_url";

    /**
     * Opened once in the constructor and shared by every query method; nothing here reopens it.
     */
    private SQLiteDatabase db;

    /**
     * Name is NOT NULL and UNIQUE, so a second insert with an existing name fails, and saveCamera
     * updates instead in that case. SQLite assigns _id, and it is never read back into a Camera.
     */
    private static final String SQL_CREATE_TABLE_CAMERA_INFO = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            FIELD__ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
            FIELD_NAME + " TEXT NOT NULL UNIQUE," +
            FIELD_URL + " TEXT," +
            FIELD_IMAGE_URL + " TEXT" +
            ");";

    /**
     * Wraps the caller's context in its application context so the shared helper does not keep an
     * activity alive. The first call creates and opens the database; later calls return the same
     * object and ignore their context.
     */
    public static synchronized CamerasDB getInstance(Context context) {
        if (instance == null) {
            synchronized (CamerasDB.class) {
                if (instance == null) {
                    instance = new CamerasDB(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private CamerasDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here runs onCreate on first launch, so the table exists before any query method
        // uses db.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_CAMERA_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Example: saving a camera named Harbor into an empty table inserts it. Saving Harbor again
     * with a new url finds the row and overwrites url and image_url rather than failing on the
     * UNIQUE name.
     */
    public void saveCamera(@NonNull Camera camera) {
        Log.d(TAG, "saveCamera: ");
        boolean exist = isCameraExist(camera);
        if (exist) {
            updateCameraInfo(camera);
        } else {
            saveCameraInfo(camera);
        }
    }

    /**
     * Returns false without querying when db is closed. LIMIT 1 stops at the first match, and
     * names are unique, so at most one row exists anyway.
     */
    private boolean isCameraExist(@NonNull Camera camera) {
        boolean exist = false;

        String[] projection = {
                FIELD_NAME
        };

        String selection = FIELD_NAME + "=?";
        String[] selectionArgs = {camera.getName()};

        String sortOrder = null;
        String limit = "1";

        if (db.isOpen()) {
            Cursor cursor = db.query(
                    TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    limit
            );
            exist = (cursor.getCount() > 0);

            cursor.close();

            Log.d(TAG, "isCameraExist: " + exist);
        }

        return exist;
    }

    private void saveCameraInfo(@NonNull Camera camera) {
        ContentValues values = createContentValues(camera);

        if (db.isOpen()) {
            // insert returns -1 on failure, for instance for a duplicate or null name. The failure
            // is only logged and not reported to the caller.
            long newCameraRowId = db.insert(TABLE_NAME, null, values);
            if (newCameraRowId != -1) {
                Log.d(TAG, "saveCameraInfo: Camera successfully saved, row ID: " + newCameraRowId);
            } else {
                Log.d(TAG, "saveCameraInfo: Error saving camera");
            }
        }
    }

    private void updateCameraInfo(@NonNull Camera camera) {
        ContentValues values = createContentValues(camera);

        if (db.isOpen()) {
            String selection = FIELD_NAME + "=?";
            String[] selectionArgs = {camera.getName()};

            // Matches by name, so in effect only url and image_url change. A result of 0 means no
            // row had that name, and that case is only logged.
            long camerasRowsUpdated = db.update(TABLE_NAME, values, selection, selectionArgs);

            if (camerasRowsUpdated != 0) {
                Log.d(TAG, "updateCameraInfo: Camera successfully updated");
            } else {
                Log.d(TAG, "updateCameraInfo: No any cameras was updated");
            }
        }
    }

    /**
     * Expects the cursor to be positioned on a row. It looks up columns by name, so column order
     * does not matter, and _id is not copied.
     */
    private Camera createCameraFromCursor(Cursor cursor) {
        Camera camera = new Camera();

        camera.setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
        camera.setUrl(cursor.getString(cursor.getColumnIndex(FIELD_URL)));
        camera.setImageUrl(cursor.getString(cursor.getColumnIndex(FIELD_IMAGE_URL)));

        return camera;
    }

    /**
     * Leaves out _id, so an insert gets a fresh id and an update keeps the existing one.
     */
    private ContentValues createContentValues(Camera camera) {
        ContentValues values = new ContentValues();

        values.put(FIELD_NAME, camera.getName());
        values.put(FIELD_URL, camera.getUrl());
        values.put(FIELD_IMAGE_URL, camera.getImageUrl());

        return values;
    }

    /**
     * Upserts each camera in list order. Stored rows missing from the list are left alone, unlike
     * CamerasManager.storeCameras, which deletes them.
     */
    public void storeCameras(List<Camera> listCameras) {
        for (Camera camera : listCameras) {
            saveCamera(camera);
        }
    }

    public Camera getFirstCamera() {
        Camera camera = null;

        if (db.isOpen()) {
            // No ORDER BY is given, so the first row is whatever SQLite returns first. The result
            // is null when the table is empty.
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, "1");

            Log.d(TAG, "getFirstCamera: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                camera = createCameraFromCursor(cursor);
            }
            cursor.close();
        }

        Log.d(TAG, "getFirstCamera: " + camera);

        return camera;
    }

    @Nullable
    public Camera getCamera(@NonNull String cameraName) {
        Camera camera = null;

        if (db.isOpen()) {
            String selection = FIELD_NAME + "=?";
            String[] selectionArgs = {cameraName};

            // Names are unique, so at most one row matches; null means no camera has that name.
            Cursor cursor = db.query(
                    TABLE_NAME,                     // The table to query
                    null,                           // The columns to return
                    selection,                      // The columns for the WHERE clause
                    selectionArgs,                  // The values for the WHERE clause
                    null,                           // don't group the rows
                    null,                           // don't filter by row groups
                    null                            // The sort order
            );

            Log.d(TAG, "getCamera: Rows count: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                camera = createCameraFromCursor(cursor);
            }
            cursor.close();
        }

        Log.d(TAG, "getCamera: " + camera);

        return camera;
    }

    @NonNull
    public List<Camera> getCameras() {
        List<Camera> camerasList = new ArrayList<>();

        if (db.isOpen()) {
            Cursor cursor = db.query(
                    TABLE_NAME,             // The table to query
                    null,                   // The array of columns to return (pass null to get all)
                    null,                   // The columns for the WHERE clause
                    null,                   // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null                    // The sort order
            );

            Log.d(TAG, "getCameras: Rows count: " + cursor.getCount());

            // On an empty result moveToFirst returns false, and the method returns an empty list
            // rather than null.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Camera camera = createCameraFromCursor(cursor);
                    camerasList.add(camera);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        Log.d(TAG, "getCameras: Cameras size: " + camerasList.size());

        return camerasList;
    }

    @NonNull
    public List<String> getCamerasForSpinner() {
        List<String> camerasList = new ArrayList<>();

        if (db.isOpen()) {
            Cursor cursor = db.query(
                    TABLE_NAME,             // The table to query
                    null,                   // The array of columns to return (pass null to get all)
                    null,                   // The columns for the WHERE clause
                    null,                   // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null                    // The sort order
            );

            Log.d(TAG, "getCameras: Rows count: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Builds a full Camera for each row only to take its name; names come back in
                    // the same row order as getCameras.
                    Camera camera = createCameraFromCursor(cursor);
                    camerasList.add(camera.getName());
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        Log.d(TAG, "getCameras: Cameras size: " + camerasList.size());

        return camerasList;
    }

    public void deleteCamera(Camera cameraDB) {
        // Stays 0 when db is closed, so the log shows 0 both in that case and when no name
        // matches.
        int result = 0;

        String selection = FIELD_NAME + "=?";
        String[] selectionArgs = {cameraDB.getName()};

        if (db.isOpen()) {
            result = db.delete(TABLE_NAME, selection, selectionArgs);
        }

        Log.d(TAG, "deleteCamera: Deleted cameras count: " + result);
    }
}
