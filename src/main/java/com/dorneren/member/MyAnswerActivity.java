/*
 * Shows the signed-in member's answers as a paged list that grows as the user scrolls to the
 * bottom. initialize wires two navigation buttons and the scroll listener, then starts the first
 * DownloadTask. Each task posts the current pageNo, turns every JSON row into a map and appends it
 * to lists, which QuestionItemAdapter renders. The shared flags isload and isScroll gate further
 * loads: a new page is requested only when the list is idle at its last row and no load is
 * running. onCreate also sends a one-off page-view report on a plain thread and ignores its
 * result.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.question.QuestionAddActivity;
import com.dorneren.question.QuestionViewActivity;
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

/**
 * 会员中心-我的回答
 */
public class MyAnswerActivity extends BaseActivity{
	private LinearLayout btn_question_list;
	private LinearLayout btn_question_add;
	private View questionview;
	private QuestionItemAdapter adapter;
	private ListView listView;
	/**
	 * Starts true so no scroll can request a page before the first task; tasks set it true as they
	 * start and false in onPostExecute.
	 */
	private Boolean isload = true; 	//是否正在加载数据
	/**
	 * True when the last row is visible, recomputed on every onScroll; cleared when a page comes
	 * back short or empty.
	 */
	boolean isScroll=false;
	/**
	 * Next page to request; it advances only after a non-empty page, so a failed or empty response
	 * leaves it unchanged for the next attempt.
	 */
	private int pageNo=1;			//分页号
	/**
	 * Every row loaded so far, in arrival order; the adapter is handed this same list reference.
	 */
	List<Map<String, Object>> lists=new ArrayList<Map<String,Object>>();
	private String listurl="https://app.qa-service.example/index.php?c=question&a=answer";
	/**
	 * Inflated once and reused for every load, so each add and remove of the footer always refers
	 * to the same view.
	 */
	private LinearLayout loadingView=null;	//列表底部加载提示
	
