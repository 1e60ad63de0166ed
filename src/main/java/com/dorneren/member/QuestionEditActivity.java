/*
 * Shows one question of the signed-in member with its answers, and lets the member add follow-up
 * text to the question and accept one answer. initialize reads the question id, builds the list
 * header and adapter, then fetches the detail on a worker thread; questionhandler fills the header
 * and the answer list on the main thread. The send button posts the follow-up text through
 * savehandler, and each row's accept button posts through accepthandler. The handlers, the adapter
 * and the row listeners share qa_status, answerdatas and progressDialog, and the header fields
 * stay null until QuestionHeadView is built in initialize.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class QuestionEditActivity extends BaseActivity{

	private TextView head_title;
	TextView qa_title;
	TextView qa_time;
	TextView qa_content;
	TextView qa_clicknum;
	TextView qa_answercount;
	TextView btn_additional;
	TextView qa_additional;
	LinearLayout layout_additional;
	LinearLayout layout_sendmsg;
	private EditText edit_content;
	private Button btn_save;
	private String input_content;
	private ListView listView;
	private AnswerAdapter adapter;
	private Dialog progressDialog; 
	/**
	 * Stays "0" unless the launching intent carries a non-empty "questionid" extra, and is then
	 * sent to every request as it stands.
	 */
	private String questionid="0";
	/**
	 * Parsed from the detail response. Only 90 lets the add button open the send area. 99, set by
	 * the detail or by a successful accept, makes rows show only the accepted answer's label.
	 */
	byte qa_status=0;
	/**
	 * The adapter holds this same list after setData, so the accept thread's change to an answer
	 * map shows on the next redraw.
	 */
	List<Map<String,Object>> answerdatas=new ArrayList<Map<String,Object>>();
	
	@SuppressLint("HandlerLeak")
	Handler savehandler=new Handler(){
		// msg.obj is null when the post threw, so getString fails and the preset error text is
		// shown.
		public void handleMessage(Message msg){
			String msgType="error";
			String msgData="追加失败";
			try{
				JSONObject objdata=(JSONObject)msg.obj;
				msgType=objdata.getString("type");
				msgData=objdata.getString("message");
			}catch(Exception exp){
				exp.printStackTrace();
			}
			if(msgType.equals("error")){
				Utils.showMessage(QuestionEditActivity.this, progressDialog, msgData);
				// The send area was hidden when the post started, and showing it again lets the
				// member retry.
				layout_sendmsg.setVisibility(View.VISIBLE);
			}else{
				edit_content.clearFocus();
				edit_content.setText("");
				// Shows the trimmed text captured at click time instead of fetching the detail
				// again.
				qa_additional.setText(input_content);
				layout_additional.setVisibility(View.VISIBLE);
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog=null;
				}
			}
		}
		
	};
	
	@SuppressLint("HandlerLeak")
	Handler questionhandler = new Handler() {
		// A missing key or null response throws and skips the rest of the filling, but the dialog
		// below is still dismissed.
		public void handleMessage(Message msg) {
			try{
				JSONObject objdata=(JSONObject)msg.obj;
				JSONObject jsoninfo=objdata.getJSONObject("info");
				JSONArray jsonarray=objdata.getJSONArray("answerlist");
				qa_title.setText(jsoninfo.get("title").toString());
				qa_time.setText(jsoninfo.get("addtime").toString());
				qa_content.setText(jsoninfo.get("content").toString());
				qa_clicknum.setText(jsoninfo.get("clicknum").toString());
				qa_answercount.setText(jsoninfo.get("answercount").toString());
				// Byte.parseByte throws for a value outside -128..127, which aborts the filling at
				// this point.
				qa_status=Byte.parseByte(jsoninfo.get("status").toString());
				String additional=jsoninfo.get("additional").toString();
				if(Utils.isEmpty(additional)==false){
					qa_additional.setText(additional);
					layout_additional.setVisibility(View.VISIBLE);
				}

				// The add button gets its listener only here, so taps before the detail arrives do
				// nothing.
				btn_additional.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(qa_status!=(byte)90){
							Toast.makeText(QuestionEditActivity.this, "无法追加问题", Toast.LENGTH_SHORT).show();
						}else{
							layout_sendmsg.setVisibility(View.VISIBLE);
						}
					}
				});
			
				// isNull(0) is true for an empty array, so an empty answer list skips the loop but
				// the adapter is still attached.
				if(jsonarray.isNull(0)==false){
					for(int i=0;i<jsonarray.length();i=i+1){
						Map<String,Object> map=new HashMap<String,Object>();
						JSONObject jsonobj=jsonarray.getJSONObject(i);
						// Copies every key so rows can read user_thumb, memberid, shop, accept,
						// content, goodnum and id.
						for(Iterator<?> it=jsonobj.keys();it.hasNext();){
							String key=it.next().toString();
							Object val=jsonobj.get(key);
							map.put(key, val);
						}
						answerdatas.add(map);
					}
				}
				LogUtils.d("qaview","answer count:"+answerdatas.size());
				adapter.setData(answerdatas);
				// Attached here, after initialize has already added the header view, so the header
				// shows even with no answers.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}catch(Exception exp){
				exp.printStackTrace();
			}
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog=null;	
			}
		}
	};	

	@SuppressLint("HandlerLeak")
	Handler accepthandler = new Handler() {
		// On success qa_status becomes 99, and the redraw then leaves the button only on rows
		// whose map has accept "1".
		public void handleMessage(Message msg) {
			String msgtype="error";
			String msginfo="操作失败";
			try{
				JSONObject objdata=(JSONObject)msg.obj;
				msgtype=objdata.getString("type");
				msginfo=objdata.getString("message");
			}catch(Exception exp){
				exp.printStackTrace();
			}
			if(msgtype.equals("success")){
				qa_status =(byte)99;
			}
			Toast.makeText(QuestionEditActivity.this, msginfo, Toast.LENGTH_SHORT).show();
			adapter.notifyDataSetChanged();
		}
	};	
	
	@Override
	public void initialize(){
		super.initialize();
		checklogin();
		if(progressDialog==null){
			progressDialog=Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
		
		Bundle bundle = getIntent().getExtras();
		// A missing, null or empty extra keeps the default id "0".
		if(bundle!=null && bundle.getString("questionid")!=null && bundle.getString("questionid").equals("")==false){
			this.questionid =bundle.getString("questionid");
		}
		head_title = (TextView)this.findViewById(R.id.head_title);
		head_title.setText(R.string.question_view_title);
		
		layout_sendmsg = (LinearLayout) this.findViewById(R.id.layout_sendmsg);
		edit_content = (EditText) this.findViewById(R.id.edit_content);
		btn_save = (Button) this.findViewById(R.id.send_msg_btn);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(progressDialog==null){
					progressDialog=Utils.createLoadingDialog(QuestionEditActivity.this);
					progressDialog.show();
				}else{
					progressDialog.show();
				}
				// The text is trimmed, so input of only spaces counts as empty and is never sent.
				input_content=edit_content.getText().toString().trim();
				if(Utils.isEmpty(input_content)){
					Utils.showMessage(QuestionEditActivity.this,progressDialog,"追加内容不能为空");
				}else{
					// Keeps the network call off the main thread, and the result comes back
					// through savehandler.
					Thread thread=new Thread(){
						public void run(){
							Message msg=new Message();
							try{
								Map<String,String> queryDic=Utils.getBaseParams(userentity);
								queryDic.put("questionid", questionid);
								queryDic.put("content", input_content);
								JSONObject jsondata=HttpUtils.post("https://api.appserver.example/index.php?c=question&a=additional", queryDic);
								msg.obj=jsondata;
							}catch(Exception exp){
								exp.printStackTrace();
							}
							// Sent even after a failure, with obj left null, so savehandler always
							// runs and handles the dialog.
							savehandler.sendMessage(msg);
						}
					};
					thread.start();
					// Hidden at once so the text can't be sent twice while the post runs.
					layout_sendmsg.setVisibility(View.GONE);
				}
			}
		});
		listView = (ListView) this.findViewById(R.id.list_answer);
		// Added before any setAdapter call, because the header has to be in place first.
		listView.addHeaderView(new QuestionHeadView(this));
		adapter = new AnswerAdapter(this);
		
		Thread thread=new Thread(){
			public void run(){
				Message msg=new Message();
				// Blocks this worker thread, and a null result leads questionhandler to skip the
				// filling.
				msg.obj=getQestionInfo();
				questionhandler.sendMessage(msg);
			}
		};
		thread.start();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
   	   super.onCreate(savedInstanceState); 

       setContentView(R.layout.activity_member_questionview); 
       this.initialize();
       
       Thread thread=new Thread(){
			public void run(){
				try{
					Map<String,String> queryDic=Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "QuestionEditActivity");
					queryDic.put("querystring","questionid="+questionid);
					HttpUtils.post("https://api.appserver.example/index.php?c=stat&a=page", queryDic);
				}catch(Exception exp){
					exp.printStackTrace();
				}
			}
		};
		thread.start();
    }
    
    /**
     * Blocking call that must run off the main thread, and it returns null when any exception
     * occurs.
     */
    public JSONObject getQestionInfo(){
    	JSONObject jsondata=null;
    	try{
    		Map<String,String> queryDic=Utils.getBaseParams(userentity);
			queryDic.put("questionid", questionid);
    		jsondata=HttpUtils.post("https://api.appserver.example/index.php?c=question&a=detail", queryDic);
    	}catch(Exception exp){
    		exp.printStackTrace();
    	}
    	return jsondata;
    }

    /**
     * Same pattern as getQestionInfo, keyed by the answer id, and it returns null on failure.
     */
    public JSONObject accept(String answerid){
    	JSONObject jsondata=null;
    	try{
    		Map<String,String> queryDic=Utils.getBaseParams(userentity);
			queryDic.put("answerid", answerid);
    		jsondata=HttpUtils.post("https://api.appserver.example/index.php?c=question&a=accept", queryDic);
    	}catch(Exception exp){
    		exp.printStackTrace();
    	}
    	return jsondata;
    }

	/**
	 * Inflates the header layout into itself and stores its child views in the activity's fields,
	 * which questionhandler and savehandler then update.
	 */
	private class QuestionHeadView extends RelativeLayout{
		private Context mContext;
		public QuestionHeadView(Context context){
			super(context);
			this.mContext=context;
			inflate(context,R.layout.header_questionedit,this);
	
			btn_additional = (TextView) findViewById(R.id.btn_additional);
			qa_title = (TextView) findViewById(R.id.qa_title);
			qa_time = (TextView) findViewById(R.id.qa_time);
			qa_content = (TextView) findViewById(R.id.qa_content);
			qa_clicknum = (TextView) findViewById(R.id.qa_clicknum);
			qa_answercount = (TextView) findViewById(R.id.qa_answercount);
			qa_additional = (TextView) findViewById(R.id.qa_additional);
			layout_additional =(LinearLayout)findViewById(R.id.layout_additional);
		}
	}

	/**
	 * Keeps a reference to the caller's list rather than a copy.
	 */
	public class AnswerAdapter extends BaseAdapter{
		private Context  ctx;
		LayoutInflater inflater;
		private List<Map<String,Object>> answerlist;
		
		public void setData(List<Map<String,Object>> data){
			this.answerlist=data;
		}
		
		public AnswerAdapter(Context c) {
			ctx = c;
			inflater = LayoutInflater.from(ctx);   
		}  
		
		public int getCount() {
			// Reports zero rows until setData has been called.
			return answerlist==null?0:answerlist.size();
		}  
		
		public Object getItem(int position) {
			return answerlist.get(position);
		} 
		
		public long getItemId(int position) {
			return position;
		}  
		
		/**
		 * Reuses recycled rows through a ViewHolder kept in the view tag, and rebinds every field
		 * and listener on each call.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) { 
			 ViewHolder vhHolder; 
		     if(convertView == null){ 
		    	 vhHolder = new ViewHolder(); 
		    	 convertView = inflater.inflate(R.layout.list_answer, null); 
		    	 vhHolder.answeruser_thumb=(RoundImageView)convertView.findViewById(R.id.answeruser_thumb);
		    	 vhHolder.answer_content=(TextView)convertView.findViewById(R.id.answer_content);
		    	 vhHolder.qa_clicknum=(TextView)convertView.findViewById(R.id.qa_clicknum);
		    	 vhHolder.btn_answer_good=(ImageView)convertView.findViewById(R.id.btn_answer_good);
		    	 vhHolder.btn_accept=(Button)convertView.findViewById(R.id.btn_accept);
		    	 convertView.setTag(vhHolder); 
		     }else{ 
		    	 vhHolder = (ViewHolder)convertView.getTag(); 
		     }
		     
		     final ViewHolder holder=vhHolder;
		     // A missing key makes toString throw, so every answer map needs all the keys read
		     // here.
		     final String member_thumb=answerlist.get(position).get("user_thumb").toString();
		     final String qamemberid=answerlist.get(position).get("memberid").toString();
		     final String qashop=answerlist.get(position).get("shop").toString();
		     final byte answeraccept=Byte.parseByte(answerlist.get(position).get("accept").toString());
		     
		     // The URL tag lets AsyncImageTask tell whether this row has since been rebound to
		     // another answer. The default image is set first so a recycled row never shows the
		     // previous picture.
		     vhHolder.answeruser_thumb.setTag(member_thumb);
		     vhHolder.answeruser_thumb.setImageResource(R.drawable.member_defaultthumb);  
	         if (Utils.isEmpty(member_thumb)==false) {  
	        	 AsyncImageTask task = new AsyncImageTask(vhHolder.answeruser_thumb,member_thumb); 
	             task.execute(member_thumb);  
	         }  
	         vhHolder.answeruser_thumb.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					LogUtils.d("qaview","answeruser_thumb click :"+qashop);
					// Only answers whose shop value is "1" open MemberViewActivity, passing the
					// answerer's memberid.
					if(qashop.equals("1")){
						Intent intent=new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("memberid", qamemberid);
						intent.putExtras(bundle);
						intent.setClass(QuestionEditActivity.this, MemberViewActivity.class);
						QuestionEditActivity.this.startActivity(intent);
					}
				}
	         });
	         
	         vhHolder.answer_content.setText(answerlist.get(position).get("content").toString());
	         vhHolder.qa_clicknum.setText(answerlist.get(position).get("goodnum").toString());
	         
	         // Once an answer is accepted, only the row with accept 1 keeps a visible label, and
	         // it gets no new listener.
	         if(qa_status ==(byte)99){
	        	 if(answeraccept==(byte)1){
	        		 vhHolder.btn_accept.setText(R.string.member_question_accept);
	        		 vhHolder.btn_accept.setVisibility(View.VISIBLE);
	        	 }else{
	        		 vhHolder.btn_accept.setVisibility(View.GONE);
	        	 }
	         }else{
	        	 vhHolder.btn_accept.setText(R.string.member_question_btn_accept);
        		 vhHolder.btn_accept.setVisibility(View.VISIBLE);
        		 // The listener is set again on every bind, so a recycled row always acts on its
        		 // current position.
        		 vhHolder.btn_accept.setOnClickListener(new View.OnClickListener(){
     				@Override
     				public void onClick(View v) {
     					// Gives instant feedback and blocks repeat taps before the network call
     					// returns.
     					holder.btn_accept.setText(R.string.member_question_accept);
     					holder.btn_accept.setClickable(false);
     					Thread thread=new Thread(){
     						public void run(){
     							Message msg=new Message();
     							// The map is marked accepted before the server replies. After a
     							// successful accept the redraw then keeps this row's label.
     							answerlist.get(position).put("accept", "1");
     							msg.obj=accept(answerlist.get(position).get("id").toString());
     							accepthandler.sendMessage(msg);
     						}
     					};
     					thread.start();
     				}
     	         });
	         }

		     return convertView; 
		}  
	}
	
	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls.
	 */
	static class ViewHolder{
		RoundImageView answeruser_thumb;
		TextView answer_content;
		TextView qa_clicknum;
		ImageView btn_answer_good;
		Button btn_accept;
	}
	
	/**
	 * Loads an answerer's thumbnail through HttpUtils into appfilecache on a background thread.
	 */
	private final class AsyncImageTask extends AsyncTask<String,Integer,Uri>{  
	    private ImageView iv_header;
	    private String imageUrl;
	    
	    public AsyncImageTask(ImageView iv_header,String imageUrl){
	    	this.iv_header=iv_header;
	    	this.imageUrl=imageUrl;
	    }
	    
		@Override
		protected Uri doInBackground(String... params) {
			Uri uri=null;
			try{
				uri=HttpUtils.getImageURI(params[0],appfilecache);
			}catch(Exception exp){
				exp.printStackTrace();
			}
			return uri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
		    // Applies the image only if the view still carries this task's URL. A row recycled for
		    // another answer keeps its own picture.
		    if(iv_header!=null && result!=null && iv_header.getTag()!=null && iv_header.getTag().equals(imageUrl)){
		    	iv_header.setImageURI(result);
		    }
		}
	}
	
}
