/*
 * Drives the QQ, WeChat and Weibo sign-in paths end to end under Robolectric against the local
 * Backend. Each test seeds a backend member and the system property whose value the sign-in comes
 * back with. signIn then taps a login-screen button and runs the next screen until it either shows
 * the bind form or starts another activity. Known accounts go through assertKnown, which compares
 * the decoded saved member string and follows the intent to the member tab. New accounts go
 * through bind, which submits a wrong SMS code and then the right one before checking the backend
 * row and the saved string.
 */
package com.dorneren.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.smsCode;
import static com.dorneren.testing.AppTest.text;
import static com.dorneren.testing.AppTest.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.app.wxapi.WXEntryActivity;
import com.dorneren.member.LoginActivity;
import com.dorneren.member.LoginFragment;
import com.dorneren.member.MemberFragment;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.Utils;

/** Sign in with QQ, WeChat or Weibo from the login screen; a new account binds a mobile. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

	/**
	 * Every property a test may set; clearProperties clears each one after every test, so an
	 * openid or the unreachable proxy set by one test cannot leak into the next. A test that sets
	 * a new property needs it listed here.
	 */
	private static final String[] PROPERTIES = { "qq.openid", "wechat.code", "weibo.uid", "https.proxyHost", "https.proxyPort" };

	/**
	 * The Robolectric application, used to read the saved member string, the app user and the
	 * Weibo token.
	 */
	private Context context;

	@Before
	public void setUp() {
		// Runs before every test so the requests the screens make have a server to answer them.
		Backend.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void clearProperties() {
		for (String name : PROPERTIES) {
			System.clearProperty(name);
		}
	}

	@Test
	public void qqKnownAccountLogsIn() throws Exception {
		String mobile = "13900001401";
		// The member must exist and carry this QQ openid before sign-in, so the backend answers
		// with a known account instead of the bind form.
		Backend.addMember(mobile, "pass1401");
		Backend.setMember(mobile, "openid_qq", "qq-openid-1401");
		System.setProperty("qq.openid", "qq-openid-1401");
		Activity qq = signIn(R.id.btn_auth_qq);
		// Nothing is typed on this path, so the saved string carries an empty userpwd.
		assertKnown(qq, "qq", mobile, "qq-openid-1401");
	}

	@Test
	public void qqNewAccountBindsAMobile() throws Exception {
		System.setProperty("qq.openid", "qq-openid-1402");
		Activity qq = signIn(R.id.btn_auth_qq);
		// The QQ bind title is the first sign that the openid matched no member and the bind form
		// was shown.
		assertEquals("会员QQ绑定", text(qq, R.id.head_title));
		bind(qq, "13900001402", "pass1402", "qq", "qq-openid-1402");
		// A member created through a QQ bind gets this nick in its backend row.
		assertEquals("QQ用户", Backend.rows("member", "mobile", "13900001402").get(0).get("nick"));
		AppTest.assertAllOverHttps();
	}

	@Test
	public void wechatKnownAccountLogsIn() throws Exception {
		String mobile = "13900001403";
		Backend.addMember(mobile, "pass1403");
		// The WeChat openid is "wx" followed by Backend.md5 of "wechat:" plus the code, so code
		// "code-1403" maps to the value stored here; the same expression is expected after
		// sign-in.
		Backend.setMember(mobile, "openid_wechat", "wx" + Backend.md5("wechat:code-1403"));
		System.setProperty("wechat.code", "code-1403");
		Activity wechat = signIn(R.id.btn_auth_wechat);
		assertKnown(wechat, "wechat", mobile, "wx" + Backend.md5("wechat:code-1403"));
		// Besides the saved string, the app user's login type is recorded as "wechat".
		assertEquals("wechat", Utils.getAppUser(context).getLogintype());
	}

	@Test
	public void wechatNewAccountBindsAMobile() throws Exception {
		System.setProperty("wechat.code", "code-1404");
		Activity wechat = signIn(R.id.btn_auth_wechat);
		assertEquals("会员微信绑定", text(wechat, R.id.head_title));
		bind(wechat, "13900001404", "pass1404", "wechat", "wx" + Backend.md5("wechat:code-1404"));
		AppTest.assertAllOverHttps();
	}

	/** The bind request cannot reach the backend (a proxy that is not there): the form says so and stays. */
	@Test
	public void wechatBindWithoutAConnectionSaysSo() throws Exception {
		String mobile = "13900001408";
		System.setProperty("wechat.code", "code-1408");
		Activity wechat = signIn(R.id.btn_auth_wechat);
		type(wechat, R.id.edit_mobile, mobile);
		wechat.findViewById(R.id.btn_sendsms).performClick();
		// Sending the SMS is asynchronous; waitFor polls until a code for this number has been
		// recorded.
		AppTest.waitFor("SMS code", () -> smsCode(mobile) != null);
		type(wechat, R.id.edit_userpwd, "pass1408");
		type(wechat, R.id.edit_mobilecode, smsCode(mobile));
		// The proxy is set only after the code has arrived, so the SMS request still got through
		// and only the bind request goes to port 1 on localhost, where nothing listens.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		wechat.findViewById(R.id.btn_register).performClick();
		AppTest.waitFor("the error", () -> "操作出现错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the progress dialog must be closed again and nothing saved, leaving
		// the user on the form and signed out.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", Utils.getAppSaveInfo(context, "dorneren_member"));
	}

	/** Nothing in the app shows LoginFragment; hosted here, its WeChat button asks WeChat for a code too. */
	@Test
	public void loginFragmentWechatButtonSendsTheCode() throws Exception {
		System.setProperty("wechat.code", "code-1405");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// LoginFragment replaces whatever MainActivity shows; executePendingTransactions attaches
		// it at once so its WeChat button can be found.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new LoginFragment()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.btn_auth_wechat).performClick();
		Intent wechat = throughWeChat(main);
		// The code set in wechat.code must arrive unchanged as the "wechatcode" extra of the
		// screen WXEntryActivity opens.
		assertEquals("code-1405", wechat.getStringExtra("wechatcode"));
	}

	@Test
	public void weiboKnownAccountLogsIn() throws Exception {
		String mobile = "13900001406";
		Backend.addMember(mobile, "pass1406");
		Backend.setMember(mobile, "openid_weibo", "weibo-uid-1406");
		System.setProperty("weibo.uid", "weibo-uid-1406");
		Activity weibo = signIn(R.id.btn_auth_weibo);
		assertKnown(weibo, "weibo", mobile, "weibo-uid-1406");
		// Weibo sign-in also stores the uid through AccessTokenKeeper.
		assertEquals("weibo-uid-1406", AccessTokenKeeper.readAccessToken(context).getUid());
	}

	@Test
	public void weiboNewAccountBindsAMobile() throws Exception {
		System.setProperty("weibo.uid", "weibo-uid-1407");
		Activity weibo = signIn(R.id.btn_auth_weibo);
		assertEquals("会员微博绑定", text(weibo, R.id.head_title));
		// The token is stored as soon as the uid comes back, before the bind form is even
		// submitted.
		assertEquals("weibo-uid-1407", AccessTokenKeeper.readAccessToken(context).getUid());
		bind(weibo, "13900001407", "pass1407", "weibo", "weibo-uid-1407");
		AppTest.assertAllOverHttps();
	}

	// ---- helpers ----

	/** Taps the button on the login screen and runs the sign-in screen until it has the backend's answer. */
	private Activity signIn(int button) throws Exception {
		// setup takes LoginActivity through create, start and resume, so its buttons exist before
		// the click.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		// WeChat passes through WXEntryActivity first, so its screen intent comes from there; QQ
		// and Weibo start their screen directly from the login screen.
		Intent next = button == R.id.btn_auth_wechat ? throughWeChat(login) : shadowOf(login).getNextStartedActivity();
		// Any button other than QQ or WeChat is taken to mean Weibo.
		Class<? extends Activity> screen = button == R.id.btn_auth_qq ? QQLoginActivity.class
				: button == R.id.btn_auth_wechat ? WeChatLoginActivity.class : WeiboLoginActivity.class;
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The screen is built from the started intent, so it sees the same extras, such as the
		// WeChat code.
		final Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		// A new account shows view_form, while a known account starts MainActivity; peek leaves
		// that intent in place for landsOnMemberTab to take.
		AppTest.waitFor("sign-in answer", () -> activity.findViewById(R.id.view_form).getVisibility() == View.VISIBLE
				|| shadowOf(activity).peekNextStartedActivity() != null);
		return activity;
	}

	/** What the WeChat stand-in started (WXEntryActivity), run: the intent it opens the WeChat screen with. */
	private static Intent throughWeChat(Activity from) {
		// The login screen's started intent opens WXEntryActivity, which AppTest.open runs.
		Intent entry = shadowOf(from).getNextStartedActivity();
		WXEntryActivity wx = AppTest.open(entry, WXEntryActivity.class);
		// WXEntryActivity must finish itself once it has passed the code on.
		assertTrue(wx.isFinishing());
		return shadowOf(wx).getNextStartedActivity();
	}

	private void assertKnown(Activity screen, String logintype, String mobile, String openid) throws Exception {
		// For a known account nick is the mobile and thumb is empty, e.g. QQ gives
		// "logintype=qq&mobile=13900001401&userpwd=&openid=qq-openid-1401&nick=13900001401&thumb=".
		assertEquals("logintype=" + logintype + "&mobile=" + mobile + "&userpwd=&openid=" + openid + "&nick=" + mobile
				+ "&thumb=", plainSaved());
		landsOnMemberTab(screen);
	}

	/** Fills the bind form: first a wrong SMS code (refused), then the right one. */
	private void bind(final Activity screen, String mobile, String password, String logintype, String openid)
			throws Exception {
		// signIn must have stopped on the bind form, that is, on a new account.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.view_form).getVisibility());
		type(screen, R.id.edit_mobile, mobile);
		screen.findViewById(R.id.btn_sendsms).performClick();
		AppTest.waitFor("SMS code", () -> smsCode(mobile) != null);
		type(screen, R.id.edit_userpwd, password);
		// AppTest.wrong yields a code different from the one sent, so the backend refuses it.
		type(screen, R.id.edit_mobilecode, AppTest.wrong(smsCode(mobile)));
		screen.findViewById(R.id.btn_register).performClick();
		AppTest.waitFor("code check", () -> "验证码输入错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code creates no member and saves nothing on the device.
		assertTrue(Backend.rows("member", "mobile", mobile).isEmpty());
		assertEquals("", Utils.getAppSaveInfo(context, "dorneren_member"));

		// Password and code are both typed again before the second attempt.
		type(screen, R.id.edit_userpwd, password);
		type(screen, R.id.edit_mobilecode, smsCode(mobile));
		screen.findViewById(R.id.btn_register).performClick();
		// The bind is done once the saved member string is non-empty.
		AppTest.waitFor("bind", () -> !Utils.getAppSaveInfo(context, "dorneren_member").isEmpty());

		Map<String, String> member = Backend.rows("member", "mobile", mobile).get(0);
		assertEquals(openid, member.get("openid_" + logintype));
		// The backend stores Utils.getMD5 of the typed password, and the saved string carries that
		// same hash.
		assertEquals(Utils.getMD5(password), member.get("userpwd"));
		assertEquals("logintype=" + logintype + "&mobile=" + mobile + "&userpwd=" + Utils.getMD5(password) + "&openid="
				+ openid + "&nick=" + member.get("nick") + "&thumb=" + member.get("thumb"), plainSaved());
		landsOnMemberTab(screen);
	}

	private static void landsOnMemberTab(Activity screen) {
		// The screen must start MainActivity with infoid "3", and MainActivity built from that
		// intent must show MemberFragment in content_main.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("infoid"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MemberFragment);
	}

	private String plainSaved() throws Exception {
		// The raw saved string must equal MainActivity.userMobile, showing that both were updated;
		// the decoded form from AppTest.plainSaved is what callers compare.
		String saved = Utils.getAppSaveInfo(context, "dorneren_member");
		assertEquals(saved, MainActivity.userMobile);
		return AppTest.plainSaved(context);
	}
}
