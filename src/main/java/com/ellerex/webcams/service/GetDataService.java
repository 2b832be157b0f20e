/*
 * Keeps the chosen camera's image fresh by polling in the background. onStartCommand creates one
 * HandlerThread and posts runnableGetDataFromServer to it. Each run calls getDataFromServer, which
 * picks a camera, downloads its image to a fixed file with Ion, broadcasts
 * Constants.BROADCAST_ACTION and may set the image as wallpaper; the run then reposts itself after
 * the preference interval. mHandler is shared by the main-thread callbacks and the polling thread,
 * and onDestroy quits that thread.
 */
package com.ellerex.webcams.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;
import com.ellerex.webcams.application.Constants;
import com.ellerex.webcams.managers.CamerasManager;
import com.ellerex.webcams.models.Camera;
import com.ellerex.webcams.utils.Tools;
import com.ellerex.webcams.utils.VolleyUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class GetDataService extends Service {
    private static final String TAG = GetDataService.class.getSimpleName();

    /**
     * Made on the first start command and reused after that; null until then, which onDestroy and
     * onStartCommand check.
     */
    private Handler mHandler;
    private int interval;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        if (null != mHandler) {
            // Ends the polling thread, and with it the queued run.
            mHandler.getLooper().quit();
        }
    }


    /**
     * Called when the task is removed from recents. With the preference on (default true), an
     * alarm restarts the service about 1000 ms of elapsed time later, waking the device if needed,
     * and FLAG_ONE_SHOT lets that PendingIntent fire once.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved: ");
        if (Tools.getUpdateImageAfterClose(this)) {
            // Restart the service shortly after the task is removed
            Intent restartService = new Intent(getApplicationContext(), GetDataService.class);
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1001, restartService, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePI);
        } else {
            // Otherwise this service's pending work is dropped: Volley requests and the Ion group
            // both carry TAG. stopSelf then leads to onDestroy, which quits the polling looper.
            RequestQueue requestQueue = VolleyUtils.getInstance(this).getRequestQueue();
            if (null != requestQueue) {
                requestQueue.cancelAll(TAG);
            }
            Ion.getDefault(this).cancelAll(TAG);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // A repeated start drops the pending delayed run, so polling restarts with an immediate
        // fetch instead of running two loops; the thread is made only once.
        if (null != mHandler) {
            mHandler.removeCallbacks(runnableGetDataFromServer);
        } else {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }

        // Runs the first fetch at once on the Handler's own thread, as the later runs do, so
        // downloads never block the main thread.
        mHandler.post(runnableGetDataFromServer);
        // If the system kills the process, the service is not recreated on its own until something
        // starts it again.
        return START_NOT_STICKY;
    }

    Runnable runnableGetDataFromServer = new Runnable() {
        public void run() {
            // A start command that came while a run was on its way queued one more run, and the
            // finally below would add a second loop; this run is the one that goes on.
            mHandler.removeCallbacks(runnableGetDataFromServer);
            try {
                getDataFromServer();
            } finally {
                // The finally reschedules even when getDataFromServer throws, so one failed fetch
                // does not end polling. The preference is in minutes: the default 10 gives
                // 1000*60*10 = 600000 ms, reread on each run so a changed setting applies from the
                // next cycle.
                int interval = 1000 * 60 * Tools.getUpdateInterval(GetDataService.this);
                mHandler.postDelayed(runnableGetDataFromServer, interval);
            }
        }
    };

    private void getDataFromServer() {
        Log.d(TAG, "getDataFromServer: ");
        // With no active network the run does nothing and just waits for the next cycle.
        if (Tools.isNetworkAvailable(this)) {
            String currentCameraName = Tools.getCurrentCameraName(this);
            Camera currentCamera;
            // An empty stored name (the default) and a name the manager does not know both fall
            // back to the first camera; with no camera at all nothing is downloaded.
            if (currentCameraName.isEmpty()) {
                currentCamera = CamerasManager.getInstance(this).getFirstCamera();
            } else {
                currentCamera = CamerasManager.getInstance(this).getCamera(currentCameraName);
                if (null == currentCamera) {
                    currentCamera = CamerasManager.getInstance(this).getFirstCamera();
                }
            }
            Log.d(TAG, "getDataFromServer: currentCamera=" + currentCamera);
            if (null != currentCamera) {
                File downloadedFile = new File(getFilesDir(), "last_image.jpg");
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
                // The TAG group lets onTaskRemoved cancel this request; the timeout is 2000 ms.
                ResponseFuture<File> responseFile = Ion.with(this)
                        .load(currentCamera.getImageUrl())
                        .setTimeout(2000)
                        .group(TAG)
                        .write(downloadedFile);
                if (!responseFile.isCancelled()) {
                    File result;
                    try {
                        // get() blocks the polling thread until the file is written or the request
                        // fails; a failure arrives as ExecutionException, which is logged and
                        // skips both the broadcast and the wallpaper step.
                        result = responseFile.get();
                        Bitmap wallpaper = BitmapFactory.decodeFile(result.getPath());
                        // Notify listeners that a new image has been downloaded
                        Intent localIntent = new Intent(Constants.BROADCAST_ACTION);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                        // Wallpaper changes only when the user turned this on (default false); the
                        // Bitmap overload's result is only logged.
                        if (Tools.getChangeWallpaper(this)) {
                            Log.d(TAG, "getDataFromServer: setImageAsWallpaper=" + Tools.setImageAsWallpaper(this, wallpaper));
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }
}
