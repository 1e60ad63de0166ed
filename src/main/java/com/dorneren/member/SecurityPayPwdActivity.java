/*
 * Walks a signed-in user through setting or changing a six-digit payment password as a wizard of
 * stacked panels, with only one panel visible at a time. On start, a background thread fetches the
 * member record, and handler picks the first panel. With no pay password yet, the user sets up
 * security questions; otherwise the user chooses between the old password and the security
 * answers. Each panel's button checks its input locally and reveals the next panel, ending at the
 * new-password and confirm panels. updatepwd then hashes and posts everything, and savehandler
 * either closes the screen or returns to the flow's first panel.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jungly.gridpasswordview.GridPasswordView;
import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SecurityPayPwdActivity extends BaseActivity {


    private TextView head_title;
    private LinearLayout view_paypwd_select;
    private LinearLayout view_paypwd_verifyqa;
    private LinearLayout view_paypwd_newpwd;
    private LinearLayout view_paypwd_renewpwd;
    private LinearLayout view_paypwd_oldpwd;
    private LinearLayout view_paypwd_setting_qa;
    private Button btn_newpwd_submit;
    private Button btn_renewpwd_submit;
    private Button btn_oldpwd_submit;
    private LinearLayout btn_select_paypwd;
    private LinearLayout btn_select_qa;
    private Button btn_qa_submit;
    private EditText edit_answer_one;
    private EditText edit_answer_two;
    private EditText edit_answer_three;
    private EditText edit_checkanswer_one;
    private EditText edit_checkanswer_two;
    private EditText edit_checkanswer_three;
    private Button btn_checkqa_submit;
    private Spinner edit_question_one;
    private Spinner edit_question_two;
    private Spinner edit_question_three;
    private TextView text_question_one;
    private TextView text_question_two;
    private TextView text_question_three;
    /**
     * Created and shown by initialize and by updatepwd; handler dismisses it and sets it to null
     * once the member record is processed, so the next show builds a fresh dialog.
     */
    private Dialog progressDialog;
    private GridPasswordView pwd_oldpwd;
    private GridPasswordView pwd_newpwd;
    private GridPasswordView pwd_renewpwd;
    /**
     * Values from the three grid fields. Each is assigned only when its grid reports exactly six
     * characters, so it stays null until the first full entry.
     */
    private String paypwd_old;
    private String paypwd_new;
    private String paypwd_renew;
    /**
     * Chosen questions and typed answers. The setup panel and the verify panel both write the same
     * answer fields, and updatepwd sends whatever they hold when it runs.
     */
    private String question_one;
    private String question_two;
    private String question_three;
    private String answer_one;
    private String answer_two;
    private String answer_three;
    /**
     * Question texts shared by all three spinners; index 0 is a prompt, not a question.
     */
    private List<String> questionarray = new ArrayList<String>();
    /**
     * Flow code sent as typeid: 1 first-time setup, 2 the choose panel, 3 change via old password,
     * 4 reset via answers. It stays 2 until the member record says otherwise, and savehandler uses
     * it to pick the panel to return to after a failure.
     */
    private Integer operatetype = 2;
    private ArrayAdapter<String> adapter;

    @Override
    public void initialize() {
        super.initialize();
        checklogin();
        // The dialog covers the screen until handler has applied the member record, which arrives
        // only after the background fetch started at the end of this method.
        if (this.progressDialog == null) {
            this.progressDialog = Utils.createLoadingDialog(this);
            this.progressDialog.show();
        } else {
            this.progressDialog.show();
        }
        this.head_title = (TextView) findViewById(R.id.head_title);
        this.head_title.setText(R.string.member_security_setpaypwd);
        this.view_paypwd_setting_qa = (LinearLayout) findViewById(R.id.view_paypwd_setting_qa);
        this.view_paypwd_select = (LinearLayout) findViewById(R.id.view_paypwd_select);
        this.view_paypwd_verifyqa = (LinearLayout) findViewById(R.id.view_paypwd_verifyqa);
        this.view_paypwd_oldpwd = (LinearLayout) findViewById(R.id.view_paypwd_oldpwd);
        this.view_paypwd_newpwd = (LinearLayout) findViewById(R.id.view_paypwd_newpwd);
        this.view_paypwd_renewpwd = (LinearLayout) findViewById(R.id.view_paypwd_renewpwd);
        this.text_question_one = (TextView) findViewById(R.id.text_question_one);
        this.text_question_two = (TextView) findViewById(R.id.text_question_two);
        this.text_question_three = (TextView) findViewById(R.id.text_question_three);
        this.pwd_oldpwd = (GridPasswordView) findViewById(R.id.pwd_oldpwd);
        this.pwd_oldpwd.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                // Shorter values are ignored. Typing 12345 stores nothing, and the sixth digit
                // stores 123456. Deleting back to 12345 still leaves 123456 in paypwd_old.
                if( psw.length()==6){
                    paypwd_old = psw;
                }
            }

            @Override
            public void onMaxLength(String psw) {
            }
        });
        this.pwd_newpwd = (GridPasswordView) findViewById(R.id.pwd_newpwd);
        this.pwd_newpwd.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                if( psw.length()==6){
                   paypwd_new = psw;
                }
            }

            @Override
            public void onMaxLength(String psw) {
            }
        });
        this.pwd_renewpwd = (GridPasswordView) findViewById(R.id.pwd_renewpwd);
        this.pwd_renewpwd.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                if( psw.length()==6){
                    paypwd_renew = psw;
                }
            }

            @Override
            public void onMaxLength(String psw) {
            }
        });
        this.btn_qa_submit = (Button) findViewById(R.id.btn_qa_submit);
        this.btn_qa_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer_one = edit_answer_one.getText().toString().trim();
                answer_two = edit_answer_two.getText().toString().trim();
                answer_three = edit_answer_three.getText().toString().trim();
                // Checks run in a fixed order and stop at the first failure: unchosen question,
                // empty answer, repeated question, repeated answer, then birthday format. Example:
                // all answers filled but slots one and three both hold the same question shows the
                // repeated-question message, and the birthday check is never reached.
                if (Utils.isEmpty(question_one) || Utils.isEmpty(question_two) || Utils.isEmpty(question_three)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "请选择密保问题");
                } else if (Utils.isEmpty(answer_one) || Utils.isEmpty(answer_two) || Utils.isEmpty(answer_three)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "请输入密保答案");
                } else if (question_one.equals(question_two) || question_one.equals(question_three) || question_two.equals(question_three)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "密保问题不能重复");
                } else if (answer_one.equals(answer_two) || answer_one.equals(answer_three) || answer_two.equals(answer_three)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "密保答案不能重复");
                } else  if ((question_one.equals("您父亲的生日是？") || question_one.equals("您母亲的生日是？") || question_one.equals("您配偶的生日是？")) && !Utils.isBirthday(answer_one)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "生日格式应该是19840223");
                } else if ((question_two.equals("您父亲的生日是？") || question_two.equals("您母亲的生日是？") || question_two.equals("您配偶的生日是？")) && !Utils.isBirthday(answer_two)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "生日格式应该是19840223");
                } else  if ((question_three.equals("您父亲的生日是？") || question_three.equals("您母亲的生日是？") || question_three.equals("您配偶的生日是？")) && !Utils.isBirthday(answer_three)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "生日格式应该是19840223");
                } else {
                    // Setup goes straight to the new-password panel; nothing reaches the server
                    // until the confirm step calls updatepwd.
                    clearlayout();
                    view_paypwd_newpwd.setVisibility(View.VISIBLE);
                }
            }
        });
        this.btn_select_paypwd = (LinearLayout) findViewById(R.id.btn_select_paypwd);
        this.btn_select_paypwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old-password path of the choose panel, sent as flow 3.
                operatetype = 3;
                clearlayout();
                view_paypwd_oldpwd.setVisibility(View.VISIBLE);
            }
        });
        this.btn_select_qa = (LinearLayout) findViewById(R.id.btn_select_qa);
        this.btn_select_qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Security-answer path of the choose panel, sent as flow 4.
                operatetype = 4;
                clearlayout();
                view_paypwd_verifyqa.setVisibility(View.VISIBLE);
            }
        });
        this.btn_checkqa_submit = (Button) findViewById(R.id.btn_checkqa_submit);
        this.btn_checkqa_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer_one = edit_checkanswer_one.getText().toString().trim();
                answer_two = edit_checkanswer_two.getText().toString().trim();
                answer_three = edit_checkanswer_three.getText().toString().trim();
                // Only emptiness and distinctness are checked here. The answers are judged only by
                // the server's reply to the final request in updatepwd.
                if (Utils.isEmpty(answer_one) || Utils.isEmpty(answer_two) || Utils.isEmpty(answer_three)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "请输入密保答案");
                } else if (answer_one.equals(answer_two) || answer_one.equals(answer_three) || answer_two.equals(answer_three)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "密保答案不能重复");
                } else {
                    // Verify, setup and old-password paths all continue at the same new-password
                    // panel.
                    clearlayout();
                    view_paypwd_newpwd.setVisibility(View.VISIBLE);
                }
            }
        });
        this.btn_oldpwd_submit = (Button) findViewById(R.id.btn_oldpwd_submit);
        this.btn_oldpwd_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // paypwd_old is set only after six digits, so a partial old password cannot pass
                // this step on a first attempt.
                if (Utils.isEmpty(paypwd_old)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "请输入原支付密码");
                } else {
                    clearlayout();
                    view_paypwd_newpwd.setVisibility(View.VISIBLE);
                }
            }
        });
        this.btn_newpwd_submit = (Button) findViewById(R.id.btn_newpwd_submit);
        this.btn_newpwd_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isEmpty(paypwd_new)) {
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "请输入支付密码");
                } else {
                    clearlayout();
                    view_paypwd_renewpwd.setVisibility(View.VISIBLE);
                }
            }
        });
        this.btn_renewpwd_submit = (Button) findViewById(R.id.btn_renewpwd_submit);
        this.btn_renewpwd_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the two stored six-digit values. A confirm value that was never
                // completed is null and counts as a mismatch.
                if (paypwd_renew == null || !paypwd_renew.equals(paypwd_new)){
                    Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "两次支付密码输入不一致");
                }else{
                    //修改密码
                    updatepwd();
                }
            }
        });
        this.edit_question_one = (Spinner) findViewById(R.id.edit_question_one);
        this.edit_answer_one = (EditText) findViewById(R.id.edit_answer_one);
        this.edit_question_two = (Spinner) findViewById(R.id.edit_question_two);
        this.edit_answer_two = (EditText) findViewById(R.id.edit_answer_two);
        this.edit_question_three = (Spinner) findViewById(R.id.edit_question_three);
        this.edit_answer_three = (EditText) findViewById(R.id.edit_answer_three);
        this.edit_checkanswer_one = (EditText) findViewById(R.id.edit_checkanswer_one);
        this.edit_checkanswer_two = (EditText) findViewById(R.id.edit_checkanswer_two);
        this.edit_checkanswer_three = (EditText) findViewById(R.id.edit_checkanswer_three);
        questionarray.add("请选择密保问题");
        questionarray.add("您父亲的姓名是？");
        questionarray.add("您父亲的生日是？");
        questionarray.add("您母亲的姓名是？");
        questionarray.add("您母亲的生日是？");
        questionarray.add("您配偶的姓名是？");
        questionarray.add("您配偶的生日是？");
        questionarray.add("您小学班主任的名字是？");
        questionarray.add("您初中班主任的名字是？");
        questionarray.add("您高中班主任的名字是？");
        questionarray.add("您的学号（或工号）是？");
        questionarray.add("您最熟悉的童年好友名字是？");
        questionarray.add("您最熟悉的学校宿舍室友名字是？");
        questionarray.add("对您影响最大的人名字是？");
        // One adapter backs all three spinners, so they offer identical lists. Picking the same
        // question twice is caught only at submit.
        adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, questionarray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.edit_question_one.setAdapter(adapter);
        this.edit_question_one.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                                             @Override
                                                             public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                                 // Position 0 is the prompt and is stored as null, so
                                                                 // the submit check sees the question as not chosen.
                                                                 question_one = position == 0 ? null : adapter.getItem(position);
                                                                 parent.setVisibility(View.VISIBLE);
                                                             }

                                                             @Override
                                                             public void onNothingSelected(AdapterView<?> parent) {
                                                                 parent.setVisibility(View.VISIBLE);
                                                             }
                                                         }
        );
        // Returning false leaves the touch to the spinner's own handling, so the dropdown still
        // opens.
        this.edit_question_one.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        this.edit_question_one.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        this.edit_question_two.setAdapter(adapter);
        this.edit_question_two.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                                             @Override
                                                             public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                                 question_two = position == 0 ? null : adapter.getItem(position);
                                                                 parent.setVisibility(View.VISIBLE);
                                                             }

                                                             @Override
                                                             public void onNothingSelected(AdapterView<?> parent) {
                                                                 parent.setVisibility(View.VISIBLE);
                                                             }
                                                         }
        );
        // Same pass-through touch handling as the first spinner.
        this.edit_question_two.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        this.edit_question_two.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        this.edit_question_three.setAdapter(adapter);
        this.edit_question_three.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                                               @Override
                                                               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                                   question_three = position == 0 ? null : adapter.getItem(position);
                                                                   parent.setVisibility(View.VISIBLE);
                                                               }

                                                               @Override
                                                               public void onNothingSelected(AdapterView<?> parent) {
                                                                   parent.setVisibility(View.VISIBLE);
                                                               }
                                                           }
        );
        // Same pass-through touch handling as the first spinner.
        this.edit_question_three.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        this.edit_question_three.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // The network call runs off the UI thread. Its result goes to handler, which was created
        // on the main thread, so the view changes happen there.
        new Thread() {
            @Override
            public void run() {
                Message message = new Message();
                message.obj = getUserInfo();
                handler.sendMessage(message);
            }
        }.start();
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because initialize looks up every view by id.
        setContentView(R.layout.activity_member_modify_paywd);
        this.initialize();
        //统计
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id",userentity.getDeviceId());
                    queryDic.put("android_manufacturer",userentity.getManufacturer());
                    queryDic.put("android_model",userentity.getModel());
                    queryDic.put("viewpage", "SecurityPayPwdActivity");
                    queryDic.put("querystring", "");
                    HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page", queryDic);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Only delegates to BaseActivity.
     */
    @Override
    public void run() {
        super.run();

    }

    /**
     * Runs on the main thread with the member record from getUserInfo. An ispaypwd of "1" means a
     * pay password exists and shows the choose panel as flow 2; any other value starts setup as
     * flow 1. The stored questions fill the verify panel's labels. If the fetch returned null, the
     * exception is caught and no panel is shown.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject _result = (JSONObject) msg.obj;
                JSONObject infoobj = _result.getJSONObject("user");
                if (infoobj != null) {
                    if (infoobj.getString("ispaypwd").equals("1")) {
                        operatetype = 2;
                        clearlayout();
                        view_paypwd_select.setVisibility(View.VISIBLE);
                    } else {
                        operatetype = 1;
                        clearlayout();
                        view_paypwd_setting_qa.setVisibility(View.VISIBLE);
                    }
                    text_question_one.setText(infoobj.getString("question_one"));
                    text_question_two.setText(infoobj.getString("question_two"));
                    text_question_three.setText(infoobj.getString("question_three"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The dialog is dismissed whether or not parsing succeeded, so the screen never stays
            // blocked after the fetch returns.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }
    };

    /**
     * Hides all six panels. Every transition calls this first and then shows exactly one panel,
     * which keeps a single step visible.
     */
    public void clearlayout() {
        view_paypwd_setting_qa.setVisibility(View.GONE);
        view_paypwd_select.setVisibility(View.GONE);
        view_paypwd_verifyqa.setVisibility(View.GONE);
        view_paypwd_oldpwd.setVisibility(View.GONE);
        view_paypwd_newpwd.setVisibility(View.GONE);
        view_paypwd_renewpwd.setVisibility(View.GONE);

    }


    /**
     * Blocking network call, so it is only invoked from a background thread. It returns null when
     * the request throws, and the caller must cope with that.
     */
    public JSONObject getUserInfo() {
        JSONObject _result = null;
        try {
            Map<String, String> queryDic = Utils.getBaseParams(userentity);
            _result = HttpUtils.post("https://app.shop.example/index.php?c=member&a=detail", queryDic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return _result;
    }

    /**
     * Like handler, this is created on the main thread, so the reply from updatepwd's worker
     * thread is applied to the views there.
     */
    @SuppressLint("HandlerLeak")
    Handler savehandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The defaults assume failure, so a null or malformed reply shows the generic failure
            // message and takes the error path.
            String type = "error";
            String message = "修改失败！";
            try {
                JSONObject _result = (JSONObject) msg.obj;
                type = _result.getString("type");
                message = _result.getString("message");

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (type.equals("error")) {
                Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, message);
                // Clearing the grids does not reset the paypwd fields, because onChanged with
                // fewer than six characters leaves them as they are.
                pwd_oldpwd.clearPassword();
                pwd_newpwd.clearPassword();
                pwd_renewpwd.clearPassword();
                // Restarts the current flow at its first panel: 1 setup questions, 2 choose, 3 old
                // password, 4 verify answers. Any other value closes the screen.
                if (operatetype == 1) {
                    clearlayout();
                    view_paypwd_setting_qa.setVisibility(View.VISIBLE);
                } else if (operatetype == 2) {
                    clearlayout();
                    view_paypwd_select.setVisibility(View.VISIBLE);
                } else if (operatetype == 3) {
                    clearlayout();
                    view_paypwd_oldpwd.setVisibility(View.VISIBLE);
                } else if (operatetype == 4) {
                    clearlayout();
                    view_paypwd_verifyqa.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            } else {
                //完成操作
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                finish();
            }
        }

    };

    /**
     * Called once the confirm value matches. It replaces paypwd_new with its MD5 in place, and
     * paypwd_old too when one was entered, as in flow 3. In flows 1 and 4, paypwd_old stays null.
     */
    public void updatepwd() {
        if (Utils.isEmpty(paypwd_new)) {
            Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, "请输入支付密码");
        } else {
            paypwd_new = Utils.getMD5(paypwd_new);
            if (!Utils.isEmpty(paypwd_old)) {
                paypwd_old = Utils.getMD5(paypwd_old);
            }
            // Shows the loading dialog again, creating it when handler has already nulled the
            // field.
            if (progressDialog == null) {
                progressDialog = Utils.createLoadingDialog(this);
                progressDialog.show();
            } else {
                progressDialog.show();
            }
            new Thread() {
                @Override
                public void run() {
                    Message message = new Message();
                    try {
                        Map<String, String> queryDic = Utils.getBaseParams(userentity);
                        // typeid tells the server which of the four flows the question, answer and
                        // password fields belong to.
                        queryDic.put("typeid", operatetype.toString());
                        queryDic.put("question_one", question_one);
                        queryDic.put("question_two", question_two);
                        queryDic.put("question_three", question_three);
                        queryDic.put("answer_one", answer_one);
                        queryDic.put("answer_two", answer_two);
                        queryDic.put("answer_three", answer_three);
                        queryDic.put("paypwd_old", paypwd_old);
                        queryDic.put("paypwd_new", paypwd_new);
                        JSONObject jsonobject = HttpUtils.post("https://app.shop.example/index.php?c=member&a=paypwd", queryDic);
                        message.obj = jsonobject;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // If building or sending the request throws, the message is still sent with a
                    // null obj, so savehandler always runs and takes its error path.
                    savehandler.sendMessage(message);
                }
            }.start();
        }
    }
}
