/*
 * Exercises registration, login, password reset, logout, About and help against the local Backend
 * through MainActivity, LoginActivity, SettingActivity, AboutActivity and NetworkActivity.
 * MainActivity picks its first screen from the static MainActivity.BOTTOM_INDEX, so each test sets
 * it before building the activity: 4 opens the register form, 5 the forgotten-password form and 3
 * the member tab. Results are read from the backend's member rows, from the saved
 * "dorneren_member" string (raw through saved, decoded through AppTest.plainSaved) and from the
 * fragment in content_main. Requests run off the main thread, so tests wait on them with
 * AppTest.waitFor; send, logInFrom and leave build the flows that drop or keep late answers.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.type;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.im.android.api.JMessageClient;

import com.dorneren.app.HomeFragment;
import com.dorneren.app.MainActivity;
import com.dorneren.app.NetworkActivity;
import com.dorneren.app.R;
import com.dorneren.stub.server.Backend;
import com.dorneren.question.QuestionFragment;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.Utils;

/** Register, log in, forgotten password, log out, about and help, from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The Robolectric application, used for the saved member string and for sending broadcasts.
	 */
	private Context context;

	@Before
	public void setUp() {
		// Runs before every test so each request the screens make has a server to answer it.
		Backend.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registerWithSmsCodeThenLogIn() throws Exception {
		String mobile = "13900000501";
		// BOTTOM_INDEX is static and read when MainActivity is built, so it must be set first; 4
		// opens RegisterFragment, as the next assertion checks.
		MainActivity.BOTTOM_INDEX = 4;
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		assertTrue(shown(main) instanceof RegisterFragment);

		type(main, R.id.edit_mobile, mobile);
		main.findViewById(R.id.btn_sendsms).performClick();
		// This smsCode is the local helper, which fails at once, naming the mobile, if no code has
		// been recorded.
		type(main, R.id.edit_mobilecode, smsCode(mobile));
		type(main, R.id.edit_userpwd, "reg501");
		type(main, R.id.edit_reuserpwd, "reg501");
		main.findViewById(R.id.btn_register).performClick();
		// Registration is asynchronous; it is complete once the saved member string is non-empty.
		AppTest.waitFor("register", () -> !Utils.isEmpty(saved()));

		assertEquals(Utils.getMD5("reg501"), Backend.rows("member", "mobile", mobile).get(0).get("userpwd"));
		// Decoded, the saved string is, e.g., "mobile=13900000501&userpwd=" plus the MD5 of
		// "reg501" plus "&nick=13900000501&thumb=", with nick defaulting to the mobile.
		assertEquals("mobile=" + mobile + "&userpwd=" + Utils.getMD5("reg501") + "&nick=" + mobile + "&thumb=", AppTest.plainSaved(context));
		assertTrue(shown(main) instanceof MemberFragment);

		// Opening a member-centre screen and coming back keeps the member centre, without the form.
		AppTest.waitFor("the member tab", () -> main.findViewById(R.id.view_userinfo).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.btn_member_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Pausing, stopping, restarting and resuming mimics coming back from SettingActivity;
		// MemberFragment must still be shown and the register button must be gone from the view
		// tree.
		mainController.pause().stop().restart().resume();
		assertTrue(shown(main) instanceof MemberFragment);
		assertNull(main.findViewById(R.id.btn_register));

		// logIn returns when LoginActivity finishes or a toast appears; finishing means the new
		// password works.
		assertTrue(logIn(mobile, "reg501", null).isFinishing());
		AppTest.assertAllOverHttps();
	}

	@Test
	public void wrongSmsCodeIsRefused() throws Exception {
		String mobile = "13900000502";
		MainActivity.BOTTOM_INDEX = 4;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		type(main, R.id.edit_mobile, mobile);
		main.findViewById(R.id.btn_sendsms).performClick();
		type(main, R.id.edit_mobilecode, AppTest.wrong(smsCode(mobile)));
		type(main, R.id.edit_userpwd, "reg502");
		type(main, R.id.edit_reuserpwd, "reg502");
		main.findViewById(R.id.btn_register).performClick();
		// The wrong code is reported by toast, and neither a member row nor a saved string is
		// created.
		AppTest.waitFor("code check", () -> "验证码输入错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Backend.rows("member", "mobile", mobile).isEmpty());
		assertTrue(Utils.isEmpty(saved()));
	}

	@Test
	public void leavingTheRegisterOrForgetFormStopsItsCountdown() throws Exception {
		// A one-element array lets the handler lambda record an exception thrown on another
		// thread.
		final Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Replacing the default handler catches a crash on the countdown thread, which would
		// otherwise be lost; the finally block restores it so later tests keep the old one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		try {
			// The register form, then the forgotten-password form.
			for (int index = 4; index <= 5; index++) {
				MainActivity.BOTTOM_INDEX = index;
				MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
				type(main, R.id.edit_mobile, "13900000509");
				main.findViewById(R.id.btn_sendsms).performClick();
				// Tapping the nearby tab replaces the form while its countdown runs; idling the
				// main looper completes the replacement.
				main.findViewById(R.id.bottom_btn_nearby).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				// The countdown ticks every second on its own thread.
				Thread.sleep(1500);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// No thread may have thrown after its form was gone.
		assertNull(thrown[0]);
	}

	/** The login form that nothing in the app shows, hosted as SocialLoginTest does; its login is sent. */
	private static void logInFrom(MainActivity main, Fragment form, String mobile, String password) {
		// commit queues the replacement and executePendingTransactions applies it at once, so the
		// form's fields are in the view tree before typing.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, form).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		type(main, R.id.username, mobile);
		type(main, R.id.userpwd, password);
		// Returns straight after the tap; callers wait for the outcome themselves.
		main.findViewById(R.id.btn_login).performClick();
	}

	/** The register or forgotten-password form filled in with the SMS code, and sent. */
	private static void send(MainActivity main, int button, String mobile, String password) {
		// Fills the same fields as the register test, so it serves both btn_register and
		// btn_forget; the password goes into both password fields.
		type(main, R.id.edit_mobile, mobile);
		main.findViewById(R.id.btn_sendsms).performClick();
		type(main, R.id.edit_mobilecode, smsCode(mobile));
		type(main, R.id.edit_userpwd, password);
		type(main, R.id.edit_reuserpwd, password);
		main.findViewById(button).performClick();
	}

	/** Taps the questions tab while the form's request is out, then runs on until the backend has done it and its answer is back. */
	private static void leave(MainActivity main, Callable<Boolean> done) throws Exception {
		// Switching to the questions tab removes the form while its request is still in flight.
		main.findViewById(R.id.bottom_btn_question).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(shown(main) instanceof QuestionFragment);
		// done only proves the backend handled the request; the loop then idles the main looper
		// ten times, 50 ms apart, so the answer is delivered after the form has left.
		AppTest.waitFor("the request", done);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void answerToALeftFormIsDropped() throws Exception {
		MainActivity.BOTTOM_INDEX = 4;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		send(main, R.id.btn_register, "13900002611", "reg2611");
		// The backend creating the member shows the register request went through even though its
		// form had gone.
		leave(main, () -> Backend.memberId("13900002611") != null);

		Backend.addMember("13900002612", "old2612");
		MainActivity.BOTTOM_INDEX = 5;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		send(main, R.id.btn_forget, "13900002612", "new2612");
		// Likewise, the reset is applied at the backend after the forgotten-password form has been
		// left.
		leave(main, () -> Backend.rows("member", "mobile", "13900002612").get(0).get("userpwd").equals(Utils.getMD5("new2612")));

		String[] mobiles = { "13900002613", "13900002614" };
		// Both login fragments are tried the same way, each with its own member.
		Fragment[] forms = { new LoginFragment(), new LoginFragmentBak() };
		for (int i = 0; i < 2; i++) {
			String mobile = mobiles[i];
			Backend.addMember(mobile, "pass2613");
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			logInFrom(main, forms[i], mobile, "pass2613");
			// The backend records android_model on login, so a non-empty value marks the login as
			// handled; mobile is a fresh local per round, so the lambda can capture it.
			leave(main, () -> !Backend.rows("member", "mobile", mobile).get(0).get("android_model").isEmpty());
		}
		// None of the four answers signed anyone in, since each arrived after its form was gone.
		assertTrue(Utils.isEmpty(saved()));
	}

	@Test
	public void answerWhileInTheBackgroundStillSignsIn() throws Exception {
		String[] mobiles = { "13900002615", "13900002616", "13900002617" };
		Fragment[] forms = { new LoginFragment(), new LoginFragmentBak(), null };
		for (int i = 0; i < 3; i++) {
			String mobile = mobiles[i];
			// Clearing the saved string makes each round's waitFor see only its own sign-in.
			Utils.setAppSaveInfo(context, "dorneren_member", "");
			// A null form means registering from tab 4; the two login forms are hosted over tab 0
			// instead.
			MainActivity.BOTTOM_INDEX = forms[i] == null ? 4 : 0;
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = controller.get();
			if (forms[i] == null) {
				send(main, R.id.btn_register, mobile, "pass2615");
			} else {
				Backend.addMember(mobile, "pass2615");
				logInFrom(main, forms[i], mobile, "pass2615");
			}
			// The activity is paused, has its state saved and is stopped before the answer comes,
			// yet the answer must still save the member and put MemberFragment in content_main.
			controller.pause().saveInstanceState(new Bundle()).stop();
			AppTest.waitFor("signed in", () -> !Utils.isEmpty(saved()));
			assertEquals("mobile=" + mobile + "&userpwd=" + Utils.getMD5("pass2615") + "&nick=" + mobile + "&thumb=", AppTest.plainSaved(context));
			assertTrue(shown(main) instanceof MemberFragment);
		}
	}

	@Test
	public void logInSavesTheMemberAndReturnsToItsTab() throws Exception {
		String mobile = "13900000503";
		Backend.addMember(mobile, "pass503");
		// Asks LoginActivity to return to the order tab after login.
		LoginActivity login = logIn(mobile, "pass503", "OrderFragment");

		assertTrue(login.isFinishing());
		String blob = saved();
		assertEquals(blob, MainActivity.userMobile);
		assertEquals("mobile=" + mobile + "&userpwd=" + Utils.getMD5("pass503") + "&nick=" + mobile + "&thumb=", AppTest.plainSaved(context));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// A login with returnwindow "OrderFragment" sets BOTTOM_INDEX to 2, so the MainActivity
		// built next shows OrderFragment.
		assertEquals(2, MainActivity.BOTTOM_INDEX);

		// The tab's first screen registers the IM account, the next one logs in with it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(shown(main) instanceof OrderFragment);
		// Idling first lets the order screen finish registering the IM account before the user
		// tab's screen logs in with it.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.bottom_btn_user).performClick();
		AppTest.waitFor("IM login", () -> JMessageClient.getMyInfo() != null);
		// The IM user name is "skill_" followed by the mobile.
		assertEquals("skill_" + mobile, JMessageClient.getMyInfo().getUserName());
	}

	@Test
	public void logInErrorsShowTheirMessage() throws Exception {
		String mobile = "13900000504";
		Backend.addMember(mobile, "pass504");
		LoginActivity login = logIn(mobile, "wrong", null);
		// A wrong password shows the backend's message, saves nothing and keeps LoginActivity
		// open.
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(Utils.isEmpty(saved()));
		assertFalse(login.isFinishing());

		// An empty username and a seven-digit one both fail the mobile format check before any
		// request is sent.
		type(login, R.id.username, "");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.error_format_mobile), ShadowToast.getTextOfLatestToast());
		// Clearing the toasts keeps the second assertion from passing on the first toast.
		ShadowToast.reset();
		type(login, R.id.username, "1390000");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.error_format_mobile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgetPasswordSetsANewOne() throws Exception {
		String mobile = "13900000505";
		Backend.addMember(mobile, "old505");
		MainActivity.BOTTOM_INDEX = 5;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(main) instanceof ForgetFragment);

		type(main, R.id.edit_mobile, mobile);
		main.findViewById(R.id.btn_sendsms).performClick();
		type(main, R.id.edit_mobilecode, smsCode(mobile));
		type(main, R.id.edit_userpwd, "new505");
		type(main, R.id.edit_reuserpwd, "new505");
		main.findViewById(R.id.btn_forget).performClick();
		// The reset is done once MainActivity starts another activity; peek leaves that intent for
		// the assertion below.
		AppTest.waitFor("forget", () -> shadowOf(main).peekNextStartedActivity() != null);

		assertEquals(main.getString(R.string.success_modify_pwd), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Utils.getMD5("new505"), Backend.rows("member", "mobile", mobile).get(0).get("userpwd"));
		// The old password must now be refused.
		logIn(mobile, "old505", null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutFromSettings() throws Exception {
		String mobile = "13900000506";
		// The member is signed in through AppTest before MainActivity is built, so tab 3 shows the
		// member centre.
		AppTest.signIn(context, mobile, "pass506");
		MainActivity.BOTTOM_INDEX = 3;
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		AppTest.waitFor("the member tab", () -> main.findViewById(R.id.view_userinfo).getVisibility() == View.VISIBLE);
		// The poll's counts, as SkillApplication broadcasts them.
		context.sendBroadcast(new Intent("action.updateUI").putExtra("ordercount", "1").putExtra("membercount", "2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_text_unread_message).getVisibility());
		main.findViewById(R.id.btn_member_setting).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// MainActivity is paused and stopped while SettingActivity is in front, as on a device.
		mainController.pause().stop();

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
		// Waiting for the IM login first means logout's effect on JMessageClient can be seen.
		AppTest.waitFor("IM login", () -> JMessageClient.getMyInfo() != null);
		setting.findViewById(R.id.btn_loginout).performClick();
		// Logout clears the saved string and the IM session before the click returns.
		assertEquals("", saved());
		assertNull(JMessageClient.getMyInfo());
		Intent back = shadowOf(setting).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

		// Delivering the back intent and restarting must show HomeFragment, with userMobile empty
		// and both unread badges hidden.
		mainController.newIntent(back).restart().resume();
		assertTrue(shown(main) instanceof HomeFragment);
		assertTrue(Utils.isEmpty(MainActivity.userMobile));
		assertEquals(View.GONE, main.findViewById(R.id.bottom_text_unread_message).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bottom_text_unread_user).getVisibility());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Once signed out, AboutActivity sends the user to LoginActivity as soon as it starts.
		assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersionAndRates() throws Exception {
		AppTest.signIn(context, "13900000507", "pass507");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(about.getString(R.string.app_name) + " " + Utils.getAppVersionName(about),
				AppTest.text(about, R.id.text_version));
		about.findViewById(R.id.btn_setting_score).performClick();
		Intent rate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rating intent views the store page of this app's own package name.
		assertEquals(Uri.parse("market://details?id=" + about.getPackageName()), rate.getData());

		// A device with no store app: the screen says so and stays.
		shadowOf(about.getApplication()).checkActivities(true);
		about.findViewById(R.id.btn_setting_score).performClick();
		assertEquals("没有可用的应用市场", ShadowToast.getTextOfLatestToast());
		assertFalse(about.isFinishing());
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		AppTest.signIn(context, "13900000508", "pass508");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.btn_setting_help).performClick();
		Intent help = shadowOf(setting).getNextStartedActivity();
		assertEquals(NetworkActivity.class.getName(), help.getComponent().getClassName());
		// No viewurl extra is passed; NetworkActivity chooses the help page itself.
		assertNull(help.getStringExtra("viewurl"));

		NetworkActivity page = Robolectric.buildActivity(NetworkActivity.class, help).setup().get();
		assertEquals("帮助中心", AppTest.text(page, R.id.head_title));
		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		assertNotNull(url);
		// The URL the WebView loaded is fetched directly; the \A delimiter makes Scanner return
		// the whole body in one token, which must contain the page title.
		InputStream in = new URL(url).openStream();
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html.contains("帮助中心"));
	}

	// ---- helpers ----

	private LoginActivity logIn(String mobile, String password, String returnwindow) throws Exception {
		Intent intent = new Intent(context, LoginActivity.class);
		// The returnwindow extra is added only when a caller names a screen.
		if (returnwindow != null) {
			intent.putExtra("returnwindow", returnwindow);
		}
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// The toast count is taken before the tap, so the wait below ends on a new toast rather
		// than an earlier one.
		final int toasts = ShadowToast.shownToastCount();
		type(login, R.id.username, mobile);
		type(login, R.id.userpwd, password);
		login.findViewById(R.id.btn_login).performClick();
		// Finishing means success; a new toast means the login was refused.
		AppTest.waitFor("login", () -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login;
	}

	private static Fragment shown(FragmentActivity activity) {
		// content_main hosts the current screen's fragment; null if none has been attached.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
	}

	/** The latest code the JSMS stand-in logged for the number. */
	private static String smsCode(String mobile) {
		String code = AppTest.smsCode(mobile);
		assertNotNull("no SMS code for " + mobile, code);
		return code;
	}

	private String saved() {
		// The raw saved member string, empty after logout as logOutFromSettings asserts.
		return Utils.getAppSaveInfo(context, "dorneren_member");
	}
}
