/*
 * Shows a paged, sortable list of products fetched as JSON from a search endpoint, filtered by
 * values passed in the launching Intent's extras. initialize reads those filters and wires the
 * search, sort and scroll listeners, and onCreate also posts a page-view record on a background
 * thread. The first page is requested from run(); later pages are requested when a scroll comes to
 * rest at the bottom. Each DownloadTask records itself in downloadTask while it runs, and a newer
 * task cancels it. Finished pages are appended to the shared lists, which ProductListAdapter
 * renders, with row images loaded by AsyncImageTask.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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

public class ProductListActivity extends BaseActivity {	
	private TextView edit_keyword;
	private LinearLayout btn_search;
	private LinearLayout btn_sort_range;
	private LinearLayout btn_sort_sell;
	private LinearLayout btn_sort_rate;	
	
	/**
	 * Filter values default to "0" and are replaced only by non-empty extras; nodetitle and
	 * keyword have no default and stay null unless supplied.
	 */
	private String age = "0";
	private String sex = "0";	
	private String online = "0";
	private String range = "0";
	private String nodeid = "0";
	private String nodetitle;
	private String keyword;
	/**
	 * Sort order sent as the "sort" parameter: one of "range", "sell" or "rate", set by the three
	 * sort buttons.
	 */
	private String sort = "range";		
	
	private ListView listView;
	private ProductListAdapter adapter;	
	
	/**
	 * Makes run() start the first page load only once; later run() calls do nothing here.
	 */
	private Boolean isload = true;
	/**
	 * Number of the next page to request, starting at 1; it advances only after a page comes back
	 * non-empty.
	 */
	private int pageNo = 1;
	/**
	 * True while the last item of the list is on screen; the scroll listener needs this before it
	 * loads another page.
	 */
	boolean isScroll = false;

	/**
	 * Holds every row loaded so far. The adapter keeps this same list object, so clearing it here
	 * also empties the adapter's data.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	
	private String listurl = "https://app.market.example/index.php?c=product&a=search";
	/**
	 * Footer row shown while a page is loading; DownloadTask adds and removes it.
	 */
	private LinearLayout loadingView = null;
	//正在加载的那一页，加载完为 null
	private DownloadTask downloadTask = null;

	/**
	 * Must run after setContentView, since it looks up views in the activity layout. The adapter
	 * is attached at the end, and the sort buttons, which call adapter, are only usable after
	 * that.
	 */
	public void initialize(){
		super.initialize();
		
		loadingView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.data_loading, null);	
		
        Bundle bundleFromSearch = this.getIntent().getExtras();
        if(bundleFromSearch != null)
        {
	        // Each filter is copied only when Utils.isEmpty reports the extra as non-empty, so a
	        // missing or empty extra keeps the default above.
	        if(!Utils.isEmpty( bundleFromSearch.getString("age")))
	        {
	        	age = bundleFromSearch.getString("age");
	        }   
	        
	        if(!Utils.isEmpty(bundleFromSearch.getString("sex")))
	        {
	        	sex = bundleFromSearch.getString("sex");
	        }         
	        
	        if(!Utils.isEmpty(bundleFromSearch.getString("online")))
	        {
	        	online = bundleFromSearch.getString("online");
	        }              
	        
	        if(!Utils.isEmpty(bundleFromSearch.getString("range")))
	        {
	        	range = bundleFromSearch.getString("range");
	        }              
	        
	        if(!Utils.isEmpty(bundleFromSearch.getString("nodeid")))
	        {
	        	nodeid = bundleFromSearch.getString("nodeid");
	        }     

	        if(!Utils.isEmpty(bundleFromSearch.getString("nodetitle")))
	        {
	        	nodetitle = bundleFromSearch.getString("nodetitle");
	        }   
	        
	        if(!Utils.isEmpty(bundleFromSearch.getString("keyword")))
	        {
	        	keyword = bundleFromSearch.getString("keyword");
	        }  
        }  
        
        this.edit_keyword = (TextView)findViewById(R.id.edit_keyword);
        if (!Utils.isEmpty(keyword)) {
        	edit_keyword.setText(keyword);
        }

        this.btn_search = (LinearLayout) findViewById(R.id.btn_search);		
        // Opens ProductSearchActivity with the current filters and keyword, so changing the search
        // starts a new activity instead of reloading this one.
        this.btn_search.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();
	        		 Bundle bundleToSearch = new Bundle();
	        		 bundleToSearch.putString("keyword", keyword);
	        		 bundleToSearch.putString("age", age);
	        		 bundleToSearch.putString("sex", sex);
	        		 bundleToSearch.putString("online", online);
	        		 bundleToSearch.putString("range", range);
	        		 bundleToSearch.putString("nodeid", nodeid);
	        		 bundleToSearch.putString("nodetitle", nodetitle);

	        		 intent.putExtras(bundleToSearch);
	        		 intent.setClass(getApplicationContext(), ProductSearchActivity.class);
	        		 startActivity(intent);
			}
		});
		
		this.btn_sort_range = (LinearLayout) findViewById(R.id.btn_sort_range);		
		this.btn_sort_range.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every sort button follows the same steps: set the sort key, highlight its
					// own border, go back to page 1, and empty the list before requesting, so the
					// new order's first page is not appended after rows in the old order.
					sort = "range";		
					btn_sort_range.setBackgroundResource(R.layout.border_sort_selected);					
					btn_sort_sell.setBackgroundResource(R.layout.border_sort_default);	
					btn_sort_rate.setBackgroundResource(R.layout.border_sort_default);
					pageNo = 1;
					lists.clear();
			    	adapter.setData(lists);
			    	adapter.notifyDataSetChanged();						
					new DownloadTask().execute(listurl,Integer.toString(pageNo));	
				}
		});
		
		this.btn_sort_sell = (LinearLayout) findViewById(R.id.btn_sort_sell);	
		this.btn_sort_sell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sort = "sell";		
					btn_sort_range.setBackgroundResource(R.layout.border_sort_default);					
					btn_sort_sell.setBackgroundResource(R.layout.border_sort_selected);	
					btn_sort_rate.setBackgroundResource(R.layout.border_sort_default);	
					pageNo = 1;
					lists.clear();
			    	adapter.setData(lists);
			    	adapter.notifyDataSetChanged();						
					new DownloadTask().execute(listurl,Integer.toString(pageNo));					
				}
		});
		
		this.btn_sort_rate = (LinearLayout) findViewById(R.id.btn_sort_rate);	
		this.btn_sort_rate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sort = "rate";		
					btn_sort_range.setBackgroundResource(R.layout.border_sort_default);					
					btn_sort_sell.setBackgroundResource(R.layout.border_sort_default);	
					btn_sort_rate.setBackgroundResource(R.layout.border_sort_selected);	
					pageNo = 1;
					lists.clear();
			    	adapter.setData(lists);
			    	adapter.notifyDataSetChanged();						
					new DownloadTask().execute(listurl,Integer.toString(pageNo));					
				}
		});
				
	    listView = (ListView) findViewById(R.id.list_product);   
	    
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
       	 
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
         
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
                    // Requests page pageNo only when scrolling has stopped with the last row
                    // visible and no download is running. The downloadTask check keeps repeated
                    // idle events from requesting the same page twice.
                    if (isScroll && scrollState == SCROLL_STATE_IDLE && downloadTask == null) {   
                    	new DownloadTask().execute(listurl, Integer.toString(pageNo));
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING: 
                    break;
                }
            }
         
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Example: first visible 12, visible count 8, total 20 gives 12 + 8 == 20, so
                // isScroll becomes true. totalItemCount counts the loading footer while it is
                // attached.
                isScroll = ((firstVisibleItem + visibleItemCount) == totalItemCount);
            }
        });
	    
	    adapter = new ProductListAdapter(ProductListActivity.this); 	   
	    listView.setAdapter(adapter);
	}
	
    @Override    
    protected void onCreate(Bundle savedInstanceState) {  
    	super.onCreate(savedInstanceState);  
    	setContentView(R.layout.activity_product_list);
    	initialize();

    	// Posts a page-view record with device details and the current filters. It runs after
    	// initialize so that the filter fields already hold the Intent values. Any failure is only
    	// printed.
    	new Thread() {
			public void run() {
				final String urlStatPage = "https://app.market.example/index.php?c=stat&a=page";
	    		try {
	    			Map<String, String> param = Utils.getBaseParams(userentity);  	
	    			param.put("android_id", userentity.getDeviceId());  	
	    			param.put("android_manufacturer", userentity.getManufacturer());  	
	    			param.put("android_model", userentity.getModel());  	
					param.put("viewpage", "ProductListActivity");
					param.put("querystring", "age="+age+"&sex="+sex+"&online="+online+"&range="+range+"&nodeid="+nodeid+"&keyword="+keyword+"&sort="+sort);	
					HttpUtils.post(urlStatPage, param);	    					
				} catch (Exception e) {
					e.printStackTrace();
				}
    			
    	    }
    	}.start();	
    	
    }
    
    @Override
    public void run() {
		super.run();
		
		// The first page is requested here rather than in initialize; isload keeps it to a single
		// request.
		if (isload) {
			new DownloadTask().execute(listurl,Integer.toString(pageNo));
			isload = false;
		}
    	
    }
        
    /**
     * Loads one row image off the UI thread. The view and URL are kept so that the result is
     * applied only if the view still shows that URL.
     */
    private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
    	private ImageView iv_header;
    	private String imageUrl;

    	public AsyncImageTask(ImageView iv_header,String imageUrl) {
    		this.iv_header = iv_header;
    		this.imageUrl = imageUrl;
    	}

    	@Override
    	protected Uri doInBackground(String... params) {
    		// Returns null on any failure, which leaves the default image set in getView in place.
    		try {
    			// set and cache 
    			return HttpUtils.getImageURI(params[0],appfilecache);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return null;
    	}
    	@Override
    	protected void onPostExecute(Uri result) {
    		super.onPostExecute(result);
    		if (iv_header != null && result != null) {   			
            	// getView sets each image view's tag to the URL of the product it currently shows.
            	// A recycled view rebound to another row has a different tag, so a late result is
            	// dropped instead of appearing in the wrong row.
            	if (iv_header.getTag()!=null && iv_header.getTag().equals(imageUrl))
            		iv_header.setImageURI(result);            	
    		} 
    	}
    }
    
  
    /**
     * Fetches one page. params[0] is the URL and params[1] the page number as a string. The result
     * is a list of row maps, or an empty list on failure.
     */
    class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>>{ 
    	@Override
    	 protected List<Map<String, Object>> doInBackground(String... params) {
			// A local list separate from the activity's lists. It is only merged into the
			// activity's list in onPostExecute, on the UI thread.
			List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
    		
    		String URL = params[0];
    		String pageNo = params[1];
    		try {  
    			LogUtils.d("nodeid", nodeid);
	    		Map<String, String> postParams = Utils.getBaseParams(userentity);   		
	    	    postParams.put("age", age);
	    	    postParams.put("sex", sex); //性别
	    	    postParams.put("online", online);
	    	    postParams.put("range", range);
	    	    postParams.put("nodeid", nodeid); //产品分类
	    	    postParams.put("keyword", keyword); //关键字	
	    	    // Province, city, district and geoLat/geoLng are fields not declared in this
	    	    // class; they are read here on the worker thread when the request is built.
	    	    postParams.put("province", provincename);	    	    
	    	    postParams.put("city", selectcity);
	    	    postParams.put("district", districtname);
	    	    postParams.put("xnum", String.valueOf(geoLat));
	    	    postParams.put("ynum", String.valueOf(geoLng));
	    	    postParams.put("sort", sort);
	    		postParams.put("page", pageNo);  
	    		
	    		//Request
	    		JSONObject jsonObject = HttpUtils.post(URL, postParams);
	     
	    		JSONArray jsonresult = jsonObject.getJSONArray("list");
		    	// JSONArray.isNull returns true for an index past the end, so an empty "list"
		    	// array skips the loop and yields an empty page.
		    	if(!jsonresult.isNull(0)){
				
		            for(int i=0;i<jsonresult.length();i++){
						JSONObject object = jsonresult.getJSONObject(i);
						// Copies each JSON object key by key, so the map values are the raw JSON
						// values. getView calls toString() on them and expects the keys it reads
						// to be present.
						Map<String, Object> map = new HashMap<String, Object>(); 
		                @SuppressWarnings("unchecked")
		                Iterator<String> ite =  object.keys();
		                while (ite.hasNext()) {
		                    String key = ite.next();
		                    Object value = object.get(key);
		                    map.put(key, value);
		                }
		                lists.add(map);
		            }   
		    	}			
    		} catch (Exception e) {
				// A network error, a missing "list" key or a bad item ends the parse, and whatever
				// rows were collected before the error are returned.
				e.printStackTrace();
			} 
    		return lists;
    	}   
    	
    	@Override
    	protected void onPostExecute(List<Map<String, Object>> lists) {
    		super.onPostExecute(lists);  
    		// Clears the running-task marker first, so the scroll listener may start the next page
    		// even when this page came back empty.
    		downloadTask = null;
    		if (lists.size()>0) {
    			ProductListActivity.this.lists.addAll(lists);
    			adapter.setData(ProductListActivity.this.lists);
    			adapter.notifyDataSetChanged();
    			// Example: page 1 returns 10 rows, so pageNo becomes 2. If page 2 then returns 4
    			// rows, pageNo becomes 3 and isScroll is cleared.
    			pageNo++;
    			if (lists.size()<10) { // 每页10条
    	    		// Fewer than 10 rows, or none, is treated as the end. This clears isScroll
    	    		// only until the next onScroll call recomputes it.
    	    		isScroll = false;
    			}
    		}
    		else {
    			isScroll = false;
    		}
    		if (listView.getFooterViewsCount() != 0) {
	    		// remove footer load view
	    		listView.removeFooterView(loadingView);
    		}
    	} 
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		//换了排序时，还没回来的旧页作废
    		if (downloadTask != null) {
    			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old page
    			// is never appended. cancel(false) lets its HTTP call finish but drops its result.
    			downloadTask.cancel(false);
    		}
    		// Set on the UI thread before doInBackground starts, so the scroll listener sees a
    		// running download right away.
    		downloadTask = this;
    		if(listView.getFooterViewsCount() == 0) {
	    		// add footer load view
		    	listView.addFooterView(loadingView, null, false);
    			
		    	// Here lists is the activity's list, so with 20 rows this selects position 20, the
		    	// footer just added, which brings the loading row into view.
		    	listView.setSelection(lists.size());	
    		}
    	}
    }  

    /**
     * Renders the activity's row maps using the list_homeproduct layout. It keeps the list passed
     * to setData rather than a copy.
     */
    public class ProductListAdapter extends BaseAdapter{
    	 
        public void setData(List<Map<String, Object>> data) {
            this.list = data;    
        }

        List<Map<String, Object>> list;
        LayoutInflater inflater;
        
	    public ProductListAdapter(Context context){
	    	inflater = LayoutInflater.from(context);
	    }
	    
	    @Override
	    public int getCount() {  
	    	// Before the first setData call, list is null and the adapter reports no rows.
	    	return list == null ? 0 : list.size();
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
	    	ViewHolder holder;
	    	// A new row view is inflated and its child views looked up once, then stored as a
	    	// ViewHolder tag; recycled views reuse that holder.
	    	if(convertView == null){ 
	    		holder = new ViewHolder(); 
	    		convertView = inflater.inflate(R.layout.list_homeproduct, null);
	    	
	    		holder.product_logo = (RoundImageView) convertView.findViewById(R.id.product_logo);   
	    		holder.user_verify_zmxy = (ImageView) convertView.findViewById(R.id.user_verify_zmxy);   
	    		holder.user_verify_lawyer = (ImageView) convertView.findViewById(R.id.user_verify_lawyer);   
	    		holder.user_verify_lawcom = (ImageView) convertView.findViewById(R.id.user_verify_lawcom);   
	    		holder.user_verify_company = (ImageView) convertView.findViewById(R.id.user_verify_company);   
	    		holder.user_verify_idcard = (ImageView) convertView.findViewById(R.id.user_verify_idcard);   
	    		holder.user_verify_bail = (ImageView) convertView.findViewById(R.id.user_verify_bail);   
	    		holder.product_title = (TextView) convertView.findViewById(R.id.product_title);   
	    		holder.product_money = (TextView) convertView.findViewById(R.id.product_money);  
	    		holder.product_nodename = (TextView) convertView.findViewById(R.id.product_nodename); 
	    		holder.product_trade = (TextView) convertView.findViewById(R.id.product_trade); 
	    		holder.product_range = (TextView) convertView.findViewById(R.id.product_range);  
	    		convertView.setTag(holder);  
	    	}
	    	else { 
	    		holder = (ViewHolder) convertView.getTag();  
	    	}
			final String product_thumb = list.get(position).get("thumb").toString();
			final String member_thumb = list.get(position).get("userthumb").toString();
			// Uses the product thumbnail, or the seller's thumbnail when the product has none.
			String productshowthumb = product_thumb;
			if (Utils.isEmpty(productshowthumb)) {
				productshowthumb = member_thumb;
			}
			holder.product_logo.setTag(productshowthumb);
			// Resets to the default image before any async load, so a recycled view does not show
			// the previous product's picture while the new one loads.
			holder.product_logo.setImageResource(R.drawable.member_defaultthumb);
			if(!Utils.isEmpty(productshowthumb)) {
				AsyncImageTask task = new AsyncImageTask(holder.product_logo,productshowthumb);
				task.execute(productshowthumb);
			}
	    	
	    	holder.product_title.setText(list.get(position).get("title").toString());
	    	// Example: price 30 and unit "hour" render as "30 / hour", with the " / hour" part in
	    	// grey.
	    	holder.product_money.setText(Html.fromHtml(list.get(position).get("price") + "<font color=\"#c0c0c0\"> / " + list.get(position).get("unit")  + "</font>"));

	    	String province = list.get(position).get("province").toString();
	    	String city = list.get(position).get("city").toString();
	    	String address = list.get(position).get("address").toString();
	    	if (!Utils.isEmpty(province))
	    		address = address.replace(province,"");
	    	if (!Utils.isEmpty(city))
	    		address = address.replace(city,"");
	    	if (!Utils.isEmpty(address))
	    		address.trim();	    	
	    	String nodename = list.get(position).get("nodename").toString();
	    	holder.product_nodename.setText(nodename);

	    	// Each verification badge depends only on whether its key is present in the row; the
	    	// value is not checked.
	    	if (list.get(position).containsKey("seller_verify_zmxy"))
	    		holder.user_verify_zmxy.setVisibility(View.VISIBLE);
	    	else
	    		holder.user_verify_zmxy.setVisibility(View.GONE);
	    	if (list.get(position).containsKey("seller_verify_lawyer"))
	    		holder.user_verify_lawyer.setVisibility(View.VISIBLE);
	    	else
	    		holder.user_verify_lawyer.setVisibility(View.GONE);
	    	if (list.get(position).containsKey("seller_verify_lawcompany"))
	    		holder.user_verify_lawcom.setVisibility(View.VISIBLE);
	    	else
	    		holder.user_verify_lawcom.setVisibility(View.GONE);
	    	if (list.get(position).containsKey("seller_verify_enterprise"))
	    		holder.user_verify_company.setVisibility(View.VISIBLE);
	    	else
	    		holder.user_verify_company.setVisibility(View.GONE);
	    	if (list.get(position).containsKey("seller_verify_idcard"))
	    		holder.user_verify_idcard.setVisibility(View.VISIBLE);
	    	else
	    		holder.user_verify_idcard.setVisibility(View.GONE);
	    	// The bail badge is hidden only when cash_money is exactly the string "0"; any other
	    	// text, such as "0.00", shows it.
	    	if (!list.get(position).get("cash_money").toString().equals("0"))
	    		holder.user_verify_bail.setVisibility(View.VISIBLE);
	    	else
	    		holder.user_verify_bail.setVisibility(View.GONE);
	    	

	    	String tradecount = list.get(position).get("tradecount").toString();
	    	String assessrate = list.get(position).get("assessrate").toString();
	    	// Shows the trade count and the rating percentage, with both numbers in orange.
	    	Spanned tradestr = Html.fromHtml("成交（<font color=\"#f25a0e\">" + tradecount + "</font>） 好评（<font color=\"#f25a0e\">" + assessrate + "%</font>）");
	    	holder.product_trade.setText(tradestr);
	    	
	    	
	    	// range is in metres. Example: 1534 shows as "1.53km"; zero or a negative value shows
	    	// as "0m". A non-numeric value throws NumberFormatException.
	    	Double range = Double.parseDouble(list.get(position).get("range").toString());
	    	
	    	if(range > 0) {
	    		holder.product_range.setText(String.format("%.2f", range/1000)+"km");
	    	}
	    	else {
	    		holder.product_range.setText("0m");
	    	}
	    	
	    	// A tap opens ProductViewActivity with the tapped row's "id" as infoid, read from the
	    	// adapter's current list.
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        LogUtils.d("list", position+"-index");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("infoid", list.get(position).get("id").toString());

		    		intent.putExtras(bundle);
					intent.setClass(getApplication(), ProductViewActivity.class);
					startActivity(intent);
				}
			});
	    	
	    	return convertView; 
	    }  
	    
    }
    
    /**
     * Caches a row's child views so getView can skip findViewById on recycled rows.
     */
    static class ViewHolder{
    	RoundImageView product_logo;
    	ImageView user_verify_zmxy;
    	ImageView user_verify_lawyer;
    	ImageView user_verify_lawcom;
    	ImageView user_verify_company;
    	ImageView user_verify_idcard;
    	ImageView user_verify_bail;
    	TextView user_age;
    	TextView product_title;
    	TextView product_money;
    	TextView product_nodename;
    	TextView product_trade;
    	TextView product_range;
    }

}
