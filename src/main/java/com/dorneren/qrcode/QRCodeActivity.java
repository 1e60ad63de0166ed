/*
 * Both buttons lead to onActivityResult: the camera button through a CameraRequest that handles
 * the permission, the capture and the saved output Uri, and the album button through ACTION_PICK.
 * There the picture is taken either as the returned thumbnail bitmap or from a Uri. It is loaded
 * and decoded on a plain thread, and the text, or null, is posted to decodeHandler. showResult
 * then either opens ProductViewActivity with the id and closes this screen, or shows the text or a
 * not-found message.
 */
package com.dorneren.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.ProductViewActivity;
import com.dorneren.app.R;
import com.dorneren.photopicker.CameraRequest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code from a picture: one taken with the camera (ACTION_IMAGE_CAPTURE) or one chosen
 * from the album (ACTION_PICK). A skill's code ("Dorneren_product_<id>", made by
 * ProductQRCodeActivity) opens that skill; any other text is shown.
 */
public class QRCodeActivity extends Activity {
	private static final String PRODUCT_PREFIX = "Dorneren_product_";
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;
	/**
	 * PERMISSION_CAMERA may equal REQUEST_CAMERA because permission results and activity results
	 * arrive at separate callbacks.
	 */
	private static final int PERMISSION_CAMERA = 1;
	private static final int MAX_SIDE = 1024;

	private TextView text_qrcode_result;
	private CameraRequest camera;

	/**
	 * Runs on the main thread the activity was created on, so showResult may touch views.
	 */
	private final Handler decodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showResult((String) msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		camera = new CameraRequest(this, savedInstanceState, REQUEST_CAMERA, PERMISSION_CAMERA);

		findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		text_qrcode_result = (TextView) findViewById(R.id.text_qrcode_result);

		findViewById(R.id.btn_qrcode_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				camera.take();
			}
		});

		findViewById(R.id.btn_qrcode_album).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				try {
					startActivityForResult(intent, REQUEST_ALBUM);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(QRCodeActivity.this, R.string.qrcode_no_album, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		camera.save(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_CAMERA) {
			camera.onPermissionResult(grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or unknown results leave the screen unchanged.
		if (resultCode != RESULT_OK || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM)) {
			return;
		}
		// The camera hands back a bitmap in "data" when it had no output Uri; otherwise the
		// picture is read from the output Uri (camera) or the returned Uri (album).
		final Bitmap given = CameraRequest.thumbnail(data);
		// For the camera, the source falls back to data's Uri when no output was set; for the
		// album, the source is only data's Uri.
		final Uri source = requestCode == REQUEST_CAMERA ? camera.picture(data) : (data != null ? data.getData() : null);
		if (given == null && source == null) {
			showResult(null);
			return;
		}
		// Shown until the thread posts its result, which replaces it.
		text_qrcode_result.setText(R.string.qrcode_decoding);
		new Thread() {
			public void run() {
				Bitmap bitmap = given != null ? given : loadBitmap(source);
				String text = bitmap != null ? decode(bitmap) : null;
				// Always posts, with null on any failure, so the decoding message never stays on
				// screen.
				decodeHandler.obtainMessage(0, text).sendToTarget();
			}
		}.start();
	}

	private void showResult(String text) {
		if (text == null) {
			text_qrcode_result.setText(R.string.qrcode_not_found);
			return;
		}
		// The length check sends a bare prefix with no id on to be shown as plain text.
		if (text.startsWith(PRODUCT_PREFIX) && text.length() > PRODUCT_PREFIX.length()) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Everything after the prefix becomes infoid; the prefix followed by 42 opens the
			// product view with infoid "42".
			bundle.putString("infoid", text.substring(PRODUCT_PREFIX.length()));
			intent.putExtras(bundle);
			intent.setClass(QRCodeActivity.this, ProductViewActivity.class);
			startActivity(intent);
			// Finishing removes this screen, so going back from the product view skips it.
			finish();
			return;
		}
		text_qrcode_result.setText(text);
	}

	/**
	 * Decodes the picture at uri, reduced so that its longer side is at most MAX_SIDE.
	 */
	private Bitmap loadBitmap(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The stream is opened twice, once for the bounds only and again for the pixels,
			// because the first pass consumes it.
			InputStream is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			int sample = 1;
			// For example, a 4000x3000 picture gives 4000/2 = 2000 and then 4000/4 = 1000, so
			// sample 4 and about 1000x750.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			is = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The text of the QR code in the bitmap, or null when none is found.
	 */
	private static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel: a 1000x750 bitmap needs 750000 ints, about 3 MB.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER trades speed for a more thorough search; CHARACTER_SET tells the reader how
		// to read the code's bytes as text.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return result.getText();
		} catch (Exception e) {
			// A second try with the other binarizer, which suits some pictures better.
		}
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
			return result.getText();
		} catch (Exception e) {
			// Failure with both binarizers, whether no code is found or it does not read back
			// correctly, ends as null.
			return null;
		}
	}
}
