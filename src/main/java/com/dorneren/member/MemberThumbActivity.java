/*
 * Lets the member crop a picture into an avatar and upload it. onCreate takes the image path from
 * the intent, reads its EXIF orientation, decodes it and halves it if it is very wide, then
 * rotates it upright and places it in the clip layout. The save button shows a loading dialog,
 * then a worker thread clips the image, writes it as a JPEG under the external-storage folder and
 * posts it with the base parameters. The reply goes through savehandler on the main thread, which
 * either shows the error or updates the JMessage avatar from the same file and finishes. A
 * page-view record is posted once on create.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.dorneren.app.AppUserEntity;
import com.dorneren.app.R;
import com.dorneren.clipimage.ClipImageLayout;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MemberThumbActivity extends Activity {
	public static final String RESULT_PATH = "crop_image";
	/**
	 * Intent extra holding the path of the source image.
	 */
	private static final String KEY = "thumbpath";
	private ClipImageLayout mClipImageLayout = null;
	private Button btn_savethumb;
	/**
	 * One file name serves as both the local file in appfilecache and the upload's part key. It
	 * comes from the "userthumbfile" extra, or is a random UUID plus ".jpg" when that extra is
	 * empty.
	 */
	private String userthumbfile = "";
	public File appfilecache;
	public ImageView btn_history;
	private Dialog progressDialog;
	public AppUserEntity userentity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_thumb);

		appfilecache = new File(Environment.getExternalStorageDirectory(),
				"com.dorneren.app");

		// 获取当前登录用户信息
		userentity = Utils.getAppUser(getApplication());

		mClipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);

		Intent intent = getIntent();
		String path = intent.getStringExtra(KEY);
		userthumbfile = intent.getStringExtra("userthumbfile");
		if (Utils.isEmpty(userthumbfile)) {
			userthumbfile = UUID.randomUUID().toString() + ".jpg";
		}

		// 读取图片，并按拍摄方向旋转
		int degreee = readBitmapDegree(path);
		Bitmap bitmap = createBitmap(path);
		if (bitmap != null) {
			if (degreee == 0) {
				mClipImageLayout.setImageBitmap(bitmap);
			} else {
				mClipImageLayout.setImageBitmap(rotateBitmap(degreee, bitmap));
			}
		} else {
			// Closes the screen when the path is null or decoding failed, since there is nothing
			// to crop.
			finish();
		}

		btn_history = (ImageView) findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_savethumb = (Button) findViewById(R.id.btn_savethumb);
		btn_savethumb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog is created on the first tap and reused on later taps.
				if (progressDialog == null) {
					progressDialog = Utils
							.createLoadingDialog(MemberThumbActivity.this);
					progressDialog.show();
				} else {
					progressDialog.show();
				}

				// 保存图片
				new Thread() {
					public void run() {

						// Created outside the try: if any step throws, obj stays null and the
						// handler falls back to its error message.
						Message message = new Message();
						try {
							Map<String, String> queryDic = Utils
									.getBaseParams(userentity);

							Map<String, File> files = new HashMap<String, File>();
							Bitmap bitmap = mClipImageLayout.clip();
							Utils.saveBitmap(bitmap, appfilecache.getPath()
									+ "/" + userthumbfile);
							
							// This names the same path given to saveBitmap; the clipped bitmap is
							// written there at JPEG quality 100 before upload.
							File file = new File(appfilecache, userthumbfile);
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(file));
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
									bos);
							bos.flush();
							bos.close();
							files.put(userthumbfile, file);

							JSONObject saveInfo = HttpUtils
									.post("https://api.shop.example/index.php?c=member&a=thumb",
											queryDic, files);

							message.obj = saveInfo;

						} catch (Exception e) {
							e.printStackTrace();
						}

						// Hands the reply to the main thread, where the dialog and finish() may be
						// touched.
						savehandler.sendMessage(message);
					}
				}.start();

			}
		});
		
		//保存页面浏览信息
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "MemberThumbActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://api.shop.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// These defaults stay in effect when obj is null or not a JSONObject, or when it lacks
			// either field.
			String msgType = "error";
			String msgData = "上传失败！";
			try {
				JSONObject saveData = (JSONObject) message.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtils.d("post.info", msgData);

			// Only the exact type "error" is treated as failure; any other type is taken as
			// success.
			if (msgType.equals("error")) {
				// 提示信息
				Utils.showMessage(MemberThumbActivity.this, progressDialog,
						msgData);
			} else {
				// update avatar in jpush
				File file = new File(appfilecache, userthumbfile);
				// Uses the local file just uploaded; success is only logged, and finish() below
				// does not wait for this callback.
				JMessageClient.updateUserAvatar(file, new BasicCallback() {
					@Override
					public void gotResult(int status, String desc) {
						if (status == 0) {
							LogUtils.i("SkillIM", "Update avatar succeed path "
									+ file.getAbsolutePath());
						}
					}
				});
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				finish();
			}
		}
	};

	/**
	 * Decodes at full size (inSampleSize 1). If the width is over 2000, it scales both sides by
	 * half, so 3000x4000 becomes 1500x2000, and recycles the original. It returns null for a null
	 * path or a failed decode; the stream is closed in every case.
	 */
	private Bitmap createBitmap(String path) {
		if (path == null)
			return null;
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inDither = false;
		opts.inPurgeable = true;
		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
			bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opts);
			if (bitmap == null)
				return null;
			if (bitmap.getWidth() > 2000) {
				Bitmap bm = Utils.zoomBitmap(bitmap, bitmap.getWidth() / 2,
						bitmap.getHeight() / 2);
				bitmap.recycle();
				bitmap = bm;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees: 90, 180 or 270. Normal, flipped or missing
	 * values and read errors all give 0.
	 */
	private int readBitmapDegree(String path) {
		int degree = 0;
		if (path == null)
			return degree;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Rotates through a Matrix without filtering. For 90 or 270 the result swaps the sides, so an
	 * 800x600 bitmap comes back 600x800.
	 */
	private Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		return resizedBitmap;
	}

}
