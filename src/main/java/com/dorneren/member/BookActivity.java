/*
 * An Android screen where a signed-in user types a service description, attaches up to nine
 * pictures from the camera or a multi-select picker, and posts the text and pictures to a server.
 * tempSelectThumb feeds the grid and holds the chosen paths, plus a placeholder "add" image at the
 * end while fewer than nine are chosen. thumb_max counts the real pictures, so it is also the
 * index of the placeholder cell, which opens the camera/gallery popup. Saving compresses a copy of
 * the list on a worker thread, posts it, and hands the server's JSON reply to savehandler on the
 * main thread. onCreate also sends a page-view record on its own thread.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.photopicker.ImageLoader;
import com.dorneren.photopicker.OtherUtils;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.PictureUtil;
import com.dorneren.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 发布预约
 *
 */
@SuppressLint("NewApi")
public class BookActivity extends BaseActivity {
	private View bookaddview;
	private TextView head_title;
	
	private EditText edit_content;
	private Button btn_book_save;
	// 图片尺寸
	private int mColumnWidth;
	private GridView thumbgridview;
	/**
	 * Request codes that onActivityResult uses to tell a picker result from a camera result.
	 */
	private static final int SELECT_THUMB = 20;// 选择封面
	private static final int CAMERA_PHOTO = 10;// 拍照选择图片
	private static final int MAX_THUMB_NUM = 9;// 最大选择图片
	/**
	 * The adapter holds this same list object, so showResult must run after any change to it for
	 * the grid and thumb_max to stay in step.
	 */
	private ArrayList<String> tempSelectThumb = new ArrayList<String>();// 预览图片列表
	/**
	 * Set by photo() just before the camera starts, and read back in onActivityResult because the
	 * camera writes its picture here instead of returning it.
	 */
	private File mTmpFile;// 拍照的文件

