/*
 * Wraps one camera capture for an activity. take() checks the permission and either requests it,
 * in which case the answer must be passed to onPermissionResult, or calls start(). start() inserts
 * an empty MediaStore image row and launches the capture intent with that row as its target. The
 * output Uri is the only state, so save() must be called from onSaveInstanceState and the same
 * Bundle handed to the constructor; then picture() can still find the output when the activity is
 * recreated while the camera app runs. Callers read the result with thumbnail() first and
 * picture() otherwise.
 */
package com.dorneren.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dorneren.app.R;

/**
 * Taking a picture with the camera app for an activity (the picker's camera tile, the QR
 * scanner): asks for the CAMERA permission first, starts ACTION_IMAGE_CAPTURE for a result with a
 * new MediaStore picture as its output, and keeps that output's Uri across a restart.
 */
public class CameraRequest {
	private static final String KEY_OUTPUT = "camera_uri";

	private final Activity activity;
	private final int requestCode;
	private final int permissionCode;
	/**
	 * Null until start() inserts a row, and also when that insert failed; the constructor restores
	 * it from the saved Bundle.
	 */
	private Uri output;

	/** requestCode comes back to onActivityResult, permissionCode to onRequestPermissionsResult. */
	public CameraRequest(Activity activity, Bundle savedInstanceState, int requestCode, int permissionCode) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.permissionCode = permissionCode;
		if (savedInstanceState != null) {
			output = savedInstanceState.getParcelable(KEY_OUTPUT);
		}
	}

	/**
	 * Starts the camera, or first asks for the CAMERA permission when it is not granted: a declared
	 * CAMERA permission must be granted before ACTION_IMAGE_CAPTURE may be used.
	 */
	public void take() {
		// Runtime permissions start at M, so below it the check is skipped and the camera starts
		// at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !OtherUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
			activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, permissionCode);
			return;
		}
		start();
	}

	/** The answer to the permission request: starts the camera when it is granted, else says it is needed. */
	public void onPermissionResult(int[] grantResults) {
		// An empty array, as when the request is cancelled, counts as a denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			start();
		} else {
			Toast.makeText(activity, R.string.photopicker_no_camera_permission, Toast.LENGTH_SHORT).show();
		}
	}

	private void start() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Cleared first, so a failed insert cannot leave an earlier capture's Uri as the output.
		output = null;
		try {
			output = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without an output the intent carries no EXTRA_OUTPUT, and the camera app returns a small
		// bitmap in "data" instead, which thumbnail() reads.
		if (output != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		}
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
		}
	}

	/** From the activity's onSaveInstanceState. */
	public void save(Bundle outState) {
		if (output != null) {
			outState.putParcelable(KEY_OUTPUT, output);
		}
	}

	/** The bitmap a camera app hands back in the "data" extra when it had no output, or null. */
	public static Bitmap thumbnail(Intent data) {
		Object thumb = data != null && data.getExtras() != null ? data.getExtras().get("data") : null;
		return thumb instanceof Bitmap ? (Bitmap) thumb : null;
	}

	/** The picture the camera took: the output it was given, else the Uri the result carries; null when there is neither. */
	public Uri picture(Intent data) {
		return output != null ? output : (data != null ? data.getData() : null);
	}
}
