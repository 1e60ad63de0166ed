/*
 * onCreate reads the extras and builds the grid and its click handling. It starts loading photos
 * only once reading images is allowed, and asks for the permission otherwise. loadPhotos scans
 * MediaStore on a plain thread and hands the list to loadHandler, which replaces photos and
 * refreshes the adapter on the main thread. In multi mode taps toggle paths in selected and the
 * commit button returns them; the camera tile runs a CameraRequest, and onActivityResult copies
 * its picture into an app file. Every exit goes through returnResult except the back button, which
 * returns RESULT_CANCELED.
 */
package com.dorneren.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorneren.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks local pictures from the device's MediaStore. Extras: is_show_camera (a first tile that
 * takes a picture), select_mode (0 single: a tap returns that picture; 1 multi: tick up to
 * max_num and confirm), max_num. Returns RESULT_OK with the ArrayList<String> of file paths in
 * picker_result.
 */
public class PhotoPickerActivity extends Activity {
	public static final String EXTRA_SHOW_CAMERA = "is_show_camera";
	public static final String EXTRA_SELECT_MODE = "select_mode";
	public static final String EXTRA_MAX_NUM = "max_num";
	public static final String KEY_RESULT = "picker_result";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private static final int REQUEST_CAMERA = 1;
	/**
	 * Request and permission codes only need to differ within their own kind; REQUEST_CAMERA and
	 * PERMISSION_READ can both be 1 because they arrive at different callbacks.
	 */
	private static final int PERMISSION_READ = 1;
	private static final int PERMISSION_CAMERA = 2;
	private static final int MSG_LOADED = 1;

	private boolean showCamera;
	private int selectMode;
	private int maxNum;
	private int columnWidth;
	private GridView gridView;
	private Button commitButton;
	private PhotoAdapter adapter;
	/**
	 * The paths shown in the grid; only loadHandler writes them, on the main thread, and the
	 * camera tile is not among them.
	 */
	private final List<String> photos = new ArrayList<String>();
	/**
	 * The paths ticked in multi mode, in tick order; never more than maxNum, and returned as a
	 * copy.
	 */
	private final ArrayList<String> selected = new ArrayList<String>();
	private CameraRequest camera;

