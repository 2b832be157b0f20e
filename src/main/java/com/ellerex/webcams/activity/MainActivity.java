/*
 * Shows the last downloaded webcam image and the chosen camera's name, and lets the user share the
 * camera link or open settings. On each resume it loads last_image.jpg from internal storage,
 * registers a local receiver that reloads that file on BROADCAST_ACTION, and asks CamerasManager
 * for the camera list. The list callback then picks the current camera from saved settings and
 * starts GetDataService. The receiver lives only between onResume and onPause, so refresh
 * broadcasts are handled only while the screen is in the foreground. Returning from
 * SettingsActivity with RESULT_OK repeats the camera choice.
 */
package com.ellerex.webcams.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ellerex.webcams.R;
import com.ellerex.webcams.application.Constants;
import com.ellerex.webcams.interfaces.GetCamerasFromServerCallback;
import com.ellerex.webcams.managers.CamerasManager;
import com.ellerex.webcams.models.Camera;
import com.ellerex.webcams.service.GetDataService;
import com.ellerex.webcams.utils.Tools;

import java.io.File;

public class MainActivity extends AppCompatActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int CODE_SETTINGS_ACTIVITY = 1;
	private BroadcastReceiver updateDataReceiver;
	/**
	 * Stays null until the camera-list callback resolves a camera, and stays null if no cameras
	 * are stored; sharing does nothing while it is null.
	 */
	private Camera currentCamera;
	private ImageView ivCamera;
	private TextView tvCameraName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.webcam);
		setSupportActionBar(toolbar);

		ivCamera = findViewById(R.id.iv_camera_image);
		tvCameraName = findViewById(R.id.tv_camera_name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivityForResult(intent, CODE_SETTINGS_ACTIVITY);
				break;
			case R.id.action_share:
			case R.id.action_share_text:
				// Share sends the camera's name as subject and its URL as text; before the camera
				// list has loaded, the menu item is ignored.
				if (currentCamera != null) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentCamera.getName());
					shareIntent.putExtra(Intent.EXTRA_TEXT, currentCamera.getUrl());
					startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showImageFromFile();
		registerReceiver();
		getCamerasListFromServer();
		// Both buttons clear the first-start flag, and only the positive one also turns on
		// wallpaper changing; dismissing the dialog any other way leaves the flag set, so it shows
		// again on the next resume.
		if (Tools.getFirstStart(this)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_first_start)
					.setMessage(R.string.dialog_update_wallpaper)
					.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Tools.setFirstStart(MainActivity.this, false);
							Tools.setChangeWallpaper(MainActivity.this, true);
						}
					})
					.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Tools.setFirstStart(MainActivity.this, false);
						}
					})
					.show();
		}
	}

	private void registerReceiver() {
		// A new receiver is built on every resume, and the field keeps only the latest one, which
		// is the one onPause unregisters.
		updateDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					Log.d(TAG, "onReceive: action=" + action + " intent=" + intent);
					switch (action) {
						case Constants.BROADCAST_ACTION:
							showImageFromFile();
							break;
						default:
							Log.d(TAG, "onReceive: Received unknown intent action");
							break;
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateDataReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause: ");
		unRegisterReceiver();
	}

	private void unRegisterReceiver() {
		// Guards against onPause running before any receiver was registered.
		if (updateDataReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateDataReceiver);
		}
	}

	private void getCamerasListFromServer() {
		CamerasManager.getInstance(this).getCamerasListFromServer(getCamerasFromServerCallback);
	}

	private void showImageFromFile() {
		Log.d(TAG, "showImageFromFile: ");
		// Nothing is shown until this file exists; a later BROADCAST_ACTION makes the receiver
		// call this again to pick up a newer image.
		File file = new File(getFilesDir(), "last_image.jpg");
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			ivCamera.setImageBitmap(bitmap);
		}
	}

	GetCamerasFromServerCallback getCamerasFromServerCallback = new GetCamerasFromServerCallback() {

		@Override
		public void onSuccess() {
			updateCurrentCameraFromSettings();
		}

		@Override
		public void onError(String error) {
			Crashlytics.logException(new Throwable(error));
			// The error is logged to Crashlytics even when closing; the toast and the camera
			// update are skipped while the activity is finishing. Otherwise the camera is still
			// chosen from whatever cameras CamerasManager already holds.
			if (!isFinishing()) {
				Tools.showToast(MainActivity.this, error);
				updateCurrentCameraFromSettings();
			}
		}
	};

	private void updateCurrentCameraFromSettings() {
		Log.d(TAG, "updateCurrentCameraFromSettings: ");
		String cameraName = Tools.getCurrentCameraName(this);
		// Falls back to the first camera when no name is saved or the saved name no longer matches
		// a camera; for example, a saved name that the server list dropped resolves to the first
		// camera.
		if (cameraName.isEmpty()) {
			currentCamera = CamerasManager.getInstance(this).getFirstCamera();
		} else {
			currentCamera = CamerasManager.getInstance(this).getCamera(cameraName);
			if (currentCamera == null) {
				currentCamera = CamerasManager.getInstance(this).getFirstCamera();
			}
		}

		// Saving the resolved name back keeps the stored setting in step with the camera shown.
		// With no cameras at all, nothing is saved, the label is left unchanged and the service is
		// not started.
		if (currentCamera != null) {
			Tools.setCurrentCameraName(this, currentCamera.getName());
			tvCameraName.setText(currentCamera.getName());
			Intent intent = new Intent(this, GetDataService.class);
			startService(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CODE_SETTINGS_ACTIVITY:
				// Only the Save button in SettingsActivity sets RESULT_OK; leaving by the up arrow
				// returns without it and changes nothing here.
				if (resultCode == RESULT_OK) {
					updateCurrentCameraFromSettings();
				}
				break;
		}
	}
}
