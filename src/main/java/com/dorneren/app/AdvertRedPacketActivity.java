/*
 * Shows the red-packet advert screen and reports one page view to a stats endpoint on a background
 * thread. Its two buttons open the question-add or question-list screen and then close this one.
 * onCreate sets the layout before calling initialize, because the inherited initialize and the
 * view lookups here search that layout.
 */
package com.dorneren.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorneren.question.QuestionAddActivity;
import com.dorneren.question.QuestionListActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

public class AdvertRedPacketActivity extends BaseActivity {
    private TextView head_title = null;
    private Button btn_question_add = null;
    private Button btn_question_list = null;

    @Override
    public void initialize() {
        // Runs first so that userentity and the other inherited state are loaded before the stats
        // thread below reads them.
        super.initialize();

        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.member_redpacket_advert);

        btn_question_add = (Button) this.findViewById(R.id.btn_question_add);
        btn_question_add.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AdvertRedPacketActivity.this, QuestionAddActivity.class);
                startActivity(intent);
                // Finishing after the question screen starts removes this advert from the back
                // stack, so Back from there does not return here.
                AdvertRedPacketActivity.this.finish();
            }
        });

        btn_question_list = (Button) this.findViewById(R.id.btn_question_list);
        btn_question_list.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AdvertRedPacketActivity.this, QuestionListActivity.class);
                startActivity(intent);
                AdvertRedPacketActivity.this.finish();
            }
        });

        // Report the page view in the background
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The post runs off the main thread because Android forbids network work there.
                // Any exception is only printed, so a failed report never affects the screen.
                try {
                    Map<String, String> httpParams = Utils.getBaseParams(userentity);
                    httpParams.put("android_id", userentity.getDeviceId());
                    httpParams.put("android_manufacturer", userentity.getManufacturer());
                    httpParams.put("android_model", userentity.getModel());
                    httpParams.put("viewpage", "AdvertRedPacketActivity");
                    // The page name is fixed and the query string is always sent empty.
                    httpParams.put("querystring", "");
                    HttpUtils.post("https://stats.example/index.php?c=stat&a=page", httpParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_advertredpacket);
        initialize();
    }
}
