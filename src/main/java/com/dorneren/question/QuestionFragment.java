/*
 * Shows a paged, filterable list of questions with a popup for asking a question or opening the
 * user's own ones. initialize binds the views and listeners, then calls resetbtn, which clears the
 * list and starts the first DownloadTask. DownloadTask, the scroll listener and onResume share
 * isload as a lock, pageNo as the next page, isScroll as "bottom reached", and loadNo as a
 * generation counter. A finished task appends its rows to lists, which the adapter reads by
 * reference. Each row loads its avatar through AsyncImageTask, which checks the view's tag so a
 * recycled row keeps the right picture.
 */
package com.dorneren.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorneren.app.AdvertRedPacketActivity;
import com.dorneren.app.BaseFragment;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.member.MyQuestionActivity;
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

public class QuestionFragment extends BaseFragment {
	private TextView head_title;
	private ImageView btn_more;
	private ListView listView;
	private View questionview;
	private PopupWindow questionpopup;
	private LinearLayout layout_question;
	private ImageView btn_search;
	private LinearLayout app_loading;
	/**
	 * Starts true so no scroll-driven load can begin before the first DownloadTask. It is set true
	 * before each load and false once rows are applied or the request fails.
	 */
	private Boolean isload = true;  //lock! 
	private QuestionItemAdapter adapter;
	/**
	 * True while the last adapter item, counting the footer, is on screen. An idle scroll state
	 * with this set starts loading the next page.
	 */
	boolean isScroll = false;
	private byte typeid = 0; //筛选类型：0 全部 1 answer 2 unsolved 3 hot 4 sutra
	/**
	 * The page the next DownloadTask requests. It goes up only after a non-empty result, so a
	 * failed or empty page is asked for again.
	 */
	private int pageNo = 1;
	private int loadNo = 0; //raised by each filter change: a task started before it drops its rows
	//define AdvertBox
	private LinearLayout content_banner;
	//filter 5 btn
	private LinearLayout btn_question_all;
	private LinearLayout btn_question_answer;
	private LinearLayout btn_question_unsolved;
	private LinearLayout btn_question_hot;
	private LinearLayout btn_question_sutra;
	private ImageView img_question_all;
	private ImageView img_question_answer;
	private ImageView img_question_unsolved;
	private ImageView img_question_hot;
	private ImageView img_question_sutra;
	
