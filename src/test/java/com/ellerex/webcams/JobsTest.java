/*
 * Drives the app end to end under Robolectric. Before each test, setUp resets the app's
 * singletons, copies two images into a temporary folder, writes a tab-separated camera list there
 * and starts CameraServer on that folder as the HTTP proxy. Tests launch MainActivity through
 * Start, which waits for the list request to answer, then check the screen, preferences,
 * CamerasDB, started services, alarms and the wallpaper. The last tests call CamerasDB and
 * CamerasManager directly for the rules the jobs rest on: replacing, parsing, fallback and the
 * no-network error.
 */
package com.ellerex.webcams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellerex.webcams.activity.MainActivity;
import com.ellerex.webcams.activity.SettingsActivity;
import com.ellerex.webcams.db.CamerasDB;
import com.ellerex.webcams.db.DatabaseHelper;
import com.ellerex.webcams.interfaces.GetCamerasFromServerCallback;
import com.ellerex.webcams.managers.CamerasManager;
import com.ellerex.webcams.models.Camera;
import com.ellerex.webcams.service.GetDataService;
import com.ellerex.webcams.utils.Tools;
import com.ellerex.webcams.utils.VolleyUtils;
import com.sun.net.httpserver.HttpServer;

import camserver.CameraServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each job of the app through its own classes, against the stand-in camera server on a folder
 * that the test makes, then the rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * A fresh folder for each test, deleted afterwards, so each test's camera list and images
     * never leak into the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    /**
     * Stopped in tearDown; tests that need a refused connection stop it early, and startServer may
     * replace it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps the app's singletons from test to test: each test starts as a new process.
        for (Class<?> type : new Class<?>[] {CamerasManager.class, CamerasDB.class, VolleyUtils.class}) {
            // Each of the three classes must declare a static field named instance, or
            // getDeclaredField throws and setUp fails.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The null target works because the field is static; for VolleyUtils a null instance
            // makes the next getInstance build a new queue on the new application context.
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // The paths are relative to the working directory, so the tests run from the project root.
        for (String image : new String[] {"square.jpg", "embankment.jpg"}) {
            Files.copy(Paths.get("stubs/cams", image), folder.getRoot().toPath().resolve(image));
        }
        // Camera A comes first with square.jpg; tests that expect "A" as the first camera, or
        // square.jpg's bytes as the download, rely on this order.
        serve("A\thttp://cams.example/a\tsquare.jpg", "B\thttp://cams.example/b\tembankment.jpg");
        startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back from the server's address below.
        server = CameraServer.start(0, folder.getRoot());
        // Pointing the JVM's HTTP proxy at the local server sends plain HTTP requests that honour
        // these properties there, whatever host they name; CameraServer looks only at path and
        // query.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void serve(String... cameras) throws IOException {
        // CameraServer reads the list file on every request, so a call after startServer affects
        // the next request.
        Path list = folder.getRoot().toPath().resolve("cameras.txt");
        // Overwrites any earlier list; each argument becomes one line of name, page url and image
        // file separated by tabs.
        Files.write(list, String.join("\n", cameras).getBytes(StandardCharsets.UTF_8));
    }

    private static Camera camera(String name) {
        Camera camera = new Camera();
        camera.setName(name);
        camera.setUrl("http://cams.example/" + name);
        camera.setImageUrl("http://cams.example/" + name + ".jpg");
        return camera;
    }

    /**
     * Writes straight into CamerasDB, without the server, to set up cameras saved by an earlier
     * run.
     */
    private void store(String... names) {
        for (String name : names) {
            CamerasDB.getInstance(context).saveCamera(camera(name));
        }
    }

    private static String shownName(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_camera_name)).getText().toString();
    }

    private static Bitmap shownImage(Activity activity) {
        // Throws ClassCastException unless the image view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_camera_image)).getDrawable()).getBitmap();
    }

    private static boolean startedService(Activity activity) {
        // getNextStartedService consumes the intent, so a second call sees the next started
        // service or null.
        Intent intent = shadowOf(activity).getNextStartedService();
        return intent != null && intent.getComponent().getClassName().equals(GetDataService.class.getName());
    }

    @Test
    public void mainScreenShowsSavedCameraAndLastImage() throws Exception {
        // "Old" is missing from the asserted spinner list below, so the served list has replaced
        // it.
        store("Old");
        Tools.setCurrentCameraName(context, "B");
        Path list = folder.getRoot().toPath().resolve("cameras.txt");
        // With the default list renamed and a new cameras.txt holding only Default, the asserted A
        // and B can only come from a request carrying lang with Tools.getLanguage(), which
        // CameraServer answers from cameras-LL.txt.
        Files.move(list, list.resolveSibling("cameras-" + Tools.getLanguage() + ".txt"));
        serve("Default\thttp://cams.example/d\tsquare.jpg");
        // No service has run yet, so the 320-pixel width checked below comes from this saved file,
        // not from a download.
        Files.copy(Paths.get("stubs/cams/square.jpg"), new File(context.getFilesDir(), "last_image.jpg").toPath());

        MainActivity activity = Start.launch();

        assertEquals(context.getString(R.string.webcam), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(320, shownImage(activity).getWidth());
        assertEquals("B", shownName(activity));
        assertEquals("B", Tools.getCurrentCameraName(context));
        assertEquals(Arrays.asList("A", "B"), CamerasDB.getInstance(context).getCamerasForSpinner());
        assertTrue(startedService(activity));
    }

    @Test
    public void firstStartQuestionSetsPreferences() throws Exception {
        answerFirstStart(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Tools.getFirstStart(context));
        assertTrue(Tools.getChangeWallpaper(context));

        // Restores first start so the next launch shows the question again.
        Tools.setFirstStart(context, true);
        Tools.setChangeWallpaper(context, false);
        answerFirstStart(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Tools.getFirstStart(context));
        assertFalse(Tools.getChangeWallpaper(context));
    }

    private void answerFirstStart(int button) throws InterruptedException {
        Start.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.dialog_first_start), shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main looper before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listErrorIsToastedAndStoredCameraStillPicked() throws Exception {
        store("Stored");
        // With the server stopped, the list request is refused; the toast carries that error, yet
        // the camera stored earlier is still picked.
        server.stop(0);

        MainActivity activity = Start.launch();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertEquals("Stored", shownName(activity));
        assertTrue(startedService(activity));
        // sameAs compares pixels: with no last_image.jpg and no download, the placeholder must be
        // showing.
        Bitmap placeholder = ((BitmapDrawable) context.getDrawable(R.drawable.placeholder)).getBitmap();
        assertTrue(shownImage(activity).sameAs(placeholder));
    }

    @Test
    public void settingsSaveStoresValuesAndMainShowsNewCamera() throws Exception {
        Tools.setCurrentCameraName(context, "B");
        Tools.setUpdateInterval(context, 30);
        Tools.setNotCropWallpaper(context, true);
        MainActivity main = Start.launch();
        // Consumes the service started at launch, so startedService at the end sees only the one
        // started after the result.
        shadowOf(main).getNextStartedService();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The same intent builds SettingsActivity and later delivers its result back to main.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Spinner cameras = settings.findViewById(R.id.spinner_cameras);
        Spinner interval = settings.findViewById(R.id.spinner_update_interval);
        CheckBox notCrop = settings.findViewById(R.id.cb_not_crop_wallpaper);
        CheckBox afterClose = settings.findViewById(R.id.cb_update_image_after_close);
        CheckBox change = settings.findViewById(R.id.cb_change_wallpaper);
        assertEquals("B", cameras.getSelectedItem());
        assertEquals("30", interval.getSelectedItem());
        assertTrue(notCrop.isChecked() && afterClose.isChecked() && !change.isChecked());
        WebView ad = settings.findViewById(R.id.wv_settings_ad);
        assertEquals(Tools.generateAdUrl(settings), shadowOf(ad).getLastLoadedUrl());

        // Position 0 is A, the first served camera; interval position 4 is read back as 60 below.
        cameras.setSelection(0);
        interval.setSelection(4);
        notCrop.setChecked(false);
        afterClose.setChecked(false);
        change.setChecked(true);
        settings.findViewById(R.id.bt_save).performClick();

        assertEquals("A", Tools.getCurrentCameraName(context));
        assertEquals(60, Tools.getUpdateInterval(context));
        assertFalse(Tools.getNotCropWallpaper(context) || Tools.getUpdateImageAfterClose(context));
        assertTrue(Tools.getChangeWallpaper(context));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // Delivering the result makes main show the newly chosen camera A and start the service
        // again.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("A", shownName(main));
        assertTrue(startedService(main));

        // With no cameras stored, saving from a fresh settings screen must still return RESULT_OK
        // and keep the saved name A.
        CamerasManager.getInstance(context).storeCameras(Collections.emptyList());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.bt_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("A", Tools.getCurrentCameraName(context));
    }

    @Test
    public void shareSendsCameraLinkOnceChosen() throws Exception {
        // Without a camera list no camera is chosen, and the share item starts nothing.
        server.stop(0);
        MainActivity activity = Start.launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Starts a new server and points the proxy at its new port, so the next launch loads the
        // list.
        startServer();
        activity = Start.launch();
        shadowOf(activity).clickMenuItem(R.id.action_share_text);
        // The chooser wraps a plain-text ACTION_SEND carrying camera A's name as subject and its
        // page url as text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("A", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://cams.example/a", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serviceDownloadsBroadcastsAndSetsWallpaperOnTimer() throws Exception {
        Tools.setChangeWallpaper(context, true);
        MainActivity activity = Start.launch();
        WallpaperManager wallpaper = WallpaperManager.getInstance(context);
        // The wallpaper is still unset right after this call, since the download runs off the main
        // thread.
        Start.startRequestedService(activity);
        // The start command returns at once: the download runs on the service's own thread.
        assertNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // waitFor polls up to 400 times 25 ms, about ten seconds, running the main looper between
        // checks.
        Start.waitFor(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        // Delivers the service's broadcast, so the activity shows the new image checked below.
        shadowOf(Looper.getMainLooper()).idle();

        File image = new File(context.getFilesDir(), "last_image.jpg");
        // The saved file holds exactly the bytes of A's image as served.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cams/square.jpg")), Files.readAllBytes(image.toPath()));
        assertEquals(320, shownImage(activity).getWidth());
        assertEquals(320, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

        Tools.setNotCropWallpaper(context, true);
        // The test relies on the service's next timed update falling due within these ten minutes
        // of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // Once not-crop is on, the new wallpaper has the screen's size instead of the image's.
        Start.waitFor(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight() == screen.heightPixels);
        Bitmap fitted = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(screen.widthPixels, fitted.getWidth());
        assertEquals(screen.heightPixels, fitted.getHeight());
    }

    @Test
    public void closingTaskRestartsServiceOrStopsIt() throws Exception {
        GetDataService service = Start.startRequestedService(Start.launch());
        Start.waitForImage(context);
        // With update-after-close still on, removing the task schedules an alarm that restarts
        // GetDataService and leaves the service running.
        service.onTaskRemoved(null);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to read the intent it would start.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(GetDataService.class.getName(), restart.getComponent().getClassName());
        assertFalse(shadowOf(service).isStoppedBySelf());

        Tools.setUpdateImageAfterClose(context, false);
        service.onTaskRemoved(null);
        // A null next alarm means no restart alarm remains scheduled once the option is off.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // mHandler is private, so reflection reaches it to find the thread its looper runs on.
        Field handler = GetDataService.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        Thread polling = ((Handler) handler.get(service)).getLooper().getThread();
        service.onDestroy();
        File image = new File(context.getFilesDir(), "last_image.jpg");
        assertTrue(image.delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Ends when the image reappears or the polling thread has died; a file written after
        // onDestroy fails the assertion below.
        Start.waitFor(() -> image.exists() || !polling.isAlive());
        assertFalse(image.exists());
    }

    @Test
    public void cameraStoreCalls() throws JSONException {
        CamerasDB db = CamerasDB.getInstance(context);
        store("A");
        Camera changed = camera("A");
        changed.setUrl("http://cams.example/new");
        // Saving under an existing name replaces that camera, as the url asserted below shows.
        db.saveCamera(changed);
        // Unlike CamerasManager.storeCameras, this adds B and C and keeps A.
        db.storeCameras(Arrays.asList(camera("B"), camera("C")));
        assertEquals(Arrays.asList("A", "B", "C"), db.getCamerasForSpinner());
        assertEquals("http://cams.example/new", db.getCamera("A").getUrl());
        assertEquals("A", db.getFirstCamera().getName());
        assertEquals(3, db.getCameras().size());
        // Deletion matches by name: a fresh Camera named B removes the stored one.
        db.deleteCamera(camera("B"));
        assertNull(db.getCamera("B"));

        DatabaseHelper.getInstance().initialize(context);
        // clearTables empties the camera table, leaving getCameras with no entries.
        DatabaseHelper.getInstance().clearTables(context);
        assertTrue(db.getCameras().isEmpty());

        // Each item's name, url and pic keys fill name, url and imageUrl.
        List<Camera> parsed = CamerasManager.getInstance(context)
                .parseLocations(new JSONObject("{\"items\":[{\"name\":\"D\",\"url\":\"u\",\"pic\":\"p\"}]}"));
        assertEquals("D", parsed.get(0).getName());
        assertEquals("u", parsed.get(0).getUrl());
        assertEquals("p", parsed.get(0).getImageUrl());
    }

    @Test
    public void storeCamerasLeavesExactlyTheServerNames() {
        store("A", "B", "C");
        // The stored list ends up matching the server's names: A and C go, B stays and D is added.
        CamerasManager.getInstance(context).storeCameras(Arrays.asList(camera("B"), camera("D")));
        assertEquals(Arrays.asList("B", "D"), CamerasDB.getInstance(context).getCamerasForSpinner());
    }

    @Test
    public void parseLocationsWithoutItemsOrWithMalformedEntry() throws JSONException {
        CamerasManager manager = CamerasManager.getInstance(context);
        // A response without items gives an empty list rather than an error.
        assertTrue(manager.parseLocations(new JSONObject("{}")).isEmpty());
        List<Camera> cameras = manager.parseLocations(new JSONObject("{\"items\":["
                + "{\"name\":\"A\",\"url\":\"u\",\"pic\":\"p\"},{\"name\":\"B\"},{\"name\":\"C\",\"url\":\"u\",\"pic\":\"p\"}]}"));
        // Entry B lacks url and pic, so the Camera constructor throws and that entry alone is
        // skipped; A and C keep their order.
        assertEquals(2, cameras.size());
        assertEquals("C", cameras.get(1).getName());
    }

    @Test
    public void savedCameraGoneFallsBackToFirst() throws Exception {
        // A saved name missing from the served list makes the app pick the first camera and save
        // it in its place.
        Tools.setCurrentCameraName(context, "Gone");
        MainActivity activity = Start.launch();
        assertEquals("A", shownName(activity));
        assertEquals("A", Tools.getCurrentCameraName(context));
    }

    @Test
    public void noNetworkGivesErrorWithoutRequest() throws Exception {
        // Without active network info the manager must report an error without sending a request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> results = new ArrayList<>();
        CamerasManager.getInstance(context).getCamerasListFromServer(new GetCamerasFromServerCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(String errorMessage) {
                results.add(errorMessage);
            }
        });
        // Leaves time for a callback posted from another thread to reach the main looper before
        // idle runs it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback arrives, the no-internet error, and nothing is stored.
        assertEquals(Collections.singletonList(context.getString(R.string.error_no_internet)), results);
        assertTrue(CamerasDB.getInstance(context).getCameras().isEmpty());
    }

    @Test
    public void settingsUpLeavesPreferences() {
        store("A", "B");
        Tools.setCurrentCameraName(context, "A");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.spinner_cameras)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.cb_change_wallpaper)).setChecked(true);
        // Leaving by the up button keeps the earlier choices: the result is RESULT_CANCELED and
        // the changed spinner and checkbox are never saved.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertEquals("A", Tools.getCurrentCameraName(context));
        assertFalse(Tools.getChangeWallpaper(context));
    }
}