	@Override 
	protected void onCreate(final Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		questionview=getLayoutInflater().inflate(R.layout.activity_member_myanswer, null) ;			
		setContentView(questionview);
		//初始化
		initialize();			
		//统计代码
		new Thread() {
			public void run() {
				try {
					Map<String,String> queryDic=Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "MyAnswerActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.qa-service.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	} 
	
	@Override
	public void initialize() {
		super.initialize();
		loadingView=(LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.data_loading, null);
		btn_question_list=(LinearLayout)findViewById(R.id.btn_question_list);
		btn_question_list.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(MyAnswerActivity.this,MyQuestionActivity.class);
				startActivity(intent);
				// Closing this screen makes the questions tab replace it, while the add button
				// below leaves it open underneath.
				finish();
			}
		});
		btn_question_add=(LinearLayout)findViewById(R.id.btn_question_add);
		btn_question_add.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(MyAnswerActivity.this,QuestionAddActivity.class);
				startActivity(intent);
			}
		});
		listView = (ListView)findViewById(R.id.list_myanswer);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					//上一页还在加载时不再重复请求
					if(isload) {
						break;
					}
					// scrollState is already IDLE here, so only isScroll decides; the missing
					// break falls into the empty default with no effect.
					if(isScroll&&scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {						
						new DownloadTask().execute(listurl);
					}
				default:
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first 10, visible 5, total 15 gives 10+5==15, true; with total 16 it is
				// false.
				isScroll = firstVisibleItem+visibleItemCount==totalItemCount;
			}
		});
		// Created before the first task; it is attached to the list only when page 1 arrives in
		// onPostExecute.
		adapter=new QuestionItemAdapter(this);
		new DownloadTask().execute(listurl);		
	} 
	
    private final class AsyncImageTask extends AsyncTask<String, Integer,Uri> {
    	private ImageView iv_header;
    	private String imageUrl;

		public AsyncImageTask(ImageView iv_header, String imageUrl) {
			super();
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri imageUri = null;
			try {
				imageUri=HttpUtils.getImageURI(params[0],appfilecache);		
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageUri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			// getView overwrites a recycled row's tag with its new URL, so a download that
			// finishes for the row's old item is dropped instead of painting the wrong avatar; a
			// null Uri leaves the default image.
			if (iv_header != null && result != null && iv_header.getTag() != null && iv_header.getTag().equals(imageUrl)) {
				iv_header.setImageURI(result);
			}
		}
    }
    
    /**
     * 列表数据下载任务
     */
    class DownloadTask extends AsyncTask<String,Void,List<Map<String,Object>>> {
        @Override
        protected List<Map<String,Object>> doInBackground(String... params) {
        	isload = true;
        	List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
        	String url=params[0];
        	try {
        		Map<String,String> queryDic=Utils.getBaseParams(userentity);
        		queryDic.put("page", String.valueOf(pageNo));
        		JSONObject result=HttpUtils.post(url, queryDic);
        		JSONArray answerlist=result.getJSONArray("list");
        		// isNull(0) is true for an empty array, since org.json treats an out-of-range
        		// index as null, and for a JSON null first element; both yield an empty page.
        		if(!answerlist.isNull(0)){
    				for(int i=0 ; i< answerlist.length(); i++){		
    					JSONObject jsonObject = answerlist.getJSONObject(i);  
    				    Map<String,Object> map = new HashMap<String,Object>();
    				    // Keys are copied unchanged, so the names read in getView must match the
    				    // server's JSON keys; nested objects stay JSONObject or JSONArray values.
    				    Iterator<String> iterator= jsonObject.keys();  
    				     String key=null;  
    				    Object value=null;  
    				    //遍历json，取出对应的健和值，存入map中
    				    while(iterator.hasNext()){  
    				    	key=iterator.next().toString();  
    				     	value=jsonObject.get(key);  
    				     	map.put(key, value); 
    				    }  
    				    list.add(map);
    				}
    			}
			} catch (Exception e) {
				e.printStackTrace();
				// Rows parsed before the failure are still returned, so an error mid-array yields
				// a partial page.
				isload = false;
			}           
            return list; 
        }
 
        @Override
        protected void onPostExecute(List<Map<String,Object>> result) {
        	super.onPostExecute(result);
        	if(result.size()>0){
        		lists.addAll(result);
        		adapter.setData(lists);
        		// Only the first page attaches the adapter; later pages just notify it of the
        		// grown list.
        		if(pageNo==1){
        			listView.setAdapter(adapter);
        		}
        		// A page with fewer than 10 rows is taken as the last one.
        		if(result.size()<10){
        			isScroll=false;
        		}
        		adapter.notifyDataSetChanged();
        		pageNo++;
        	}else{
        		isScroll=false;
        	}
			// The footer is removed on every outcome, including failure, and isload is then
			// cleared so scrolling can retry the same pageNo.
			if(listView.getFooterViewsCount() != 0) {
		    	listView.removeFooterView(loadingView);
		    } 
			isload = false;
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	isload = true;
        	// The guard keeps a second footer from being added; setSelection(lists.size()) moves
        	// to the position just past the last data row, which is the footer, e.g. position 20
        	// after 20 rows.
        	if(listView.getFooterViewsCount() == 0) {
		        listView.addFooterView(loadingView, null, false);
		        listView.setSelection(lists.size());
        	}		    
        }
    }
    
    // 我的回答列表Adapter 
    public class QuestionItemAdapter extends BaseAdapter{
    	List<Map<String,Object>> list;
    	LayoutInflater inflater=null;
    	public void setData(List<Map<String, Object>> list)
    	{
    		this.list=list;
    	}
    	public QuestionItemAdapter(Context context)
    	{
    		this.inflater=LayoutInflater.from(context);
    	}
    	 @Override
         public int getCount() {
    		 // Until setData is called the list is null and the adapter reports 0 rows.
    		 return list==null?0:list.size();
         }
 
         @Override
         public Object getItem(int position) {
             return list.get(position);
         }
 
         @Override
         public long getItemId(int position) {
             return position;
         }
         
         @SuppressLint("InflateParams")
 		@Override
         public View getView(int position, View convertView, ViewGroup parent) { 
 			ViewHolder vhHolder=null;
 			// Row views are recycled: a new one gets its child views looked up once into a
 			// ViewHolder stored as its tag.
 			if (convertView == null) {
 				vhHolder = new ViewHolder();
 				convertView = inflater.inflate(R.layout.list_myanswer, null); 
 				vhHolder.user_thumb=(RoundImageView) convertView.findViewById(R.id.user_thumb);
 				vhHolder.user_nick=(TextView) convertView.findViewById(R.id.user_nick);
 				vhHolder.qa_title=(TextView) convertView.findViewById(R.id.qa_title);
 				vhHolder.qa_time=(TextView) convertView.findViewById(R.id.qa_time);
 				vhHolder.qa_content=(TextView) convertView.findViewById(R.id.qa_content);
 				vhHolder.btn_accept=(TextView) convertView.findViewById(R.id.btn_accept);
 				vhHolder.qa_clicknum=(TextView) convertView.findViewById(R.id.qa_clicknum);
 				vhHolder.qa_answercount=(TextView) convertView.findViewById(R.id.qa_answercount);
 				convertView.setTag(vhHolder);					
 			}else{
 				vhHolder = (ViewHolder)convertView.getTag();
 			}	
 			// toString throws if the key is absent; a JSON null value is stored as JSONObject.NULL
 			// and shows as the text "null".
 			String member_thumb=list.get(position).get("user_thumb").toString();
 			vhHolder.user_thumb.setTag(member_thumb);
 			// The default avatar is set first so a recycled row never keeps a previous item's
 			// picture while the new one downloads.
 			vhHolder.user_thumb.setImageResource(R.drawable.member_defaultthumb);
 			if (!Utils.isEmpty(member_thumb)) {
 				AsyncImageTask task = new AsyncImageTask(vhHolder.user_thumb, member_thumb);
 				task.execute(member_thumb);				
 			}
 			vhHolder.qa_title.setText(list.get(position).get("title").toString());
 			vhHolder.user_nick.setText(list.get(position).get("user_nick").toString());
 			vhHolder.qa_time.setText(list.get(position).get("addtime").toString());
 			vhHolder.qa_content.setText(list.get(position).get("content").toString());
 			vhHolder.qa_clicknum.setText(list.get(position).get("clicknum").toString());
 			vhHolder.qa_answercount.setText(list.get(position).get("answercount").toString());
 			//是否被采纳
 			Byte answeraccept=Byte.parseByte(list.get(position).get("accept").toString());
 			vhHolder.btn_accept.setVisibility(View.GONE);
 			if(answeraccept==1){
 				vhHolder.btn_accept.setVisibility(View.VISIBLE);
 			}
 			
 			//列表点击事件
 	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
 	            public void onItemClick(AdapterView<?> parent, View view, int position,  
 	                    long id) {
 	            	Map<String, Object> item=(Map<String, Object>)parent.getAdapter().getItem(position);  
 	                LogUtils.d("list", position+"-index");  
 	                Intent intent=new Intent(); 
 	                Bundle bundle=new Bundle();
 	                bundle.putString("questionid",item.get("id").toString());
 	                intent.putExtras(bundle);
 	                intent.setClass(MyAnswerActivity.this,QuestionViewActivity.class);
 	                startActivity(intent);
 	            }	            	        	
 	        });
 			return convertView;
 		}
         
     }
    //问答列表--显示元素
    static class ViewHolder {
    	RoundImageView user_thumb;			//用户头像
		TextView user_nick;					//用户昵称
		TextView qa_title;					//标题
		TextView qa_time;					//发表时间
		TextView qa_content;				//内容 
		TextView btn_accept;				//是否采纳
		TextView qa_clicknum;				//浏览次数
		TextView qa_answercount;			//回答次数
    }
}
