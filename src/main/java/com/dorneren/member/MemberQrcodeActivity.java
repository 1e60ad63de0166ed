/*
 * Shows the member's QR card: a 300×300 image that encodes "Dorneren_member_" followed by the
 * memberid extra.
 */
package com.dorneren.member;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.QRCodeUtils;

/**
 * The member's own QR card (extra memberid).
 */
public class MemberQrcodeActivity extends BaseActivity {
	private TextView head_title;
	private ImageView img_myqrcode;
	private String member_id = "0";

	@Override
	public void initialize() {
		super.initialize();
		checklogin();

		Bundle bundle = getIntent().getExtras();
		// A missing bundle, a missing extra or an empty extra all leave member_id at "0", which
		// gives the code "Dorneren_member_0".
		if (bundle != null && bundle.getString("memberid") != null && !bundle.getString("memberid").equals("")) {
			member_id = bundle.getString("memberid");
		}

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("我的二维码");

		img_myqrcode = (ImageView) findViewById(R.id.img_myqrcode);
		Bitmap myQrBitmap = QRCodeUtils.createQRImage("Dorneren_member_" + member_id, 300, 300, null);
		// When no bitmap comes back, the ImageView keeps whatever the layout gave it.
		if (myQrBitmap != null) {
			img_myqrcode.setImageBitmap(myQrBitmap);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_qrcode);
		initialize();
	}
}