	private ThumbGridAdapter thumbadapter;
	/**
	 * Number of real pictures, excluding the placeholder, and ranging from 0 to MAX_THUMB_NUM.
	 */
	private int thumb_max = 0;// 最大封面数
	private LinearLayout layout_popup;
	private PopupWindow thumbselectpop = null;
	private String input_content;// 输入的技能描述
	private Dialog progressDialog;

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_book);
		
		int width = OtherUtils.getWidthInPx(getApplicationContext());

		// Three square columns share the screen width less a 4dp margin; for a 1080 px screen
		// where 4dp is 12 px, each cell is (1080 - 12) / 3 = 356 px.
		mColumnWidth = (width - OtherUtils.dip2px(getApplicationContext(),
				4)) / 3;
		
		edit_content = (EditText) findViewById(R.id.edit_content);
		
		btn_book_save = (Button) findViewById(R.id.btn_book_save);
		btn_book_save.setOnClickListener(click_save);

		//封面选择弹出播放器
		thumbselectpop = new PopupWindow(BookActivity.this);
		View popupthumbview = getLayoutInflater().inflate(R.layout.popup_thumb,
				null);
		layout_popup = (LinearLayout) popupthumbview
				.findViewById(R.id.layout_popup);
		thumbselectpop.setWidth(LayoutParams.FILL_PARENT);
		thumbselectpop.setHeight(LayoutParams.WRAP_CONTENT);
		// With a background set, the focusable, outside-touchable popup closes on a touch outside
		// it or the back key.
		thumbselectpop.setBackgroundDrawable(new BitmapDrawable());
		thumbselectpop.setFocusable(true);
		thumbselectpop.setOutsideTouchable(true);
		thumbselectpop.setContentView(popupthumbview);
		// 对播放器中的控件进行操作
		RelativeLayout popup_parent = (RelativeLayout) popupthumbview
				.findViewById(R.id.layout_popup_parent);
		Button btn_camera = (Button) popup_parent
				.findViewById(R.id.btn_popupwindows_camera);
		Button btn_photo = (Button) popup_parent
				.findViewById(R.id.btn_popupwindows_photo);
		Button btn_cancel = (Button) popup_parent
				.findViewById(R.id.btn_popupwindows_cancel);
		// A tap on the dim area around the buttons closes the popup and stops its slide-in
		// animation.
		popup_parent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏选择播放器
				thumbselectpop.dismiss();
				layout_popup.clearAnimation();
			}
		});
		btn_camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// At nine pictures the camera is not started and only a toast is shown.
				if (thumb_max == MAX_THUMB_NUM)
					Toast.makeText(
							getApplicationContext(),
							R.string.msg_maxi_capacity, Toast.LENGTH_SHORT)
							.show();
				else {
					photo();
				}
				thumbselectpop.dismiss();
				layout_popup.clearAnimation();
			}
		});
		btn_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (thumb_max == MAX_THUMB_NUM)
					Toast.makeText(
							getApplicationContext(),
							R.string.msg_maxi_capacity, Toast.LENGTH_SHORT)
							.show();
				else {
					Intent intent = new Intent(BookActivity.this,
							PhotoPickerActivity.class);
					intent.putExtra("is_show_camera", false);
					intent.putExtra("select_mode",
							PhotoPickerActivity.MODE_MULTI);
					// The picker may only add what is left, so with four pictures already chosen
					// it allows 9 - 4 = 5 more.
					intent.putExtra("max_num", MAX_THUMB_NUM- thumb_max);
					startActivityForResult(intent, SELECT_THUMB);
					overridePendingTransition(
							R.anim.activity_translate_in,
							R.anim.activity_translate_out);
					thumbselectpop.dismiss();
					layout_popup.clearAnimation();
				}
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏选择播放器
				thumbselectpop.dismiss();
				layout_popup.clearAnimation();
			}
		});
		
		// 图片列表
		thumbgridview = (GridView) findViewById(R.id.thumbgridview);
		thumbgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// On first run the list is empty, so this creates the adapter with only the placeholder
		// cell.
		showResult(tempSelectThumb);
		thumbgridview.setAdapter(thumbadapter);
		thumbgridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.d("thumbgridview", "tempSelectThumb.size:" + tempSelectThumb.size());
				LogUtils.d("thumbgridview", "item click index:" + position);
				// Only the placeholder cell reacts; with nine pictures there is no placeholder and
				// no index equals thumb_max, so the popup cannot open.
				if (position == thumb_max) {
					LogUtils.i("ddddddd", "----------");
					layout_popup.startAnimation(AnimationUtils.loadAnimation(BookActivity.this,
							R.anim.activity_translate_in));
					// add按钮点击事件，显示选择圖片窗口
					thumbselectpop.showAtLocation(bookaddview, Gravity.BOTTOM, 0,
							0);
				}

			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookaddview = getLayoutInflater().inflate(R.layout.activity_member_book,
				null);
		setContentView(bookaddview);
		initialize();
		
		// The page-view post runs off the main thread because Android forbids network calls there;
		// any failure is only printed.
		new Thread(){
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "BookActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.service.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are ignored once nine pictures are held.
		if (requestCode == CAMERA_PHOTO) {
			if (thumb_max < MAX_THUMB_NUM) {
				if (resultCode == RESULT_OK) {
					if (mTmpFile != null) {
						tempSelectThumb.add(mTmpFile.getAbsolutePath());
						showResult(tempSelectThumb);
					}
				} else {
					// A cancelled or failed capture leaves an empty or partial temp file, which is
					// removed here.
					if (mTmpFile != null && mTmpFile.exists()) {
						mTmpFile.delete();
					}
				}
			}
		} else if (requestCode == SELECT_THUMB) {
			if (thumb_max < MAX_THUMB_NUM && resultCode == RESULT_OK) {
				// New paths are appended after the placeholder that is still in the list;
				// showResult then moves the placeholder back to the end.
				ArrayList<String> result = data
						.getStringArrayListExtra("picker_result");
				for (String resultpath : result) {
					tempSelectThumb.add(resultpath);
				}
				showResult(tempSelectThumb);
			}
		}
	}

	@Override
	public void run() {
		super.run();
	}
	
	/**
	 * 拍照保存
	 */
	public void photo() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without an app that handles the capture intent, no temp file is made and a toast is
		// shown.
		if (intent.resolveActivity(getPackageManager()) != null) {
			mTmpFile = OtherUtils.createFile(getApplicationContext());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
			startActivityForResult(intent, CAMERA_PHOTO);
		} else {
			Toast.makeText(getApplicationContext(), R.string.msg_no_camera,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Works on tempSelectThumb directly: it drops the placeholder, recounts thumb_max, and re-adds
	 * the placeholder at the end if there is room.
	 */
	private void showResult(ArrayList<String> paths) {
		String selectfilename = appfilecache.getPath() + "/product_addpic_icon.jpg";
		// remove(Object) drops the first match, which is how a placeholder left mid-list after
		// appending is moved; with 3 photos the list ends as 3 paths plus the placeholder, and
		// thumb_max is 3.
		tempSelectThumb.remove(selectfilename);
		thumb_max = tempSelectThumb.size();
		if (tempSelectThumb.size() < MAX_THUMB_NUM){
			// The add icon is written to a cache file so the grid can load it by path like any
			// real picture.
			Utils.saveBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused), selectfilename);
			tempSelectThumb.add(selectfilename);
		}
		// The adapter is built once and then only given the list and told to redraw.
		if(thumbadapter==null){
			thumbadapter = new ThumbGridAdapter(tempSelectThumb);
			thumbgridview.setAdapter(thumbadapter);
		}else{
			thumbadapter.setPathList(tempSelectThumb);
			thumbadapter.notifyDataSetChanged();
		}
	}

	View.OnClickListener click_save = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// One loading dialog is created on first save and reused afterwards.
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(BookActivity.this);
				progressDialog.show();
			} else {
				progressDialog.show();
			}
			input_content = edit_content.getText().toString().trim();
			
			
			// Blank or whitespace-only text is refused before any thread starts.
			if (Utils.isEmpty(input_content)) {
				Utils.showMessage(BookActivity.this, progressDialog,
						"请输入技能服务详情");
			} else {
				// The upload works on its own copy, so the grid's list is only changed on the main thread.
				final ArrayList<String> uploadThumbs = new ArrayList<String>(tempSelectThumb);
				new Thread() {
					public void run() {
							// The message is created before the try, so savehandler always gets
							// one; if anything fails before obj is set, obj stays null and the
							// handler reports failure.
							Message message = new Message();
						try {
							Map<String, String> queryDic = Utils.getBaseParams(userentity);
							queryDic.put("content", input_content);

							Map<String, File> files = new HashMap<String, File>();
							
							String selectfilename = appfilecache.getPath() + "/product_addpic_icon.jpg";
							// Only the copy loses the placeholder, so its icon is never uploaded.
							uploadThumbs.remove(selectfilename);
							for (String thumbfile : uploadThumbs) {
								// Each picture has its own try, so one that fails to decode or
								// write is skipped and the rest are still sent.
								try {
									// A random name per picture keeps files written to the cache
									// in one upload from overwriting each other.
									String filename = UUID.randomUUID().toString()
											+ ".jpg";
									File file = new File(appfilecache, filename);
									BufferedOutputStream bos = new BufferedOutputStream(
											new FileOutputStream(file));
									
									// 压缩图片
									Bitmap pressbm = PictureUtil
											.getSmallBitmap(thumbfile);

									// Each picture is shrunk by PictureUtil and re-encoded as JPEG
									// at quality 60 to reduce upload size.
									pressbm.compress(CompressFormat.JPEG, 60,
											bos);
									bos.flush();
									bos.close();
									files.put(filename, file);

									System.out.println(file.getAbsolutePath());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							// The text travels in queryDic and the pictures in files, keyed by
							// their generated file names.
							JSONObject saveInfo = HttpUtils.post("https://app.service.example/index.php?c=book",
									queryDic, files);
							message.obj = saveInfo;
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						savehandler.sendMessage(message);
					};
				}.start();
			}

		}
	};

	// 发布结果
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		public void handleMessage(Message message) {
			// These defaults stand when obj is null or lacks "type" or "message", so such replies
			// count as failures.
			String msgType = "error";
			String msgData = "发布失败！";
			try {
				JSONObject saveData = (JSONObject) message.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any type other than "error" counts as success; the list is emptied and the screen
			// closes.
			if (msgType.equals("error")) {// 失败

				// showResult redraws the list, placeholder included, before the user tries again.
				showResult(tempSelectThumb);
				Utils.showMessage(BookActivity.this, progressDialog, msgData);
				
			} else { // 退出
				tempSelectThumb.clear();
				BookActivity.this.finish();
			}
		}
	};

	/**
	 * Grid adapter over the path list, with the placeholder as an ordinary last item.
	 */
	private class ThumbGridAdapter extends BaseAdapter {
		private List<String> pathList;

		public ThumbGridAdapter(List<String> listUrls) {
			// Keeps the caller's list, not a copy, so changes to tempSelectThumb show after
			// notifyDataSetChanged.
			this.pathList = listUrls;
		}

		public int getCount() {
			return pathList.size();
		}

		public String getItem(int position) {
			return pathList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void setPathList(List<String> pathList) {
			this.pathList = pathList;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			LogUtils.d("thumb_view", "总数："+tempSelectThumb.size());
			LogUtils.d("thumb_view", "索引："+position);
			LogUtils.d("thumb_view", "索引："+position);
			LogUtils.d("thumb_view", "路径："+getItem(position));
			
			// Recycled cells keep their ImageView in the tag, so a layout is inflated only for new
			// cells.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.thumb_select_item, null);
				imageView = (ImageView) convertView.findViewById(R.id.thumb_select_item);
				convertView.setTag(imageView);
			} else {
				imageView = (ImageView) convertView.getTag();
			}
			// Each picture is loaded at the cell size computed in initialize, giving square
			// thumbnails.
			ImageLoader.getInstance().display(getItem(position), imageView,
					mColumnWidth, mColumnWidth);
			
			return convertView;
		}
	}

}
