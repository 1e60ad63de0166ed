/*
 * Drives the skill QR-code screen and the scanner through Robolectric against the Backend stub,
 * with the same member signed in for every test. setUp makes sure that member owns at least one
 * product and keeps the first one's id, which both the generated code and the scanned code must
 * carry. The scan helper follows the real navigation from the home screen to the scanner, grants
 * the camera permission and hands back a generated QR bitmap as the camera result. The two scan
 * tests therefore differ only in the encoded text and in what they expect the scanner to do with
 * it.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.MainActivity;
import com.dorneren.app.ProductViewActivity;
import com.dorneren.app.R;
import com.dorneren.qrcode.QRCodeActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.QRCodeUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A skill's QR code (ProductQRCodeActivity) and the scanner (QRCodeActivity) reading one from the camera. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {
	/**
	 * The member signed in by setUp; its mobile also keys every Backend product lookup here.
	 */
	private static final String MOBILE = "13900000704";

	private Application app;
	private String productId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppTest.signIn(app, MOBILE, "pass704");
		// Adds a product only when the member owns none, so there is always at least one, and the
		// skill list test can wait for a single row.
		if (Backend.rows("product", "memberid", Backend.memberId(MOBILE)).isEmpty()) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("title", "摄影跟拍");
			fields.put("categoryid", "33");
			Backend.addProduct(MOBILE, fields);
		}
		// Re-queried instead of taking addProduct's return, so the id is read the same way whether
		// the product was just added or already existed.
		productId = Backend.rows("product", "memberid", Backend.memberId(MOBILE)).get(0).get("id");
	}

	@Test
	public void skillQrCodeFromMySkills() throws Exception {
		MyPublishActivity mine = Robolectric.buildActivity(MyPublishActivity.class).setup().get();
		final ListView list = (ListView) mine.findViewById(R.id.list_product);
		// The list fills asynchronously from the Backend, so the row exists only after waitFor
		// sees it; clicking earlier would find no child.
		AppTest.waitFor("my skills", () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.btn_product_qrcode).performClick();
		// The click only records the intent, so the QR activity is built from it by hand to
		// receive the product extras.
		Intent intent = shadowOf(mine).getNextStartedActivity();
		ProductQRCodeActivity qr = Robolectric.buildActivity(ProductQRCodeActivity.class, intent).setup().get();
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_myqrcode)).getDrawable()).getBitmap();
		assertEquals(300, code.getWidth());
		// The encoded text is a fixed prefix plus the product id; the scanner test below uses the
		// same format to be recognised as a skill.
		assertEquals("Dorneren_product_" + productId, AppTest.qrText(code));
	}

	/** Opens the scanner from the home "more" popup and answers its camera with a picture of the code. */
	private QRCodeActivity scan(String content) throws Exception {
		// The field is static and survives between tests in one JVM, so it is reset to 0 before
		// MainActivity is built.
		MainActivity.BOTTOM_INDEX = 0;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_more).performClick();
		// The more button opens a PopupWindow, so its scanner button is found through the
		// application's latest popup, not the activity's views.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_home_qrcode).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
		// Granted before the camera button is clicked, so the click goes on to start the capture
		// intent checked below.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		scanner.findViewById(R.id.btn_qrcode_camera).performClick();
		Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Intent picture = new Intent();
		// ACTION_IMAGE_CAPTURE returns a small bitmap in the "data" extra when no output file is
		// given; a 240-pixel code stands for the photo here.
		picture.putExtra("data", QRCodeUtils.createQRImage(content, 240, 240, null));
		// Delivers the result to the scanner's onActivityResult for the captured request, so it
		// decodes the bitmap as if the camera had returned it.
		shadowOf(scanner).receiveResult(camera, android.app.Activity.RESULT_OK, picture);
		return scanner;
	}

	@Test
	public void scanningASkillCodeOpensTheSkill() throws Exception {
		final QRCodeActivity scanner = scan("Dorneren_product_" + productId);
		// The scanner finishes once it has started the skill's page, so waiting for finishing
		// ensures the intent below has been recorded.
		AppTest.waitFor("the skill's page", () -> scanner.isFinishing());
		Intent next = shadowOf(scanner).getNextStartedActivity();
		assertEquals(ProductViewActivity.class.getName(), next.getComponent().getClassName());
		// The product id travels in the "infoid" extra, equal to the part of the scanned text
		// after the prefix.
		assertEquals(productId, next.getStringExtra("infoid"));
	}

	@Test
	public void scanningOtherTextShowsIt() throws Exception {
		final QRCodeActivity scanner = scan("https://www.example.com/hello");
		final TextView result = (TextView) scanner.findViewById(R.id.text_qrcode_result);
		// Text without the skill prefix opens nothing; the scanner stays and shows it unchanged in
		// the result view.
		AppTest.waitFor("the text", () -> "https://www.example.com/hello".equals(result.getText().toString()));
	}
}
