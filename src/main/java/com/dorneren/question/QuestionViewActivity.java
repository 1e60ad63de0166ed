/*
 * Shows one question with its answers and lets the viewer post an answer, append extra text to the
 * question, like answers and accept one. Each network request runs on a plain Thread, which posts
 * the returned JSONObject (or null on failure) to a Handler that updates the views on the main
 * thread. The shared progressDialog is shown before a request and closed by a handler. The header
 * views are fields filled by QuestionHeadView, answerdatas is the list the adapter reads, and
 * qa_status with use decides which buttons appear.
 */
package com.dorneren.question;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.MemberViewActivity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionViewActivity extends BaseActivity{
	private  Dialog progressDialog;
	//头部标题
	private TextView head_title;
	private ListView listView;
	private AnswerAdapter adapter;
	/**
	 * Sent as the questionid parameter of every request; stays "0" when the intent carries no
	 * non-empty questionid extra.
	 */
	private String questionid="0";
	private Button btn_save;
	private EditText edit_content,edit_additional;
	/**
	 * Copied from the edit boxes before the worker threads start, so additionalhandler can still
	 * show input_additional after it has emptied edit_additional.
	 */
	private String input_content,input_additional;
	
	private LinearLayout layout_question;
	/**
	 * Assigned by the QuestionHeadView constructor, not directly in initialize, so they stay null
	 * until that header has been built.
	 */
	TextView qa_title,user_nick,qa_time,qa_content,qa_clicknum,qa_answercount,qa_additional,btn_additional;
	RoundImageView user_thumb;
	LinearLayout layout_additional;
	
	/**
	 * Same list instance the adapter reads; questionhandler only appends to it, so savehandler
	 * must clear it before a reload or every answer would appear twice.
	 */
	List<Map<String, Object>> answerdatas=new ArrayList<Map<String,Object>>();
	private String questionuserid="0";
	/**
	 * Both parsed from the detail response; use==1 together with qa_status decides whether the
	 * append button and the per-answer accept buttons are offered, and accepthandler sets
	 * qa_status to 99 to withdraw them.
	 */
	private byte qa_status=0;
	private Byte use=0;
	private PopupWindow questionpopup;
	/**
	 * Root of the activity layout, inflated in onCreate before initialize runs; it is the anchor
	 * view passed to showAtLocation when the popup opens.
	 */
	private View questionview;
	
	
	@Override
	public void initialize() {
		super.initialize();
		
		// Shown at once so the screen stays covered until questionhandler handles the first detail
		// response.
		if(progressDialog == null){
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			if(extras.getString("questionid") != null && !extras.getString("questionid").equals("")){
				questionid = extras.getString("questionid");
			}
		}
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.question_view_title);
		
		
		// The popup is built once here and reused for every append; its EditText and buttons come
		// from popup_additional.
		View popupquestionview = getLayoutInflater().inflate(R.layout.popup_additional, null);
		//加载popupwindow
		questionpopup = new PopupWindow(this);
		layout_question = (LinearLayout) popupquestionview.findViewById(R.id.layout_questionpopup);
		questionpopup.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        questionpopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A non-null background lets the PopupWindow react to outside touches, and focusable lets
        // edit_additional inside it take keyboard input.
        questionpopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        questionpopup.setFocusable(true);
        questionpopup.setOutsideTouchable(true);
        questionpopup.setContentView(popupquestionview);
        questionpopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        ImageView btn_questioncancel=(ImageView) popupquestionview.findViewById(R.id.btn_cancel);
        btn_questioncancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the slide-in animation that btn_additional starts, so the next opening
				// plays it again from the start.
				questionpopup.dismiss();
				layout_question.clearAnimation();
			}
		});
        edit_additional=(EditText) popupquestionview.findViewById(R.id.edit_additional);
        Button btn_additional_submit=(Button) popupquestionview.findViewById(R.id.btn_additional_submit);
        btn_additional_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reuses the shared dialog, or builds a new one when a handler has already
				// dismissed it and set the field to null.
				if(progressDialog == null){
					progressDialog = Utils.createLoadingDialog(QuestionViewActivity.this);
					progressDialog.show();
				}else{
					progressDialog.show();
				}
				// Trimmed text; when it is empty no request is sent and the dialog is handed to
				// Utils.showMessage with the message instead.
				input_additional = edit_additional.getText().toString().trim();
				if(Utils.isEmpty(input_additional)){
					Utils.showMessage(QuestionViewActivity.this, progressDialog, "追加内容不能为空");
				}else{
					// The POST runs off the main thread; if it throws, message.obj stays null and
					// additionalhandler falls back to its default error text.
					new Thread(){
						@Override
						public void run() {
							Message message = new Message();
							try {
								Map<String, String> queryDic = Utils.getBaseParams(userentity);
								queryDic.put("questionid", questionid); 
								queryDic.put("content", input_additional);
								JSONObject saveInfo = HttpUtils.post("https://app.qaservice.example/index.php?c=question&a=additional", queryDic);
								message.obj = saveInfo;
							} catch (Exception e) {
								e.printStackTrace();
							}
							additionalhandler.sendMessage(message);
						}
					}.start();
				}
			}
		});
		edit_content = (EditText) findViewById(R.id.edit_content);
		// Keeps the answer box from taking focus and opening the keyboard when the screen first
		// appears.
		edit_content.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
		btn_save = (Button) findViewById(R.id.send_msg_btn);
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(progressDialog == null){
					progressDialog = Utils.createLoadingDialog(QuestionViewActivity.this);
					progressDialog.show();
				}else{
					progressDialog.show();
				}
				
				input_content = edit_content.getText().toString().trim();	//去掉前后空格,为空则不能发送
				if(Utils.isEmpty(input_content)){
					Utils.showMessage(QuestionViewActivity.this, progressDialog, "内容不能为空");
				}else{
					// Same pattern as the append request, but the result goes to savehandler,
					// which triggers a full reload on success.
					new Thread(){
						@Override
						public void run() {
							Message message = new Message();
							try {
								Map<String, String> queryDic = Utils.getBaseParams(userentity);
								queryDic.put("questionid", questionid); 
								queryDic.put("content", input_content);
								JSONObject saveInfo = HttpUtils.post("https://app.qaservice.example/index.php?c=question&a=addanswer", queryDic);
								message.obj = saveInfo;
							} catch (Exception e) {
								e.printStackTrace();
							}
							savehandler.sendMessage(message);
						}
					}.start();
				}
				
			}
		});
		//ListView内容
		listView = (ListView) findViewById(R.id.list_answer);
		
		// Building the header assigns the activity's header fields, so it must happen before the
		// detail thread below can reach questionhandler; it is also added before any setAdapter
		// call, which older ListView versions require.
		QuestionHeadView view = new QuestionHeadView(QuestionViewActivity.this);
		listView.addHeaderView(view);
		
		adapter = new AnswerAdapter(QuestionViewActivity.this);
		
		// First load of the question and its answers; questionhandler fills the header and also
		// installs the adapter.
		new Thread(){
			@Override
			public void run() {
				Message message = new Message();
				message.obj = getQestionInfo();
				questionhandler.sendMessage(message);
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler additionalhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// These defaults mean a null response, or one missing type or message, takes the error
			// path with a generic text.
			String msgType = "error";
			String msgData = "追加失败";
			try {
				JSONObject saveData = (JSONObject)msg.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(msgType.equals("error")){
				Utils.showMessage(QuestionViewActivity.this, progressDialog, msgData);
			}else{
				// On success the header shows the appended text without a reload, and
				// btn_additional is hidden so the same append cannot be sent again from this
				// screen.
				edit_additional.clearFocus();
				edit_additional.setText("");
				qa_additional.setText(input_additional);
				layout_additional.setVisibility(View.VISIBLE);
				questionpopup.dismiss();
				layout_question.clearAnimation();
				btn_additional.setVisibility(View.GONE);
				/**
				 * 处理进度栏
				 */
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	};
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String msgType = "error";
			String msgData = "发布失败！";
			try {
				JSONObject saveData = (JSONObject)msg.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(msgType.equals("error")){
				Utils.showMessage(QuestionViewActivity.this, progressDialog, msgData);
			}else{
				// The list is emptied before the reload because questionhandler appends to
				// answerdatas; notifying now keeps the ListView from drawing old rows meanwhile.
				// The dialog stays up until questionhandler closes it.
				answerdatas.clear();
				adapter.setData(answerdatas);
				adapter.notifyDataSetChanged();
				edit_content.clearFocus();
				edit_content.setText("");
				new Thread(){
					@Override
					public void run() {
						Message message = new Message();
						message.obj = getQestionInfo();
						questionhandler.sendMessage(message);
					}
				}.start();
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler questionhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				// A null msg.obj from a failed request, or a missing key, throws here and is
				// caught below, leaving the views as they were but still closing the dialog.
				JSONObject questionData = (JSONObject)msg.obj;
				JSONObject questionInfo = questionData.getJSONObject("info");
				JSONArray answerlist = questionData.getJSONArray("answerlist");
				String member_thumb = questionInfo.get("user_thumb").toString();
				questionuserid = questionInfo.getString("memberid");
				final int shop = questionInfo.getInt("shop");
				// The tag records which URL this view expects, so AsyncImageTask applies its
				// result only while the tag still matches; the default image shows until then, or
				// for good when the URL is empty.
				user_thumb.setTag(member_thumb);
				user_thumb.setImageResource(R.drawable.member_defaultthumb);
				if(!Utils.isEmpty(member_thumb)){
					AsyncImageTask task = new AsyncImageTask(user_thumb, member_thumb);
					task.execute(member_thumb);
				}
				LogUtils.d("qaview", "memberid:"+questionuserid+",shopid:"+shop);
				// Tapping the asker's avatar opens MemberViewActivity with memberid only when the
				// question's shop value is 1; otherwise the tap just logs.
				user_thumb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtils.d("qaview", "user_thumb click :"+shop);
						if(shop==1){
							Intent intent = new Intent();
					    	Bundle bundle = new Bundle();
					    	bundle.putString("memberid", questionuserid);
					    	intent.putExtras(bundle);
					    	intent.setClass(QuestionViewActivity.this, MemberViewActivity.class);
							startActivity(intent);

						}
					}
				});
				
				qa_title.setText(questionInfo.get("title").toString());
				user_nick.setText(questionInfo.get("user_nick").toString());
				qa_time.setText(questionInfo.get("addtime").toString());
				qa_content.setText(questionInfo.get("content").toString());
				qa_clicknum.setText(questionInfo.get("clicknum").toString());
				qa_answercount.setText(questionInfo.get("answercount").toString());
				// Read as strings and parsed, so a non-numeric value or one outside -128..127
				// throws and skips everything below, including the answer list.
				qa_status = Byte.parseByte(questionInfo.get("status").toString());
				use=Byte.parseByte(questionInfo.get("use").toString());
				String additional = questionInfo.get("additional").toString();
				// Existing append text takes precedence: the append button is offered only when
				// the question has none yet.
				if(!Utils.isEmpty(additional)){
					qa_additional.setText(additional);
					layout_additional.setVisibility(View.VISIBLE);
				}else if(use==1&&qa_status==90){
					//登录用户的提问，可以追加内容
					btn_additional.setVisibility(View.VISIBLE);
					btn_additional.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							layout_question.startAnimation(AnimationUtils.loadAnimation(QuestionViewActivity.this,R.anim.activity_translate_in));
							questionpopup.showAtLocation(questionview, Gravity.CENTER, 0, 0);
						}
					});
				}
				// isNull(0) is true for an empty array, so no rows are added then; each answer
				// object is copied key by key into a map because the adapter reads rows by field
				// name.
				if(!answerlist.isNull(0)){
					for (int i = 0; i < answerlist.length(); i++) {  
						Map<String, Object> answerdata = new HashMap<String, Object>();
					   JSONObject answerObject = answerlist.getJSONObject(i);
					   Iterator<String> iterator =  answerObject.keys();
						while(iterator.hasNext()){
							String key = iterator.next();
							Object value = answerObject.get(key);
							answerdata.put(key, value);
						}
						answerdatas.add(answerdata);
					}	
				}
				LogUtils.d("qaview", "answer count:"+answerdatas.size());
				adapter.setData(answerdatas);
				// setAdapter runs on every load, including the reload after posting an answer, and
				// always receives the same answerdatas list.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even after a parse failure, and nulls the field so the next submit creates a
			// fresh dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated root is kept because the popup needs it as an anchor; it must be set before
		// initialize.
		questionview = getLayoutInflater().inflate(R.layout.activity_question_view, null);
		setContentView(questionview);
		initialize();
		/** 统计activity打开**/
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "QuestionViewActivity");
					queryDic.put("querystring", "questionid="+questionid);
					HttpUtils.post("https://app.qaservice.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		/** 统计activity打开**/
	 }
	
	/**
	 * Blocking POST for the question detail, run from worker threads here; returns null when the
	 * request throws, which questionhandler treats as a failure.
	 */
	public JSONObject getQestionInfo(){
       	JSONObject questionInfo = null;
        try {
        	Map<String, String> queryDic = Utils.getBaseParams(userentity);
        	queryDic.put("questionid", questionid);
        	questionInfo = HttpUtils.post("https://app.qaservice.example/index.php?c=question&a=detail", queryDic);
        } catch (Exception e) {
           e.printStackTrace();
        } 
        return questionInfo;   
	}
	
	/**AnswerAdapter**/
	public class AnswerAdapter extends BaseAdapter{
		private List<Map<String, Object>> answerlist;
		private Context ctx;
		LayoutInflater inflater;
		
		/**
		 * Keeps the reference, not a copy; the activity passes answerdatas, so later changes to
		 * that list appear after notifyDataSetChanged.
		 */
		public void setData(List<Map<String, Object>> data) {  
			answerlist = data;  
		} 
		
		@SuppressLint("NewApi")
		public AnswerAdapter(Context ctx){
			this.ctx = ctx;//传入的应用程序上下文
			inflater = LayoutInflater.from(this.ctx);
		}
		
		@Override
		public int getCount() {
			// Zero until setData has been called, so the ListView shows only the header before the
			// first load.
			return answerlist==null?0:answerlist.size();
		}
		public Object getItem(int position) {
			return answerlist.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {  
            final ViewHolder holder; 
            // Inflates and looks up the row views once; recycled rows reuse the ViewHolder stored
            // in their tag.
            if (convertView == null) {
            	holder = new ViewHolder();
            	convertView = inflater.inflate(R.layout.list_answer, null);
				holder.answeruser_thumb = (RoundImageView)convertView.findViewById(R.id.answeruser_thumb);
				holder.answer_content = (TextView)convertView.findViewById(R.id.answer_content);
				holder.qa_clicknum = (TextView)convertView.findViewById(R.id.qa_clicknum);
				holder.qa_answercount = (TextView)convertView.findViewById(R.id.qa_answercount);
				holder.btn_answer_good = (ImageView) convertView.findViewById(R.id.btn_answer_good);
				holder.btn_accept = (Button) convertView.findViewById(R.id.btn_accept);
				convertView.setTag(holder);  
            } else  {  
            	holder = (ViewHolder)convertView.getTag();  
            }
            // Every row map must hold user_thumb, memberid, shop, content, goodnum, badnum, id and
            // accept; a missing key throws NullPointerException on toString.
            String member_thumb = answerlist.get(position).get("user_thumb").toString();
            final String qamemberid = answerlist.get(position).get("memberid").toString();
            final String qashop = answerlist.get(position).get("shop").toString();
            holder.answeruser_thumb.setTag(member_thumb);
            holder.answeruser_thumb.setImageResource(R.drawable.member_defaultthumb);
            if(!Utils.isEmpty(member_thumb)){
				AsyncImageTask task = new AsyncImageTask(holder.answeruser_thumb, member_thumb);
				task.execute(member_thumb);
			}
            holder.answeruser_thumb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtils.d("qaview", "answeruser_thumb click :"+qashop);
					// Compared as the string "1" because row values keep the type they had in the
					// JSON, unlike the header, which uses getInt.
					if(qashop.equals("1")){
						Intent intent = new Intent();
				    	Bundle bundle = new Bundle();
				    	bundle.putString("memberid", qamemberid);
				    	intent.putExtras(bundle);
				    	intent.setClass(QuestionViewActivity.this, MemberViewActivity.class);
						startActivity(intent);
					}
				}
			});
			
            
			holder.answer_content.setText(answerlist.get(position).get("content").toString());
			holder.qa_clicknum.setText(answerlist.get(position).get("goodnum").toString());
			holder.qa_answercount.setText(answerlist.get(position).get("badnum").toString());
			// The icon switches to the selected drawable before the request is sent; digghandler
			// only shows the server's message afterward.
			holder.btn_answer_good.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.btn_answer_good.setImageDrawable(getResources().getDrawable(R.drawable.icon_question_good_selected));
					new Thread(){
						@Override
						public void run() {
							Message message = new Message();
							message.obj = digg_good(answerlist.get(position).get("id").toString());
							digghandler.sendMessage(message);
						}
					}.start();
				}
			});
			byte answeraccept=Byte.parseByte(answerlist.get(position).get("accept").toString());
			// Hidden first because a recycled row may still show the button from another answer;
			// it is then shown either as a plain accepted label or as a clickable accept action.
			holder.btn_accept.setVisibility(View.GONE);
			if(answeraccept==1){
				holder.btn_accept.setText(R.string.member_question_accept);
				// Drops any listener a recycled row still carries from an unaccepted answer, so
				// the accepted label does nothing when tapped.
				holder.btn_accept.setOnClickListener(null);
				holder.btn_accept.setVisibility(View.VISIBLE);
			}else if(use==1&&qa_status!=99){
				holder.btn_accept.setText(R.string.member_question_btn_accept);
				holder.btn_accept.setVisibility(View.VISIBLE);
				holder.btn_accept.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						holder.btn_accept.setText(R.string.member_question_accept);
						// Disabled right away so a second tap cannot send another accept request
						// while the first is running.
						holder.btn_accept.setClickable(false);
						new Thread(){
							@Override
							public void run() {
								Message message = new Message();
								// Marking the row map as accepted means the next bind, such as the
								// refresh after accepthandler, draws this row as accepted even
								// before the response arrives.
								answerlist.get(position).put("accept", "1");
								message.obj = accept(answerlist.get(position).get("id").toString());
								accepthandler.sendMessage(message);
							}
						}.start();
					}
				});
			}
            return convertView;  
		}
	}
    /**
     * Static holder that caches a row's child views so getView avoids repeated findViewById calls.
     */
    static class ViewHolder {  
    	RoundImageView answeruser_thumb;
    	TextView answer_content,qa_clicknum,qa_answercount;
    	ImageView btn_answer_good;
    	Button btn_accept;
    }
    /**
	 * 异步加载图片
	 * @param iv_header
	 * @param imageUrl
	 */
    private final class AsyncImageTask extends AsyncTask<String, Integer, Uri>{
		private String imageUrl;
		private ImageView iv_header;
		
		public AsyncImageTask(ImageView iv_header, String imageUrl){
			super();
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri imageURI = null;
			try {
				// appfilecache comes from BaseActivity; any exception leaves the Uri null, which
				// onPostExecute ignores.
				imageURI = HttpUtils.getImageURI(params[0], appfilecache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageURI;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			// Drops the result when the view's tag now names another URL, because a recycled row
			// has been rebound meanwhile; a null Uri keeps the default image.
			if((iv_header!=null) && (result!=null) && (iv_header.getTag()!=null) && (iv_header.getTag().equals(imageUrl))){
				iv_header.setImageURI(result);
			}
		}
		
	}
	/* 采纳答案 */
	public JSONObject accept(String answerid) {
		// Blocking POST run from a worker thread; returns null if it throws, and accepthandler
		// then shows its default failure text.
		JSONObject acceptInfo = null;
		try {
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			queryDic.put("answerid", answerid); 
			acceptInfo = HttpUtils.post("https://app.qaservice.example/index.php?c=question&a=accept", queryDic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return acceptInfo;
	}
	/**点赞**/
	public JSONObject digg_good(String answerid) {
		// Sends the answer id with the device id and push id; returns null on failure, like
		// accept.
		JSONObject diggInfo = null;
		try {
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			queryDic.put("answerid", answerid); 
			queryDic.put("dirverid", userentity.getDeviceId());
			queryDic.put("jpushid", Utils.getJPushId(this));
			diggInfo = HttpUtils.post("https://app.qaservice.example/index.php?c=question&a=good", queryDic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return diggInfo;
	}
	/**点赞handler**/
	@SuppressLint("HandlerLeak")
	Handler digghandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only message is read and type is ignored, so success and failure both end in a plain
			// toast.
			String	msginfo="操作失败";
			try {
				JSONObject saveData = (JSONObject)msg.obj;
				msginfo = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(QuestionViewActivity.this, msginfo, Toast.LENGTH_SHORT).show();
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler accepthandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String	msgtype="error",msginfo="操作失败";
			try {
				JSONObject acceptData = (JSONObject)msg.obj;
				msgtype = acceptData.getString("type");
				msginfo=acceptData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(QuestionViewActivity.this, msginfo, Toast.LENGTH_SHORT).show();
			// After a successful accept, status 99 hides the append button and, through
			// notifyDataSetChanged, removes the accept button from every unaccepted row.
			if(msgtype.equals("success")){
				qa_status=99;
				btn_additional.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Inflates the header layout into itself and writes the found views into the activity's
	 * fields; findViewById here is RelativeLayout's own, so it searches only the header, not the
	 * activity layout.
	 */
	private class QuestionHeadView extends RelativeLayout{
		
		private Context mContext;
		public QuestionHeadView(Context context) {
			super(context);
			
			mContext = context;
			
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.header_questionview, this);
			
			user_thumb = (RoundImageView) findViewById(R.id.user_thumb);
			user_nick = (TextView) findViewById(R.id.user_nick);
			qa_title = (TextView) findViewById(R.id.qa_title);
			
			qa_time = (TextView) findViewById(R.id.qa_time);
			qa_content = (TextView) findViewById(R.id.qa_content);
			qa_clicknum = (TextView) findViewById(R.id.qa_clicknum);
			qa_answercount = (TextView) findViewById(R.id.qa_answercount);
			qa_additional=(TextView) findViewById(R.id.qa_additional);
			layout_additional=(LinearLayout)findViewById(R.id.layout_additional);
			btn_additional=(TextView) findViewById(R.id.btn_additional);
		}
	}
}