	/**
	 * A Handler made without a Looper binds to the creating thread's Looper, here the main one, so
	 * photos is only changed there.
	 */
	private final Handler loadHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOADED) {
				photos.clear();
				photos.addAll((List<String>) msg.obj);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_picker);

		Intent intent = getIntent();
		showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, false);
		selectMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
		maxNum = intent.getIntExtra(EXTRA_MAX_NUM, 1);
		// A max_num of 0 or less is raised to 1, so at least one picture can be selected.
		if (maxNum < 1) {
			maxNum = 1;
		}
		// Built before any camera use, so an output Uri saved before a restart is restored.
		camera = new CameraRequest(this, savedInstanceState, REQUEST_CAMERA, PERMISSION_CAMERA);

		// Three columns across the screen minus 4 dp; for example 1080 px at density 3 gives (1080
		// - 12) / 3 = 356 px per square cell.
		columnWidth = (OtherUtils.getWidthInPx(getApplicationContext()) - OtherUtils.dip2px(getApplicationContext(), 4)) / 3;

		findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		commitButton = (Button) findViewById(R.id.commit_btn);
		if (selectMode == MODE_MULTI) {
			commitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selected.isEmpty()) {
						Toast.makeText(PhotoPickerActivity.this, R.string.photopicker_select_none, Toast.LENGTH_SHORT).show();
						return;
					}
					returnResult(new ArrayList<String>(selected));
				}
			});
			updateCommit();
		} else {
			commitButton.setVisibility(View.GONE);
		}

		gridView = (GridView) findViewById(R.id.photo_gridview);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The camera tile is at position 0 only when showCamera is set; getItem returns
				// null for it.
				if (showCamera && position == 0) {
					camera.take();
					return;
				}
				String path = adapter.getItem(position);
				if (selectMode == MODE_SINGLE) {
					ArrayList<String> result = new ArrayList<String>();
					result.add(path);
					returnResult(result);
					return;
				}
				// Tapping a ticked path unticks it even at the limit; a new path at the limit only
				// shows the max_num tip.
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() >= maxNum) {
					Toast.makeText(PhotoPickerActivity.this, getString(R.string.photopicker_max_tips, maxNum), Toast.LENGTH_SHORT).show();
				} else {
					selected.add(path);
				}
				updateCommit();
				adapter.notifyDataSetChanged();
			}
		});

		// From TIRAMISU on, reading images needs READ_MEDIA_IMAGES instead of
		// READ_EXTERNAL_STORAGE.
		String readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		// Below M the permission comes with installation, so photos load without asking.
		if (OtherUtils.hasPermission(this, readPermission) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			loadPhotos();
		} else {
			requestPermissions(new String[] { readPermission }, PERMISSION_READ);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		camera.save(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as when the dialog is cancelled, counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == PERMISSION_READ) {
			if (granted) {
				loadPhotos();
			} else {
				Toast.makeText(this, R.string.photopicker_no_permission, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == PERMISSION_CAMERA) {
			camera.onPermissionResult(grantResults);
		}
	}

	private void updateCommit() {
		commitButton.setText(getString(R.string.photopicker_commit, selected.size(), maxNum));
	}

	/**
	 * Reads the DATA paths of the device's pictures, newest first, off the main thread.
	 */
	private void loadPhotos() {
		new Thread() {
			public void run() {
				List<String> list = new ArrayList<String>();
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA }, null, null,
							MediaStore.Images.Media.DATE_ADDED + " DESC");
					if (cursor != null) {
						while (cursor.moveToNext()) {
							String path = cursor.getString(0);
							// Rows with a null DATA or a missing file are skipped, so every path
							// handed on existed at scan time.
							if (path != null && new File(path).exists()) {
								list.add(path);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// Sent after a failure too, with an empty or partial list, so the grid always gets
				// an update.
				loadHandler.obtainMessage(MSG_LOADED, list).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only camera results are handled here; a cancelled capture returns without a message.
		if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK) {
			return;
		}
		// The picture is copied into a file of the app, so the caller gets a readable path: from
		// the thumbnail bitmap the camera returns when it had no output, else from the output.
		File file = OtherUtils.createFile(getApplicationContext());
		try {
			Bitmap thumb = CameraRequest.thumbnail(data);
			if (thumb != null) {
				OutputStream os = new FileOutputStream(file);
				thumb.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
			} else {
				Uri source = camera.picture(data);
				// With neither a thumbnail nor a Uri there is nothing to copy, and the picker
				// stays open without a message.
				if (source == null) {
					return;
				}
				InputStream is = getContentResolver().openInputStream(source);
				OutputStream os = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0) {
					os.write(buffer, 0, count);
				}
				os.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the picker stays open, so another picture can be chosen.
			Toast.makeText(this, R.string.photopicker_camera_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<String> result = new ArrayList<String>();
		result.add(file.getAbsolutePath());
		returnResult(result);
	}

	private void returnResult(ArrayList<String> paths) {
		Intent data = new Intent();
		data.putStringArrayListExtra(KEY_RESULT, paths);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Two view types keep the camera tile's view from being recycled into a photo cell, and the
	 * other way round.
	 */
	private class PhotoAdapter extends BaseAdapter {
		private static final int TYPE_CAMERA = 0;
		private static final int TYPE_PHOTO = 1;

		public int getCount() {
			// One extra position for the camera tile, which shifts every photo index by one.
			return photos.size() + (showCamera ? 1 : 0);
		}

		public String getItem(int position) {
			if (showCamera) {
				// Position 0 maps to null for the tile, and position n maps to photos[n - 1].
				return position == 0 ? null : photos.get(position - 1);
			}
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return showCamera && position == 0 ? TYPE_CAMERA : TYPE_PHOTO;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == TYPE_CAMERA) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.photopicker_item_camera, parent, false);
					// Cells are square with columnWidth on each side, the same size that is passed
					// to ImageLoader.
					convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
				}
				return convertView;
			}
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.photopicker_item_photo, parent, false);
				convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_photo);
			CheckBox checkmark = (CheckBox) convertView.findViewById(R.id.checkmark);
			String path = getItem(position);
			if (selectMode == MODE_MULTI) {
				checkmark.setVisibility(View.VISIBLE);
				// The tick state is set from selected every time, because a recycled convertView
				// may still show another path's state.
				checkmark.setChecked(selected.contains(path));
			} else {
				checkmark.setVisibility(View.GONE);
			}
			// Every cell uses the same width and height, so each path has a single cache entry at
			// this size.
			ImageLoader.getInstance().display(path, imageView, columnWidth, columnWidth);
			return convertView;
		}
	}
}
