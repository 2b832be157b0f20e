/*
 * Edits the app's preferences: the current camera, the update interval and three wallpaper flags.
 * onCreate fills two spinners and three checkboxes from the values Tools stores. Only the Save
 * button writes them back, sets RESULT_OK and finishes, and that result is what makes MainActivity
 * choose its camera again. Leaving by the up arrow keeps the stored values and returns no OK
 * result.
 */
package com.ellerex.webcams.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.ellerex.webcams.R;
import com.ellerex.webcams.managers.CamerasManager;
import com.ellerex.webcams.utils.Tools;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {

	private Spinner spinnerCameras;
	private ArrayAdapter<String> adapterCameras;
	private Spinner spinnerUpdateInterval;
	private ArrayAdapter<String> adapterUpdateInterval;
	private CheckBox cbNotCropWallpaper;
	private CheckBox cbUpdateImageAfterClose;
	private CheckBox cbChangeWallpaper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Button btSave = findViewById(R.id.bt_save);
		btSave.setOnClickListener(clickOnButtonSaveListener);

		spinnerCameras = findViewById(R.id.spinner_cameras);
		// The spinner lists the camera names already held in the database, so cameras appear here
		// only after MainActivity's fetch has stored them.
		List<String> cameras = CamerasManager.getInstance(this).getCamerasFromDBForSpinner();
		adapterCameras = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cameras);
		adapterCameras.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCameras.setAdapter(adapterCameras);

		String cameraName = Tools.getCurrentCameraName(this);
		if (!cameraName.isEmpty()) {
			int positionCurrentCamera = adapterCameras.getPosition(cameraName);
			// getPosition returns -1 for a name missing from the list, and position 0 is the
			// spinner's default anyway, so only positions above 0 need setting; an unknown name
			// shows the first camera.
			if (positionCurrentCamera > 0) {
				spinnerCameras.setSelection(positionCurrentCamera);
			}
		}

		spinnerUpdateInterval = findViewById(R.id.spinner_update_interval);
		adapterUpdateInterval = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.update_interval));
		adapterUpdateInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUpdateInterval.setAdapter(adapterUpdateInterval);

		int updateInterval = Tools.getUpdateInterval(this);
		// The stored interval is matched as text against the resource array; for example, 15 is
		// looked up as "15", and a value missing from the array leaves the first entry selected.
		int positionUpdateInterval = adapterUpdateInterval.getPosition(String.valueOf(updateInterval));
		if (positionUpdateInterval > 0) {
			spinnerUpdateInterval.setSelection(positionUpdateInterval);
		}

		cbNotCropWallpaper = findViewById(R.id.cb_not_crop_wallpaper);
		cbNotCropWallpaper.setChecked(Tools.getNotCropWallpaper(this));

		cbUpdateImageAfterClose = findViewById(R.id.cb_update_image_after_close);
		cbUpdateImageAfterClose.setChecked(Tools.getUpdateImageAfterClose(this));

		cbChangeWallpaper = findViewById(R.id.cb_change_wallpaper);
		cbChangeWallpaper.setChecked(Tools.getChangeWallpaper(this));

		WebView wbSettingsAd = findViewById(R.id.wv_settings_ad);
		wbSettingsAd.loadUrl(Tools.generateAdUrl(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow finishes without saving, so no result is set.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	View.OnClickListener clickOnButtonSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// With no cameras stored nothing is selected, and the saved camera stays.
			if (spinnerCameras.getSelectedItemPosition() != Spinner.INVALID_POSITION) {
				Tools.setCurrentCameraName(SettingsActivity.this, adapterCameras.getItem(spinnerCameras
						.getSelectedItemPosition()));
			}
			// Each entry of R.array.update_interval must be a plain integer string, since
			// Integer.parseInt throws on anything else.
			Tools.setUpdateInterval(SettingsActivity.this, Integer.parseInt(adapterUpdateInterval.getItem(
					spinnerUpdateInterval.getSelectedItemPosition())));
			Tools.setNotCropWallpaper(SettingsActivity.this, cbNotCropWallpaper.isChecked());
			Tools.setUpdateImageAfterClose(SettingsActivity.this, cbUpdateImageAfterClose.isChecked());
			Tools.setChangeWallpaper(SettingsActivity.this, cbChangeWallpaper.isChecked());
			setResult(RESULT_OK);
			finish();
		}
	};
}
