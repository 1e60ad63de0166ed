/*
 * Lists the user's question rows, one map of server fields each, reusing row views through a
 * ViewHolder, and gives each row a delete button and an edit button. Delete asks for confirmation,
 * then removes the row locally and posts the delete on a worker thread. savehandler, running on
 * the adapter's own thread, shows the server's reply in a single reused Toast. Each button action
 * finishes by calling ItemDeleteReset on the shared static itemDelete.
 */
package com.dorneren.glide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.AppUserEntity;
import com.dorneren.app.R;
import com.dorneren.member.QuestionEditActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QuestionAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Kept by reference, so remove and update act on the caller's list. Each map must contain
	 * non-null title, addtime, content, clicknum, answercount and id, because getView calls
	 * toString on every one.
	 */
	private List<Map<String, Object>> listDatas;
	private Context itemcontext;
	private File filecache;
	private AppUserEntity userentity;
	private Toast mToast;
	
	public QuestionAdapter(Context context,File file_cache,AppUserEntity user_entity) {
		mInflater = LayoutInflater.from(context);
		itemcontext = context;
		filecache = file_cache;
		userentity = user_entity;
	}

	/**
	 * Only swaps the reference; call notifyDataSetChanged afterwards to redraw.
	 */
	public void setData(List<Map<String, Object>> data) {
		listDatas = data;
	}

	public int getCount() {
		return (listDatas == null) ? 0 : listDatas.size();
	}

	public Object getItem(int position) {
		return listDatas.get(position);
	}

	/**
	 * Positions double as ids, so ids shift once a row is removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The index must be in range and the row map mutable. The whole list is redrawn after the put.
	 */
	public void update(int index,String key, String val){
		listDatas.get(index).put(key, val);
		notifyDataSetChanged();
	}
	
	public void remove(int index){
		listDatas.remove(index);
		notifyDataSetChanged();
	}
	
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vhHolder;
        // The first bind for a view inflates the layout and caches its children in a ViewHolder
        // tag; later binds read that tag.
        if (convertView == null) {
            vhHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_glidequestion, null);
            vhHolder.qa_title = (TextView) convertView.findViewById(R.id.qa_title);
            vhHolder.qa_content = (TextView) convertView.findViewById(R.id.qa_content);
            vhHolder.qa_time = (TextView) convertView.findViewById(R.id.qa_time);
            vhHolder.qa_clicknum = (TextView) convertView.findViewById(R.id.qa_clicknum);
            vhHolder.qa_answercount = (TextView) convertView.findViewById(R.id.qa_answercount);
            vhHolder.btn_question_edit = (LinearLayout) convertView.findViewById(R.id.btn_question_edit);
            vhHolder.btn_question_del = (LinearLayout) convertView.findViewById(R.id.btn_question_del);
            convertView.setTag(vhHolder);
        } else {
            vhHolder = (ViewHolder) convertView.getTag();
        }
        vhHolder.qa_title.setText(listDatas.get(position).get("title").toString());
        vhHolder.qa_time.setText(listDatas.get(position).get("addtime").toString());
        vhHolder.qa_content.setText(listDatas.get(position).get("content").toString());
        vhHolder.qa_clicknum.setText(listDatas.get(position).get("clicknum").toString());
        vhHolder.qa_answercount.setText(listDatas.get(position).get("answercount").toString());

        // Captured fresh on each bind, so a recycled view's listeners always use the id of the row
        // it now shows.
        final String questionid = listDatas.get(position).get("id").toString();
        vhHolder.btn_question_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(itemcontext);
				builder.setIcon(R.drawable.logo);
				builder.setMessage(itemcontext.getResources().getString(R.string.member_question_tips_del));
				builder.setPositiveButton(itemcontext.getResources().getString(R.string.base_confirm),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Networking stays off the UI thread. If the post throws,
								// message.obj is null but the message is still sent, so the
								// handler reports failure.
								new Thread() {
									public void run() {
										Message message = new Message();
										try {
											Map<String, String> queryDic = Utils.getBaseParams(userentity);
											queryDic.put("questionid", questionid);
											JSONObject saveInfo = HttpUtils.post("https://app.service.example/index.php?c=question&a=del", queryDic);
											message.obj = saveInfo;
										} catch (Exception e) {
											e.printStackTrace();
										}
										savehandler.sendMessage(message);
									}
								}.start();
								// The row leaves the list as soon as the user confirms, before the
								// server replies. The index is the position captured at bind time.
								QuestionAdapter.this.remove(position);
							}
						});
				builder.setNegativeButton(itemcontext.getResources().getString(R.string.base_cancel),
						new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				});
				builder.create().show();
				// Called right after the dialog appears, whatever the user chooses afterwards.
				QuestionAdapter.ItemDeleteReset();
			}
		});
        
        vhHolder.btn_question_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putString("questionid",questionid);
				intent.putExtras(bundle);
				intent.setClass(itemcontext, QuestionEditActivity.class);
				itemcontext.startActivity(intent);
				QuestionAdapter.ItemDeleteReset();
			}
		});
        
        return convertView;
	}

	/**
	 * The no-argument Handler uses the looper of the thread that constructs the adapter, so that
	 * thread must have one, normally the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
        public void handleMessage(Message message) {  
        	String msgData = "删除失败！";
			try {
				// A null obj (the post failed) or a reply with no "message" key throws, which is
				// caught, and the default delete-failed text is shown instead.
				JSONObject jsonObj = (JSONObject) message.obj;
				msgData = jsonObj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			showInfo(msgData);
        }  
    };  
    
	/**
	 * A single Toast is reused, so repeated deletes replace the shown text rather than stacking
	 * toasts.
	 */
	public void showInfo(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(itemcontext,text,Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Static, so every instance of this adapter shares one slot. ItemDeleteReset runs after each
	 * delete or edit action.
	 */
	public static QuestionListItem itemDelete = null;
	public static void ItemDeleteReset() {
		if (itemDelete != null) {
			itemDelete.reSet();
		}
	}
	
	class ViewHolder {
		 TextView qa_title;
		 TextView qa_content;
		 TextView qa_time;
		 TextView qa_clicknum;
		 TextView qa_answercount;
		 LinearLayout btn_question_edit;
		 LinearLayout btn_question_del;
	}

}
