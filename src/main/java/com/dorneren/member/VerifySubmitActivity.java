/*
 * Collects one verification request: a name, an ID value, an optional memo and three photos,
 * labelled by a type and titles passed in the launching Intent. onCreate reads those extras,
 * builds the views through initialize and posts a page-visit record from a background thread. Each
 * photo slot opens PhotoPickerActivity with its own request code, and onActivityResult stores the
 * chosen path and shows a preview built by createBitmap. The submit listener checks the inputs,
 * then on a worker thread re-encodes the three photos into the app cache and posts them with the
 * form fields; savehandler gets the JSON reply on the main thread and either shows the message or
 * closes the screen.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.PictureUtil;
import com.dorneren.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提交认证资料
 */
public class VerifySubmitActivity extends BaseActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult compares against them to decide
	 * which of the three photo slots a picker result fills.
	 */
	public static final int PICK_THUMB_FIRST = 10;
	public static final int PICK_THUMB_SECOND = 20;
	public static final int PICK_THUMB_THREE = 30;

	private Dialog progressDialog;
	private TextView head_title;
	/**
	 * Filled from the launching Intent extras; the title_* values are display labels reused as
	 * field captions, the name hint and validation messages, so a title_idcard label becomes "请输入"
	 * followed by that label.
	 */
	private String verify_type;
	private String title_username;
	private String title_idcard;
	private String title_thumb_first;
	private String title_thumb_second;
	private String title_thumb_three;

	private TextView text_title_username;
	private TextView text_title_idcard;
	private TextView text_title_thumb_first;
	private TextView text_title_thumb_second;
	private TextView text_title_thumb_three;
	private TextView text_tips;

	/**
	 * Form state read when submit is pressed; the input_thumb_* paths are set only in
	 * onActivityResult, so each stays null until a photo has been picked for that slot.
	 */
	private String input_username;
	private String input_idcard;
	private String input_thumb_first;
	private String input_thumb_second;
	private String input_thumb_three;
	private String input_memo;

	private EditText edit_username;
	private EditText edit_idcard;
	private EditText edit_memo;
	private ImageView thumb_first;
	private ImageView thumb_second;
	private ImageView thumb_three;

	private Button btn_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_verifysubmit);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("verify_type")) {
				verify_type = bundle.getString("verify_type");
			}
			if (bundle.containsKey("title_username")) {
				title_username = bundle.getString("title_username");
			}
			if (bundle.containsKey("title_idcard")) {
				title_idcard = bundle.getString("title_idcard");
			}
			if (bundle.containsKey("title_thumb_first")) {
				title_thumb_first = bundle.getString("title_thumb_first");
			}
			if (bundle.containsKey("title_thumb_second")) {
				title_thumb_second = bundle.getString("title_thumb_second");
			}
			if (bundle.containsKey("title_thumb_three")) {
				title_thumb_three = bundle.getString("title_thumb_three");
			}
		}
		LogUtils.d("verify", "认证类型：" + verify_type);
		// finish() only asks the framework to close the Activity; it does not return from
		// onCreate, so initialize and the stats thread below still run with whatever values were
		// read.
		if (TextUtils.isEmpty(verify_type) || TextUtils.isEmpty(title_username) || TextUtils.isEmpty(title_idcard) || TextUtils.isEmpty(title_thumb_first) || TextUtils.isEmpty(title_thumb_second) || TextUtils.isEmpty(title_thumb_three)) {
			finish();
		}
		initialize();

		// 记录页面访问
		new Thread() {
			// Runs off the main thread because Android does not allow network I/O there; any
			// failure is only printed and does not affect the screen.
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "VerifySubmitActivity");
					queryDic.put("querystring", "typeid=" + verify_type);
					HttpUtils.post("https://app.sample-host.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public void initialize() {
		super.initialize();
		// checklogin and userentity come from BaseActivity; userentity supplies the base request
		// parameters used by both network calls.
		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_identification);

		text_title_username = (TextView) findViewById(R.id.text_title_username);
		text_title_username.setText(title_username);
		text_title_idcard = (TextView) findViewById(R.id.text_title_idcard);
		text_title_idcard.setText(title_idcard);
		text_title_thumb_first = (TextView) findViewById(R.id.text_title_thumb_first);
		text_title_thumb_first.setText(title_thumb_first);
		text_title_thumb_second = (TextView) findViewById(R.id.text_title_thumb_second);
		text_title_thumb_second.setText(title_thumb_second);
		text_title_thumb_three = (TextView) findViewById(R.id.text_title_thumb_three);
		text_title_thumb_three.setText(title_thumb_three);

		text_tips = (TextView) findViewById(R.id.text_tips);
		// The tips text starts with an inline icon: the img src is the drawable resource id
		// written as a decimal string, which the ImageGetter below parses back with
		// Integer.parseInt to load it.
		String html = "<img src='" + R.drawable.icon_tips + "'/>";
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				int id = Integer.parseInt(source);
				Drawable img = getResources().getDrawable(id);
				// The icon is drawn as a square 70 percent of its minimum width, height included;
				// a minimum width of 40 gives bounds of 28 by 28, and the cast truncates
				// fractions.
				int wt = (int) (img.getMinimumWidth() * 0.7);
				LogUtils.d("img-width:", "图片显示宽度：" + img.getMinimumWidth());
				img.setBounds(0, 0, wt, wt);
				return img;
			}
		};
		CharSequence charSequence = Html.fromHtml(html, imgGetter, null);
		text_tips.setText(charSequence);
		// append keeps the Spanned icon set above and adds the localized tip text after one space.
		text_tips.append(" " + this.getResources().getString(R.string.member_identification_tips));

		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_username.setHint("请输入" + title_username);
		edit_idcard = (EditText) findViewById(R.id.edit_idcard);
		edit_memo = (EditText) findViewById(R.id.edit_memo);

		thumb_first = (ImageView) findViewById(R.id.thumb_first);
		thumb_first.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the picker with the camera allowed, select_mode 0 and max_num 1, so at
				// most one image comes back; the three slot listeners differ only in request code.
				Intent intent = new Intent(VerifySubmitActivity.this, PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", true);
				intent.putExtra("select_mode", 0);
				intent.putExtra("max_num", 1);
				startActivityForResult(intent, PICK_THUMB_FIRST);
			}
		});
		thumb_second = (ImageView) findViewById(R.id.thumb_second);
		thumb_second.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VerifySubmitActivity.this, PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", true);
				intent.putExtra("select_mode", 0);
				intent.putExtra("max_num", 1);
				startActivityForResult(intent, PICK_THUMB_SECOND);
			}
		});
		thumb_three = (ImageView) findViewById(R.id.thumb_three);
		thumb_three.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VerifySubmitActivity.this, PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", true);
				intent.putExtra("select_mode", 0);
				intent.putExtra("max_num", 1);
				startActivityForResult(intent, PICK_THUMB_THREE);
			}
		});

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(click_save);
	}

	View.OnClickListener click_save = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The loading dialog is created once, then reused on later presses, and is shown
			// before validation; Utils.showMessage receives it along with any validation message.
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(VerifySubmitActivity.this);
				progressDialog.show();
			} else {
				progressDialog.show();
			}
			input_username = edit_username.getText().toString().trim();
			input_idcard = edit_idcard.getText().toString().trim();
			input_memo = edit_memo.getText().toString().trim();
			// Checks run in order name, ID, first, second, third photo; the first empty one
			// produces a message and nothing is sent. The memo is never checked, so it may be
			// empty.
			if (Utils.isEmpty(input_username)) {
				Utils.showMessage(VerifySubmitActivity.this, progressDialog, "请输入" + title_username);
			} else if (Utils.isEmpty(input_idcard)) {
				Utils.showMessage(VerifySubmitActivity.this, progressDialog, "请输入" + title_idcard);
			} else if (Utils.isEmpty(input_thumb_first)) {
				Utils.showMessage(VerifySubmitActivity.this, progressDialog, "请输入" + title_thumb_first);
			} else if (Utils.isEmpty(input_thumb_second)) {
				Utils.showMessage(VerifySubmitActivity.this, progressDialog, "请输入" + title_thumb_second);
			} else if (Utils.isEmpty(input_thumb_three)) {
				Utils.showMessage(VerifySubmitActivity.this, progressDialog, "请输入" + title_thumb_three);
			} else {
				new Thread() {
					public void run() {
						// The Message is sent to savehandler even if any step throws, leaving obj
						// null, so the handler falls back to its default error text.
						Message message = new Message();
						try {
							Map<String, String> queryDic = Utils.getBaseParams(userentity);
							queryDic.put("typeid", verify_type);
							queryDic.put("username", input_username);
							queryDic.put("idcard", input_idcard);
							queryDic.put("content", input_memo);

							Map<String, File> files = new HashMap<String, File>();
							String filename = "";
							File file = null;
							BufferedOutputStream bos = null;
							// Each photo is reduced by PictureUtil.getSmallBitmap and rewritten as
							// JPEG at quality 100 into appfilecache under a fixed name, so every
							// submission overwrites the same three files; the names also serve as
							// keys in the files map.
							filename = "thumb_first.jpg";
							// mkdirs creates the cache directory before the first FileOutputStream
							// opens a file in it; when the directory already exists it changes
							// nothing.
							appfilecache.mkdirs();
							file = new File(appfilecache, filename);
							bos = new BufferedOutputStream(new FileOutputStream(file));
							Bitmap smallBitmap = PictureUtil.getSmallBitmap(input_thumb_first);
							smallBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 注意质量设置
							bos.flush();
							bos.close();
							files.put(filename, file);
							filename = "thumb_second.jpg";
							file = new File(appfilecache, filename);
							bos = new BufferedOutputStream(new FileOutputStream(file));
							smallBitmap = PictureUtil.getSmallBitmap(input_thumb_second);
							smallBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 注意质量设置
							bos.flush();
							bos.close();
							files.put(filename, file);
							filename = "thumb_three.jpg";
							file = new File(appfilecache, filename);
							bos = new BufferedOutputStream(new FileOutputStream(file));
							smallBitmap = PictureUtil.getSmallBitmap(input_thumb_three);
							smallBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 注意质量设置
							bos.flush();
							bos.close();
							files.put(filename, file);

							// Sends the text fields and the three cached files in one post; the
							// returned JSON is carried to the main thread in message.obj.
							JSONObject jsonResult = HttpUtils.post("https://app.sample-host.example/index.php?c=member&a=verify_submit", queryDic, files);
							message.obj = jsonResult;
						} catch (Exception e) {
							e.printStackTrace();
						}
						savehandler.sendMessage(message);
					};
				}.start();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		// The handler is created on the UI thread with the Activity, so it can touch the dialog
		// and finish. The defaults stay if obj is null or lacks "type" or "message"; any type
		// other than "error" counts as success and closes the screen.
		public void handleMessage(Message message) {
			String msgType = "error";
			String msgData = "提交认证失败！";
			try {
				JSONObject saveData = (JSONObject) message.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msgType.equals("error")) {
				Utils.showMessage(VerifySubmitActivity.this, progressDialog, msgData);
			} else {
				VerifySubmitActivity.this.finish();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The three branches match apart from the path field and ImageView they fill. A slot
		// changes only on RESULT_OK with a non-empty first entry in "picker_result"; any exception
		// is printed and the earlier pick stays. The path is stored before decoding, so it is kept
		// even if no preview can be built.
		if (requestCode == PICK_THUMB_FIRST) {
			if (resultCode == RESULT_OK) {
				try {
					ArrayList<String> result = data.getStringArrayListExtra("picker_result");
					if (result.size() > 0) {
						if (!Utils.isEmpty(result.get(0))) {
							LogUtils.d("thumb", result.get(0));
							input_thumb_first = result.get(0);
							Bitmap bitmap = createBitmap(input_thumb_first);
							if (bitmap != null) {
								thumb_first.setImageBitmap(bitmap);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == PICK_THUMB_SECOND) {
			if (resultCode == RESULT_OK) {
				try {
					ArrayList<String> result = data.getStringArrayListExtra("picker_result");
					if (result.size() > 0) {
						if (!Utils.isEmpty(result.get(0))) {
							LogUtils.d("thumb", result.get(0));
							input_thumb_second = result.get(0);
							Bitmap bitmap = createBitmap(input_thumb_second);
							if (bitmap != null) {
								thumb_second.setImageBitmap(bitmap);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == PICK_THUMB_THREE) {
			if (resultCode == RESULT_OK) {
				try {
					ArrayList<String> result = data.getStringArrayListExtra("picker_result");
					if (result.size() > 0) {
						if (!Utils.isEmpty(result.get(0))) {
							LogUtils.d("thumb", result.get(0));
							input_thumb_three = result.get(0);
							Bitmap bitmap = createBitmap(input_thumb_three);
							if (bitmap != null) {
								thumb_three.setImageBitmap(bitmap);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the file at full size (inSampleSize 1) through its file descriptor. Images wider
	 * than 2000 px are halved on both sides, so 3000 by 4000 becomes 1500 by 2000, and the
	 * full-size bitmap is recycled. Returns null for a null path or when opening or reading the
	 * file throws IOException.
	 */
	private Bitmap createBitmap(String filepath) {
		Bitmap bitmap = null;
		if (filepath != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			opts.inJustDecodeBounds = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inDither = false;
			opts.inPurgeable = true;

			FileInputStream is = null;
			try {
				is = new FileInputStream(filepath);
				Bitmap btp = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opts);

				// 宽度超过2000时缩小一半
				if (btp.getWidth() > 2000) {
					bitmap = Utils.zoomBitmap(btp, btp.getWidth() / 2, btp.getHeight() / 2);
					btp.recycle();
				} else {
					bitmap = btp;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed in finally whether or not decoding succeeded; an error
				// while closing is only printed.
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}
}
