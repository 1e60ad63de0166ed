/*
 * Lets the user crop a photo named by the "thumbpath" intent extra and hands the cropped copy's
 * file path back to the caller. onCreate first reads the EXIF rotation, then decodes the file,
 * halving very wide images, and rotates it upright before giving it to the ClipImageLayout. A file
 * that cannot be decoded closes the screen at once. The save button clips the image, writes it as
 * a JPEG with a random UUID name under the app folder on external storage, and finishes with
 * result code 11 and the path under RESULT_PATH. A background thread reports one page view per
 * creation.
 */
package com.dorneren.member;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorneren.app.AppUserEntity;
import com.dorneren.app.R;
import com.dorneren.clipimage.ClipImageLayout;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class ProductThumbActivity extends Activity {

	private ClipImageLayout mClipImageLayout = null;
	/**
	 * Intent extra key under which the caller must pass the source image's file path.
	 */
	private static final String KEY = "thumbpath";
	public ImageView btn_history;
	private Button btn_savethumb;
	public static final String RESULT_PATH = "crop_image";
	private LinearLayout app_loading;

	public File appfilecache;// 缓存目录
	public AppUserEntity userentity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_thumb);
		app_loading = (LinearLayout) findViewById(R.id.app_loading);
		appfilecache = new File(Environment.getExternalStorageDirectory(),
				"com.dorneren.app");
		userentity = Utils.getAppUser(ProductThumbActivity.this.getApplication());

		mClipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);

		String path = getIntent().getStringExtra(KEY);
		// The degree is read from the file itself before decoding, because BitmapFactory returns
		// pixels without applying EXIF orientation.
		int degree = readBitmapDegree(path);
		Bitmap bitmap = this.createBitmap(path);
		if(bitmap != null){
			if(degree == 0){
				mClipImageLayout.setImageBitmap(bitmap);
			} else{
				mClipImageLayout.setImageBitmap(rotateBitmap(degree, bitmap));
			}
		}else{
			// A null bitmap means the file is missing, unreadable or not an image; setResult is
			// never called on this path, so the caller receives RESULT_CANCELED.
			finish();
		}

		btn_history = (ImageView) findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_savethumb = (Button) findViewById(R.id.btn_savethumb);
		btn_savethumb.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				LogUtils.d("ClipImage", "start");
				mClipImageLayout.setVisibility(View.GONE);
				app_loading.setVisibility(View.VISIBLE);
				// Each save uses a fresh UUID file name, so repeated saves create new files and
				// never overwrite or delete earlier ones.
				Bitmap bitmap = mClipImageLayout.clip();
				String path = Environment
						.getExternalStorageDirectory()
						+ "/com.dorneren.app"
						+ "/" + UUID.randomUUID().toString() + ".jpg";
				Utils.saveBitmap(bitmap, path);
				LogUtils.d("thumb", path);
				Intent intent = new Intent();  
				intent.putExtra(RESULT_PATH, path); 
				// Callers must test for result code 11, not RESULT_OK, and read the saved path
				// from the RESULT_PATH extra.
				ProductThumbActivity.this.setResult(11,intent);
				ProductThumbActivity.this.finish();
				LogUtils.d("ClipImage", "end");
			}
		});
		// The report is posted off the main thread, and every failure is only printed, so cropping
		// works without a network.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "ProductThumbActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.shop-host.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 从路径加载图片，宽度超过2000时缩小一半
	 * 
	 * 
	 */
	@SuppressWarnings("resource")
	private Bitmap createBitmap(String path) {
		Bitmap bit = null;
		if (path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution, and any shrinking is done afterwards
			// by zoomBitmap.
			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inDither = false;
			options.inPurgeable = true;

			FileInputStream fs = null;
			try {
				fs = new FileInputStream(path);
				Bitmap bm = BitmapFactory.decodeFileDescriptor(fs.getFD(),
						null, options);
				// 不是图片时返回null，由调用处关闭页面
				if (bm == null) {
					return null;
				}
				// Only the width is checked: a 3000x2000 image becomes 1500x1000 and the full-size
				// one is recycled, while a 1500x4000 portrait or an image exactly 2000 wide is
				// kept as decoded.
				if (bm.getWidth() > 2000) {
					bit = Utils.zoomBitmap(bm, bm.getWidth() / 2,
							bm.getHeight() / 2);
					bm.recycle();
				} else {
					bit = bm;
				}
			} catch (IOException e) {
				// A missing file raises FileNotFoundException, which is an IOException, so bit
				// stays null and onCreate finishes the screen.
				e.printStackTrace();
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bit;
	}


	/**
	 * 读取照片exif信息中的旋转角度
	 * 
	 * @param path
	 *            照片路径
	 * @return角度
	 */
	private int readBitmapDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Flipped and transposed orientations, and files whose EXIF cannot be read, fall
			// through with degree 0, so they are shown unrotated.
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
	 * 旋转照片
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	private Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		// 旋转照片
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// A 90 or 270 rotation swaps the dimensions, so 400x300 becomes 300x400; the input bitmap
		// is not recycled.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, false);

		return resizedBitmap;
	}
}
