/*
 * Downloads the camera list from the server, turns the response into Camera objects, makes the
 * local table match it, and then serves camera reads from that table. getCamerasListFromServer
 * checks the network and queues a Volley GET request. On a response it runs parseLocations and
 * then storeCameras before calling onSuccess; a missing network or a Volley error goes to onError
 * instead. One shared instance keeps the application context, which every method uses to reach
 * CamerasDB, and the read methods only forward to CamerasDB.
 */
package com.ellerex.webcams.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.ellerex.webcams.R;
import com.ellerex.webcams.application.Constants;
import com.ellerex.webcams.db.CamerasDB;
import com.ellerex.webcams.interfaces.GetCamerasFromServerCallback;
import com.ellerex.webcams.models.Camera;
import com.ellerex.webcams.utils.Tools;
import com.ellerex.webcams.utils.VolleyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamerasManager {

    public static final String TAG = CamerasManager.class.getSimpleName();

    private static volatile CamerasManager instance;

    private Context context;

    /**
     * Keeps the application context rather than the caller's, so the long-lived instance does not
     * hold an activity; later calls ignore their argument.
     */
    public static synchronized CamerasManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CamerasManager.class) {
                if (instance == null) {
                    instance = new CamerasManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private CamerasManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the "items" array, and a missing or null "items" yields an empty list. A malformed
     * entry is skipped, and the cameras after it are still read.
     */
    public List<Camera> parseLocations(JSONObject jsonObject) {
        List<Camera> listCameras = new ArrayList<>();

        if (!jsonObject.isNull(Constants.ITEMS)) {
            JSONArray jsonArrayLocations = jsonObject.optJSONArray(Constants.ITEMS);

            for (int i = 0; i < jsonArrayLocations.length(); i++) {
                try {
                    Camera location = new Camera(jsonArrayLocations.getJSONObject(i));
                    listCameras.add(location);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }

        return listCameras;
    }

    /**
     * Makes the table equal to the given list: each camera is upserted and removed from a snapshot
     * of the stored rows, and whatever remains in the snapshot is deleted. Example: stored A, B, C
     * and incoming A, D give an update of A, an insert of D, then deletes of B and C. An empty
     * incoming list deletes every stored camera.
     */
    public void storeCameras(List<Camera> listCameras) {
        List<Camera> listCamerasDB = CamerasDB.getInstance(context).getCameras();

        for (Camera camera : listCameras) {
            CamerasDB.getInstance(context).saveCamera(camera);

            // Removes only the first row with that name; names are unique in the table, so there
            // is no second one.
            for (int i = 0; i < listCamerasDB.size(); i++) {
                if (listCamerasDB.get(i).getName().equals(camera.getName())) {
                    listCamerasDB.remove(i);
                    break;
                }
            }
        }

        for (Camera cameraDB : listCamerasDB) {
            CamerasDB.getInstance(context).deleteCamera(cameraDB);
        }
    }

    public void getCamerasListFromServer(final GetCamerasFromServerCallback getCamerasFromServerCallback) {
        // With no network the callback gets the localized no-internet message at once and no
        // request is made. A null callback is accepted on every path.
        if (!Tools.isNetworkAvailable(context)) {
            if (getCamerasFromServerCallback != null) {
                getCamerasFromServerCallback.onError(context.getString(R.string.error_no_internet));
            }
        } else {
            JSONObject jsonObjectParams = new JSONObject();
            try {
                jsonObjectParams.put(Constants.LANG, Tools.getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            // A GET request sends no body, so the language goes in the query.
            String url = Constants.SERVER_URL + "?" + Constants.LANG + "=" + Tools.getLanguage();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, jsonObjectParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "getCameraListFromServer: " + response.toString());

                            // Parsing and storing both run inside the listener, so onSuccess is
                            // called only after the table has been updated.
                            List<Camera> listCameras = CamerasManager.getInstance(context).parseLocations(response);
                            Log.d(TAG, "getCameraListFromServer: " + listCameras);

                            CamerasManager.getInstance(context).storeCameras(listCameras);

                            if (getCamerasFromServerCallback != null) {
                                getCamerasFromServerCallback.onSuccess();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "getCameraListFromServer: " + error.getMessage());

                    if (getCamerasFromServerCallback != null) {
                        getCamerasFromServerCallback.onError(error.getMessage());
                    }
                }
            });
            // The tag lets the shared queue cancel this request together with any others tagged
            // TAG.
            jsonObjectRequest.setTag(TAG);

            VolleyUtils.getInstance(context).addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * Each read goes straight to the database, so results reflect the last stored server list.
     */
    public Camera getFirstCamera() {
        return CamerasDB.getInstance(context).getFirstCamera();
    }

    public Camera getCamera(String cameraName) {
        return CamerasDB.getInstance(context).getCamera(cameraName);
    }

    @NonNull
    public List<Camera> getCamerasFromDB() {
        return CamerasDB.getInstance(context).getCameras();
    }

    @NonNull
    public List<String> getCamerasFromDBForSpinner() {
        return CamerasDB.getInstance(context).getCamerasForSpinner();
    }
}
