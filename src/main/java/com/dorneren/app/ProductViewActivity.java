/*
 * Shows the detail screen for one product, taken from the "infoid" extra, with its reviews listed
 * under it, and handles favoriting, reporting, calling and chatting from that screen. onCreate
 * inflates the root view, shows a loading dialog, calls initialize and posts a page-view statistic
 * on a worker thread. initialize reads the id, builds a ListView with a product header and a
 * filter header, and sets up the report popup. run starts the detail request on a worker thread,
 * and producthandler fills the header, wires its buttons and loads the reviews on the main thread.
 * Report, favorite-add and favorite-delete requests work the same way: a worker thread posts the
 * map from Utils.getBaseParams plus extra keys, and a Handler reads "type" and "message" from the
 * JSON it gets back.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dorneren.member.LoginActivity;
import com.dorneren.message.MessageViewActivity;
import com.dorneren.utils.AsyncCircleImageTask;
import com.dorneren.utils.AutoHeightGridView;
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

// 技能页面
public class ProductViewActivity extends BaseActivity {

    private TextView head_title;
    /**
     * Stays "0" unless a non-empty "infoid" extra arrives. It is sent with the detail, report,
     * favorite and statistic requests and passed on to the order screen.
     */
    private String product_id = "0";

    private TextView product_title;
    private TextView product_money;
    private TextView product_address;
    private TextView product_servicetime;
    private TextView product_range;
    private TextView product_nodename;
    private TextView product_content;
    private TextView user_sign;
    private AutoHeightGridView thumb_list;
    private TextView product_assess;
    private CircleImageView product_member_logo;
    private TextView user_nick;
    private TextView product_cautionmoney;
    /**
     * 1 means the current user has favorited this product, as first reported by the detail JSON.
     * Only a successful add or delete response changes it afterwards. The favorite click reads it
     * to choose between a confirm-then-delete dialog and a direct add.
     */
    private int product_favorite = 0;
    private LinearLayout layout_favorite;
    private TextView text_favorite;
    private ImageView img_favorite;
    /**
     * Set by producthandler. The avatar and chat click listeners read this field, not a captured
     * copy, when they are tapped.
     */
    private String productmemberid;
    private String productusermobile;
    /**
     * Created once in onCreate. Every response handler dismisses it and sets it to null, so only
     * the first response to arrive closes it and the later null check makes the others skip it.
     */
    private Dialog progressDialog;
    private LinearLayout btn_product_link;
    private LinearLayout btn_product_call;
    /**
     * Lets run start the detail request at most once per activity instance, however often run is
     * called.
     */
    private Boolean isload = true;

    // 认证与举报相关
    private TextView product_idcard;
    private TextView product_zmxy;
    private TextView product_lawyer;
    private TextView product_lawcom;
    private TextView product_company;
    private ImageView img_zmxy;
    private ImageView img_lawyer;
    private ImageView img_lawcom;
    private ImageView img_company;
    private LinearLayout product_report;
    private PopupWindow reportpopup = null;
    private LinearLayout layout_reportpopup;
    private Spinner edit_report_type;
    private ArrayAdapter<String> reportadapter;
    /**
     * Filled in initialize with the three report labels. The spinner listener compares the
     * selected label against these same strings.
     */
    private List<String> reportarray = new ArrayList<String>();
    private Button btn_report_submit;
    /**
     * Starts equal to the first label, so submitting without touching the spinner still sends a
     * valid type.
     */
    private String select_report = "违规技能";
    private TextView text_report_tips;
    private Button btn_report_tips;
    private View user_product_view;
    private LinearLayout report_content;
    private LinearLayout report_tips;
    // 评论相关
    private ListView listView;
    private LinearLayout product_assess_filter;
    private RelativeLayout btn_product_buy;
    private AssessListAdapter adapter;
    /**
     * The same list object is handed to the adapter through setData, so clearing or refilling it
     * changes what the adapter shows once notifyDataSetChanged is called.
     */
    List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();

    @Override
    public void initialize() {
        super.initialize();

        // If there are no extras, or "infoid" is null or empty, product_id keeps its default "0".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String pid = extras.getString("infoid");
            if (pid != null && !pid.equals("")) {
                product_id = extras.getString("infoid");
            }
        }

        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.product_view_title);
        // 交谈
        btn_product_link = (LinearLayout) findViewById(R.id.btn_product_link);
        // 打电话
        btn_product_call = (LinearLayout) findViewById(R.id.btn_product_call);

        product_assess_filter = (LinearLayout) findViewById(R.id.product_assess_filter);
        // 评论初始化
        listView = (ListView) findViewById(R.id.list_assess);
        adapter = new AssessListAdapter(this);
        // Header order matters: the product header sits at list position 0 and the filter header
        // at position 1. Building ProductHeadView also assigns the header's view fields, which
        // producthandler needs before it can run. On older platform versions headers must be added
        // before setAdapter, which only happens later in producthandler.
        listView.addHeaderView(new ProductHeadView(getApplication()));
        listView.addHeaderView(new FilterHeadView(getApplication()));
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                System.out.println("firstVisibleItem=====" + firstVisibleItem);
                // When the first visible position is 1 or more, for example 1 once the product
                // header has scrolled off the top, the pinned filter bar outside the list is shown
                // in place of the one that scrolled away. At position 0 it is hidden again.
                if (firstVisibleItem >= 1) {
                    product_assess_filter.setVisibility(View.VISIBLE);
                } else {
                    product_assess_filter.setVisibility(View.GONE);
                }
            }
        });
        // 确定购买按钮
        btn_product_buy = (RelativeLayout) findViewById(R.id.btn_product_buy);
        // Opens the order screen with the same "infoid" key and this product's id.
        btn_product_buy.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("infoid", product_id);
                intent.putExtras(bundle);
                intent.setClass(ProductViewActivity.this,
                        ProductOrderActivity.class);
                startActivity(intent);
            }
        });
        // 初始化举报弹窗
        reportpopup = new PopupWindow(ProductViewActivity.this);
        View view_product_report = getLayoutInflater().inflate(
                R.layout.popup_report, null);
        layout_reportpopup = (LinearLayout) view_product_report
                .findViewById(R.id.layout_reportpopup);
        reportpopup.setWidth(LayoutParams.FILL_PARENT);
        reportpopup.setHeight(LayoutParams.WRAP_CONTENT);
        // Being focusable and touchable outside, with a non-null background drawable, lets a tap
        // outside the popup or the back key dismiss it.
        reportpopup.setFocusable(true);
        reportpopup.setOutsideTouchable(true);
        reportpopup.setBackgroundDrawable(new BitmapDrawable());
        reportpopup.setContentView(view_product_report);
        reportpopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A tap on the popup's outer parent closes the popup. It also clears the slide-in
        // animation that the report link started on the inner layout.
        RelativeLayout reportpopup_parent = (RelativeLayout) view_product_report
                .findViewById(R.id.layout_reportpopup_parent);
        reportpopup_parent.setPadding(0, 0, 0, 500);
        reportpopup_parent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                reportpopup.dismiss();
                layout_reportpopup.clearAnimation();
            }
        });

        edit_report_type = (Spinner) reportpopup_parent
                .findViewById(R.id.edit_report_type);
        text_report_tips = (TextView) reportpopup_parent
                .findViewById(R.id.text_report_tips);

        // These three labels are also the values compared in onItemSelected and sent as
        // select_report, so a label change has to be made in both places.
        reportarray.add("违规技能");
        reportarray.add("虚假技能");
        reportarray.add("不实技能");
        reportadapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item, reportarray);
        reportadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edit_report_type.setAdapter(reportadapter);

        edit_report_type
                .setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // For example, position 1 gives the second label and shows the second tips
                        // string, and position 2 gives the third. Any other label, including the
                        // first, shows the first tips string.
                        select_report = reportadapter.getItem(position);
                        if (select_report.equals("虚假技能")) {
                            text_report_tips
                                    .setText(R.string.product_view_report_tips_second);
                        } else if (select_report.equals("不实技能")) {
                            text_report_tips
                                    .setText(R.string.product_view_report_tips_third);
                        } else {
                            text_report_tips
                                    .setText(R.string.product_view_report_tips_first);
                        }
                        parent.setVisibility(View.VISIBLE);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        parent.setVisibility(View.VISIBLE);
                    }
                });
        edit_report_type.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        edit_report_type.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        report_content = (LinearLayout) reportpopup_parent
                .findViewById(R.id.report_content);

        btn_report_submit = (Button) reportpopup_parent
                .findViewById(R.id.btn_report_submit);
        // Submit sends the report off the main thread. Whatever getReportInfo returns, including
        // null after an exception, is handed to reporthandler on the main thread.
        btn_report_submit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 线程传递JSON值
                new Thread() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.obj = getReportInfo();
                        reporthandler.sendMessage(message);
                    }
                }.start();
            }
        });

        // reporthandler hides report_content and shows this tips block after a successful report.
        // Nothing shows report_content again, so reopening the popup later still shows the tips.
        report_tips = (LinearLayout) reportpopup_parent
                .findViewById(R.id.report_tips);

        btn_report_tips = (Button) reportpopup_parent
                .findViewById(R.id.btn_report_tips);
        // Closes the popup from the tips view in the same way a tap on the outer parent does.
        btn_report_tips.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                reportpopup.dismiss();
                layout_reportpopup.clearAnimation();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field because the report popup is anchored to this root view when it is shown.
        user_product_view = getLayoutInflater().inflate(
                R.layout.activity_product_view, null);
        setContentView(user_product_view);

        // The dialog is shown before initialize and before any request. It is closed by whichever
        // response handler runs first.
        if (progressDialog == null) {
            progressDialog = Utils.createLoadingDialog(ProductViewActivity.this);
            progressDialog.show();
        }
        initialize();
        // Fire-and-forget page statistic that sends device fields and the product id. Its result
        // is ignored and any exception is only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> queryDic = Utils
                            .getBaseParams(userentity);
                    queryDic.put("android_id", userentity.getDeviceId());
                    queryDic.put("android_manufacturer",
                            userentity.getManufacturer());
                    queryDic.put("android_model", userentity.getModel());
                    queryDic.put("viewpage", "ProductViewActivity");
                    queryDic.put("querystring", "productid=" + product_id);
                    HttpUtils.post("https://app.service.example/index.php?c=stat&a=page", queryDic);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Blocking network call, so it must run off the main thread. It returns null when anything
     * throws, and reporthandler turns that null into a generic error message.
     */
    public JSONObject getReportInfo() {
        JSONObject result = null;
        try {
            Map<String, String> queryDic = Utils.getBaseParams(userentity);
            queryDic.put("product_id", product_id);
            queryDic.put("select_report", select_report);
            result = HttpUtils.post("https://app.service.example/index.php?a=report", queryDic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Blocking detail request for product_id, called only from the worker thread started in run.
     * It returns null on any exception.
     */
    public JSONObject getProductInfo() {
        JSONObject result = null;
        try {
            Map<String, String> queryDic = Utils.getBaseParams(userentity);
            queryDic.put("id", product_id);
            result = HttpUtils.post("https://app.service.example/index.php?c=product&a=detail", queryDic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Opens the image viewer with every URL and the tapped index, so the viewer can page through
     * all images starting at the one tapped.
     */
    protected void imageBrower(int position, ArrayList<String> urls) {
        Intent intent = new Intent(this, ProductImgBrowerActivity.class);
        intent.putExtra("image_urls", urls);// 图片url的集合
        intent.putExtra("image_index", position);// 默认从第几个开始显示
        startActivity(intent);
    }

    // 评论相关
    static class ViewHolder {
        public CircleImageView assess_buyerlogo;
        public ImageView assess_type;
        public TextView assess_buyernick;
        public TextView assess_time;
        public TextView assess_content;
    }

    /**
     * Renders one review row per map in list. Each map is a key-for-key copy of one review JSON
     * object built in producthandler.
     */
    public class AssessListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<Map<String, Object>> list;

        /**
         * Stores the reference without copying it. The caller must call notifyDataSetChanged
         * afterwards for the change to show.
         */
        public void setData(List<Map<String, Object>> data) {
            this.list = data;
        }

        public AssessListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Before the first setData the list is null, so the adapter reports zero rows instead
            // of throwing.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vhHolder;
            // A new row is inflated only when there is nothing to recycle. Otherwise the cached
            // holder is taken from the recycled view's tag.
            if (convertView == null) {
                vhHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_assess, null);
                vhHolder.assess_buyerlogo = (CircleImageView) convertView
                        .findViewById(R.id.assess_buyerlogo);
                vhHolder.assess_type = (ImageView) convertView
                        .findViewById(R.id.assess_type);
                vhHolder.assess_buyernick = (TextView) convertView
                        .findViewById(R.id.assess_buyernick);
                vhHolder.assess_time = (TextView) convertView
                        .findViewById(R.id.assess_time);
                vhHolder.assess_content = (TextView) convertView
                        .findViewById(R.id.assess_content);
                convertView.setTag(vhHolder);
            } else {
                vhHolder = (ViewHolder) convertView.getTag();
            }

            // Each row map must hold buyerthumb, buyer_type, buyernick, buyer_assesstime and
            // buyer_content. A missing key makes toString throw a NullPointerException.
            String buyerthumb = list.get(position).get("buyerthumb").toString();
            vhHolder.assess_buyerlogo.setTag(buyerthumb);
            // The default picture is set before any load starts, so a recycled row never keeps
            // showing the previous buyer's image. The tag records which URL this row now wants.
            vhHolder.assess_buyerlogo
                    .setImageResource(R.drawable.member_defaultthumb);
            if (!Utils.isEmpty(buyerthumb)) {
                AsyncCircleImageTask task = new AsyncCircleImageTask(
                        vhHolder.assess_buyerlogo, appfilecache, buyerthumb);
                task.execute(buyerthumb);
            }

            String order_assess_type = list.get(position).get("buyer_type")
                    .toString();
            // The good icon is the default. "2" switches it to the middle icon and "3" to the bad
            // icon, and any other value stays good.
            vhHolder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_good));
            if (order_assess_type.equals("2")) {
                vhHolder.assess_type.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_assess_middle));
            } else if (order_assess_type.equals("3")) {
                vhHolder.assess_type.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_assess_bad));
            }

            vhHolder.assess_buyernick.setText(list.get(position)
                    .get("buyernick").toString());
            vhHolder.assess_time.setText(list.get(position)
                    .get("buyer_assesstime").toString());
            vhHolder.assess_content.setText(list.get(position)
                    .get("buyer_content").toString());
            LogUtils.d("assess_index", "评论行数：" + position);
            return convertView;
        }

    }

    /**
     * Second list header. It only inflates the filter layout, matching the pinned filter bar that
     * the scroll listener shows and hides.
     */
    private class FilterHeadView extends RelativeLayout {

        private Context mContext;

        public FilterHeadView(Context context) {
            super(context);
            mContext = context;
            inflate(context, R.layout.assess_filter, this);
        }
    }

    /**
     * First list header. Its constructor inflates the product header and assigns many of the
     * activity's view fields, so these fields stay null until initialize has added this header.
     */
    private class ProductHeadView extends RelativeLayout {

        private Context mContext;

        public ProductHeadView(Context context) {
            super(context);
            mContext = context;
            inflate(context, R.layout.header_productview, this);
            thumb_list = (AutoHeightGridView) findViewById(R.id.thumb_list);
            // 收藏
            layout_favorite = (LinearLayout) findViewById(R.id.layout_favorite);
            img_favorite = (ImageView) findViewById(R.id.img_favorite);
            text_favorite = (TextView) findViewById(R.id.text_favorite);
            product_title = (TextView) findViewById(R.id.product_title);
            product_money = (TextView) findViewById(R.id.product_money);
            product_address = (TextView) findViewById(R.id.product_address);
            product_servicetime = (TextView) findViewById(R.id.product_servicetime);
            product_range = (TextView) findViewById(R.id.product_range);
            product_nodename = (TextView) findViewById(R.id.product_nodename);
            product_assess = (TextView) findViewById(R.id.product_assess);
            user_nick = (TextView) findViewById(R.id.user_nick);
            product_idcard = (TextView) findViewById(R.id.product_idcard);
            product_cautionmoney = (TextView) findViewById(R.id.product_cautionmoney);
            user_sign = (TextView) findViewById(R.id.user_sign);
            product_content = (TextView) findViewById(R.id.product_content);
            product_member_logo = (CircleImageView) findViewById(R.id.product_member_logo);
            img_zmxy = (ImageView) findViewById(R.id.img_zmxy);
            product_zmxy = (TextView) findViewById(R.id.product_zmxy);
            img_lawyer = (ImageView) findViewById(R.id.img_lawyer);
            product_lawyer = (TextView) findViewById(R.id.product_lawyer);
            img_lawcom = (ImageView) findViewById(R.id.img_lawcom);
            product_lawcom = (TextView) findViewById(R.id.product_lawcom);
            img_company = (ImageView) findViewById(R.id.img_company);
            product_company = (TextView) findViewById(R.id.product_company);
            // 举报
            product_report = (LinearLayout) findViewById(R.id.product_report);
            // The content layout's slide-in animation starts first, then the popup is shown at the
            // bottom of the root view kept in user_product_view.
            product_report.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    layout_reportpopup.startAnimation(AnimationUtils
                            .loadAnimation(ProductViewActivity.this,
                                    R.anim.activity_translate_in));
                    reportpopup.showAtLocation(user_product_view,
                            Gravity.BOTTOM, 0, 0);
                }
            });
        }
    }

    /**
     * Starts the detail fetch on a worker thread. The result is passed to producthandler, which
     * updates the views on the main thread.
     */
    @Override
    public void run() {
        super.run();
        if (isload) {
            // 线程传递JSON值
            new Thread() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.obj = getProductInfo();
                    producthandler.sendMessage(message);
                }
            }.start();
            // Cleared right after the thread starts, so a second call to run never starts a second
            // fetch.
            isload = false;
        }
    }

    /**
     * A null result shows a generic error. A "success" type swaps the report form for the tips
     * block, and any other type shows the server's message. If either key is missing, getString
     * throws, the exception is printed and nothing is shown. The loading dialog is closed in every
     * case.
     */
    @SuppressLint("HandlerLeak")
    Handler reporthandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject reportData = (JSONObject) msg.obj;
                if (reportData == null) {
                    Utils.showMessage(ProductViewActivity.this, progressDialog,
                            "操作异常");
                } else {
                    String reporttype = reportData.getString("type");
                    String reportmsg = reportData.getString("message");
                    if (reporttype.equals("success")) {
                        report_content.setVisibility(View.GONE);
                        report_tips.setVisibility(View.VISIBLE);
                    } else {
                        Utils.showMessage(ProductViewActivity.this,
                                progressDialog, reportmsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    /**
     * 购买应答
     */
    @SuppressLint("HandlerLeak")
    Handler buyhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject buyData = (JSONObject) msg.obj;
                if (buyData == null) {
                    Utils.showMessage(ProductViewActivity.this, progressDialog,
                            "操作异常");
                } else {
                    String buytype = buyData.getString("type");
                    String buymsg = buyData.getString("message");
                    if (buytype.equals("success")) {
                        // 返回首页
                        MainActivity.BOTTOM_INDEX = 2;
                        Intent intent = new Intent();
                        intent.setClass(ProductViewActivity.this,
                                MainActivity.class);
                        intent.putExtra("infoid", "2");
                        startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
                    } else {
                        Utils.showMessage(ProductViewActivity.this,
                                progressDialog, buymsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    /**
     * 技能页面应答
     */
    @SuppressLint("HandlerLeak")
    Handler producthandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject productData = (JSONObject) msg.obj;
                // "info", "node", "images" and the top-level strings must all be present. The
                // first missing key throws, and every view not yet filled keeps its layout value.
                JSONObject productInfo = productData.getJSONObject("info");
                JSONObject nodeInfo = productData.getJSONObject("node");
                JSONArray productImgs = productData.getJSONArray("images");
                String paycount = productData.getString("paycount");
                String assessrate = productData.getString("assessrate");
                // For example, paycount "12" and assessrate "98" display the two counts 12 and 98%
                // in the highlight color inside the fixed label text.
                product_assess.setText(Html
                        .fromHtml("成交（<font color=\"#f25a0e\">" + paycount
                                + "</font>）  好评率（<font color=\"#f25a0e\">"
                                + assessrate + "%</font>）"));
                String text_title = productInfo.getString("title");
                product_title.setText(text_title);
                String text_price = productInfo.getString("price");
                String unit = productInfo.getString("unit");
                // A unit of "%" shows the price with no currency sign, for example "5 / %". Any
                // other unit gets the yuan sign in front, for example price "80" becomes "￥80 / "
                // followed by the unit in grey.
                if (unit.equals("%")) {
                    product_money.setText(Html.fromHtml(text_price
                            + "<font color=\"#c0c0c0\"> / "
                            + productInfo.getString("unit") + "</font>"));
                } else {
                    product_money.setText(Html.fromHtml("￥" + text_price
                            + "<font color=\"#c0c0c0\"> / "
                            + productInfo.getString("unit") + "</font>"));
                }
                // 发布者id
                productmemberid = productInfo.getString("memberid");
                final String userthumb = productData.getString("userthumb");
                // The tag records the URL this avatar wants. The default image stays when
                // userthumb is empty.
                product_member_logo.setTag(userthumb);
                if (!Utils.isEmpty(userthumb)) {
                    AsyncCircleImageTask task = new AsyncCircleImageTask(
                            product_member_logo, appfilecache, userthumb);
                    task.execute(userthumb);
                }
                // Opens the seller's member page. It reads productmemberid when tapped.
                product_member_logo.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        /* 创建Bundle对象 */
                        Bundle bundle = new Bundle();
                        bundle.putString("memberid", productmemberid);
                        /* 把bundle对象assign给Intent */
                        intent.putExtras(bundle);

                        intent.setClass(ProductViewActivity.this,
                                MemberViewActivity.class);
                        startActivity(intent);
                    }
                });

                final String usernick = productData.getString("nick");
                user_nick.setText(usernick);

                // Only the presence of each seller_verify_* key counts, never its value. A missing
                // key hides both the icon and its label, and a present one shows the icon and
                // writes the label text.
                if (productData.has("seller_verify_zmxy")) {
                    img_zmxy.setVisibility(View.VISIBLE);
                    product_zmxy.setText("芝麻认证");
                } else {
                    img_zmxy.setVisibility(View.GONE);
                    product_zmxy.setVisibility(View.GONE);
                }

                if (productData.has("seller_verify_lawyer")) {
                    img_lawyer.setVisibility(View.VISIBLE);
                    product_lawyer.setText("律师认证");
                } else {
                    img_lawyer.setVisibility(View.GONE);
                    product_lawyer.setVisibility(View.GONE);
                }

                if (productData.has("seller_verify_lawcompany")) {
                    img_lawcom.setVisibility(View.VISIBLE);
                    product_lawcom.setText("律所认证");
                } else {
                    img_lawcom.setVisibility(View.GONE);
                    product_lawcom.setVisibility(View.GONE);
                }

                if (productData.has("seller_verify_enterprise")) {
                    img_company.setVisibility(View.VISIBLE);
                    product_company.setText("企业认证");
                } else {
                    img_company.setVisibility(View.GONE);
                    product_company.setVisibility(View.GONE);
                }

                // The ID-card label is always shown. The key's presence only decides which of the
                // two texts it gets.
                if (productData.has("seller_verify_idcard")) {
                    product_idcard.setText("已认证");
                } else {
                    product_idcard.setText("未认证");
                }

                // 收藏技能
                product_favorite = productInfo.getInt("favorite");
                if (product_favorite == 1) {
                    img_favorite.setImageDrawable(getResources().getDrawable(
                            R.drawable.icon_product_favorite_selected));
                    text_favorite
                            .setText(R.string.product_view_favorite_selected);
                } else {
                    img_favorite.setImageDrawable(getResources().getDrawable(
                            R.drawable.icon_product_favorite));
                    text_favorite.setText(R.string.product_view_favorite);
                }
                layout_favorite.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // product_favorite is read when the button is tapped, so after a
                        // successful add or delete the next tap takes the other branch without
                        // reloading the page.
                        if (product_favorite == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ProductViewActivity.this);
                            builder.setIcon(R.drawable.logo);
                            builder.setMessage("确认要删除该技能收藏吗？");
                            builder.setPositiveButton(
                                    getResources().getString(R.string.base_confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // 线程传递JSON值
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    Message message = new Message();
                                                    // If the post throws, message.obj stays null.
                                                    // skilldelhandler then falls back to its default
                                                    // failure text.
                                                    try {
                                                        Map<String, String> queryDic = Utils
                                                                .getBaseParams(userentity);
                                                        queryDic.put(
                                                                "productid",
                                                                product_id);

                                                        JSONObject saveInfo = HttpUtils
                                                                .post(
                                                                        "https://app.service.example/index.php?c=member&a=favorite_del",
                                                                        queryDic);
                                                        message.obj = saveInfo;
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    skilldelhandler.sendMessage(message);
                                                }
                                            }.start();
                                        }
                                    });
                            builder.setNegativeButton(
                                    getResources().getString(R.string.base_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    });
                            builder.create().show();
                        } else {
                            // 线程传递JSON值
                            new Thread() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    try {
                                        Map<String, String> queryDic = Utils
                                                .getBaseParams(userentity);
                                        queryDic.put("productid", product_id);

                                        JSONObject saveInfo = HttpUtils
                                                .post(
                                                        "https://app.service.example/index.php?c=member&a=favorite_add",
                                                        queryDic);
                                        message.obj = saveInfo;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    skilladdhandler.sendMessage(message);
                                }
                            }.start();
                        }
                    }
                });
                // 是否缴纳意向金（1、有；0、没有）
                String cash_money = productData.getString("cash_money");
                if (cash_money.equals("1")) {
                    product_cautionmoney.setText("(300元)");
                } else {
                    product_cautionmoney.setText("(0元)");
                }
                String usersign = productData.getString("signature");
                user_sign.setText(usersign);
                String city = productInfo.getString("city");
                String district = productInfo.getString("district");
                String street = productInfo.getString("street");
                product_address.setText("服务地点：" + city + " " + district + " "
                        + street);
                String text_start_time = productInfo.getString("start_time");
                String text_end_time = productInfo.getString("end_time");
                product_servicetime.setText("服务时间：" + text_start_time + " - "
                        + text_end_time);

                // xnum is used as latitude and ynum as longitude. A value that is not numeric
                // throws NumberFormatException and stops the rest of the handler.
                Double xnum = Double.parseDouble(productInfo.getString("xnum"));
                Double ynum = Double.parseDouble(productInfo.getString("ynum"));

                // geoLat and geoLng are the user's position from BaseActivity. The distance comes
                // back in metres and is divided by 1000, so 2345.6 m is shown as "2.35km".
                LatLng startLatlng = new LatLng(geoLat, geoLng);
                LatLng endLatlng = new LatLng(xnum, ynum);
                float range = AMapUtils
                        .calculateLineDistance(startLatlng, endLatlng) / 1000;
                product_range.setText(String.format("%.2f", range) + "km");
                String text_nodename = nodeInfo.getString("title");
                product_nodename.setText(text_nodename);
                String text_content = productInfo.getString("content");
                product_content.setText(text_content);

                productusermobile = productData.getString("mobile");
                // 是否开启打电话
                String mobilecall = productData.getString("mobilecall");
                if (mobilecall.equals("1")) {
                    // 显示打电话按钮
                    btn_product_call.setVisibility(View.VISIBLE);
                    btn_product_call.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // An empty number only shows a toast. A non-empty number opens the
                            // dialer with it through ACTION_DIAL, which does not place the call by
                            // itself.
                            if (Utils.isEmpty(productusermobile)) {
                                Toast.makeText(ProductViewActivity.this,
                                        "没有手机号码",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // 拨打电话
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL, Uri
                                        .parse("tel:"
                                                + productusermobile));
                                startActivity(intent);
                            }
                        }
                    });
                }
                // 交谈
                btn_product_link.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        if (imuserinfo == null
                                || Utils.isEmpty(userMobile)) {
                            intent.setClass(ProductViewActivity.this,
                                    LoginActivity.class);
                        } else {
                            /* 创建Bundle对象 */
                            Bundle bundle = new Bundle();
                            bundle.putString("friendid", productmemberid);
                            bundle.putString("friendmobile", productusermobile);
                            bundle.putString("friendnick", usernick);
                            bundle.putString("friendthumb", userthumb);
                            /* 把bundle对象assign给Intent */
                            intent.putExtras(bundle);

                            intent.setClass(ProductViewActivity.this,
                                    MessageViewActivity.class);
                        }
                        startActivity(intent);
                    }
                });

                // 详细照片
                final ArrayList<String> imageUrls = new ArrayList<String>();
                JSONObject imgdata;
                for (int i = 0; i < productImgs.length(); i++) {
                    imgdata = productImgs.getJSONObject(i);
                    imageUrls.add(imgdata.getString("fileurl"));
                }

                if (imageUrls == null || imageUrls.size() == 0) {
                    thumb_list.setVisibility(View.GONE);
                } else {
                    thumb_list.setAdapter(new ProductViewImgAdapter(
                            ProductViewActivity.this, imageUrls));
                }
                thumb_list.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        imageBrower(position, imageUrls);
                    }
                });

                // 评论数据初始化
                lists.clear();
                JSONArray orderassesslist = productData
                        .getJSONArray("assesslist");
                if (!orderassesslist.isNull(0)) {
                    for (int i = 0; i < orderassesslist.length(); i++) {
                        JSONObject jsonObject = orderassesslist
                                .getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = jsonObject.get(key);
                            map.put(key, value);
                        }
                        lists.add(map);
                    }
                }
                LogUtils.d("product_view", "评论总数：" + lists.size());

                // setAdapter runs every time this handler runs, after the headers were added in
                // initialize. setData and notifyDataSetChanged then bind the refilled list.
                listView.setAdapter(adapter);
                adapter.setData(lists);
                adapter.notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs even after an exception, so the loading dialog never stays open because of bad
            // detail data.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    /**
     * 收藏应答
     */
    @SuppressLint("HandlerLeak")
    Handler skilladdhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgData = "收藏失败！";
            try {
                JSONObject saveData = (JSONObject) msg.obj;
                msgData = saveData.getString("message");
                String type = saveData.getString("type");
                if (type.equals("success")) {
                    product_favorite = 1;
                    img_favorite.setImageDrawable(getResources().getDrawable(
                            R.drawable.icon_product_favorite_selected));
                    text_favorite
                            .setText(R.string.product_view_favorite_selected);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(ProductViewActivity.this, msgData, Toast.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * 删除收藏应答
     */
    @SuppressLint("HandlerLeak")
    Handler skilldelhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgData = "删除失败！";
            try {
                JSONObject saveData = (JSONObject) msg.obj;
                msgData = saveData.getString("message");
                String type = saveData.getString("type");
                if (type.equals("success")) {
                    product_favorite = 0;
                    img_favorite.setImageDrawable(getResources().getDrawable(
                            R.drawable.icon_product_favorite));
                    text_favorite.setText(R.string.product_view_favorite);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(ProductViewActivity.this, msgData, Toast.LENGTH_SHORT)
                    .show();
        }
    };

}
