/*
 * Covers changing the login password and setting, changing or resetting the payment password,
 * driving the activities with Robolectric against the Backend stub. passGate goes through
 * SecurityActivity's check popup, which must accept the current login password before it starts
 * the screen for the tapped row. The payment screen is a single activity that swaps visible panels
 * (question setup, method choice, old password, new password, repeat), so the helpers type into
 * its grid password views, choose spinner questions and wait for the first panel to appear after
 * the member details load. Stored payment passwords are compared as the Backend's md5 of the
 * digits.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.jpush.im.android.api.JMessageClient;

import com.dorneren.app.AppUserEntity;
import com.dorneren.app.R;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.Utils;
import com.jungly.gridpasswordview.GridPasswordView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login password (SecurityActivity's check, then SecurityLoginPwdActivity) and payment password (SecurityPayPwdActivity). */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	/**
	 * The three security questions as the spinners list them; pick matches these strings exactly.
	 */
	private static final String FATHER_NAME = "您父亲的姓名是？";
	private static final String MOTHER_BIRTHDAY = "您母亲的生日是？";
	private static final String TEACHER = "您小学班主任的名字是？";

	@Before
	public void imSignedOut() {
		// Signs out of JMessage before each test so no IM session from an earlier test carries
		// over.
		JMessageClient.logout();
	}

	/** SecurityActivity's popup takes the current login password, then opens the screen of the tapped row. */
	private static Intent passGate(String password, int row) throws Exception {
		final SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		// The row click opens a popup asking for the login password; ProfileTest.popupView finds
		// views inside the latest popup.
		security.findViewById(row).performClick();
		((EditText) ProfileTest.popupView(R.id.edit_text_pwd)).setText(password);
		ProfileTest.popupView(R.id.btn_loginpwd).performClick();
		// When the password is rejected nothing is started, and Robolectric returns null here.
		return shadowOf(security).getNextStartedActivity();
	}

	private static void type(SecurityPayPwdActivity screen, int grid, String digits) {
		((EditText) ((GridPasswordView) screen.findViewById(grid)).getChildAt(0)).setText(digits);
	}

	private static boolean shown(SecurityPayPwdActivity screen, int view) {
		return screen.findViewById(view).getVisibility() == View.VISIBLE;
	}

	private static SecurityPayPwdActivity payScreen(Intent intent, final int firstView) throws Exception {
		final SecurityPayPwdActivity screen = Robolectric.buildActivity(SecurityPayPwdActivity.class, intent).setup().get();
		// No panel is shown until member/detail answers; the first panel is question setup without
		// a payment password and the method choice with one.
		AppTest.waitFor("member/detail", () -> shown(screen, firstView));
		return screen;
	}

	private static void pick(SecurityPayPwdActivity screen, int spinner, String question) {
		Spinner s = (Spinner) screen.findViewById(spinner);
		// Loops over every item without breaking; the question strings are distinct, so at most
		// one position matches.
		for (int i = 0; i < s.getCount(); i++) {
			if (question.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
			}
		}
		// Spinner selection is handled through posted callbacks, so pending main-looper tasks are
		// run before the selection is read back.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		// Fails when the question is not among the spinner's items.
		assertEquals(question, s.getSelectedItem());
	}

	private static void answer(SecurityPayPwdActivity screen, String one, String two, String three) {
		((EditText) screen.findViewById(R.id.edit_answer_one)).setText(one);
		((EditText) screen.findViewById(R.id.edit_answer_two)).setText(two);
		((EditText) screen.findViewById(R.id.edit_answer_three)).setText(three);
		// Submitting checks the questions and answers and, when they pass, moves the screen to the
		// new-password panel.
		screen.findViewById(R.id.btn_qa_submit).performClick();
	}

	/** New password, its repeat, submit; waits for the reply. */
	private static void newPassword(final SecurityPayPwdActivity screen, String digits) throws Exception {
		// Submitting the new password only moves to the repeat panel, asserted before the repeat
		// is typed.
		type(screen, R.id.pwd_newpwd, digits);
		screen.findViewById(R.id.btn_newpwd_submit).performClick();
		assertTrue(shown(screen, R.id.view_paypwd_renewpwd));
		type(screen, R.id.pwd_renewpwd, digits);
		screen.findViewById(R.id.btn_renewpwd_submit).performClick();
		// The screen finishes only after a successful member/paypwd reply, so finishing marks the
		// save.
		AppTest.waitFor("member/paypwd", screen::isFinishing);
	}

	private static void setPayPassword(String mobile, String digits) {
		// Written straight into the Backend so the test starts with a payment password and answers
		// already set, skipping the setup panels.
		Backend.setMember(mobile, "paypwd", Backend.md5(digits));
		Backend.setMember(mobile, "question_one", FATHER_NAME);
		Backend.setMember(mobile, "question_two", MOTHER_BIRTHDAY);
		Backend.setMember(mobile, "question_three", TEACHER);
		Backend.setMember(mobile, "answer_one", "张三");
		Backend.setMember(mobile, "answer_two", "19600101");
		Backend.setMember(mobile, "answer_three", "李老师");
	}

	private static Map<String, String> member(String mobile) {
		return Backend.row("member", Backend.memberId(mobile));
	}

	@Test
	public void loginPasswordChangeKeepsTheLoginType() throws Exception {
		String mobile = "13900001120";
		AppTest.member(mobile, "old1120");
		Backend.setMember(mobile, "openid_wechat", "wx-1120");
		// The saved login record is a query string marked as a WeChat login; it is DES-encrypted
		// with the app user's key and stored under the member key, so the change below must
		// rewrite only the password inside it.
		String saved = "logintype=wechat&mobile=" + mobile + "&userpwd=" + Utils.getMD5("old1120") + "&openid=wx-1120&nick=微信用户&thumb=";
		Utils.setAppSaveInfo(RuntimeEnvironment.getApplication(), "dorneren_member",
				DesUtils.encrypt(saved, Utils.getAppUser(RuntimeEnvironment.getApplication()).getDeskey()));

		// A wrong password keeps the gate closed and shows the error toast; the returned intent is
		// overwritten by the next call.
		Intent next = passGate("wrong", R.id.btn_setting_loginpwd);
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		next = passGate("old1120", R.id.btn_setting_loginpwd);
		final SecurityLoginPwdActivity change = AppTest.open(next, SecurityLoginPwdActivity.class);
		assertEquals(mobile, AppTest.text(change, R.id.text_mobile));
		((EditText) change.findViewById(R.id.edit_text_pwd)).setText("new1120");
		((EditText) change.findViewById(R.id.edit_text_repwd)).setText("new1121");
		change.findViewById(R.id.btn_list).performClick();
		// The repeat is compared on the device first; a mismatch shows this toast and the screen
		// stays open.
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());

		((EditText) change.findViewById(R.id.edit_text_repwd)).setText("new1120");
		change.findViewById(R.id.btn_list).performClick();
		AppTest.waitFor("member/pwd", change::isFinishing);
		// The Backend stores the md5 of the new password, and the saved app user must carry the
		// same value.
		assertEquals(Utils.getMD5("new1120"), member(mobile).get("userpwd"));
		AppUserEntity user = Utils.getAppUser(change);
		assertEquals(Utils.getMD5("new1120"), user.getPassword());
		// Login type, openid and nick survive the password change.
		assertEquals("wechat", user.getLogintype());
		assertEquals("wx-1120", user.getOpenId());
		assertEquals("微信用户", user.getNick());
		AppTest.assertAllOverHttps();
	}

	@Test
	public void firstPaymentPasswordIsSetWithThreeQuestions() throws Exception {
		String mobile = "13900001121";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1121");
		Intent next = passGate("pass1121", R.id.btn_setting_paypwd);
		// With no payment password yet, the gate opens SecurityPayPwdActivity, whose first panel
		// is question setup.
		assertEquals(SecurityPayPwdActivity.class.getName(), next.getComponent().getClassName());

		SecurityPayPwdActivity screen = payScreen(next, R.id.view_paypwd_setting_qa);
		pick(screen, R.id.edit_question_one, FATHER_NAME);
		pick(screen, R.id.edit_question_two, MOTHER_BIRTHDAY);
		pick(screen, R.id.edit_question_three, TEACHER);
		answer(screen, "张三", "19600101", "李老师");
		// Three distinct questions with valid answers bring up the new-password panel.
		assertTrue(shown(screen, R.id.view_paypwd_newpwd));
		newPassword(screen, "135790");

		Map<String, String> saved = member(mobile);
		assertEquals(Backend.md5("135790"), saved.get("paypwd"));
		assertEquals(MOTHER_BIRTHDAY, saved.get("question_two"));
		assertEquals("19600101", saved.get("answer_two"));
		assertEquals(TEACHER, saved.get("question_three"));
	}

	@Test
	public void paymentPasswordIsChangedWithTheOldOneOrResetByTheAnswers() throws Exception {
		String mobile = "13900001122";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1122");
		setPayPassword(mobile, "111111");

		// An empty intent is enough: the screen picks its panel from member/detail, here the
		// method choice because a payment password exists.
		SecurityPayPwdActivity screen = payScreen(new Intent(), R.id.view_paypwd_select);
		screen.findViewById(R.id.btn_select_paypwd).performClick();
		// The old password must match the stored one before a new one is taken.
		type(screen, R.id.pwd_oldpwd, "111111");
		screen.findViewById(R.id.btn_oldpwd_submit).performClick();
		newPassword(screen, "222222");
		assertEquals(Backend.md5("222222"), member(mobile).get("paypwd"));

		// A fresh screen is built because the previous one finished after saving.
		screen = payScreen(new Intent(), R.id.view_paypwd_select);
		screen.findViewById(R.id.btn_select_qa).performClick();
		// The reset path shows the stored questions, and the typed answers are checked against the
		// stored answers.
		assertEquals(MOTHER_BIRTHDAY, AppTest.text(screen, R.id.text_question_two));
		((EditText) screen.findViewById(R.id.edit_checkanswer_one)).setText("张三");
		((EditText) screen.findViewById(R.id.edit_checkanswer_two)).setText("19600101");
		((EditText) screen.findViewById(R.id.edit_checkanswer_three)).setText("李老师");
		screen.findViewById(R.id.btn_checkqa_submit).performClick();
		newPassword(screen, "333333");
		assertEquals(Backend.md5("333333"), member(mobile).get("paypwd"));
		AppTest.assertAllOverHttps();
	}

	@Test
	public void questionsAnswersAndRepeatAreChecked() throws Exception {
		String mobile = "13900001123";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1123");
		SecurityPayPwdActivity screen = payScreen(new Intent(), R.id.view_paypwd_setting_qa);

		pick(screen, R.id.edit_question_one, FATHER_NAME);
		// The third question is left unpicked, so submitting asks for every question to be chosen.
		pick(screen, R.id.edit_question_two, TEACHER);
		answer(screen, "张三", "李老师", "王五");
		assertEquals("请选择密保问题", ShadowToast.getTextOfLatestToast());

		// Choosing the question already used in the first slot is rejected as a duplicate.
		pick(screen, R.id.edit_question_three, FATHER_NAME);
		answer(screen, "张三", "李老师", "王五");
		assertEquals("密保问题不能重复", ShadowToast.getTextOfLatestToast());

		// The birthday answer must be eight digits with no separators; a hyphenated date is
		// refused and the screen stays on the setup panel.
		pick(screen, R.id.edit_question_three, MOTHER_BIRTHDAY);
		answer(screen, "张三", "李老师", "1960-01-01");
		assertEquals("生日格式应该是19840223", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(screen, R.id.view_paypwd_setting_qa));

		// The same answers with the birthday in the right format pass, and the flow reaches the
		// new-password panel.
		answer(screen, "张三", "李老师", "19600101");
		type(screen, R.id.pwd_newpwd, "135790");
		screen.findViewById(R.id.btn_newpwd_submit).performClick();
		type(screen, R.id.pwd_renewpwd, "135791");
		screen.findViewById(R.id.btn_renewpwd_submit).performClick();
		// A mismatched repeat shows this toast and the screen stays open.
		assertEquals("两次支付密码输入不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// The member's paypwd is unchanged, so the mismatched repeat saved nothing.
		assertEquals("", member(mobile).get("paypwd"));
	}
}
