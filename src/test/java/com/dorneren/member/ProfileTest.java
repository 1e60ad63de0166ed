/*
 * Tests the member profile screens: ModifyActivity and the popups, date dialog and child screens
 * it opens for sex, call setting, birthday, nick, signature, avatar and QR card. Each test uses
 * its own mobile and opens the screen through openModify, which waits for member/detail to fill.
 * The test then drives the widgets and compares the on-screen text with the Backend member row,
 * the cached app user and, for the nick, the JMessageClient profile. The field controller keeps
 * the last opened ModifyActivity so a test can pause and resume it to force a reload. popupView
 * and toast are package-visible static helpers.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;

import cn.jpush.im.android.api.JMessageClient;

import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Edit profile (sex, calls, birthday, nick, signature), the avatar, and my QR card. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void imSignedOut() {
		// Logging out of the IM client before each test lets the nick test wait for a fresh IM
		// login instead of finding one left over from an earlier test.
		JMessageClient.logout();
	}

	/** The view with this id in the newest window that has one (a popup is a window of its own). */
	static View popupView(int id) {
		// Searching from the end of the window list skips an older window with the same id, such
		// as the activity itself, when a newer popup has that id.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		// Throwing an AssertionError reports a missing popup as a test failure rather than a null
		// pointer.
		throw new AssertionError("no popup shows the view");
	}

	static void toast(final String text) throws Exception {
		// Polls because the toast follows an asynchronous reply; only the latest toast is
		// compared, so an earlier identical toast would also pass.
		AppTest.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Set by openModify; the tests that call pause().resume() on it depend on openModify having
	 * run first.
	 */
	private ActivityController<ModifyActivity> controller;

	private ModifyActivity openModify(String mobile) throws Exception {
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1104");
		controller = Robolectric.buildActivity(ModifyActivity.class).setup();
		final ModifyActivity modify = controller.get();
		// The mobile-call text stays empty until member/detail answers, so a non-empty value marks
		// the load as done.
		AppTest.waitFor("member/detail", () -> !text(modify, R.id.text_member_mobilecall).isEmpty());
		return modify;
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each call returns the next screen started
		// from `from`.
		return AppTest.open(shadowOf(from).getNextStartedActivity(), type);
	}

	@Test
	public void sexCallsAndBirthdayAreSaved() throws Exception {
		String mobile = "13900001104";
		ModifyActivity modify = openModify(mobile);
		assertEquals("是", text(modify, R.id.text_member_mobilecall));

		modify.findViewById(R.id.btn_modify_sex).performClick();
		popupView(R.id.radioWoman).performClick();
		toast("性别修改成功");
		assertEquals("女", text(modify, R.id.text_member_sex));

		modify.findViewById(R.id.btn_modify_mobilecall).performClick();
		popupView(R.id.radioNo).performClick();
		toast("设置成功");
		assertEquals("否", text(modify, R.id.text_member_mobilecall));

		modify.findViewById(R.id.btn_modify_birthday).performClick();
		AppTest.waitFor("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so month 1 is February and the result is
		// 1984-02-23 below.
		picker.updateDate(1984, 1, 23);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("生日修改成功");
		assertEquals("1984-02-23", text(modify, R.id.text_member_birthday));

		String id = Backend.memberId(mobile);
		assertEquals("女", Backend.row("member", id).get("sex"));
		// The call setting shown as 否 is stored as "0".
		assertEquals("0", Backend.row("member", id).get("mobilecall"));
		assertEquals("1984-02-23", Backend.row("member", id).get("birthday"));
	}

	@Test
	public void nickAndSignatureAreSaved() throws Exception {
		String mobile = "13900001105";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1104");
		// setMember runs before the screen opens, so the first member/detail load already carries
		// the old signature that is checked below.
		Backend.setMember(mobile, "signature", "旧签名");
		ModifyActivity modify = openModify(mobile);

		modify.findViewById(R.id.btn_modify_nick).performClick();
		ModifyNickActivity nick = next(modify, ModifyNickActivity.class);
		// The nick is also written to the IM profile (checked below), so typing waits until the IM
		// login that imSignedOut undid is back.
		AppTest.waitFor("IM login", () -> JMessageClient.getMyInfo() != null);
		((EditText) nick.findViewById(R.id.edit_text_nick)).setText("张律师");
		nick.findViewById(R.id.btn_list).performClick();
		// The nick screen finishes only after member/nick answers, so the server row, the cached
		// user and the IM profile are all checked after that.
		AppTest.waitFor("member/nick", nick::isFinishing);
		assertEquals("张律师", Backend.row("member", Backend.memberId(mobile)).get("nick"));
		assertEquals("张律师", Utils.getAppUser(nick).getNick());
		assertEquals("张律师", JMessageClient.getMyInfo().getNickname());

		modify.findViewById(R.id.btn_modify_sign).performClick();
		final ModifySignActivity sign = next(modify, ModifySignActivity.class);
		final EditText signText = (EditText) sign.findViewById(R.id.edit_text_sign);
		// The signature loads asynchronously, and waiting for the old value keeps the load from
		// overwriting the new text typed next.
		AppTest.waitFor("the saved signature", () -> signText.getText().toString().equals("旧签名"));
		signText.setText("专注合同纠纷");
		sign.findViewById(R.id.btn_list).performClick();
		AppTest.waitFor("member/sign", sign::isFinishing);
		assertEquals("专注合同纠纷", Backend.row("member", Backend.memberId(mobile)).get("signature"));

		// Pausing and resuming makes ModifyActivity reload, so the new nick and signature must
		// show there as well.
		controller.pause().resume();
		AppTest.waitFor("the profile again", () -> text(modify, R.id.text_member_sign).equals("专注合同纠纷"));
		assertEquals("张律师", text(modify, R.id.text_member_username));
	}

	@Test
	public void nickAndSignatureAreChecked() throws Exception {
		String mobile = "13900001106";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1104");
		ModifyNickActivity nick = Robolectric.buildActivity(ModifyNickActivity.class).setup().get();
		EditText nickText = (EditText) nick.findViewById(R.id.edit_text_nick);
		String[][] cases = { { "", "昵称不能为空" }, { "abc", "昵称长度只能在2-10个字符之间" },
				{ "一二三四五六七八九十一", "昵称长度只能在2-10个字符之间" } };
		// Each case is an input and the toast it must produce; every input is rejected before
		// reaching the server.
		for (String[] c : cases) {
			nickText.setText(c[0]);
			nick.findViewById(R.id.btn_list).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// After all the rejected attempts the nick is still its initial value, which equals the
		// mobile number.
		assertEquals(mobile, Backend.row("member", Backend.memberId(mobile)).get("nick"));

		final ModifySignActivity sign = Robolectric.buildActivity(ModifySignActivity.class).setup().get();
		// Waiting for the field to stay empty after member/detail makes sure the load ran before
		// save is pressed.
		AppTest.waitFor("member/detail", () -> ((EditText) sign.findViewById(R.id.edit_text_sign)).getText().length() == 0);
		sign.findViewById(R.id.btn_list).performClick();
		assertEquals("签名不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image bytes from the crop to the member tab
	public void avatarIsPickedCroppedUploadedAndShownOnTheMemberTab() throws Exception {
		String mobile = "13900001107";
		// Under Robolectric's native graphics, BitmapFactory.decodeFile of a missing path leaves an empty file
		// there: ModifyActivity would make one of the app's (not yet made) image folder before the crop saves in it.
		new File(Environment.getExternalStorageDirectory(), "com.dorneren.app").mkdirs();
		ModifyActivity modify = openModify(mobile);
		modify.findViewById(R.id.btn_thumb).performClick();
		// peek rather than get leaves the started intent queued for AppTest.pick, which answers
		// it.
		assertEquals(0, shadowOf(modify).peekNextStartedActivityForResult().intent.getIntExtra("select_mode", -1));
		AppTest.pick(modify, AppTest.photo("photo.jpg", 400, 300, Color.rgb(200, 40, 40)));

		// The pick result makes ModifyActivity start the crop screen, and next() fetches that
		// screen.
		MemberThumbActivity crop = next(modify, MemberThumbActivity.class);
		crop.findViewById(R.id.btn_savethumb).performClick();
		AppTest.waitFor("member/thumb", crop::isFinishing);
		String thumb = Backend.row("member", Backend.memberId(mobile)).get("thumb");
		// The thumb value is passed as the assertion message, so a failure shows what was stored.
		assertTrue(thumb, thumb.endsWith(".jpg"));

		controller.pause().resume();
		// After the resume reload, the cached app user carries the new thumb.
		AppTest.waitFor("the new avatar saved", () -> thumb.equals(Utils.getAppUser(modify).getThumb()));
		// BOTTOM_INDEX is set before MainActivity is built, so the screen opens on the member tab.
		MainActivity.BOTTOM_INDEX = 3;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ImageView avatar = (ImageView) main.findViewById(R.id.img_userthumb);
		AppTest.waitFor("the avatar on the member tab", () -> avatar.getDrawable() instanceof BitmapDrawable);
		// A non-zero width shows that the drawable holds decoded pixels, not just some drawable.
		assertNotEquals(0, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is no picture decodes to nothing, as on a device
	public void avatarScreenWithNoPictureToCropCloses() throws Exception {
		// With no thumbpath extra the crop screen finishes at once; the second launch checks that
		// a path whose bytes are not a picture does the same.
		assertTrue(Robolectric.buildActivity(MemberThumbActivity.class).setup().get().isFinishing());
		File notes = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "notes.jpg");
		// The text bytes get a .jpg name, so only the decoding, not the file extension, can reject
		// the file.
		Files.write(notes.toPath(), "not a picture".getBytes("UTF-8"));
		Intent crop = new Intent(RuntimeEnvironment.getApplication(), MemberThumbActivity.class).putExtra("thumbpath", notes.getPath());
		assertTrue(Robolectric.buildActivity(MemberThumbActivity.class, crop).setup().get().isFinishing());
	}

	@Test
	public void qrCardShowsTheMembersCode() throws Exception {
		String mobile = "13900001108";
		ModifyActivity modify = openModify(mobile);
		modify.findViewById(R.id.btn_modify_qrcode).performClick();
		MemberQrcodeActivity card = next(modify, MemberQrcodeActivity.class);

		ImageView image = (ImageView) card.findViewById(R.id.img_myqrcode);
		assertNotNull(image.getDrawable());
		Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// AppTest.qrText reads the code back out of the bitmap; the content is the prefix followed
		// by the member id.
		assertEquals("Dorneren_member_" + Backend.memberId(mobile), AppTest.qrText(code));
	}
}
