/*
 * Shows the member's balance and links to the payment, case, cash and account-binding screens.
 * initialize binds the views and the navigation listeners. The balance is fetched on a background
 * thread in every onResume, and handler writes it into the text view, so coming back from any
 * linked screen refreshes it. onCreate also fires a page-view statistics post whose result is
 * ignored.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class MoneyActivity extends BaseActivity {
    private TextView head_title;
    private Button btn_list;
    private TextView text_member_money;
    /**
     * Holds the balance string from the last reply that contained one. The initial "0" is never
     * written to the view by this class.
     */
    private String show_member_money= "0";
    private LinearLayout btn_money_payment,btn_money_case,btn_money_cash,btn_money_account;
    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        this.checklogin();
        head_title=(TextView)findViewById(R.id.head_title);
        head_title.setText(R.string.member_money);
        text_member_money = (TextView) findViewById(R.id.text_member_money);
        btn_money_payment=(LinearLayout)findViewById(R.id.btn_money_payment);
        // Each tile opens its screen with an explicit Intent and no extras. This activity stays on
        // the back stack, so onResume fetches the balance again when the user returns.
        btn_money_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MoneyActivity.this, MemberPaymentActivity.class);
                MoneyActivity.this.startActivity(intent);
            }
        });
        btn_money_case=(LinearLayout)findViewById(R.id.btn_money_case);
        btn_money_case.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MoneyActivity.this, MemberCaseActivity.class);
                MoneyActivity.this.startActivity(intent);
            }
        });
        btn_money_cash=(LinearLayout)findViewById(R.id.btn_money_cash);
        btn_money_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MoneyActivity.this, MemberCashActivity.class);
                MoneyActivity.this.startActivity(intent);
            }
        });
        btn_money_account=(LinearLayout)findViewById(R.id.btn_money_account);
        btn_money_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MoneyActivity.this, AccountBindActivity.class);
                MoneyActivity.this.startActivity(intent);
            }
        });
        btn_list=(Button)findViewById(R.id.btn_list);
        btn_list.setText(R.string.member_money_payhistory);
        // The toast listener is attached, but the button is hidden right below, so it cannot be
        // tapped while it stays GONE.
        btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MoneyActivity.this, "尽请期待", Toast.LENGTH_SHORT).show();
            }
        });
        btn_list.setVisibility(View.GONE);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_money);
        this.initialize();
        //统计stat
        new Thread(){
            // Page-view statistics: device fields and the screen name are posted, and failures are
            // only printed.
            public void run(){
                try{
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id",userentity.getDeviceId());
                    queryDic.put("android_manufacturer",userentity.getManufacturer());
                    queryDic.put("android_model",userentity.getModel());
                    queryDic.put("viewpage","MoneyActivity");
                    queryDic.put("querystring","");
                    HttpUtils.post("https://app.member-api.example/index.php?c=stat&a=page",queryDic);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }}.start();
    }
    /**
     * 页面恢复执行方法
     */
    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the views already exist. The fetch covers both the
        // first display and every return to this screen.
        new Thread(){
            public void run(){
                Message message = new Message();
                //获取用户信息
                message.obj=getUserInfo();
                handler.sendMessage(message);
            }}.start();
    }
    /**
     * 获取用户信息
     * @return
     */
    public JSONObject getUserInfo(){
        // Returns null when the request throws; handler checks for that before parsing.
        JSONObject myinfo=null;
        try{
            Map<String, String> queryDic = Utils.getBaseParams(userentity);
            myinfo= HttpUtils.post("https://app.member-api.example/index.php?c=member&a=detail",queryDic);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return myinfo;
    }
    /**
     * 显示用户详情信息
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonInfo = (JSONObject)msg.obj;
                // A null reply skips the update. A reply missing "user" or "money" throws
                // JSONException, which is caught, so the previously shown balance stays.
                if(jsonInfo!=null) {
                    JSONObject user = jsonInfo.getJSONObject("user");
                    if (user != null) {
                        show_member_money = user.getString("money");
                        // The value is shown exactly as the server sent it, with only a currency
                        // sign added: a "money" of "12.50" displays as ￥12.50.
                        text_member_money.setText("￥" + show_member_money);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
