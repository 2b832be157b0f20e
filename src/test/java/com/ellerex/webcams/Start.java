package com.ellerex.webcams;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellerex.webcams.activity.MainActivity;
import com.ellerex.webcams.application.Constants;
import com.ellerex.webcams.service.GetDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The start of the app under Robolectric, its host here; not one of the tests. It does the host's
 * part and no more: starts MainActivity as Android would, runs the main looper until the camera
 * list has answered, starts the GetDataService that the activity asked for, runs the looper until
 * the service has broadcast its image, and prints what the screen then shows. The README gives
 * the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = launch();
        if (startRequestedService(activity) != null) {
            waitForImage(activity);
        }
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Camera: " + ((TextView) activity.findViewById(R.id.tv_camera_name)).getText());
        File image = new File(activity.getFilesDir(), "last_image.jpg");
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_camera_image)).getDrawable();
        System.out.println("Image: " + (image.exists() ? "files/last_image.jpg, " + image.length() + " bytes, shown "
                + shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight() : "the placeholder"));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }

    /** Starts MainActivity and runs the main looper until the camera list request has answered. */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts the service that the activity asked for, listed among the running services as
     * Android would, since Ion delivers to a service only while it runs.
     */
    static GetDataService startRequestedService(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedService();
        if (intent == null) {
            return null;
        }
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = intent.getComponent();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        return Robolectric.buildService(GetDataService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper, as Android would, until the service has broadcast a new image. */
    static void waitForImage(Context context) throws InterruptedException {
        boolean[] received = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = true;
            }
        }, new IntentFilter(Constants.BROADCAST_ACTION));
        waitFor(() -> received[0]);
    }
}
