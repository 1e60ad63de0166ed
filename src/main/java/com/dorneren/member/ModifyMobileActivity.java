/*
 * Screen for changing the member's mobile number: onCreate inflates its layout and calls
 * initialize, which runs the inherited login check and sets the header title.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;

public class ModifyMobileActivity extends BaseActivity {

	private TextView head_title;
	private Button btn_save;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_mobile);

		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();

		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_modify_mobile);
	}

	/**
	 * Only delegates to the inherited run().
	 */
	@Override
	public void run() {
		super.run();
	}
}
