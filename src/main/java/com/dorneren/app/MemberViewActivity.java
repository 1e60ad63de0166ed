/*
 * Shows one member's public profile: verification badges, deposit label, signature and avatar,
 * then a list of their products. onCreate sets the layout, shows a loading dialog, calls
 * initialize() to read the "memberid" extra and bind views, and posts a page-view record on a
 * background thread. The first call to run() starts a worker thread that fetches the member
 * through getMemnberInfo() and hands the JSON to memberhandler on the UI thread. The handler fills
 * the header, copies "productlist" into the shared lists, attaches the adapter and dismisses the
 * dialog. Rows load their thumbnails with AsyncImageTask.
 */
package com.dorneren.app;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dorneren.utils.AsyncCircleImageTask;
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

public class MemberViewActivity extends BaseActivity {
    private TextView head_title;
    private ImageView img_zmxy;
    private ImageView img_lawyer;
    private ImageView img_lawcom;
    private ImageView img_company;
    private ListView listView;
    /**
     * Stays "0" unless the intent carries a non-empty "memberid"; the same value goes to both the
     * stat request and the member request.
     */
    private String member_id = "0";
    /**
     * Created and shown once in onCreate; memberhandler dismisses it and sets it back to null
     * after the first response, whether or not parsing succeeded.
     */
    private Dialog progressDialog;
    private TextView user_nick;
    private TextView user_sign;
    private CircleImageView product_member_logo;
    private TextView product_zmxy;
    private TextView product_lawyer;
    private TextView product_lawcom;
    private TextView product_company;
    private TextView product_idcard;
    private TextView product_cautionmoney;

    private AssessListAdapter adapter;//评论列表适配器
    private View productviewview;
    /**
     * Makes run() start the network load only on its first call.
     */
    private Boolean isload = true;

