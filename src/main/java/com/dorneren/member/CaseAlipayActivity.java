/*
 * Lets a logged-in member withdraw part of their balance to the Alipay account on record.
 * initialize() wires up the views and fetches the member record on a background thread. The
 * handler field then fills in the account name and the withdrawable maximum on the UI thread. A
 * submit click checks the amount, posts it from another thread, and passes the JSON reply to
 * savehandler, which shows the server's message. The views, account_name, user_money and
 * progressDialog are shared across these callbacks, so submits are rejected until the member
 * record has loaded.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

public class CaseAlipayActivity extends BaseActivity {

    private TextView head_title;
    private TextView text_account_name;
    private EditText account_money;
    /**
     * Filled by handler from the member record and null until then; while it is empty, every
     * submit stops before any request is sent.
     */
    private String account_name;
    /**
     * Withdrawable maximum as a decimal string such as "98.0", set by handler; while it is null
     * the fill-in link does nothing.
     */
    private String user_money;
    private TextView text_setmoney;
    private Button btn_case_submit;
    /**
     * Captured on the UI thread at click time and read by the submit thread, so the value posted
     * is what the field held when the button was pressed.
     */
    private String case_account_money;

    /**
     * Shared loading dialog: shown here and on submit, dismissed and nulled by the handlers, and
     * recreated by the next submit when null.
     */
    private Dialog progressDialog;

    @Override
    public void initialize() {
        super.initialize();

        checklogin();

        // Stays up until handler has processed the member record.
        if (progressDialog == null) {
            progressDialog = Utils.createLoadingDialog(CaseAlipayActivity.this);
            progressDialog.show();
        } else {
            progressDialog.show();
        }

        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.member_money_casetxt);

        btn_case_submit = (Button) findViewById(R.id.btn_case_submit);
        text_account_name = (TextView) findViewById(R.id.text_account_name);
        account_money = (EditText) findViewById(R.id.account_money);
        text_setmoney = (TextView) findViewById(R.id.text_setmoney);

        // Shows the phone keypad instead of a full keyboard for typing the amount.
        account_money.setInputType(InputType.TYPE_CLASS_PHONE);

        text_setmoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user_money != null) {
                    account_money.setText(user_money);
                }
            }
        });

        btn_case_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (progressDialog == null) {
                    progressDialog = Utils.createLoadingDialog(CaseAlipayActivity.this);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }

                // Trimmed before both the Utils.isUDecmal check and the post.
                case_account_money = account_money.getText().toString().trim();

                // Both checks run with the dialog already showing, and each failure is reported
                // through Utils.showMessage with that dialog.
                if (Utils.isEmpty(account_name)) {
                    Utils.showMessage(CaseAlipayActivity.this, progressDialog, "请先设置支付宝体现账户");
                } else if (!Utils.isUDecmal(case_account_money)) {
                    Utils.showMessage(CaseAlipayActivity.this, progressDialog, "请输入正确的提现金额");
                } else {
                    // Stays disabled until savehandler sees an error reply, which blocks duplicate
                    // submits; a success ends the screen instead.
                    btn_case_submit.setClickable(false);
                    new Thread() {
                        public void run() {
                            Message message = new Message();
                            try {
                                // Base params plus the channel key "alipay" and the amount. If
                                // anything here throws, message.obj stays null and savehandler
                                // uses its default error text.
                                Map<String, String> savemap = Utils.getBaseParams(userentity);
                                savemap.put("account_name", "alipay");
                                savemap.put("account_money", case_account_money);
                                JSONObject resultsobj = HttpUtils.post("https://app.example/index.php?c=member&a=reflect", savemap);

                                message.obj = resultsobj;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent in every case, so a failed request still reaches savehandler
                            // and re-enables the button.
                            savehandler.sendMessage(message);
                        }
                    }.start();
                }
            }
        });

        // Member record is fetched off the UI thread and handed to handler, which alone touches
        // the views.
        new Thread() {
            public void run() {
                Message message = new Message();
                message.obj = getUserInfo();
                handler.sendMessage(message);
            }

            ;
        }.start();

    }

    /**
     * The layout must be set before initialize(), which looks up views with findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_case_alipay);
        initialize();

        // Page-view report with device id, manufacturer, model and this screen's name; the reply
        // is ignored and failures are only printed.
        new Thread() {
            public void run() {
                try {
                    Map<String, String> map = Utils.getBaseParams(userentity);
                    map.put("android_id", userentity.getDeviceId());
                    map.put("android_manufacturer", userentity.getManufacturer());
                    map.put("android_model", userentity.getModel());

                    map.put("viewpage", "CaseAlipayActivity");
                    map.put("querystring", "");

                    HttpUtils.post("https://app.example/index.php?c=stat&a=page", map); //统计信息
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ;
        }.start();

    }

    /**
     * Created with the activity on the main thread, so replies are handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler savehandler = new Handler() {
        public void handleMessage(Message msg) {
            // Kept when msg.obj is null or lacks "type" or "message", so such a reply counts as an
            // error.
            String msgtype = "error";
            String msgstring = "体现失败";

            try {
                JSONObject results = (JSONObject) msg.obj;
                msgtype = results.getString("type");
                msgstring = results.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any type other than "error" is treated as success.
            if (msgtype.equals("error")) {
                Utils.showMessage(CaseAlipayActivity.this, progressDialog, msgstring);
                btn_case_submit.setClickable(true);
            } else {
                // The loading dialog is closed before the result dialog appears; confirming that
                // dialog finishes the activity.
                if (progressDialog != null && progressDialog.isShowing()) {
                    //更新UI
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(CaseAlipayActivity.this);
                builder.setIcon(R.drawable.logo);
                builder.setMessage(msgstring);
                builder.setPositiveButton(getResources().getString(R.string.base_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

                builder.create().show();
            }
        }
    };

    /**
     * Applies the member record, then closes the loading dialog whether or not parsing succeeded.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                JSONObject jsno = (JSONObject) msg.obj;
                // A null result or a missing "user" throws here, which leaves account_name null.
                JSONObject user = jsno.getJSONObject("user");

                if (user != null) {
                    account_name = user.getString("account_alipay");
                    // Set before the balance is parsed, so a bad "money" value still shows the
                    // account but leaves user_money and the hint unset.
                    text_account_name.setText(account_name);

                    Double user_account_money = Double.parseDouble(user.getString("money"));
                    // Example: "10.05" gives 10.05 * 0.98 = 9.849, which rounds half up at two
                    // places to 9.85.
                    user_account_money = user_account_money * 0.98;     //实际上账户余额减去2%为体现金额

                    BigDecimal bd = new BigDecimal(user_account_money);
                    // doubleValue() drops trailing zeros, so a balance of "100" becomes 98.00 and
                    // is shown as "98.0".
                    user_money = String.valueOf(bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    account_money.setHint("您最多可以提现" + user_money);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                //更新UI
                progressDialog.dismiss();
                progressDialog = null;
            }

        }
    };

    /**
     * Blocking network call, started only from a background thread here; returns null on any
     * exception.
     */
    public JSONObject getUserInfo() {
        JSONObject result = null;

        try {
            Map<String, String> map = Utils.getBaseParams(userentity);

            result = HttpUtils.post("https://app.example/index.php?c=member&a=detail", map); //获取个人信息
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
