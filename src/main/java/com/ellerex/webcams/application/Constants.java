/*
 * Holds the broadcast action, field names, server address and preference key names that the
 * activities, managers and services share.
 */
package com.ellerex.webcams.application;

public class Constants {

	/**
	 * MainActivity's receiver listens for this action only through LocalBroadcastManager, so a
	 * sender must broadcast it locally to refresh the shown image.
	 */
	public static final String BROADCAST_ACTION = "com.kengoweb.invoiceasap.UPDATEDATA";

	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String IMAGE_URL = "pic";

	// server service url
	public static final String SERVER_URL = "http://www.sample-host.example/cams";
	public static final String LANG = "lang";
	public static final String ITEMS = "items";
	public static final String SHARED_PREF_NAME = "camera_name";
	public static final String FIRST_START = "first_start";
	public static final String NOT_CROP_WALLPAPER = "not_crop_wallpaper";
	public static final String UPDATE_IMAGE_AFTER_CLOSE = "update_image_after_close";
	public static final String CHANGE_WALLPAPER = "change_wallpaper";
	public static final String UPDATE_INTERVAL = "update_interval";
}
