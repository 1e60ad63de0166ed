/*
 * Shows one published need and the lawyer replies to it. initialize() reads the need id from the
 * launching intent and fetches its detail on a worker thread. The JSON result goes through
 * needhandler to the main thread, which fills a header view and the list adapter. Header views,
 * the reply list and the loading dialog are activity fields shared by the header, handler and
 * adapter. onCreate must set the layout before initialize() looks up views, and it separately
 * posts a page-view record.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.MemberViewActivity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.message.MessageViewActivity;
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

public class NeedViewActivity extends BaseActivity {
	/**
	 * Keeps "0" unless the intent supplies a non-empty "needid" extra.
	 */
	private String needid = "0";
	private TextView head_title;
	private Dialog progressDialog;
	private ListView listView;
	private NeedAdapter adapter;
    /**
     * Written only by needhandler from the "status" field.
     */
    byte need_status = 0;
	RoundImageView user_thumb;
	/**
	 * Assigned by the NeedHeadView constructor, so they are set only after the header is built in
	 * initialize().
	 */
	TextView user_nick,need_title,need_time,need_content,need_lawyercount;

	/**
	 * needhandler appends each reply row here, and the adapter holds this same list reference
	 * after setData.
	 */
	List<Map<String, Object>> lawyerdatas = new ArrayList<Map<String, Object>>();
	
	@Override
	public void initialize() {
		super.initialize();
		this.checklogin();
		
		// Reuses an existing dialog instead of creating a second one; needhandler dismisses it and
		// clears the field.
		if (progressDialog == null) {
			progressDialog = Utils
					.createLoadingDialog(this);
			progressDialog.show();
		} else
			progressDialog.show();
		
		Bundle bundle = getIntent().getExtras();
		// A missing, null or empty extra leaves needid at "0", which is still sent to the server.
		if (bundle != null) {
			if (bundle.getString("needid") != null
					&& !bundle.getString("needid").equals(""))
				needid = bundle.getString("needid");
		}
		
		head_title = (TextView) this.findViewById(R.id.head_title);
		head_title.setText(R.string.member_mypublish_need_view_title);
		
		listView = (ListView) findViewById(R.id.list_needlawyer);
		// Building the header binds the shared header fields. It is added before any adapter is
		// set, which older ListView versions require.
		listView.addHeaderView(new NeedHeadView(this));
		adapter = new NeedAdapter(this);
		
		// The HTTP call cannot run on the main thread, so the result is posted to needhandler. A
		// failed request posts a null obj.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = getNeedInfo();
				needhandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_need_view);

		// Must follow setContentView because initialize() looks up views in that layout.
		initialize();
		
		// Page-view record such as querystring "needid=12" with device details. The response is
		// ignored and failures are only printed.
		new Thread() {
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer",userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "NeedViewActivity");
					queryDic.put("querystring", "needid=" + needid);
					HttpUtils.post("https://app.service.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Inflates the header layout into itself and assigns the activity's header view fields.
	 */
	private class NeedHeadView extends RelativeLayout {
		private Context mContext;

		public NeedHeadView(Context context) {
			super(context);
			mContext = context;

			inflate(context, R.layout.header_needview, this);

			user_thumb = (RoundImageView) findViewById(R.id.user_thumb);
			user_nick = (TextView) findViewById(R.id.user_nick);

			need_title = (TextView) findViewById(R.id.need_title);
			need_time = (TextView) findViewById(R.id.need_time);
			need_content = (TextView) findViewById(R.id.need_content);
			need_lawyercount = (TextView) findViewById(R.id.need_lawyercount);
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so messages are handled where
	 * views may be changed.
	 */
	@SuppressLint("HandlerLeak")
	Handler needhandler = new Handler() {

		public void handleMessage(Message msg) {
			JSONObject json_all = (JSONObject) msg.obj;

			try {
				JSONObject json_info = json_all.getJSONObject("info");
				JSONArray lawyerlist = json_all.getJSONArray("lawyerlist");
				
				String member_thumb = json_info.get("user_thumb").toString();
				// The tag lets AsyncImageTask check that this view still expects this URL when the
				// download finishes.
				user_thumb.setTag(member_thumb);
				user_thumb.setImageResource(R.drawable.member_defaultthumb);
				if (!Utils.isEmpty(member_thumb)) {
					AsyncImageTask iv_headerTask = new AsyncImageTask(user_thumb,member_thumb);
					iv_headerTask.execute(member_thumb);
				}
				
				need_title.setText(json_info.get("title").toString());
				user_nick.setText(json_info.get("user_nick").toString());
				need_time.setText(json_info.get("addtime").toString());
				need_content.setText(json_info.get("content").toString());
				need_lawyercount.setText(json_info.get("lawyercount").toString());
				// A non-numeric status, or one outside -128..127, throws here, so the reply rows
				// are not loaded.
				need_status = Byte.parseByte(json_info.get("status").toString());
				
				// isNull(0) is true for an empty array, so no rows are added, but the adapter is
				// still attached below with an empty list.
				if (lawyerlist.isNull(0) == false) {
					for (int i = 0; i < lawyerlist.length(); i++) {
						Map<String, Object> answerdata = new HashMap<String, Object>();

						JSONObject object = lawyerlist.getJSONObject(i);
						// Copies every key with its JSON-typed value. getView later converts the
						// values it uses with toString().
						Iterator iterator = object.keys();
						while (iterator.hasNext()) {
							String key = (String) iterator.next();
							Object value = object.get(key);
							answerdata.put(key, value);
						}
						lawyerdatas.add(answerdata);
					}
				}
				adapter.setData(lawyerdatas);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				// A null msg.obj or a missing key also ends here, leaving the header partly
				// filled.
				e.printStackTrace();
			}

			// Runs whether or not parsing succeeded, so the loading dialog never stays up.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	
	/**
	 * Called on the worker thread. Returns null if the request throws.
	 */
	public JSONObject getNeedInfo() {
		JSONObject json_all = null;
		try {
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			queryDic.put("needid", needid);

			json_all = HttpUtils.post(
					"https://app.service.example/index.php?c=need&a=detail",
					queryDic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json_all;
	}
	
	/**
	 * Fetches an image URL into appfilecache through HttpUtils and shows the resulting local Uri
	 * on the given view.
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView iv_header;
		private String imageUrl;

		public AsyncImageTask(ImageView iv_header, String imageUrl) {
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri imageURI = null;
			try {
				imageURI = HttpUtils.getImageURI(params[0], appfilecache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageURI;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);

			// A recycled row may have been rebound to another URL meanwhile. The tag comparison
			// drops such stale results.
			if (iv_header != null && result != null && iv_header.getTag() != null && iv_header.getTag().equals(imageUrl))
				iv_header.setImageURI(result);
		}
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		RoundImageView needuser_thumb;
		TextView needlaw_content,lawyer_price;
		Button btn_link;
	}

	/**
	 * 列表视图
	 */
	public class NeedAdapter extends BaseAdapter {
		LayoutInflater inflater;
		private Context ctx;
		private List<Map<String, Object>> lawyerlist;

		public void setData(List<Map<String, Object>> data) {
			// Stores the caller's list itself, so later changes to lawyerdatas show up after
			// notifyDataSetChanged.
			lawyerlist = data;
		}

		public NeedAdapter(Context ctx) {
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// Reports zero rows until setData has been called.
			return lawyerlist == null ? 0 : lawyerlist.size();
		}

		@Override
		public Object getItem(int position) {
			return lawyerlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vhHolder;
			// Inflates only when the ListView has no recycled row to reuse. A reused row supplies
			// its holder through its tag.
			if (convertView == null) {
				vhHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_needlawyer, null);

				vhHolder.needuser_thumb = (RoundImageView) convertView.findViewById(R.id.needuser_thumb);
				vhHolder.needlaw_content = (TextView) convertView.findViewById(R.id.needlaw_content);
				vhHolder.lawyer_price = (TextView) convertView.findViewById(R.id.lawyer_price);
				vhHolder.btn_link = (Button) convertView.findViewById(R.id.btn_link);
				
				convertView.setTag(vhHolder);
			} else
				vhHolder = (ViewHolder) convertView.getTag();

			// Captured by the click listeners below, so each row opens the member it was bound to.
			final String qamemberid = lawyerlist.get(position).get("memberid").toString();
			final String qashop = lawyerlist.get(position).get("shop").toString();
			//头像
			String member_thumb = lawyerlist.get(position).get("user_thumb").toString();
			vhHolder.needuser_thumb.setTag(member_thumb);
			// Clears any image left from the row's previous position before the new download
			// starts.
			vhHolder.needuser_thumb.setImageResource(R.drawable.member_defaultthumb);
			if(!Utils.isEmpty(member_thumb)) {
				AsyncImageTask iv_headerTask = new AsyncImageTask(vhHolder.needuser_thumb, member_thumb);
				iv_headerTask.execute(member_thumb);
			}
			
			//点击头像查看
			vhHolder.needuser_thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtils.d("qaview", "answeruser_thumb click :" + qashop);
					// Only rows whose shop value is "1" open the member page. Any other value
					// makes the tap do nothing.
					if (qashop.equals("1")) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("memberid", qamemberid);
						intent.putExtras(bundle);
						intent.setClass(NeedViewActivity.this,MemberViewActivity.class);
						NeedViewActivity.this.startActivity(intent);
					}
				}
			});
			
			vhHolder.needlaw_content.setText(lawyerlist.get(position).get("content").toString());
			// Prefixes the raw price with the yuan sign. For example, price 200 displays "￥200".
			vhHolder.lawyer_price.setText(Html.fromHtml("￥"+lawyerlist.get(position).get("price")));
			
			vhHolder.btn_link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtils.d("qaview", "answeruser_thumb click :" + qashop);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Mobile and nick are read from the row map at click time and passed to the
					// message screen.
					bundle.putString("friendmobile",lawyerlist.get(position).get("user_mobile").toString());
					bundle.putString("friendnick",lawyerlist.get(position).get("user_nick").toString());
					intent.putExtras(bundle);
					intent.setClass(NeedViewActivity.this,MessageViewActivity.class);
					NeedViewActivity.this.startActivity(intent);
				}
			});
			
			return convertView;
		}
	}
}
