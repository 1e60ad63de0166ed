/*
 * Lets a member edit their signature. initialize attaches a TextWatcher that shows how many
 * characters are left and removes input beyond 30. It also wires the save button and starts a
 * background fetch of the member detail; handler uses that JSON to pre-fill the field. Saving
 * posts the trimmed text on a worker thread, and savehandler either shows the server's error or
 * closes the screen. Unlike the nickname screen, no local cache is updated. The layout must be set
 * before initialize runs.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class ModifySignActivity extends BaseActivity {
    private TextView head_title;
    private Button btn_save;
    private EditText edit_text_sign;
    private Dialog progressDialog;
    private String input_sign;
    private TextView textView_show;
    /**
     * Character limit for the signature, counted in chars of the raw text, before any trimming.
     */
    private int MAX_LENGTH = 30;//最大字数
    /**
     * Characters left, shown beside the field. It is recomputed after every edit and can be
     * briefly negative until the extra character is deleted and the watcher runs again.
     */
    private int Rest_Length = MAX_LENGTH;

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        this.checklogin();
        head_title=(TextView)findViewById(R.id.head_title);
        head_title.setText(R.string.member_modify);
        edit_text_sign=(EditText)findViewById(R.id.edit_text_sign);
        textView_show = (TextView)findViewById(R.id.textView_show);
        // Starts at the full limit because the field is empty until the fetched signature arrives.
        // Setting that text fires the watcher, which updates the count.
        textView_show.setText(MAX_LENGTH + " ");
        edit_text_sign.addTextChangedListener(mTextWatcher);//动态监听
        btn_save=(Button)findViewById(R.id.btn_list);
        btn_save.setText(R.string.base_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(progressDialog == null) {
                    progressDialog = Utils.createLoadingDialog(ModifySignActivity.this);
                    progressDialog.show();
                }else {
                    progressDialog.show();
                }
                input_sign=edit_text_sign.getText().toString().trim();
                // Only emptiness is checked here, since the watcher already caps the length while
                // typing.
                if(Utils.isEmpty(input_sign)){
                    Utils.showMessage(ModifySignActivity.this, progressDialog,"签名不能为空");
                }else {
                    new Thread(){
                        public void run(){
                            Message message = new Message();
                            try{
                                Map<String, String> queryDic = Utils.getBaseParams(userentity);
                                queryDic.put("sign",input_sign);
                                JSONObject saveInfo= HttpUtils.post("https://app.member-api.example/index.php?c=member&a=sign",queryDic);
                                message.obj = saveInfo;
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            savehandler.sendMessage(message);
                        }}.start();
                }
            }
        });
        //获取用户信息
        new Thread(){
            // The detail fetch runs off the main thread. Its result, or null on failure, goes to
            // handler, which swallows the resulting exception, so the field simply stays empty.
            public void run(){
                Message message = new Message();
                message.obj=getUserInfo();
                handler.sendMessage(message);
            }}.start();
    }

    /**
     * 动态监听方法
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        // Holds the whole current text saved in onTextChanged. That callback runs before
        // afterTextChanged, so the length check always sees the latest content.
        private CharSequence temp;//输入字符
        private int editStart;//光标开始
        private int editEnd;//光标结束

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing a 31st character at the end puts both selection ends at 31. The
            // count becomes -1, and delete(30, 31) removes the character just typed.
            editStart = edit_text_sign.getSelectionStart();
            editEnd = edit_text_sign.getSelectionEnd();
            Rest_Length = MAX_LENGTH - temp.length();
            textView_show.setText(Rest_Length + " ");
            if (temp.length() > MAX_LENGTH) {
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                // setText runs this watcher again with the shortened text, which refreshes the
                // count shown beside the field.
                edit_text_sign.setText(s);
                edit_text_sign.setSelection(tempSelection);
            }
        }
    };
    /**
     * 获取用户信息
     * @return
     */
    public JSONObject getUserInfo(){
        // Returns null when the request throws, so callers must handle a null reply.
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
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonInfo = (JSONObject)msg.obj;
                // getJSONObject throws rather than returning null when "user" is missing, so the
                // catch handles that case. A null reply fails on the line above and is caught in
                // the same way.
                JSONObject user = jsonInfo.getJSONObject("user");
                if(user!=null) {
                    String user_sign = user.getString("signature");
                    edit_text_sign.setText(user_sign);
                    Utils.setEditTextCursorLocation(edit_text_sign);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * 获取保存返回结果
     */
    @SuppressLint("HandlerLeak")
    Handler savehandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // As on the nickname screen, a null reply or one without "type" keeps these defaults
            // and is shown as a failure.
            String msgtype="error";
            String msgstring="发布失败！";
            try {
                JSONObject jsonInfo = (JSONObject)msg.obj;
                msgtype= jsonInfo.getString("type");
                msgstring= jsonInfo.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(msgtype.equals("error")){
                Utils.showMessage(ModifySignActivity.this, progressDialog,msgstring);
            }else{
                // Dismissed before finish so the dialog does not outlive the closing activity.
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                ModifySignActivity.this.finish();
            }
        }
    };
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_modify_sign);
        this.initialize();
        //统计stat
        new Thread(){
            // Page-view statistics: device fields and the screen name are posted in the
            // background, and the outcome is ignored.
            public void run(){
                try{
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id",userentity.getDeviceId());
                    queryDic.put("android_manufacturer",userentity.getManufacturer());
                    queryDic.put("android_model",userentity.getModel());
                    queryDic.put("viewpage","ModifySignActivity");
                    queryDic.put("querystring","");
                    HttpUtils.post("https://app.member-api.example/index.php?c=stat&a=page",queryDic);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }}.start();
    }
    @Override
    public void run() {
        super.run();
    }
}
