/*
 * Lets a logged-in member change their nickname. The save button checks the trimmed input and
 * posts it on a worker thread. The server's JSON reply is handed to savehandler on the main
 * thread. On success, savehandler updates the cached userentity, pushes the new nickname to the
 * JMessageClient profile, stores a re-encrypted login record and closes the screen. onCreate must
 * set the layout before calling initialize, because initialize looks up the views.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class ModifyNickActivity extends BaseActivity {
    private TextView head_title;
    private Button btn_save;
    private EditText edit_text_nick;
    /**
     * Created on the first save tap and reused on later taps; it is passed to Utils.showMessage on
     * validation and server errors and dismissed on success.
     */
    private Dialog progressDialog;
    /**
     * Read when the button is tapped, then used twice: the worker thread posts it and savehandler
     * later writes it into the cache and the saved login record.
     */
    private String input_nick;

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        this.checklogin();
        head_title=(TextView)findViewById(R.id.head_title);
        head_title.setText(R.string.member_modify);

        edit_text_nick=(EditText)findViewById(R.id.edit_text_nick);
        // Pre-fills the field with the cached nickname, so the user edits the current value
        // instead of typing it from scratch.
        edit_text_nick.setText(userentity.getNick());
        Utils.setEditTextCursorLocation(edit_text_nick);
        btn_save=(Button)findViewById(R.id.btn_list);
        btn_save.setText(R.string.base_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown before validation, so every branch, including the empty and
                // length checks, has a visible dialog to hand to Utils.showMessage.
                if(progressDialog == null) {
                    progressDialog = Utils.createLoadingDialog(ModifyNickActivity.this);
                    progressDialog.show();
                }else {
                    progressDialog.show();
                }
                input_nick=edit_text_nick.getText().toString().trim();
                if(Utils.isEmpty(input_nick)){
                    Utils.showMessage(ModifyNickActivity.this, progressDialog,"昵称不能为空");
                }else {
                    // Length comes from Utils.getLength as a double, and both bounds are
                    // inclusive: lengths 2 and 10 pass, while 1 or 11 are rejected with the range
                    // message.
                    double nicklen=Utils.getLength(input_nick);
                    if(nicklen>10 || nicklen <2){
                        Utils.showMessage(ModifyNickActivity.this, progressDialog,"昵称长度只能在2-10个字符之间");
                    }else {
                        new Thread(){
                            public void run(){
                                // The message is sent even when the request throws. obj then stays
                                // null, so savehandler still runs and takes its error branch.
                                Message message = new Message();
                                try{
                                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                                    queryDic.put("nick",input_nick);
                                    JSONObject saveInfo= HttpUtils.post("https://app.member-api.example/index.php?c=member&a=nick",queryDic);
                                    message.obj = saveInfo;
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                savehandler.sendMessage(message);
                            }}.start();
                    }
                }
            }
        });
    }
    /**
     * 获取保存返回结果
     */
    @SuppressLint("HandlerLeak")
    Handler savehandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // These defaults stay if obj is null or has no "type", so such replies show the
            // generic failure text. Any type other than "error" counts as success.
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
                Utils.showMessage(ModifyNickActivity.this, progressDialog,msgstring);
            }else{
                //同步缓存信息
                userentity.setNick(input_nick);
                // Rebuilds the stored login record as a query-style string from every cached field
                // plus the new nickname, so the saved copy matches the updated userentity.
                String membersaveinfo="logintype="+userentity.getLogintype()+"&openid="+userentity.getOpenId()+"&mobile="+userentity.getMobile()+"&userpwd="+userentity.getPassword()+"&nick="+input_nick+"&thumb="+userentity.getThumb();
                //修改im昵称
                imuserinfo.setNickname(userentity.getNick());
                // The IM profile update runs asynchronously and its status is only logged; the
                // screen closes whatever the result.
                JMessageClient.updateMyInfo(UserInfo.Field.nickname, imuserinfo, new BasicCallback() {
                    @Override
                    public void gotResult(int status, String desc) {
                        LogUtils.d("SkillIM", "update:status = "+status+"&desc="+desc);
                    }
                });
                //加密保存用户新信息
                try {
                    // Encrypted with the key returned by userentity.getDeskey before being saved
                    // under "dorneren_member".
                    membersaveinfo=DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utils.setAppSaveInfo(ModifyNickActivity.this,"dorneren_member",membersaveinfo);
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                ModifyNickActivity.this.finish();
            }
        }
    };
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_modify_nick);
        this.initialize();
        //统计stat
        new Thread(){
            // Page-view statistics: the device fields and the screen name are posted in the
            // background, and the reply and any exception are discarded.
            public void run(){
                try{
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id",userentity.getDeviceId());
                    queryDic.put("android_manufacturer",userentity.getManufacturer());
                    queryDic.put("android_model",userentity.getModel());
                    queryDic.put("viewpage","ModifyNickActivity");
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
