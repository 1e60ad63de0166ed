/*
 * Drives the verification screens under Robolectric against the Backend test server. Each test
 * signs in its own mobile number, seeds verification rows through Backend, builds an activity,
 * clicks its views, and then reads both the widgets and the backend tables. The helpers wrap the
 * repeated steps. list waits until all four kind rows are laid out, and tap and submit clear the
 * toast shadow first so an assertion sees only the toast its own click caused. panel polls until
 * the ID card screen has chosen which panel to show. Screens fed by requests are polled with
 * AppTest.waitFor, because their data arrives after setup returns.
 */
package com.dorneren.member;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.pick;
import static com.dorneren.testing.AppTest.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.R;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.zmxy.VerifyZmxyActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Verification: the list of kinds, submitting documents, the ID card photo and Zhima credit. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Signs in with the shared test password and returns the backend member id for that mobile.
	 * Tests use the id to query rows keyed by memberid; each test passes a different mobile, which
	 * keeps its rows apart from the others'.
	 */
	private static String signIn(String mobile) throws Exception {
		AppTest.signIn(app(), mobile, "pass13");
		return Backend.memberId(mobile);
	}

	/** The verification list once its four kinds are shown. */
	private static ListView list(VerifyActivity verify) throws Exception {
		final ListView list = (ListView) verify.findViewById(R.id.list_verify);
		// Exactly four children must exist, because callers index rows 0 to 3 with getChildAt,
		// which returns null for a row that is not yet laid out.
		AppTest.waitFor("the kinds", () -> list.getChildCount() == 4);
		return list;
	}

	/**
	 * Clears the last toast, clicks the row, and returns the intent the click started, or null
	 * when it started nothing. On null, callers read the toast the click left instead.
	 */
	private static Intent tap(Activity host, ListView list, int position) {
		ShadowToast.reset();
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(host).getNextStartedActivity();
	}

	private static void submit(Activity screen, int button, String message) throws Exception {
		// The reset comes before the click so that an earlier toast with the same text cannot
		// satisfy the wait. The wait fails if the click never shows exactly this text.
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		AppTest.waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listShowsEachKindWithItsStateAndATapGoesWhereTheStateAllows() throws Exception {
		String mobile = "13900001301";
		signIn(mobile);
		// Status codes as seeded here: 1 shows as pending, 2 as refused with the given reason in
		// place of the description, and 99 as passed. The credit kind is left unset and shows as
		// not verified.
		Backend.setVerify(mobile, "lawyer", "1", null);
		Backend.setVerify(mobile, "lawcompany", "2", "执业许可证照片不清晰");
		Backend.setVerify(mobile, "enterprise", "99", null);
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
		ListView list = list(verify);
		// Expected title, status and description for each row, in the list's fixed order: credit,
		// lawyer, law firm, enterprise.
		String[][] shown = { { "芝麻信用认证", "未认证", "通过芝麻信用验证真实身份" }, { "律师认证", "审核中", "认证执业律师身份，可以响应用户需求" },
				{ "律所认证", "未通过", "执业许可证照片不清晰" }, { "企业认证", "已认证", "认证企业身份，展示企业资质" } };
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			assertEquals(shown[i][0], text(row, R.id.verify_title));
			assertEquals(shown[i][1], text(row, R.id.verify_status));
			assertEquals(shown[i][2], text(row, R.id.verify_content));
		}

		// The tap outcome follows the status. Unset opens the credit screen; pending and passed
		// start nothing and only toast; refused reopens the submit form, carrying the kind and its
		// field titles as extras.
		assertEquals(VerifyZmxyActivity.class.getName(), tap(verify, list, 0).getComponent().getClassName());
		assertEquals(null, tap(verify, list, 1));
		assertEquals("认证审核中，请耐心等待审核结果", ShadowToast.getTextOfLatestToast());
		assertEquals(null, tap(verify, list, 3));
		assertEquals("你已经通过审核了，请勿重复提交", ShadowToast.getTextOfLatestToast());
		Intent submit = tap(verify, list, 2);
		assertEquals(VerifySubmitActivity.class.getName(), submit.getComponent().getClassName());
		assertEquals("lawcompany", submit.getStringExtra("verify_type"));
		assertEquals("律所名称", submit.getStringExtra("title_username"));
		assertEquals("负责人身份证反面照片", submit.getStringExtra("title_thumb_three"));
	}

	@Test
	public void documentsWithThreePhotosAreSubmittedAndTheListShowsThemPending() throws Exception {
		String mobile = "13900001302";
		String id = signIn(mobile);
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
		// Row 1 is the lawyer kind, so the started intent carries the lawyer titles the form
		// shows, such as the licence number label checked below.
		Intent intent = tap(verify, list(verify), 1);
		VerifySubmitActivity form = Robolectric.buildActivity(VerifySubmitActivity.class, intent).setup().get();
		assertEquals("执业证号", text(form.getWindow().getDecorView(), R.id.text_title_idcard));
		// The tips line: the icon_tips picture, found by its number, then the tips text.
		TextView tips = (TextView) form.findViewById(R.id.text_tips);
		// The tips text must be a Spanned holding exactly one ImageSpan. Its source string is
		// compared both as a literal and parsed against R.drawable.icon_tips, so the two checks
		// must agree.
		ImageSpan[] icons = ((Spanned) tips.getText()).getSpans(0, tips.getText().length(), ImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals("2130837700", icons[0].getSource());
		assertEquals(R.drawable.icon_tips, Integer.parseInt(icons[0].getSource()));
		assertTrue(tips.getText().toString().endsWith(" 上传的证件照片须清晰可辨，审核通过后不可修改"));

		((TextView) form.findViewById(R.id.edit_username)).setText("李律师");
		((TextView) form.findViewById(R.id.edit_idcard)).setText("11101201310001302");
		((TextView) form.findViewById(R.id.edit_memo)).setText("北京执业");
		// Each slot is clicked before the pick, so the picked photo goes into that slot. The
		// colour varies with i, so the three files differ.
		int[] slots = { R.id.thumb_first, R.id.thumb_second, R.id.thumb_three };
		for (int i = 0; i < 3; i++) {
			form.findViewById(slots[i]).performClick();
			pick(form, AppTest.photo("licence" + i + ".jpg", 320, 200, Color.rgb(40 * i, 90, 160)));
		}
		form.findViewById(R.id.btn_submit).performClick();
		// The form finishes itself after a successful submit, so isFinishing signals that the
		// uploads and the request have completed.
		AppTest.waitFor("submitted", () -> form.isFinishing());

		// Exactly one lawyer row exists for this member. status_code 1 means it awaits review, and
		// each thumb field holds the URL of an uploaded photo.
		List<Map<String, String>> sent = Backend.rows("verify", "memberid", id, "type", "lawyer");
		assertEquals(1, sent.size());
		assertEquals("李律师", sent.get(0).get("username"));
		assertEquals("11101201310001302", sent.get(0).get("idcard"));
		assertEquals("北京执业", sent.get(0).get("content"));
		assertEquals("1", sent.get(0).get("status_code"));
		for (String thumb : new String[] { "thumb_first", "thumb_second", "thumb_three" }) {
			assertTrue(thumb, sent.get(0).get(thumb).startsWith("http://"));
		}
		VerifyActivity again = Robolectric.buildActivity(VerifyActivity.class).setup().get();
		// A new list screen reads the backend again, so the lawyer row now shows the pending
		// state.
		assertEquals("审核中", text(list(again).getChildAt(1), R.id.verify_status));
	}

	@Test
	public void emptyFieldsShowTheFormsMessages() throws Exception {
		String mobile = "13900001303";
		String id = signIn(mobile);
		// The intent is built by hand with enterprise titles. Each expected message below is 请输入
		// followed by the title of the first empty field, checked in order: name, ID number, first
		// photo, second photo.
		Intent intent = new Intent(app(), VerifySubmitActivity.class).putExtra("verify_type", "enterprise").putExtra("title_username", "企业名称")
				.putExtra("title_idcard", "统一社会信用代码").putExtra("title_thumb_first", "营业执照")
				.putExtra("title_thumb_second", "法人身份证正面照片").putExtra("title_thumb_three", "法人身份证反面照片");
		VerifySubmitActivity form = Robolectric.buildActivity(VerifySubmitActivity.class, intent).setup().get();
		submit(form, R.id.btn_submit, "请输入企业名称");
		((TextView) form.findViewById(R.id.edit_username)).setText("某某科技有限公司");
		submit(form, R.id.btn_submit, "请输入统一社会信用代码");
		((TextView) form.findViewById(R.id.edit_idcard)).setText("91110000000001303X");
		submit(form, R.id.btn_submit, "请输入营业执照");
		form.findViewById(R.id.thumb_first).performClick();
		pick(form, AppTest.photo("permit.jpg", 320, 200, Color.GRAY));
		submit(form, R.id.btn_submit, "请输入法人身份证正面照片");
		// After four refused submits the form is still open.
		assertFalse(form.isFinishing());

		VerifyZmxyActivity zmxy = Robolectric.buildActivity(VerifyZmxyActivity.class).setup().get();
		// The credit screen checks the name first and then the ID number.
		submit(zmxy, R.id.btn_auth, "请输入姓名");
		((TextView) zmxy.findViewById(R.id.edit_username)).setText("王五");
		submit(zmxy, R.id.btn_auth, "请输入身份证号码");

		IdcardActivity idcard = Robolectric.buildActivity(IdcardActivity.class).setup().get();
		// The upload panel shows only after the member's state has been read, so the test waits
		// for it before submitting with no photo.
		AppTest.waitFor("the upload panel", () -> idcard.findViewById(R.id.view_idcard_upload).getVisibility() == View.VISIBLE);
		submit(idcard, R.id.btn_idcard_submit, "请上传身份认证图片");
		// None of the refused submits on the three screens wrote a verify or zmxy row.
		assertEquals(0, Backend.rows("verify", "memberid", id).size());
		assertEquals(0, Backend.rows("zmxy", "memberid", id).size());
	}

	/** The ID card screen's visible panel once the member's idcard_status is read. */
	private static int panel(final IdcardActivity idcard) throws Exception {
		// Checks the four panels in this order and returns the id of the first visible one. The
		// one-element array lets the lambda hand the id out, because a lambda cannot assign a
		// local variable.
		final int[] panels = { R.id.view_idcard_upload, R.id.view_idcard_success, R.id.view_idcard_noverify, R.id.view_idcard_verify };
		final int[] shown = { 0 };
		AppTest.waitFor("a panel", () -> {
			for (int p : panels) {
				if (idcard.findViewById(p).getVisibility() == View.VISIBLE) {
					shown[0] = p;
					return true;
				}
			}
			return false;
		});
		return shown[0];
	}

	@Test
	public void idCardPhotoIsUploadedAndEachStateHasItsPanel() throws Exception {
		String mobile = "13900001304";
		String id = signIn(mobile);
		IdcardActivity idcard = Robolectric.buildActivity(IdcardActivity.class).setup().get();
		// A member with no idcard state gets the upload panel.
		assertEquals(R.id.view_idcard_upload, panel(idcard));
		idcard.findViewById(R.id.img_idcard).performClick();
		pick(idcard, AppTest.photo("idcard.jpg", 320, 200, Color.BLUE));
		idcard.findViewById(R.id.btn_idcard_submit).performClick();
		// After the upload, the success panel replaces the upload panel, and the member row gets
		// idcard_status 1 plus a URL for the photo.
		AppTest.waitFor("the submitted panel", () -> idcard.findViewById(R.id.view_idcard_success).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, idcard.findViewById(R.id.view_idcard_upload).getVisibility());
		Map<String, String> member = Backend.row("member", id);
		assertEquals("1", member.get("idcard_status"));
		assertTrue(member.get("idcard_thumb").startsWith("http://"));

		// Each state, as the screen shows it when opened: pending, refused (with a new upload), passed.
		assertEquals(R.id.view_idcard_success, panel(Robolectric.buildActivity(IdcardActivity.class).setup().get()));
		// State 2 shows the refused panel. Resubmit swaps it for the upload panel on the same
		// screen, without reopening it.
		Backend.setVerify(mobile, "idcard", "2", null);
		IdcardActivity refused = Robolectric.buildActivity(IdcardActivity.class).setup().get();
		assertEquals(R.id.view_idcard_noverify, panel(refused));
		refused.findViewById(R.id.btn_idcard_resubmit).performClick();
		assertEquals(View.VISIBLE, refused.findViewById(R.id.view_idcard_upload).getVisibility());
		assertEquals(View.GONE, refused.findViewById(R.id.view_idcard_noverify).getVisibility());
		// State 99 shows the verified panel.
		Backend.setVerify(mobile, "idcard", "99", null);
		assertEquals(R.id.view_idcard_verify, panel(Robolectric.buildActivity(IdcardActivity.class).setup().get()));
		// Asserts over every request the app made during this test.
		AppTest.assertAllOverHttps();
	}

	/** Sends the picked ID card photo from the screen; the picked file is left as it was. */
	private static void keepsThePickedPhoto(Class<? extends Activity> screen, String mobile) throws Exception {
		signIn(mobile);
		// Runs once per screen class. The file's bytes are read before the pick and compared after
		// the upload has finished, so any in-place change to the picked file fails the test.
		Activity idcard = Robolectric.buildActivity(screen).setup().get();
		AppTest.waitFor("the upload panel", () -> idcard.findViewById(R.id.view_idcard_upload).getVisibility() == View.VISIBLE);
		idcard.findViewById(R.id.img_idcard).performClick();
		// The mobile in the file name gives each run its own photo file.
		String photo = AppTest.photo("idcard" + mobile + ".jpg", 320, 200, Color.GREEN);
		byte[] picked = Files.readAllBytes(Paths.get(photo));
		pick(idcard, photo);
		idcard.findViewById(R.id.btn_idcard_submit).performClick();
		AppTest.waitFor("the submitted panel", () -> idcard.findViewById(R.id.view_idcard_success).getVisibility() == View.VISIBLE);
		assertArrayEquals(picked, Files.readAllBytes(Paths.get(photo)));
		assertEquals("1", Backend.row("member", Backend.memberId(mobile)).get("idcard_status"));
	}

	@Test
	public void idCardUploadLeavesThePickedPhotoAsItWas() throws Exception {
		keepsThePickedPhoto(IdcardActivity.class, "13900002601");
		keepsThePickedPhoto(IdcardActivityBak.class, "13900002602");
	}

	private static VerifyZmxyActivity zmxy(String name, String idcard) {
		// Opens the credit screen and fills the name and ID number fields without submitting.
		VerifyZmxyActivity zmxy = Robolectric.buildActivity(VerifyZmxyActivity.class).setup().get();
		((TextView) zmxy.findViewById(R.id.edit_username)).setText(name);
		((TextView) zmxy.findViewById(R.id.edit_idcard)).setText(idcard);
		return zmxy;
	}

	@Test
	public void zhimaCreditPassesWithTheServersSign() throws Exception {
		String mobile = "13900001305";
		String id = signIn(mobile);
		VerifyZmxyActivity zmxy = zmxy("赵六", "110101199001011305");
		zmxy.findViewById(R.id.btn_auth).performClick();
		// A passed check finishes the screen. The request row and a verify row of type zmxy both
		// end at status 99.
		AppTest.waitFor("verified", () -> zmxy.isFinishing());
		Map<String, String> request = Backend.rows("zmxy", "memberid", id).get(0);
		assertEquals("赵六", request.get("username"));
		assertEquals("99", request.get("status"));
		assertEquals("99", Backend.rows("verify", "memberid", id, "type", "zmxy").get(0).get("status_code"));

		// The list now treats credit as passed: tapping its row starts nothing and only toasts.
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
		ListView list = list(verify);
		assertEquals("已认证", text(list.getChildAt(0), R.id.verify_status));
		assertEquals(null, tap(verify, list, 0));
		assertEquals("你已经通过审核了，请勿重复提交", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zhimaResultWhoseSignDoesNotMatchIsRefused() throws Exception {
		String mobile = "13900001306";
		final String id = signIn(mobile);
		VerifyZmxyActivity zmxy = zmxy("钱七", "110101199001011306");
		ShadowToast.reset();
		zmxy.findViewById(R.id.btn_auth).performClick();
		// The server has signed the request; before the app goes on, the sign on record changes,
		// so the result the credit SDK hands back no longer carries the server's sign.
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds for the request row the server writes when it signs, because
		// the row must exist before its sign can be changed.
		while (Backend.rows("zmxy", "memberid", id).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Map<String, String> request = Backend.rows("zmxy", "memberid", id).get(0);
		assertNotNull(request.get("sign"));
		// Replaces the stored sign with the MD5 of another string, so it no longer matches the
		// result handed back.
		Backend.set("zmxy", request.get("id"), "sign", Backend.md5("another request"));
		// On a mismatch the app toasts a failure and stays open. The request stays at status 1,
		// and no verify row is written.
		AppTest.waitFor("refused", () -> "授权验证失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(zmxy.isFinishing());
		assertEquals("1", Backend.row("zmxy", request.get("id")).get("status"));
		assertEquals(0, Backend.rows("verify", "memberid", id, "type", "zmxy").size());
	}
}