    @Override
    public void initialize() {
        super.initialize();
        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // A missing bundle, a missing key or an empty string all leave member_id at "0".
            if (extras.getString("memberid") != null && !extras.getString("memberid").equals(""))
                member_id = extras.getString("memberid");
        }

        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.member_view_title);

        user_nick = (TextView) findViewById(R.id.user_nick);
        product_idcard = (TextView) findViewById(R.id.product_idcard);
        product_cautionmoney = (TextView) findViewById(R.id.product_cautionmoney);
        user_sign = (TextView) findViewById(R.id.user_sign);
        product_member_logo = (CircleImageView) findViewById(R.id.product_member_logo);
        img_zmxy = (ImageView) findViewById(R.id.img_zmxy);
        product_zmxy = (TextView) findViewById(R.id.product_zmxy);
        img_lawyer = (ImageView) findViewById(R.id.img_lawyer);
        product_lawyer = (TextView) findViewById(R.id.product_lawyer);
        img_lawcom = (ImageView) findViewById(R.id.img_lawcom);
        product_lawcom = (TextView) findViewById(R.id.product_lawcom);
        img_company = (ImageView) findViewById(R.id.img_company);
        product_company = (TextView) findViewById(R.id.product_company);

        listView = (ListView) findViewById(R.id.list_product);
        adapter = new AssessListAdapter(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        productviewview = getLayoutInflater().inflate(R.layout.activity_member_view, null);
        setContentView(productviewview);

        // The null check stops a second dialog from being created if one already exists.
        if (progressDialog == null) {
            progressDialog = Utils.createLoadingDialog(this);
            progressDialog.show();
        }

        initialize();


        //收集设备信息
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id", userentity.getDeviceId());
                    queryDic.put("android_manufacturer", userentity.getManufacturer());
                    queryDic.put("android_model", userentity.getModel());
                    queryDic.put("viewpage", "MemberViewActivity");
                    queryDic.put("querystring", "memberid=" + member_id);
                    HttpUtils.post("https://app.legalmarket.example/index.php?c=stat&a=page", queryDic);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Blocking network call, made from the worker thread started in run(). It returns null when
     * any exception occurs, and memberhandler treats a null as a failed load.
     */
    public JSONObject getMemnberInfo() {
        JSONObject memberObj = null;
        try {
            Map<String, String> queryDic = Utils.getBaseParams(userentity);
            queryDic.put("memberid", member_id);
            memberObj = HttpUtils.post("https://app.legalmarket.example/index.php?c=member&a=view", queryDic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return memberObj;
    }

    @SuppressLint("HandlerLeak")
    Handler memberhandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // If getMemnberInfo returned null, the next line throws; the catch below skips all
                // view updates but the dialog is still dismissed.
                JSONObject jsonObj = (JSONObject) msg.obj;
                JSONObject memberObj = jsonObj.getJSONObject("user");
                //头像
                String userthumb = memberObj.getString("thumb");
                product_member_logo.setTag(userthumb);
                if (!Utils.isEmpty(userthumb)) {
                    //读取网络图片
                    AsyncCircleImageTask task = new AsyncCircleImageTask(product_member_logo, appfilecache, userthumb);
                    task.execute(userthumb);
                }
                //用户名称
                String usernick = memberObj.getString("nick");
                user_nick.setText(usernick);

                //认证信息
                if (memberObj.has("seller_verify_zmxy")) {
                    img_zmxy.setVisibility(View.VISIBLE);
                    product_zmxy.setText("芝麻认证");
                } else {
                    img_zmxy.setVisibility(View.GONE);
                    product_zmxy.setVisibility(View.GONE);
                }
                if (memberObj.has("seller_verify_lawyer")) {
                    img_lawyer.setVisibility(View.VISIBLE);
                    product_lawyer.setText("律师认证");
                } else {
                    img_lawyer.setVisibility(View.GONE);
                    product_lawyer.setVisibility(View.GONE);
                }
                if (memberObj.has("seller_verify_lawcompany")) {
                    img_lawcom.setVisibility(View.VISIBLE);
                    product_lawcom.setText("律所认证");
                } else {
                    img_lawcom.setVisibility(View.GONE);
                    product_lawcom.setVisibility(View.GONE);
                }
                if (memberObj.has("seller_verify_enterprise")) {
                    img_company.setVisibility(View.VISIBLE);
                    product_company.setText("企业认证");
                } else {
                    img_company.setVisibility(View.GONE);
                    product_company.setVisibility(View.GONE);
                }
                if (memberObj.has("seller_verify_idcard")) {
                    product_idcard.setText("已认证");
                } else
                    product_idcard.setText("未认证");

                String cash_money = memberObj.getString("cash_amount");
                // The comparison is on the text, so only the exact string "0" gives the zero
                // label; "0.00" and "500" both show the 300 label.
                if (cash_money.equals("0")) {
                    product_cautionmoney.setText("(0元)");
                } else {
                    product_cautionmoney.setText("(300元)");
                }
                //签名
                String usersign = memberObj.getString("signature");
                user_sign.setText(usersign);


                // The list is cleared first, so a second response replaces the rows instead of
                // appending to them.
                lists.clear();
                JSONArray productlist = jsonObj.getJSONArray("productlist");
                // isNull(0) is true for an empty array, so an empty product list skips the copy
                // loop.
                if (!productlist.isNull(0)) {
                    for (int i = 0; i < productlist.length(); i++) {
                        JSONObject jsonObject = productlist.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Every JSON field is copied into a plain map. getView reads fields by key
                        // and calls toString(), so a product missing a key it reads will throw
                        // there.
                        Iterator<?> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            Object value = jsonObject.get(key);
                            map.put(key, value);
                        }
                        lists.add(map);
                    }
                }

                LogUtils.d("product_view", "评论总数：" + lists.size());
                // Bind to our new adapter.
                listView.setAdapter(adapter);
                // The adapter keeps a reference to lists rather than a copy, so later changes to
                // lists show up after the next notifyDataSetChanged.
                adapter.setData(lists);
                adapter.notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // This runs outside the try block, so the dialog closes on both success and failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }
    };

    /**
     * Written only by memberhandler on the UI thread and read by the adapter through the same
     * reference.
     */
    List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();//列表数据数组

    /**
     * Turns each product map in list into a list_homeproduct row. Until setData is called, list is
     * null and getCount reports 0.
     */
    public class AssessListAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<Map<String, Object>> list;

        public void setData(List<Map<String, Object>> dataList) {

            this.list = dataList;

        }

        public AssessListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // Assumes setData has already been called.
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vhHolder;

            // New rows are inflated once and their child views are cached in a ViewHolder stored
            // as the tag. Recycled rows reuse the holder instead of calling findViewById again.
            if (convertView == null) {
                vhHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_homeproduct, null);

                vhHolder.product_logo = (RoundImageView) convertView.findViewById(R.id.product_logo);
                vhHolder.user_verify_zmxy = (ImageView) convertView.findViewById(R.id.user_verify_zmxy);
                vhHolder.user_verify_lawyer = (ImageView) convertView.findViewById(R.id.user_verify_lawyer);
                vhHolder.user_verify_lawcom = (ImageView) convertView.findViewById(R.id.user_verify_lawcom);
                vhHolder.user_verify_company = (ImageView) convertView.findViewById(R.id.user_verify_company);
                vhHolder.user_verify_idcard = (ImageView) convertView.findViewById(R.id.user_verify_idcard);
                vhHolder.user_verify_bail = (ImageView) convertView.findViewById(R.id.user_verify_bail);

                vhHolder.product_title = (TextView) convertView.findViewById(R.id.product_title);
                vhHolder.product_money = (TextView) convertView.findViewById(R.id.product_money);
                vhHolder.product_nodename = (TextView) convertView.findViewById(R.id.product_nodename);
                vhHolder.product_trade = (TextView) convertView.findViewById(R.id.product_trade);
                vhHolder.product_range = (TextView) convertView.findViewById(R.id.product_range);
                convertView.setTag(vhHolder);

            } else {
                vhHolder = (ViewHolder) convertView.getTag();

            }

            //LOGO
            String product_thumb = list.get(position).get("thumb").toString();
            // The tag records which URL this row now expects, and the placeholder clears any image
            // left from the row's previous use. AsyncImageTask checks the tag before drawing its
            // result.
            vhHolder.product_logo.setTag(product_thumb);
            vhHolder.product_logo.setImageResource(R.drawable.member_defaultthumb);

            if (!Utils.isEmpty(product_thumb)) {
                //读取网络图片
                AsyncImageTask task = new AsyncImageTask(vhHolder.product_logo, product_thumb);
                task.execute(product_thumb);
            }

            //标题
            vhHolder.product_title.setText(list.get(position).get("title").toString());
            //价格
            vhHolder.product_money.setText(Html.fromHtml(TextUtils.htmlEncode(String.valueOf(list.get(position).get("price"))) + "<font color=\"#c0c0c0\"> / " + TextUtils.htmlEncode(String.valueOf(list.get(position).get("unit"))) + "</font>"));


            //位置
            String province = list.get(position).get("province").toString();
            String city = list.get(position).get("city").toString();
            String address = list.get(position).get("address").toString();

            if (!Utils.isEmpty(province)) {
                address = address.replace(province, "");
            }
            if (!Utils.isEmpty(city)) {
                address = address.replace(city, "");
            }

            if (!Utils.isEmpty(address)) {
                address.trim();
            }
            //服务
            String nodename = list.get(position).get("nodename").toString();
            vhHolder.product_nodename.setText(nodename);

            // Badges are shown by key presence, as in the header. The deposit badge is always
            // hidden in these rows.
            if (list.get(position).containsKey("seller_verify_zmxy")) {
                vhHolder.user_verify_zmxy.setVisibility(View.VISIBLE);
            } else
                vhHolder.user_verify_zmxy.setVisibility(View.GONE);
            if (list.get(position).containsKey("seller_verify_lawyer")) {
                vhHolder.user_verify_lawyer.setVisibility(View.VISIBLE);
            } else
                vhHolder.user_verify_lawyer.setVisibility(View.GONE);
            if (list.get(position).containsKey("seller_verify_lawcompany")) {
                vhHolder.user_verify_lawcom.setVisibility(View.VISIBLE);
            } else
                vhHolder.user_verify_lawcom.setVisibility(View.GONE);
            if (list.get(position).containsKey("seller_verify_enterprise")) {
                vhHolder.user_verify_company.setVisibility(View.VISIBLE);
            } else
                vhHolder.user_verify_company.setVisibility(View.GONE);
            if (list.get(position).containsKey("seller_verify_idcard")) {
                vhHolder.user_verify_idcard.setVisibility(View.VISIBLE);
            } else
                vhHolder.user_verify_idcard.setVisibility(View.GONE);
            vhHolder.user_verify_bail.setVisibility(View.GONE);
            //成交 好评
            String tradecount = list.get(position).get("tradecount").toString();
            String assessrate = list.get(position).get("assessrate").toString();
            // Both numbers are encoded and shown in orange, and the rate gets a "%" suffix: 98
            // becomes "98%".
            vhHolder.product_trade.setText(Html.fromHtml("成交（<font color=\"#f25a0e\">" + TextUtils.htmlEncode(tradecount) + "</font>） 好评（<font color=\"#f25a0e\">" + TextUtils.htmlEncode(assessrate) + "%</font>）"));
            //距离
            Double xnum = Double.parseDouble(list.get(position).get("xnum").toString());
            Double ynum = Double.parseDouble(list.get(position).get("ynum").toString());
            //计算距离
            LatLng startLatlng = new LatLng(geoLat, geoLng);
            LatLng endLatlng = new LatLng(xnum, ynum);

            if (startLatlng == null || endLatlng == null) {
                vhHolder.product_range.setText("0m");
            } else {

                // The result is in metres and is divided by 1000 for kilometres. For example,
                // 1534.2 m becomes 1.5342 and is shown as "1.53km".
                float range = AMapUtils.calculateLineDistance(startLatlng, endLatlng);
                range = range / 1000;
                vhHolder.product_range.setText(String.format("%.2f", range) + "km");

            }

            // A single listener on listView, set again on every getView call. Tapping a row opens
            // ProductViewActivity with that product's "id" as the "infoid" extra.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View itemView,
                                        int position, long id) {

                    if (position > 1) {
                        position = position - listView.getHeaderViewsCount();
                    }

                    LogUtils.d("list", position + "-index");
                    Intent intent = new Intent();

                    Bundle bundle = new Bundle();
                    //传递参数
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
     * Holds a row's child views so recycled rows can be rebound without lookups.
     */
    static class ViewHolder {

        RoundImageView product_logo;//头像
        ImageView user_verify_zmxy;//芝麻认证
        ImageView user_verify_lawyer;//律师认证
        ImageView user_verify_lawcom;//律所认证
        ImageView user_verify_company;//企业认证
        ImageView user_verify_idcard;//实名认证
        ImageView user_verify_bail;//缴纳保证金
        TextView user_age;//年龄
        TextView product_title;//标题
        TextView product_money;//信息价格
        TextView product_nodename;//信息名称
        TextView product_trade;//成交、好评
        TextView product_range;//距离
    }


    //异步加载任务
    private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
        private ImageView iv_header;
        private String imageUrl;

        public AsyncImageTask(ImageView iv_header, String imageUrl) {
            this.iv_header = iv_header;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Uri doInBackground(String... params) {
            Uri result = null;

            try {
                result = HttpUtils.getImageURI(params[0], appfilecache); // 加载网络图片
            } catch (Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            // 当图片地址不一致的时候，不显示图片
            if (result != null && iv_header != null && iv_header.getTag() != null && iv_header.getTag().equals(imageUrl)) {
                iv_header.setImageURI(result);
            }
        }
    }

    @Override
    public void run() {
        super.run();

        if (isload) {
            //加载网络信息线程
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.obj = getMemnberInfo();
                    memberhandler.sendMessage(msg);
                }
            }.start();

            isload = false;
        }
    }
}
