/*
 * Shows a QR code for one item and sends a page-view report from a background thread. The code
 * encodes a fixed prefix plus the productid extra and is rendered at 300 by 300 pixels. The
 * loading dialog shown in onCreate is closed at the end of initialize, because the image is built
 * synchronously before that point.
 */
package com.dorneren.member;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.QRCodeUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

public class ProductQRCodeActivity extends BaseActivity {
	private TextView head_title;
	private ImageView img_myqrcode;
	/**
	 * Stays "0" unless the intent carries a non-empty productid extra, so without one the code
	 * encodes "0".
	 */
	private String product_id = "0";
	private Dialog progressDialog;
	
	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			if(bundle.getString("productid")!=null && (!bundle.getString("productid").equals(""))){
				product_id = bundle.getString("productid");
			}
		}
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_product_qrcode);
		
		img_myqrcode = (ImageView) findViewById(R.id.img_myqrcode); 
		
		try{
			String content = "Dorneren_product_"+product_id;
			Bitmap myQrBitmap = QRCodeUtils.createQRImage(content, 300, 300, null);
			// If QRCodeUtils returns null or throws, the image view is left empty and the dialog
			// is still dismissed below.
			if (myQrBitmap != null)
			{
				img_myqrcode.setImageBitmap(myQrBitmap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
	    	progressDialog.dismiss();
			progressDialog = null;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_qrcode);
		
		//亲 实例化进度等待显示
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
		initialize();
		
		new Thread(){
			@Override 
			public void run(){
				try{
					Map<String, String> map = Utils.getBaseParams(userentity);
					map.put("android_id", userentity.getDeviceId());
					map.put("android_manufacturer", userentity.getManufacturer());
					map.put("android_model", userentity.getModel());
					map.put("viewpage", "ProductQRCodeActivity");
					map.put("querystring", "productid="+product_id);
					HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page",map);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
}
