/*
 * Shows and edits the signed-in member's profile. initialize wires every row, while onCreate and
 * onResume fetch the member detail on worker threads and hand the JSON to handler, which fills the
 * rows and refreshes the cached avatar. Sex and the mobile-call flag are chosen in bottom popups,
 * and the birthday in a managed DatePickerDialog. Each change is posted on its own thread, and the
 * reply returns to a main-thread Handler that shows the server's message. The nickname, signature,
 * QR code and avatar rows open other activities, and modifyview must exist before initialize runs
 * because both popups anchor to it.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.utils.AsyncImageTask;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class ModifyActivity extends BaseActivity {
	private View modifyview;
	private TextView head_title;
	private Dialog progressDialog;
	private TextView text_birthday;
	private TextView text_sex;
	private TextView text_sign;
	private TextView text_username;
	private TextView text_mobile;
	private TextView text_member_mobilecall;
	
	private ImageView img_userthumb;
	
	private LinearLayout layout_modifypopup = null;
	private LinearLayout layout_callpopup = null;
	
	/**
	 * Name of the cached avatar file inside appfilecache: getMD5 of the thumb URL followed by the
	 * URL's extension. It stays empty until a thumb path is known, and it is passed to
	 * MemberThumbActivity so the new image is written under the same name that onResume decodes.
	 */
	private String userthumbfile = "";
	private RadioButton radioMale;
	private RadioButton radioWoman;
	private RadioButton radioYes;
	private RadioButton radioNo;
	
	private PopupWindow modifypopup = null;
	private PopupWindow callpopup = null;
	
	private LinearLayout btn_thumb;
	private LinearLayout btn_modify_nick;
	private LinearLayout btn_modify_mobile;
	private LinearLayout btn_modify_sex;
	private LinearLayout btn_modify_sign;
	private LinearLayout btn_modify_birthday;
	private LinearLayout btn_modify_mobilecall;
	private LinearLayout btn_modify_qrcode;
	
	private String user_sex;
	/**
	 * Holds the raw server value; the popup opener checks a radio only for "1" or "0" and leaves
	 * both unchecked for anything else.
	 */
	private String user_mobilecall = "0";
	
	/**
	 * Filled from the detail reply in handler, so the QR screen receives "0" if it is opened
	 * before that reply arrives.
	 */
	private String userid = "0";
	
	/**
	 * Dialog ids and activity request codes are separate namespaces, so DATE_DIALOG_ID and
	 * PICK_PHOTO can both be 1. SHOW_DATAPICK is only a Message.what value for datePickHandler.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int SHOW_DATAPICK = 0;
    private static final int PICK_PHOTO = 1;
    
	/**
	 * Last chosen date, seeded with today at the end of initialize. mMonth follows Calendar's
	 * zero-based months, so 0 is January.
	 */
	private int mYear;
    private int mMonth;
    private int mDay;
	
	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_modify);
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(ModifyActivity.this);
		}
		
		text_username = (TextView) findViewById(R.id.text_member_username);
		text_mobile = (TextView) findViewById(R.id.text_member_mobile);
		text_member_mobilecall = (TextView) findViewById(R.id.text_member_mobilecall);
		text_sex = (TextView) findViewById(R.id.text_member_sex);
		text_birthday = (TextView) findViewById(R.id.text_member_birthday);
		text_sign = (TextView) findViewById(R.id.text_member_sign);
		img_userthumb = (ImageView) findViewById(R.id.img_userthumb);
		
		// The rows start from the locally stored userentity; handler later overwrites them with
		// the server's detail.
		text_mobile.setText(userentity.getMobile());
		text_username.setText(userentity.getNick());
		
		String thumbpath = userentity.getThumb();
		if (Utils.isEmpty(thumbpath) == false) {
			// Example: a thumb URL ending in avatar.png gives getMD5(url) followed by ".png". The
			// image is shown at once only if that file is already cached.
			userthumbfile = new StringBuilder()
						.append(Utils.getMD5(thumbpath))
						.append(thumbpath.substring(thumbpath.lastIndexOf(".")))
						.toString();
			File file = new File(appfilecache, userthumbfile);
			if (file.exists()) {
				img_userthumb.setImageURI(Uri.fromFile(file));
			}
		}
		LogUtils.d("userthumbfile", userthumbfile);
		
		btn_thumb = (LinearLayout) findViewById(R.id.btn_thumb);
		btn_thumb.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ModifyActivity.this, PhotoPickerActivity.class);
	            // The picker is opened with the camera offered and max_num 1, so onActivityResult
	            // only ever needs the first returned path.
	            intent.putExtra("is_show_camera", true);
	            intent.putExtra("select_mode", 0);
	            intent.putExtra("max_num", 1);
	            startActivityForResult(intent, PICK_PHOTO);
			}
		});
		
		btn_modify_nick = (LinearLayout) findViewById(R.id.btn_modify_nick);
		btn_modify_nick.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ModifyActivity.this, ModifyNickActivity.class);
				startActivity(intent);
			}
		});
		
		btn_modify_mobile = (LinearLayout) findViewById(R.id.btn_modify_mobile);
		btn_modify_mobile.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		btn_modify_qrcode = (LinearLayout) findViewById(R.id.btn_modify_qrcode);
		btn_modify_qrcode.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Passes whatever userid holds at click time; see the field note.
				bundle.putString("memberid", userid);
				intent.putExtras(bundle);
				intent.setClass(ModifyActivity.this, MemberQrcodeActivity.class);
				startActivity(intent);
			}
		});
		
		// Built once and reused for every open. The empty BitmapDrawable background, together with
		// setFocusable and setOutsideTouchable, lets a touch outside the content close the popup.
		callpopup = new PopupWindow(this);
		LayoutInflater callinflater = getLayoutInflater();
		View popupcallview = callinflater.inflate(R.layout.popup_mobilecall, null);
		layout_callpopup = (LinearLayout) popupcallview.findViewById(R.id.layout_callpopup);

		callpopup.setWidth(LayoutParams.MATCH_PARENT);
		callpopup.setHeight(LayoutParams.WRAP_CONTENT);
		callpopup.setBackgroundDrawable(new BitmapDrawable());
		callpopup.setFocusable(true);
		// 设置允许在外点击消失
		callpopup.setOutsideTouchable(true);
		callpopup.setContentView(popupcallview);
		callpopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		RelativeLayout callpopup_parent = (RelativeLayout) popupcallview.findViewById(R.id.layout_callpopup_parent);
		callpopup_parent.setPadding(0, 0, 0, 800);
		// A tap on the full-size parent closes the popup and clears the slide-in animation, so the
		// next open restarts it from the beginning.
		callpopup_parent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				callpopup.dismiss();
				layout_callpopup.clearAnimation();
			}
		});
		
		radioYes = (RadioButton) callpopup_parent.findViewById(R.id.radioYes);
		radioYes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The field and label change before the server answers, and they are not reverted
				// if the request fails.
				user_mobilecall = "1";
				text_member_mobilecall.setText("是");
				radioNo.setChecked(false);
				//提交数据
				new Thread() {
					public void run() {
						Message message = new Message();
						message.obj = getCallInfo();
						callhandler.sendMessage(message);
					}
				}.start();
			}
		});
		
		radioNo = (RadioButton) callpopup_parent.findViewById(R.id.radioNo);
		radioNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				user_mobilecall = "0";
				text_member_mobilecall.setText("否");
				radioYes.setChecked(false);
				//提交数据
				new Thread() {
					public void run() {
						Message message = new Message();
						message.obj = getCallInfo();
						callhandler.sendMessage(message);
					}
				}.start();
			}
		});
			
		btn_modify_mobilecall = (LinearLayout) findViewById(R.id.btn_modify_mobilecall);
		btn_modify_mobilecall.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The radios are synced with the current value on every open, because a previous
				// choice or a detail reply may have changed it since the last show.
				if (user_mobilecall.equals("1")) {
					radioYes.setChecked(true);
					radioNo.setChecked(false);
				} else if (user_mobilecall.equals("0")) {
					radioYes.setChecked(false);
					radioNo.setChecked(true);
				} else {
					radioYes.setChecked(false);
					radioNo.setChecked(false);
				}
				layout_callpopup.startAnimation(AnimationUtils.loadAnimation(ModifyActivity.this, R.anim.activity_translate_in));
				// The animation is started on the content layout first, and then the popup is
				// shown against the bottom edge of modifyview.
				callpopup.showAtLocation(modifyview, Gravity.BOTTOM, 0, 0);
			}
		});
		
		// Built the same way as the call popup, but around the sex layout.
		modifypopup = new PopupWindow(this);
		LayoutInflater modifyinflater = getLayoutInflater();
		View popupmodifyview = modifyinflater.inflate(R.layout.popup_modifysex, null);
		layout_modifypopup = (LinearLayout) popupmodifyview.findViewById(R.id.layout_sexpopup);

		modifypopup.setWidth(LayoutParams.MATCH_PARENT);
		modifypopup.setHeight(LayoutParams.WRAP_CONTENT);
		modifypopup.setBackgroundDrawable(new BitmapDrawable());
		modifypopup.setFocusable(true);
		// 设置允许在外点击消失
		modifypopup.setOutsideTouchable(true);
		modifypopup.setContentView(popupmodifyview);
		modifypopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		RelativeLayout sexpopup_parent = (RelativeLayout) popupmodifyview.findViewById(R.id.layout_sexpopup_parent);
		sexpopup_parent.setPadding(0, 0, 0, 700);
		sexpopup_parent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				modifypopup.dismiss();
				layout_modifypopup.clearAnimation();
			}
		});
		
		radioMale = (RadioButton) sexpopup_parent.findViewById(R.id.radioMale);
		radioMale.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// As with the call flag, the label updates immediately and the request is sent
				// from a worker thread; sexhandler closes the popup when the reply arrives.
				user_sex = "男";
				text_sex.setText(user_sex);
				radioWoman.setChecked(false);
				//提交数据
				new Thread() {
					public void run() {
						Message message = new Message();
						message.obj = getSexInfo();
						sexhandler.sendMessage(message);
					}
				}.start();
			}
		});
		
		radioWoman = (RadioButton) sexpopup_parent.findViewById(R.id.radioWoman);
		radioWoman.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				user_sex = "女";
				text_sex.setText(user_sex);
				radioMale.setChecked(false);
				//提交数据
				new Thread() {
					public void run() {
						Message message = new Message();
						message.obj = getSexInfo();
						sexhandler.sendMessage(message);
					}
				}.start();
			}
		});
		
		btn_modify_sex = (LinearLayout) findViewById(R.id.btn_modify_sex);
		btn_modify_sex.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The literal is the receiver of equals, so a null user_sex before the detail
				// reply safely falls to the else branch and leaves both radios cleared.
				if ("男".equals(user_sex)) {
					radioMale.setChecked(true);
					radioWoman.setChecked(false);
				} else if ("女".equals(user_sex)) {
					radioMale.setChecked(false);
					radioWoman.setChecked(true);
				} else {
					radioMale.setChecked(false);
					radioWoman.setChecked(false);
				}
				layout_modifypopup.startAnimation(AnimationUtils.loadAnimation(ModifyActivity.this, R.anim.activity_translate_in));
				modifypopup.showAtLocation(modifyview, Gravity.BOTTOM, 0, 0);
			}
		});
		
		btn_modify_sign = (LinearLayout) findViewById(R.id.btn_modify_sign);
		btn_modify_sign.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ModifyActivity.this, ModifySignActivity.class);
				startActivity(intent);
			}
		});
				
		btn_modify_birthday = (LinearLayout) findViewById(R.id.btn_modify_birthday);
		btn_modify_birthday.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click only posts SHOW_DATAPICK; datePickHandler then calls showDialog on the
				// main thread.
				Message msg = new Message();
				msg.what = SHOW_DATAPICK;
				datePickHandler.sendMessage(msg);
			}
		});

		/* get current date */
		Calendar c = Calendar.getInstance();
		// The picker therefore opens on today's date until the user picks one; the birthday text
		// loaded by handler does not update these fields.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Called on a worker thread. It posts the base parameters plus the current user_sex, and any
	 * exception, network or otherwise, yields null instead of throwing.
	 */
	public JSONObject getSexInfo() {
		Map<String, String> queryDic;
		JSONObject obj;
		try {
			queryDic = Utils.getBaseParams(userentity);
			queryDic.put("sex", user_sex);
			obj = HttpUtils.post("https://service.example/index.php?c=member&a=sex", queryDic);
		} catch (Exception ex) {
			ex.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Same pattern as getSexInfo, sending user_mobilecall under the key mobilecall.
	 */
	public JSONObject getCallInfo() {
		Map<String, String> queryDic;
		JSONObject obj;
		try {
			queryDic = Utils.getBaseParams(userentity);
			queryDic.put("mobilecall", user_mobilecall);
			obj = HttpUtils.post("https://service.example/index.php?c=member&a=mobilecall", queryDic);
		} catch (Exception ex) {
			ex.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Runs after a date is set. For example, month index 2 and day 5 display as "<year>-03-05"
	 * with zero padding and are sent unpadded as "<year>-3-5".
	 */
	private void updateDisplay() {
		
		text_birthday
				.setText(new StringBuilder()
						.append(mYear)
						.append("-")
						.append(((mMonth + 1) < 10) ? "0" + (mMonth + 1)
								: (mMonth + 1)).append("-")
						.append((mDay < 10) ? "0" + mDay : mDay));
		//提交数据
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					// The month is shifted from Calendar's zero-based index to a calendar month,
					// and neither the month nor the day is padded here.
					queryDic.put("birthday", new StringBuilder()
												.append(mYear)
												.append("-")
												.append(mMonth + 1)
												.append("-")
												.append(mDay).toString());
					JSONObject saveInfo = HttpUtils.post("https://service.example/index.php?c=member&a=birthday", queryDic);
					message.obj = saveInfo;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when the post threw, with obj left null, so savehandler
				// always runs and falls back to its default failure text.
				savehandler.sendMessage(message);
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		public void handleMessage(Message msg) {
			String msgType = "error";
			String msgData = "更新生日失败！";
			try {
				JSONObject saveData = (JSONObject) msg.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msgType.equals("error")) {
				Utils.showMessage(ModifyActivity.this, progressDialog, msgData);
			} else {
				Toast.makeText(ModifyActivity.this, msgData, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler callhandler = new Handler() {
		public void handleMessage(Message msg) {
			String operatetype = "error";
			String operatemsg = "";
			try {
				JSONObject result = (JSONObject) msg.obj;
				// A null reply or a missing key leaves operatetype as "error", so failures go
				// through Utils.showMessage with an empty message.
				operatetype = result.getString("type");
				operatemsg = result.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (operatetype.equals("error")) {
				Utils.showMessage(ModifyActivity.this, progressDialog, operatemsg);
			} else {
				Toast.makeText(ModifyActivity.this, operatemsg, Toast.LENGTH_SHORT).show();
			}
			// The popup is closed whatever the outcome, which is the only place it closes after a
			// choice.
			callpopup.dismiss();
			layout_callpopup.clearAnimation();
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler sexhandler = new Handler() {
		public void handleMessage(Message msg) {
			String operatetype = "error";
			String operatemsg = "";
			try {
				JSONObject result = (JSONObject) msg.obj;
				operatetype = result.getString("type");
				operatemsg = result.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (operatetype.equals("error")) {
				Utils.showMessage(ModifyActivity.this, progressDialog, operatemsg);
			} else {
				Toast.makeText(ModifyActivity.this, operatemsg, Toast.LENGTH_SHORT).show();
			}
			// Same flow as callhandler: the reply is shown first, then the sex popup is closed.
			modifypopup.dismiss();
			layout_modifypopup.clearAnimation();
		}
	};
	
	Handler datePickHandler = new Handler() {  
  
        @Override  
        public void handleMessage(Message msg) {  
        	// Only SHOW_DATAPICK is handled; any other what value is ignored.
        	switch (msg.what) {  
	           case SHOW_DATAPICK:
	           		showDialog(DATE_DIALOG_ID);
	           		break;  
            }
        }  
    }; 
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // monthOfYear is zero-based like Calendar.MONTH, so it can be stored in mMonth unchanged.
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
    };
 
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                    mDateSetListener,
                    mYear, mMonth, mDay);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            break;
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick is handled. Failures while reading the result, such as missing
		// extras, are caught and printed without feedback.
		if ((requestCode == PICK_PHOTO) && (resultCode == RESULT_OK)) {
			try {
				ArrayList<String> paths = data
						.getStringArrayListExtra("picker_result");
				if ((paths.size() > 0) && (Utils.isEmpty(paths.get(0)) == false)) {
					LogUtils.d("thumb", paths.get(0));
					Intent intent = new Intent();
					intent.setClass(this, MemberThumbActivity.class);
					intent.putExtra("thumbpath", paths.get(0));
					intent.putExtra("userthumbfile", userthumbfile);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated by hand and kept in modifyview so the popups have an anchor view;
		// setContentView must precede initialize because initialize looks up views.
		modifyview = getLayoutInflater().inflate(R.layout.activity_member_modify, null);
		setContentView(modifyview);
		initialize();
		
		//获取用户信息
		new Thread() {
			public void run() {
				Message message = new Message();
				message.obj = getUserInfo();
				handler.sendMessage(message);
			}
		}.start();
		
		//页面统计线程
		new Thread() {
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
			        queryDic.put("android_manufacturer", userentity.getManufacturer());
			        queryDic.put("android_model", userentity.getModel());
			        queryDic.put("viewpage", "ModifyActivity");  
			        queryDic.put("querystring", "");
					HttpUtils.post("https://service.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		// Parses the member detail on the main thread. A null reply or any missing key throws,
		// which skips the remaining fields while keeping those already set; if that happens before
		// "thumb" is read, the avatar step below is skipped.
		public void handleMessage(Message msg) {
			String show_user_thumb = null;
			try {
				JSONObject user = (JSONObject) msg.obj;
				JSONObject userinfo = user.getJSONObject("user");
				if (userinfo != null) {
					userid = userinfo.getString("id");
					show_user_thumb = userinfo.getString("thumb");
					user_mobilecall = userinfo.getString("mobilecall");
					// Any value other than "1" shows the 否 label, but user_mobilecall keeps the
					// raw value for the popup check.
					if(user_mobilecall.equals("1")){
						text_member_mobilecall.setText("是");
					}else{
						text_member_mobilecall.setText("否");
					}
					// user_sex is stored even when empty, and the label only changes for a
					// non-empty value.
					user_sex = userinfo.getString("sex");
					String user_birthday = userinfo.getString("birthday");
					if(Utils.isEmpty(user_birthday) == false){
						text_birthday.setText(user_birthday);
					}
					String user_sign = userinfo.getString("signature");
					if(Utils.isEmpty(user_sex) == false){
						text_sex.setText(user_sex);
					}
					if(Utils.isEmpty(user_sign) == false){
						text_sign.setText(user_sign);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//获取头像并加载
			if ((Utils.isEmpty(show_user_thumb) == false)) {
				userthumbfile = new StringBuilder()
						.append(Utils.getMD5(show_user_thumb))
						.append(show_user_thumb.substring(show_user_thumb.lastIndexOf(".")))
						.toString();
				// Rebuilds the stored member record as a query string that carries the latest
				// thumb, encrypts it with userentity.getDeskey() and saves it under
				// dorneren_member.
				String membersaveinfo = "logintype=" + userentity.getLogintype()
						+ "&openid=" + userentity.getOpenId() + "&mobile="
						+ userentity.getMobile() + "&userpwd="
						+ userentity.getPassword() + "&nick="
						+ userentity.getNick() + "&thumb="
						+ show_user_thumb;
				try {
					membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Utils.setAppSaveInfo(ModifyActivity.this, "dorneren_member", membersaveinfo);
				// Loads the thumb URL into img_userthumb in the background, with appfilecache
				// passed as the task's directory argument.
				AsyncImageTask task = new AsyncImageTask(img_userthumb, appfilecache, true);
				task.execute(show_user_thumb);
			}
		}
	};
	
	@Override
	public void run() {
		super.run();
	}
	
	/**
	 * Called from worker threads in onCreate and onResume. It posts only the base parameters and
	 * returns null on any exception, which handler catches when it reads the reply.
	 */
	public JSONObject getUserInfo() {
		Map<String, String> queryDic;
		JSONObject obj;
		try {
			queryDic = Utils.getBaseParams(userentity);
			obj = HttpUtils.post("https://service.example/index.php?c=member&a=detail", queryDic);
		} catch (Exception ex) {
			ex.printStackTrace();
			obj = null;
		}
		return obj;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the stored user each time the screen returns to the front, so the nick label
		// and avatar below reflect changes saved while other screens were open.
		userentity = Utils.getAppUser(getApplication());
		LogUtils.d("refresh", "Resume_modify_thumb:" + userthumbfile);
		LogUtils.d("refresh", "Resume_modify_nick:" + userentity.getNick());
		File file = new File(appfilecache, userthumbfile);
		Bitmap thumb_bitmap = null;
		try { 
			// decodeFile returns null when the file is missing or cannot be decoded, and in that
			// case the image already shown is kept.
			thumb_bitmap = BitmapFactory.decodeFile(file.getPath()); 
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
        if (thumb_bitmap != null) { 
        	img_userthumb.setImageBitmap(thumb_bitmap); 
        }
		text_username.setText(userentity.getNick());
		// Fetches the detail again, so the rows and stored record catch up with server-side
		// changes on every resume.
		new Thread() {
			public void run() {
				Message message = new Message();
				message.obj = getUserInfo();
				handler.sendMessage(message);
			}
		}.start();
	}

}
