/*
 * Shows the member's identity-check state and lets them upload one ID-card photo for review. On
 * start the loading dialog is shown and a background thread fetches the member detail; `handler`
 * then reveals the one panel that matches `idcard_status` and closes the dialog. Tapping the image
 * opens the photo picker, `onActivityResult` stores the chosen path in `idcardthumb` and previews
 * it, and submit re-encodes that photo on a worker thread, posts it with the stored mobile and
 * password, and hands the reply to `savehandler`. Both handlers run on the main thread, so only
 * they touch the views after the network calls.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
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

public class IdcardActivity extends BaseActivity {

	private Dialog progressDialog;
	
	private TextView head_title;
	private LinearLayout view_idcard_upload;   //上传身份认证图片
	private LinearLayout view_idcard_success;  //身份认证成功
	private LinearLayout view_idcard_noverify;
	private LinearLayout view_idcard_verify;   //身份认证待审核
	
	private ImageView img_idcard;        //选取身份证图片
	private Button btn_idcard_submit;    //提交身份认证图片
	
	/**
	 * Path of the photo chosen in the picker; it stays null until a pick succeeds, and submit
	 * refuses to run while it is empty.
	 */
	private String idcardthumb;       //身份认证图片
	
	private Button btn_idcard_resubmit;
	
	/**
	 * Request code that `onActivityResult` matches, so only replies from the photo picker are
	 * handled.
	 */
	private static final int PICK_PHOTO = 1;     //相册选取照片
	@Override
	public void initialize() {
		super.initialize();
		checklogin();
        // The dialog is shown before the status fetch below and closed by `handler`, which also
        // nulls it so a later submit builds a new one.
        if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this);
	        progressDialog.show();
		}else{
			progressDialog.show();
		}	
        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.member_identification);
        
        view_idcard_upload = (LinearLayout) findViewById(R.id.view_idcard_upload);
        view_idcard_success = (LinearLayout) findViewById(R.id.view_idcard_success);
        view_idcard_noverify = (LinearLayout) findViewById(R.id.view_idcard_noverify);
        view_idcard_verify = (LinearLayout) findViewById(R.id.view_idcard_verify);
        img_idcard = (ImageView) findViewById(R.id.img_idcard);
        btn_idcard_submit = (Button) findViewById(R.id.btn_idcard_submit);
        btn_idcard_resubmit = (Button) findViewById(R.id.btn_idcard_resubmit);
        
        img_idcard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks the picker for a single photo (max_num 1) with the camera offered, so only
				// the first entry of its result list is used.
				Intent intent = new Intent(IdcardActivity.this, PhotoPickerActivity.class);
			    intent.putExtra("is_show_camera", true);
			    intent.putExtra("select_mode", 0);
			    intent.putExtra("max_num", 1);
			    startActivityForResult(intent, PICK_PHOTO);
			}
		});
		
        btn_idcard_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a picked photo nothing is sent and no dialog is shown.
				if(Utils.isEmpty(idcardthumb)){
					Utils.showMessage(IdcardActivity.this,progressDialog, "请上传身份认证图片");
					return;
				}
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(IdcardActivity.this);
					progressDialog.show();
		        }else{
		        	progressDialog.show();   	
		        }	
				
				// Network and file work run off the main thread, and the outcome is posted to
				// `savehandler`. Any exception here leaves `message.obj` null, which `savehandler`
				// turns into its default error.
				new Thread(){
					 public void run() {
						 Message message = new Message();
						 try {
							 Map<String, String> queryDic = new HashMap<String, String>();
							 queryDic.put("mobile",userentity.getMobile());
							 queryDic.put("userpwd", userentity.getPassword());
								
							 Map<String, File> files = new HashMap<String, File>();
							 // The photo is decoded again at send time, so a large picture is
							 // halved the same way as the preview before it is written out as JPEG
							 // at quality 100.
							 Bitmap bitmap = createBitmap(idcardthumb);
							 // The recompressed copy goes to the app's folder: the picked photo stays as it was.
							 appfilecache.mkdirs();
							 File file = new File(appfilecache, "idcard.jpg");
							 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
							 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							 bos.flush();
							 bos.close(); 
							 // The picked path is the map key, and the file sent is the re-encoded
							 // copy rather than the original.
							 files.put(idcardthumb, file);  
							 JSONObject saveInfo = HttpUtils.post("https://app.shop.example/index.php?c=member&a=idcard",queryDic,files);
							 message.obj = saveInfo;
						 } catch (Exception e) {
							e.printStackTrace();
						 }
						 // The message is sent whether or not the upload succeeded, so the dialog
						 // is always handled by `savehandler`.
						 savehandler.sendMessage(message);
					}
				}.start();  
			}
		});
        
        // Lets a member who already has a status send a new photo: every status panel is hidden
        // and only the upload panel is shown.
        btn_idcard_resubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				view_idcard_success.setVisibility(View.GONE);
				view_idcard_noverify.setVisibility(View.GONE);
				view_idcard_verify.setVisibility(View.GONE);
				view_idcard_upload.setVisibility(View.VISIBLE);
			}
		});
        // Loads the current status in the background; `handler` picks the panel from the reply.
        new Thread() {
			public void run() {
				Message message = new Message();
				message.obj = getUserInfo();				
				handler.sendMessage(message);
			}
		}.start();   
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_idcard);
		initialize();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled picker or any other request code is ignored, so the earlier photo and
	    // preview remain.
	    if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
	       try {
	    	   // Only the first path counts. It is saved before decoding, so if decoding gives no
	    	   // bitmap the path still changes while the old preview stays.
	    	   ArrayList<String> result = data.getStringArrayListExtra("picker_result");	
		       if(result.size()>0 && !Utils.isEmpty(result.get(0)) ){
		    	   LogUtils.d("thumb", result.get(0));
		    	   idcardthumb = result.get(0);
		    	   Bitmap bitmap = createBitmap(idcardthumb);
		    	   if(bitmap!=null){
		    		   img_idcard.setImageBitmap(bitmap);
		    	   }
		       }
	       }catch (Exception e) {
			 e.printStackTrace();
	       }	       
	    }
	}
	/**
	 * Decodes the file at full size and returns null when the path is null or the file can't be
	 * read. Images wider than 2000 px come back at half width and half height, so 4000x3000 gives
	 * 2000x1500, while a 2000 px wide image is returned unchanged.
	 */
	private Bitmap createBitmap(String pathName) { 
		Bitmap resizeBmp = null; 
		
		if(pathName!=null){
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inSampleSize = 1; // 这个值是采样率 
			opts.inJustDecodeBounds = false; 
			
			opts.inPurgeable = true; 
			opts.inInputShareable = true; 
			opts.inDither = false; 
			opts.inPurgeable = true; 
			
	        FileInputStream is = null; 
	        
	        try {
	        	is = new FileInputStream(pathName); 
	        	Bitmap bmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opts);
		        // The full-size bitmap is recycled only when a scaled copy replaces it, because
		        // otherwise it is the value returned.
		        if(bmap.getWidth() > 2000){
		        	resizeBmp =Utils.zoomBitmap(bmap, bmap.getWidth()/2, bmap.getHeight()/2);
		        	bmap.recycle();
		        }else{
		        	resizeBmp= bmap;
		        }
	        } catch (IOException e) { 
	            e.printStackTrace(); 
	        } finally{ 
	            try { 
	            	if(is!=null) is.close(); 
	            } catch (IOException e) { 
	                e.printStackTrace(); 
	            } 
	        } 
		}
        return resizeBmp; 	 	
	} 
	
	/**
	 * Posts the stored mobile and password to the member detail endpoint on the calling thread,
	 * and returns null on any failure. It is called only from the background thread in
	 * `initialize`.
	 */
	public JSONObject getUserInfo() {
        JSONObject datainfo = null;
        try {
        	Map<String, String> queryDic = new HashMap<String, String>();				
    		queryDic.put("mobile",userentity.getMobile());
			queryDic.put("userpwd", userentity.getPassword());	
			datainfo = HttpUtils.post("https://app.shop.example/index.php?c=member&a=detail", queryDic);  		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datainfo;
	}
	
	/**
	 * Runs on the main thread with the detail reply. A null reply or a missing `user` object
	 * throws inside the try, so no panel is shown, but the dialog is still closed below.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {	
		public void handleMessage(Message message) {
			try {
				JSONObject datainfo = (JSONObject) message.obj;
				JSONObject data = datainfo.getJSONObject("user");
				if(data!=null){
					// Status "1" shows the success panel, "2" the not-verified panel and "99" the
					// pending panel. Any other value, for example "0", shows the upload form.
					String idcard_status = data.getString("idcard_status");
					if(idcard_status.equals("1")){
						view_idcard_success.setVisibility(View.VISIBLE);
					}else if(idcard_status.equals("2")){
						view_idcard_noverify.setVisibility(View.VISIBLE);
					}else if(idcard_status.equals("99")){
						view_idcard_verify.setVisibility(View.VISIBLE);
					}else{
						view_idcard_upload.setVisibility(View.VISIBLE);
					}				
				}				
			} catch (Exception e) { 
				e.printStackTrace();
			}
			// Nulling the dialog makes the next submit create a fresh one instead of reusing this
			// dismissed instance.
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog=null;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		public void handleMessage(Message message) {
			// These defaults stand unless the reply parses, so a null reply or a missing key is
			// reported as an upload failure.
			String type="error";
			String msg="上传失败！";
			try {
				JSONObject datainfo = (JSONObject) message.obj;
				type = datainfo.getString("type");
				msg = datainfo.getString("message");
			} catch (Exception e) { 
				e.printStackTrace();
			}
			LogUtils.d("post.info",msg);
			// Any `type` other than exactly "error" counts as success, and the view switches
			// straight to the success panel without asking the server again.
			if(type.equals("error")){
				Utils.showMessage(IdcardActivity.this,progressDialog, msg);
			}else{
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				view_idcard_success.setVisibility(View.VISIBLE);
				view_idcard_noverify.setVisibility(View.GONE);
				view_idcard_verify.setVisibility(View.GONE);
				view_idcard_upload.setVisibility(View.GONE);						
			}
		}
	};
}