	/**
	 * Rows shown by the list. The adapter holds this same list object after setData, so clearing
	 * it and notifying empties the screen.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://service.example/index.php?c=question";
	private LinearLayout loadingView = null;  //列表底部

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		questionview = inflater.inflate(R.layout.fragment_question, container, false);
		return questionview;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initialize();
		
		//record stat
		new Thread(){
			public void run() {
				try {
					Map<String, String> queryDic =Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "QuestionFragment");
					queryDic.put("querystring", "");
					HttpUtils.post("https://service.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		
	}
	
	@Override
	public void initialize(){
		super.initialize();
		
		returnwindow = "QuestionFragment";
		
		head_title = (TextView)getView().findViewById(R.id.head_title);
		head_title.setText(R.string.bottom_text_question);
		
		app_loading = (LinearLayout)getView().findViewById(R.id.app_loading);
		// Progress footer inflated without a parent. onPreExecute attaches it and onPostExecute
		// detaches it.
		loadingView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.data_loading, null);  
		
		//content_banner
		content_banner = (LinearLayout) getView().findViewById(R.id.content_banner);
		content_banner.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AdvertRedPacketActivity.class);
				startActivity(intent);	
			}
		});
		
		//添加、提问
		View popupquestionview = getActivity().getLayoutInflater().inflate(R.layout.popup_question,null);
		questionpopup = new PopupWindow(getActivity());
		layout_question = (LinearLayout)popupquestionview.findViewById(R.id.layout_questionpopup);
		questionpopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		questionpopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background, together with focusable and outside-touchable, lets a touch
		// outside the popup dismiss it.
		questionpopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		questionpopup.setFocusable(true);
		questionpopup.setOutsideTouchable(true);
		questionpopup.setContentView(popupquestionview);
		
		questionpopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		//click on the popup's parent layout dismisses the popup
		RelativeLayout questionpopup_parent = (RelativeLayout)popupquestionview.findViewById(R.id.layout_popup_questionparent);
		questionpopup_parent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				questionpopup.dismiss();
				layout_question.clearAnimation();
			}	
		});	
		
		LinearLayout btn_question_add = (LinearLayout)popupquestionview.findViewById(R.id.btn_question_add);
		btn_question_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), QuestionAddActivity.class);
				startActivity(intent);
			}
		});
		
		LinearLayout btn_question_mypublish = (LinearLayout)popupquestionview.findViewById(R.id.btn_question_mypublish);
		btn_question_mypublish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyQuestionActivity.class);
				startActivity(intent);
			}
		});
		
		btn_more = (ImageView)getView().findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The slide-in animation starts on the content layout just before the popup is
				// shown over the top of the fragment's view.
				layout_question.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.activity_translate_in));
				questionpopup.showAtLocation(questionview, Gravity.TOP, 0, 0);    //设置layout在PopupWindow中显示的位置
			}
		});
		
		btn_search = (ImageView)getView().findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// checklogin runs first, then the search screen opens only if saved member info is
				// present; otherwise the click does nothing more.
				checklogin();
				if(Utils.isEmpty(Utils.getAppSaveInfo(getActivity(), "dorneren_member"))) return;
				Intent intent = new Intent();
				intent.setClass(getActivity(), QuestionSearchActivity.class);
				startActivity(intent);
			}
		});
		
		//筛选按钮
		img_question_all =(ImageView)getView().findViewById(R.id.img_question_all);
		img_question_answer =(ImageView)getView().findViewById(R.id.img_question_answer);
		img_question_unsolved =(ImageView)getView().findViewById(R.id.img_question_unsolved);
		img_question_hot =(ImageView)getView().findViewById(R.id.img_question_hot);
		img_question_sutra =(ImageView)getView().findViewById(R.id.img_question_sutra);
		
		btn_question_all =(LinearLayout)getView().findViewById(R.id.btn_question_all);
		// Each of the five filter buttons stores its type code and calls resetbtn, which repaints
		// the icons and reloads from page 1.
		btn_question_all.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				typeid = 0;
				resetbtn(typeid);
			}
		});
		btn_question_answer =(LinearLayout)getView().findViewById(R.id.btn_question_answer);
		btn_question_answer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				typeid = 1;
				resetbtn(typeid);
			}
		});
		btn_question_unsolved =(LinearLayout)getView().findViewById(R.id.btn_question_unsolved);
		btn_question_unsolved.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				typeid = 2;
				resetbtn(typeid);
			}
		});
		btn_question_hot =(LinearLayout)getView().findViewById(R.id.btn_question_hot);
		btn_question_hot.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				typeid = 3;
				resetbtn(typeid);
			}
		});
		btn_question_sutra =(LinearLayout)getView().findViewById(R.id.btn_question_sutra);
		btn_question_sutra.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				typeid = 4;
				resetbtn(typeid);
			}
		});
		
		listView = (ListView)getView().findViewById(R.id.list_question);
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  	
					// While a task holds the lock, an idle scroll state starts nothing, so a
					// single page is never requested twice at once.
					if(isload) break; //the next page is still loading
					if(isScroll && scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						new DownloadTask().execute(listurl);  //加载数据  
					}
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, with first item 12, 8 visible and 20 in total, the last item is on
				// screen and isScroll becomes true.
				isScroll = (firstVisibleItem + visibleItemCount == totalItemCount);
			}
		});  
		adapter = new QuestionItemAdapter(getActivity());
		
		// Starts the first load with the default filter 0, so the "all" icon is highlighted.
		resetbtn(typeid);
		
	}
	
	/**
	 * Sets every icon to its plain drawable, then the chosen one to its selected drawable. A tid
	 * outside 1 to 4 highlights "all", so tid 2 highlights "unsolved" and tid 7 highlights "all".
	 * After that it resets paging, bumps loadNo, empties the list and starts a new download.
	 */
	private void resetbtn(byte tid){
		//重置筛选图标，再高亮选中项
		img_question_all.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_all));
		img_question_answer.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_answer));
		img_question_unsolved.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_unsolved));
		img_question_hot.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_hot));
		img_question_sutra.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_sutra));
		switch(tid){
	        case 1 :
	        	img_question_answer.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_answer_selected));
	        	break;
	        case 2 :
	        	img_question_unsolved.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_unsolved_selected));
	        	break;
	        case 3 :
	        	img_question_hot.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_hot_selected));
	        	break;
	        case 4 :
	        	img_question_sutra.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_sutra_selected));
	        	break;
	        default :  
	        	img_question_all.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_question_filter_all_selected));
	        	break;
	    }
		pageNo = 1;
		// Must run before the new task is constructed, since DownloadTask copies loadNo into its
		// no field at construction. Tasks already running then hold an older number and drop their
		// rows.
		loadNo++;
		lists.clear();//清空列表数据
		adapter.notifyDataSetChanged();
		new DownloadTask().execute(listurl);  //加载列表数据  
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 1 only when no load is running. This is the case when the fragment
		// resumes after an earlier load has finished, not on the first resume, while resetbtn's
		// task still holds the lock.
		if(!isload){
			pageNo = 1;
			lists.clear();//清空列表数据
			adapter.notifyDataSetChanged();
			new DownloadTask().execute(listurl);  //加载列表数据  
		}
	}
	
	/*异步加载图片*/
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView iv_header;
		private String imageUrl;
		public AsyncImageTask(ImageView iv_header,String imageUrl){
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}
        @Override
        protected Uri doInBackground(String... params) {
        	Uri imageURI = null;
			try {
				imageURI = HttpUtils.getImageURI(params[0],appfilecache);  //加载远程图片
			} catch (Exception e) {
				e.printStackTrace();
			}
        	return imageURI;
        }
        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            // The tag is rechecked because ListView reuses row views. If this ImageView now shows
            // another row whose URL differs, the late result is ignored and that row's image is
            // left alone.
            if(iv_header!=null && result!=null && iv_header.getTag()!=null && iv_header.getTag().equals(imageUrl)){
            	iv_header.setImageURI(result);
            }
        }
	}
	
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		/**
		 * Captured when the task is created, which always happens on the main thread right after
		 * any loadNo change.
		 */
		private final int no = loadNo;
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			// onPreExecute has already taken the lock on the main thread. It is set again here
			// before the request.
			isload = true;//加lock
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			try {
				Map<String, String> queryDic =Utils.getBaseParams(userentity);
				
				queryDic.put("typeid", String.valueOf(typeid));
				// pageNo is read here, off the main thread. Only onPostExecute advances it, after
				// this task's rows are applied.
				queryDic.put("page", String.valueOf(pageNo));
				JSONObject jsonObject = HttpUtils.post(url, queryDic);
				JSONArray productlist = jsonObject.getJSONArray("list");
				
				// isNull(0) is also true for an empty array, so an empty page gives an empty list.
				if (!productlist.isNull(0)) {  
					//有值  
					for (int i = 0; i < productlist.length(); i++) {
						jsonObject = productlist.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Every key of each row object is copied into a map as the JSON value
						// itself. The adapter later calls toString on the fields it shows.
						Iterator<String> iterator = jsonObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							Object value = jsonObject.get(key);
							map.put(key, value);
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				// The list is still returned, holding any rows parsed before the failure.
				// onPostExecute applies them if non-empty and then releases the lock.
				e.printStackTrace();
				isload = false;//释放lock
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			if (no != loadNo) return; //an earlier filter's rows; the running task keeps the lock
			if (result.size() > 0) {
				lists.addAll(result);   //添加到list
				adapter.setData(lists); //加载数据
				// The adapter is attached to the ListView only for page 1. Later pages only
				// notify, which keeps the scroll position.
				if (pageNo == 1) {    
					listView.setAdapter(adapter);//载入适配器
				}
				// A page with fewer than 10 rows is treated as the last one. Clearing isScroll
				// keeps the next idle event from fetching, until onScroll finds the bottom again.
				if (result.size() < 10) {
					//allloaded
					isScroll = false; //10条
				}
				adapter.notifyDataSetChanged();  
				pageNo ++;  
			} else {
				isScroll = false;  
			} 
			if (listView.getFooterViewsCount() != 0) {
				//存在footer view
				listView.removeFooterView(loadingView); 
			}
			app_loading.setVisibility(LinearLayout.GONE);
			isload = false;//释放lock
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isload = true;//加lock
			// Runs on the main thread before the request. Selecting index lists.size() selects the
			// footer row itself: with 20 rows loaded, the footer sits at index 20 and is scrolled
			// into view.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(loadingView, null, false);  //加载底部进度条  
				listView.setSelection(lists.size());                   //跳到最后  
			} 
		}
	}
	
	/**
	 * 问题列表适配器
	 */
	public class QuestionItemAdapter extends BaseAdapter {
		/**
		 * Stays null until the first result arrives, so getCount reports 0 before then.
		 */
		List<Map<String, Object>> list;
		LayoutInflater inflater;
		public void setData(List<Map<String, Object>> lists){
			this.list = lists;
		}
		public QuestionItemAdapter(Context context) {
			super();
			this.inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() { return list == null ? 0 : list.size(); }
		@Override
		public Object getItem(int position) { return list.get(position); }
		@Override
		public long getItemId(int position) { return position; }
		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vhHolder = null;
			if (convertView == null) {
				vhHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_question, null);
				vhHolder.user_thumb = (RoundImageView)convertView.findViewById(R.id.user_thumb);
				vhHolder.user_nick = (TextView)convertView.findViewById(R.id.user_nick);
				vhHolder.qa_title = (TextView)convertView.findViewById(R.id.qa_title);
				vhHolder.qa_time = (TextView)convertView.findViewById(R.id.qa_time);
				vhHolder.qa_content = (TextView)convertView.findViewById(R.id.qa_content);
				vhHolder.qa_clicknum = (TextView)convertView.findViewById(R.id.qa_clicknum);
				vhHolder.qa_answercount = (TextView)convertView.findViewById(R.id.qa_answercount);
				convertView.setTag(vhHolder);
			} else {
				vhHolder = (ViewHolder) convertView.getTag();
			}
			// The URL is stored as the avatar view's tag for AsyncImageTask to compare. The
			// default picture is set first so a recycled view never shows the previous row's
			// avatar while loading, or when the new URL is empty.
			String member_thumb = list.get(position).get("user_thumb").toString();
			vhHolder.user_thumb.setTag(member_thumb);    
			//先显示默认头像，有图片地址时再异步加载
			vhHolder.user_thumb.setImageResource(R.drawable.member_defaultthumb);
			if(!Utils.isEmpty(member_thumb)){
				AsyncImageTask task = new AsyncImageTask(vhHolder.user_thumb,member_thumb);
				task.execute(member_thumb);
			}
			vhHolder.qa_title.setText(list.get(position).get("title").toString());
			vhHolder.user_nick.setText(list.get(position).get("user_nick").toString());
			vhHolder.qa_time.setText(list.get(position).get("addtime").toString());
			vhHolder.qa_content.setText(list.get(position).get("content").toString());
			vhHolder.qa_clicknum.setText(list.get(position).get("clicknum").toString());
			vhHolder.qa_answercount.setText(list.get(position).get("answercount").toString());
			//onitemclick  to questionview  
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LogUtils.d("list", position + "-index");
					Intent intent = new Intent();  
					Bundle bundle = new Bundle();  
					bundle.putString("questionid", list.get(position).get("id").toString());  
					intent.putExtras(bundle);
					intent.setClass(getActivity(), QuestionViewActivity.class);
					startActivity(intent);   
				}
			});
			return convertView;
		}
	}
	/**
	 * Caches one row's child views in the row's tag, so reused rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		RoundImageView user_thumb;
		TextView user_nick;
		TextView qa_title;
		TextView qa_time;
		TextView qa_content;
		TextView qa_clicknum;
		TextView qa_answercount;
	}
	
}
