/*
 * Keeps one Volley RequestQueue per process. getInstance builds the holder on its first call from
 * the application context, so no activity is kept alive, and every later call returns that same
 * holder, whose queue receives each added request.
 */
package com.ellerex.webcams.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the process, built on the application context.
 */
public class VolleyUtils {

    private static VolleyUtils instance;

    private RequestQueue requestQueue;

    /**
     * Synchronized so two first callers can't each build their own queue.
     */
    public static synchronized VolleyUtils getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyUtils(context.getApplicationContext());
        }
        return instance;
    }

    private VolleyUtils(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
