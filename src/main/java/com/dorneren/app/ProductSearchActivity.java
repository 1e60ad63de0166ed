/*
 * Builds a product search screen with a keyword box and rows of tappable labels for age, sex,
 * online, range and category filters; each row keeps one selected string code in a field. Tapping
 * a label calls that row's set method, which clears every label in the row, highlights the chosen
 * one and stores its code, and the search button packs the keyword and all codes into a bundle for
 * ProductListActivity. onCreate runs initialize, which restores earlier choices from the launching
 * intent, then starts two background threads: one fetches search categories and passes the JSON to
 * the handler, the other posts a page-view statistic. The handler labels at most seven category
 * views, wires their clicks, and then reselects the category named by the intent's nodeid, falling
 * back to its nodetitle.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSearchActivity extends BaseActivity {
	
	/**
	 * Request code for the category picker; onActivityResult acts only when the returned request
	 * code equals this value.
	 */
	public static final int	SELECT_CATEGORY = 2;
	
	private TextView edit_keyword;
	private LinearLayout btn_search;

	private TextView screen_age_nothing;
	private TextView screen_age_first;
	private TextView screen_age_second;
	private TextView screen_age_third;
	private TextView screen_age_four;
	private TextView screen_sex_nothing;
	private TextView screen_sex_man;
	private TextView screen_sex_woman;
	private TextView screen_online_nothing;
	private TextView screen_online_first;
	private TextView screen_online_second;
	private TextView screen_online_third;
	private TextView screen_range_nothing;
	private TextView screen_range_first;
	private TextView screen_range_second;
	private TextView screen_range_third;
	
	private LinearLayout screen_category_all;
	private TextView screen_category_first;
	private TextView screen_category_second;
	private TextView screen_category_third;
	private TextView screen_category_four;
	private TextView screen_category_five;
	private TextView screen_category_six;
	private TextView screen_category_seven;
	
	/**
	 * Launch extras, saved so the handler can read nodeid and nodetitle after the category fetch
	 * finishes, long after initialize has returned.
	 */
	Bundle extras;
	
	/**
	 * Each code starts at "0", the value the set methods store when the row's "nothing" label is
	 * chosen; the set methods only ever write "0" through "4".
	 */
	private String value_age = "0";
	private String value_sex = "0";
	private String value_online = "0";
	private String value_range = "0";
	private String value_category = "0";
	/**
	 * Title of a category that has no quick label; filled by the picker result or by the intent
	 * fallback in the handler, and sent with the search.
	 */
	private String nodetitle = "";
	private String value_keyword = "";
	
	/**
	 * Maps a label key ("first" to "seven") to the category id shown on that label; filled by the
	 * handler and searched when restoring the intent's nodeid.
	 */
	private Map<String,Integer> cateids = new HashMap<String,Integer>(); 
	
    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout;
     * onCreate keeps that order.
     */
    public void initialize() {
    	super.initialize();
    	
    	edit_keyword = (TextView)findViewById(R.id.edit_keyword);
		// Focusing the keyword box and asking for a visible soft input state opens the keyboard as
		// soon as the screen appears.
		edit_keyword.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	
    	btn_search = (LinearLayout)findViewById(R.id.btn_search);
    	btn_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The keyword is read only when the button is tapped, trimmed, and sent even when
				// empty.
				value_keyword = edit_keyword.getText().toString().trim();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// These keys are the same ones this screen reads from its own launch extras, so a
				// bundle built here holds every choice needed to rebuild the screen.
				bundle.putString("keyword", value_keyword);
				bundle.putString("age", value_age);
				bundle.putString("sex", value_sex);
				bundle.putString("online", value_online);
				bundle.putString("range", value_range);
				bundle.putString("nodeid", value_category);
				bundle.putString("nodetitle", nodetitle);
				intent.putExtras(bundle);
				intent.setClass(getApplicationContext(), ProductListActivity.class);
				startActivity(intent);
			}
    		
    	});
    	
    	// Each label hands its row key to setAge; the sex, online and range rows below follow the
    	// same pattern with their own set methods.
    	screen_age_nothing = (TextView)findViewById(R.id.screen_age_nothing);
    	screen_age_nothing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setAge("nothing");
			}
    		
    	});
    	
    	screen_age_first = (TextView)findViewById(R.id.screen_age_first);
    	screen_age_first.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setAge("first");
			}
    		
    	});
    	
    	screen_age_second = (TextView)findViewById(R.id.screen_age_second);
    	screen_age_second.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setAge("second");
			}
    		
    	});
    	
    	screen_age_third = (TextView)findViewById(R.id.screen_age_third);
    	screen_age_third.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setAge("third");
			}
    		
    	});
    	
    	screen_age_four = (TextView)findViewById(R.id.screen_age_four);
    	screen_age_four.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setAge("four");
			}
    		
    	});
    	
    	screen_sex_nothing = (TextView)findViewById(R.id.screen_sex_nothing);
    	screen_sex_nothing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setSex("nothing");
			}
    		
    	});
    	
    	screen_sex_man = (TextView)findViewById(R.id.screen_sex_man);
    	screen_sex_man.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setSex("man");
			}
    		
    	});
    	
    	screen_sex_woman = (TextView)findViewById(R.id.screen_sex_woman);
    	screen_sex_woman.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setSex("woman");
			}
    		
    	});
    	
    	screen_online_nothing = (TextView)findViewById(R.id.screen_online_nothing);
    	screen_online_nothing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setOnline("nothing");
			}
    		
    	});
    	
    	screen_online_first = (TextView)findViewById(R.id.screen_online_first);
    	screen_online_first.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setOnline("first");
			}
    		
    	});
    	
    	screen_online_second = (TextView)findViewById(R.id.screen_online_second);
    	screen_online_second.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setOnline("second");
			}
    		
    	});
    	
    	screen_online_third = (TextView)findViewById(R.id.screen_online_third);
    	screen_online_third.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setOnline("third");
			}
    		
    	});
    	
    	screen_range_nothing = (TextView)findViewById(R.id.screen_range_nothing);
    	screen_range_nothing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setRange("nothing");
			}
    		
    	});
    	
    	screen_range_first = (TextView)findViewById(R.id.screen_range_first);
    	screen_range_first.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setRange("first");
			}
    		
    	});
    	
    	screen_range_second = (TextView)findViewById(R.id.screen_range_second);
    	screen_range_second.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setRange("second");
			}
    		
    	});
    	
    	screen_range_third = (TextView)findViewById(R.id.screen_range_third);
    	screen_range_third.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setRange("third");
			}
    		
    	});
    	
    	// Tapping the whole category row opens SelectCategoryActivity for a result, which comes
    	// back through onActivityResult with SELECT_CATEGORY.
    	screen_category_all = (LinearLayout)findViewById(R.id.screen_category_all);
    	screen_category_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
		    	Intent intent = new Intent();
		    	intent.setClass(ProductSearchActivity.this, SelectCategoryActivity.class);
		    	startActivityForResult(intent, SELECT_CATEGORY);
			}
    		
    	});
    	
    	// The category labels are only looked up here; their text and click listeners are set
    	// later by the handler once the fetch returns.
    	screen_category_first = (TextView)findViewById(R.id.screen_category_first);
    	screen_category_second = (TextView)findViewById(R.id.screen_category_second);
    	screen_category_third = (TextView)findViewById(R.id.screen_category_third);
    	screen_category_four = (TextView)findViewById(R.id.screen_category_four);
    	screen_category_five = (TextView)findViewById(R.id.screen_category_five);
    	screen_category_six = (TextView)findViewById(R.id.screen_category_six);
    	screen_category_seven = (TextView)findViewById(R.id.screen_category_seven);
    	
    	extras = getIntent().getExtras();
		// For each filter, a non-empty extra is stored and then mapped to its label; an unknown
		// code such as "9" falls to the "nothing" case, which resets the field to "0".
		if(extras != null){
			if(!Utils.isEmpty(extras.getString("age"))){
				value_age = extras.getString("age");
				// Trace: age "3" fails the "1" and "2" tests, calls setAge("third"), which sets
				// value_age to "3" and highlights the third age label.
				if(value_age.equals("1")){
					setAge("first");
				}else if(value_age.equals("2")){
					setAge("second");
				}else if(value_age.equals("3")){
					setAge("third");
				}else if(value_age.equals("4")){
					setAge("four");
				}else{
					setAge("nothing");
				}
			}
			if(!Utils.isEmpty(extras.getString("sex"))){
				value_sex = extras.getString("sex");
				if(value_sex.equals("1")){
					setSex("man");
				}else if(value_sex.equals("2")){
					setSex("woman");
				}else{
					setSex("nothing");
				}
			}
			if(!Utils.isEmpty(extras.getString("online"))){
				value_online = extras.getString("online");
				if(value_online.equals("1")){
					setOnline("first");
				}else if(value_online.equals("2")){
					setOnline("second");
				}else if(value_online.equals("3")){
					setOnline("third");
				}else{
					setOnline("nothing");
				}
			}
			if(!Utils.isEmpty(extras.getString("range"))){
				value_range = extras.getString("range");
				if(value_range.equals("1")){
					setRange("first");
				}else if(value_range.equals("2")){
					setRange("second");
				}else if(value_range.equals("3")){
					setRange("third");
				}else{
					setRange("nothing");
				}
			}
			// Only the keyword is restored here; the category waits for the handler, because its
			// labels and ids are not known yet.
			if(!Utils.isEmpty(extras.getString("keyword"))){
				value_keyword = extras.getString("keyword");
				edit_keyword.setText(value_keyword);
			}
		}
	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // 根据上面发送过去的请求吗来区别
        switch (requestCode) {
        	case SELECT_CATEGORY:
        	{
        		// A picker that finishes without returning an intent yields null data, and the
        		// current category choice stays as it was.
        		if(data == null){
        			break;
        		}
		        String infoid = data.getStringExtra("infoid");
		        String infodata = data.getStringExtra("infodata");
		        // The choice is taken only when both id and title are non-empty; the title also
		        // goes into nodetitle so the list screen receives it.
		        if(!Utils.isEmpty(infoid) && !Utils.isEmpty(infodata)){
		        	value_category = infoid;
		        	nodetitle = infodata;	
		        	// The first quick label is reused to show the picked title and the other six
		        	// are hidden; if the handler already gave it a listener, tapping it still
		        	// calls setCategory("first") with the fetched id, which replaces
		        	// value_category.
		        	screen_category_first.setText(infodata);
		        	screen_category_first.setBackgroundResource(R.layout.border_textview_default);
		        	screen_category_second.setVisibility(View.GONE);
		        	screen_category_third.setVisibility(View.GONE);
		        	screen_category_four.setVisibility(View.GONE);
		        	screen_category_five.setVisibility(View.GONE);
		        	screen_category_six.setVisibility(View.GONE);
		        	screen_category_seven.setVisibility(View.GONE);
		        }
		        break;
        	}
	        	
        }
        
    } 
    
    /**
     * Clearing all five backgrounds first leaves exactly one age label highlighted; any key other
     * than "first" to "four" selects the "nothing" label and code "0".
     */
    private void setAge(String typeid){
		screen_age_nothing.setBackgroundDrawable(null);
    	screen_age_first.setBackgroundDrawable(null);
    	screen_age_second.setBackgroundDrawable(null);
    	screen_age_third.setBackgroundDrawable(null);
    	screen_age_four.setBackgroundDrawable(null);
		if(typeid.equals("first")){
			value_age = "1";
			screen_age_first.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("second")){
			value_age = "2";
			screen_age_second.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("third")){
			value_age = "3";
			screen_age_third.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("four")){
			value_age = "4";
			screen_age_four.setBackgroundResource(R.layout.border_textview_default);
		}else{
			value_age = "0";
			screen_age_nothing.setBackgroundResource(R.layout.border_textview_default);
		}
	}
	
	/**
	 * Same clear-then-highlight rule for three labels; any key but "man" or "woman" stores "0".
	 */
	private void setSex(String typeid){
		screen_sex_nothing.setBackgroundDrawable(null);
		screen_sex_man.setBackgroundDrawable(null);
		screen_sex_woman.setBackgroundDrawable(null);
		if(typeid.equals("man")){
			value_sex = "1";
			screen_sex_man.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("woman")){
			value_sex = "2";
			screen_sex_woman.setBackgroundResource(R.layout.border_textview_default);
		}else{
			value_sex = "0";
			screen_sex_nothing.setBackgroundResource(R.layout.border_textview_default);
		}
	}
	
	/**
	 * Same rule for the four online labels; an unknown key stores "0" and highlights the "nothing"
	 * label.
	 */
	private void setOnline(String typeid){
		screen_online_nothing.setBackgroundDrawable(null);
		screen_online_first.setBackgroundDrawable(null);
		screen_online_second.setBackgroundDrawable(null);
		screen_online_third.setBackgroundDrawable(null);
		if(typeid.equals("first")){
			value_online = "1";
			screen_online_first.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("second")){
			value_online = "2";
			screen_online_second.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("third")){
			value_online = "3";
			screen_online_third.setBackgroundResource(R.layout.border_textview_default);
		}else{
			value_online = "0";
			screen_online_nothing.setBackgroundResource(R.layout.border_textview_default);
		}
	}
	
	/**
	 * Same rule for the four range labels, with "0" for any key it does not recognize.
	 */
	private void setRange(String typeid){
		screen_range_nothing.setBackgroundDrawable(null);
		screen_range_first.setBackgroundDrawable(null);
		screen_range_second.setBackgroundDrawable(null);
		screen_range_third.setBackgroundDrawable(null);
		if(typeid.equals("first")){
			value_range = "1";
			screen_range_first.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("second")){
			value_range = "2";
			screen_range_second.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("third")){
			value_range = "3";
			screen_range_third.setBackgroundResource(R.layout.border_textview_default);
		}else{
			value_range = "0";
			screen_range_nothing.setBackgroundResource(R.layout.border_textview_default);
		}
	}
	
	/**
	 * Unlike the other set methods, the id is stored whatever the key is, and an unknown key
	 * leaves every label cleared; nodetitle is not touched, so a title set earlier is still sent.
	 */
	private void setCategory(String typeid, String cateid){
		screen_category_first.setBackgroundDrawable(null);
		screen_category_second.setBackgroundDrawable(null);
		screen_category_third.setBackgroundDrawable(null);
		screen_category_four.setBackgroundDrawable(null);
		screen_category_five.setBackgroundDrawable(null);
		screen_category_six.setBackgroundDrawable(null);
		screen_category_seven.setBackgroundDrawable(null);
		value_category = cateid;
		if(typeid.equals("first")){
			screen_category_first.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("second")){
			screen_category_second.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("third")){
			screen_category_third.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("four")){
			screen_category_four.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("five")){
			screen_category_five.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("six")){
			screen_category_six.setBackgroundResource(R.layout.border_textview_default);
		}else if(typeid.equals("seven")){
			screen_category_seven.setBackgroundResource(R.layout.border_textview_default);
		}
	}
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initialize, which looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_search);
        initialize();
        
        // The category request runs off the main thread; its JSON result, or null when the request
        // fails, travels to the handler in the message object.
        new Thread() {    
            public void run() {
                Message msg=new Message();
                msg.obj=getSearchNodeInfo();
                handler.sendMessage(msg);
            }
        }.start();
        
        // Posts the base parameters plus device fields and this page's name as a statistic; the
        // response is ignored and any exception is only printed.
        new Thread() {
			public void run() 
		    {  	    	
		    	try { 
			    	Map<String,String> queryDic = Utils.getBaseParams(userentity);
			    	queryDic.put("android_id", userentity.getDeviceId());
			    	queryDic.put("android_manufacturer", userentity.getManufacturer());
			    	queryDic.put("android_model", userentity.getModel());
			    	queryDic.put("viewpage", "ProductSearchActivity");
			    	queryDic.put("querystring", "");
			    	HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page", queryDic);
		        } catch (Exception e) { 
		        	e.printStackTrace();
		        }
			   
		    }
		}.start();
    
    } 
    
    /**
     * Blocking network call, so it is only invoked from the worker thread; returns null when
     * building the parameters or the post throws.
     */
    public JSONObject getSearchNodeInfo(){
    	JSONObject apiinfo = null;
	    try { 	    	
	    	Map<String,String> queryDic = Utils.getBaseParams(userentity);
	    	apiinfo = HttpUtils.post("https://app.shop.example/index.php?a=searchcategorys", queryDic);	    	
        } catch (Exception e) { 
        	e.printStackTrace();
        }
		return apiinfo;
    }
    
    @SuppressLint("HandlerLeak")
	final Handler handler = new Handler(){
        public void handleMessage(Message msg) {
		    try{
		    	JSONObject jsonInfo = (JSONObject)msg.obj;
		    	// A response missing "type" or "list" throws JSONException, and a null result from
		    	// a failed fetch throws NullPointerException; both land in the catch below,
		    	// leaving the labels untouched.
		    	String datatype = jsonInfo.getString("type");
		    	JSONArray nodelist = jsonInfo.getJSONArray("list");
		    	// JSONArray.isNull is also true for an index past the end, so an empty list skips
		    	// the labelling loop.
		    	if(datatype.equals("success")&& !nodelist.isNull(0)){
			    	for(int i = 0;i < nodelist.length(); i++){
			    		JSONObject jsonObject = nodelist.getJSONObject(i);
			    		// Declared final so each click listener can capture its own id.
			    		final String nodeid = jsonObject.getString("id");
			    		// The entry's index picks the label; entries after the seventh match no
			    		// case and are ignored.
			    		switch(i){
			    			case 0:
			    				// A non-numeric id makes parseInt throw, which ends the loop and
			    				// skips the nodeid restore below.
			    				cateids.put("first",Integer.parseInt(nodeid));
				    			// The server's title is wrapped in a font tag using its textcolor,
				    			// and Html.fromHtml turns that into styled text.
				    			screen_category_first.setText(Html.fromHtml("<font color=\"" + jsonObject.getString("textcolor") + "\">" + jsonObject.getString("title") + "</font>"));
				    			screen_category_first.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(
											View v) {
										setCategory("first",nodeid);
									}
						    		
						    	});
				    			
				    			break;
			    			case 1:
			    				cateids.put("second",Integer.parseInt(nodeid));
				    			screen_category_second.setText(Html.fromHtml("<font color=\"" + jsonObject.getString("textcolor") + "\">" + jsonObject.getString("title") + "</font>"));
				    			screen_category_second.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(
											View v) {
										setCategory("second",nodeid);
									}
						    		
						    	});
				    			
			    				break;
			    			case 2:
			    				cateids.put("third",Integer.parseInt(nodeid));
				    			screen_category_third.setText(Html.fromHtml("<font color=\"" + jsonObject.getString("textcolor") + "\">" + jsonObject.getString("title") + "</font>"));
				    			screen_category_third.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(
											View v) {
										setCategory("third",nodeid);
									}
						    		
						    	});
			    				break;
			    			case 3:
			    				cateids.put("four",Integer.parseInt(nodeid));
				    			screen_category_four.setText(Html.fromHtml("<font color=\"" + jsonObject.getString("textcolor") + "\">" + jsonObject.getString("title") + "</font>"));
				    			screen_category_four.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(
											View v) {
										setCategory("four",nodeid);
									}
						    		
						    	});
				    			break;
			    			case 4:
			    				cateids.put("five", Integer.parseInt(nodeid));
				    			screen_category_five.setText(Html.fromHtml("<font color=\"" + jsonObject.getString("textcolor") + "\">" + jsonObject.getString("title") + "</font>"));
				    			screen_category_five.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(
											View v) {
										setCategory("five",nodeid);
									}
						    		
						    	});
				    			break;
			    			case 5:
			    				cateids.put("six", Integer.parseInt(nodeid));
				    			screen_category_six.setText(Html.fromHtml("<font color=\"" + jsonObject.getString("textcolor") + "\">" + jsonObject.getString("title") + "</font>"));
				    			screen_category_six.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(
											View v) {
										setCategory("six",nodeid);
									}
						    		
						    	});
				    			break;
			    			case 6:
			    				cateids.put("seven", Integer.parseInt(nodeid));
				    			screen_category_seven.setText(Html.fromHtml("<font color=\"" + jsonObject.getString("textcolor") + "\">" + jsonObject.getString("title") + "</font>"));
				    			screen_category_seven.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(
											View v) {
										setCategory("seven",nodeid);
									}
						    		
						    	});
				    			break;
			    		}
			    	}
		    	}
		    	
		    	// Runs after the labels are filled, even when the list was empty, so the intent's
		    	// category can be matched against cateids.
		    	if(!Utils.isEmpty(extras.getString("nodeid"))){
		    		value_category = extras.getString("nodeid");
		    		Integer cateid = Integer.parseInt(value_category);
		    		boolean use = false;
		    		
                    // Trace: nodeid "12" with cateids {first=5, third=12} matches only "third", so
                    // setCategory("third", "12") highlights the third label.
                    for(String cate_key:cateids.keySet()){
                    	Integer cate_val = cateids.get(cate_key);
                    	if(cate_val.equals(cateid)){
                    		setCategory(cate_key,String.valueOf(cate_val));
                    		use = true;
                    	}
                    }
                    
                    // With no matching label, the intent's nodetitle is shown on the first label
                    // as onActivityResult does; an empty title returns early, leaving
                    // value_category set to nodeid with no label highlighted.
                    if(!use){
                    	nodetitle = extras.getString("nodetitle");
                    	if(Utils.isEmpty(nodetitle)){
                    		return;
                    	}   
                    	
                    	screen_category_first.setText(nodetitle);
    		        	screen_category_first.setBackgroundResource(R.layout.border_textview_default);
    		        	screen_category_second.setVisibility(View.GONE);
    		        	screen_category_third.setVisibility(View.GONE);
    		        	screen_category_four.setVisibility(View.GONE);
    		        	screen_category_five.setVisibility(View.GONE);
    		        	screen_category_six.setVisibility(View.GONE);
    		        	screen_category_seven.setVisibility(View.GONE);
                    }    			
		    		
		    	}
		    	
		    }catch (Exception e){
		    	e.printStackTrace();
		    }
        }
    };
    
    /**
     * Only forwards to BaseActivity's run.
     */
    @Override
    public void run() {
    	super.run();
    }
}
