/*
 * Checks how the app reacts to broadcasts from the push service and the download manager, sending
 * them through the Robolectric application so its manifest receivers get them, then reading which
 * activity they started. open builds a notification-opened intent whose extras JSON carries
 * pushtype and content. updateDownloaded enqueues a download, sets its status, saves its id under
 * dorneren_updatedown and fires the completion broadcast. Both helpers idle the main Looper so the
 * receiver has run before any assertion.
 */
package com.dorneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorneren.member.MemberPointActivity;
import com.dorneren.member.NeedOrderViewActivity;
import com.dorneren.member.OrderViewActivity;
import com.dorneren.member.RedPacketActivity;
import com.dorneren.member.VerifyActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.Utils;

import cn.jpush.android.api.JPushInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push and background: the push registration, opened notifications and the update install, each
 * broadcast sent to the app's manifest receivers as the push service or the download manager sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String MEMBER = "13900001601";
	private static final String READER = "13900001602";

	/**
	 * The one application object for the whole test; every broadcast, saved value and started
	 * intent goes through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The user taps a notification whose extras carry pushtype and content; returns the screen it opens. */
	private Intent open(String pushtype, String content) throws Exception {
		JSONObject extra = new JSONObject().put("pushtype", pushtype).put("content", content);
		// Carries the app's package both as target and as category, the way the push service
		// addresses it.
		Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra.toString());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started nothing; the value is taken off the queue, so the next
		// call sees only newer starts.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The download manager reports a finished download. */
	private void downloaded(long id) {
		Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationIdIsKeptForTheMember() throws Exception {
		AppTest.signIn(app, MEMBER, "secret16");
		// After init the registration id must reach the backend for the signed-in member; waitFor
		// retries until it does.
		JPushInterface.init(app);
		final String id = JPushInterface.getRegistrationID(app);
		AppTest.waitFor("push id kept", () -> id.equals(Backend.pushId(MEMBER)));
	}

	@Test
	public void openedNotificationsOpenTheirScreens() throws Exception {
		// Each row: pushtype, content, the screen expected, and the extra that must carry the
		// content back, or null when no content is passed on.
		Object[][] cases = { { "order", "12", OrderViewActivity.class, "order_id" },
				{ "redpacket", "", RedPacketActivity.class, null }, { "point", "", MemberPointActivity.class, null },
				{ "need", "34", NeedOrderViewActivity.class, "orderid" }, { "verify", "", VerifyActivity.class, null },
				{ "network", "http://app.example/index.php?c=help", NetworkActivity.class, "viewurl" } };
		for (Object[] c : cases) {
			Intent screen = open((String) c[0], (String) c[1]);
			// The pushtype is the failure message, so a failure names its case.
			assertEquals((String) c[0], ((Class<?>) c[2]).getName(), screen.getComponent().getClassName());
			if (c[3] != null) {
				assertEquals(c[1], screen.getStringExtra((String) c[3]));
			}
		}
	}

	@Test
	public void unknownPushTypeShowsTheNotice() throws Exception {
		AppTest.signIn(app, READER, "secret16");
		Map<String, String> values = new HashMap<String, String>();
		values.put("memberid", Backend.memberId(READER));
		values.put("pushtype", "message");
		values.put("title", "您的问题有新的回答");
		values.put("content", "PT16合同纠纷怎么办");
		// The new notice's id becomes the push content, so the opened screen can load it.
		String id = Backend.insert("notice", values).get("id");

		Intent screen = open("message", id);
		final MsgActivity msg = AppTest.open(screen, MsgActivity.class);
		AppTest.waitFor("notice shown",
				() -> AppTest.text(msg, R.id.text_msg_title).equals("您的问题有新的回答"));
		assertEquals("PT16合同纠纷怎么办", AppTest.text(msg, R.id.text_msg_content));
		// Showing the notice also marks it read on the server.
		assertEquals("1", Backend.row("notice", id).get("isread"));
	}

	@Test
	public void finishedUpdateOpensTheInstaller() throws Exception {
		long id = updateDownloaded(DownloadManager.STATUS_SUCCESSFUL);
		// After the completion broadcast, the saved key holds "-100000"; both the successful and
		// the failed case expect this.
		assertEquals("-100000", Utils.getAppSaveInfo(app, "dorneren_updatedown"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is opened on the download manager's own Uri for the finished id.
		assertEquals(manager().getUriForDownloadedFile(id), install.getData());
	}

	@Test
	public void failedUpdateOpensNoInstaller() throws Exception {
		updateDownloaded(DownloadManager.STATUS_FAILED);
		assertEquals("-100000", Utils.getAppSaveInfo(app, "dorneren_updatedown"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private DownloadManager manager() {
		return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** The app's update download (its id saved as the app saves it) ends with this status; returns its id. */
	private long updateDownloaded(int status) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://app.example/dorneren.apk"));
		long id = manager().enqueue(request);
		// The status is set before the broadcast, so the receiver's query sees it.
		shadowOf(request).setStatus(status);
		// Saved as the app saves it, so the receiver treats this download as the update.
		Utils.setAppSaveInfo(app, "dorneren_updatedown", String.valueOf(id));
		downloaded(id);
		return id;
	}

	@Test
	public void otherDownloadsAreLeftAlone() throws Exception {
		// No update started yet (nothing saved), then an update pending under another id.
		downloaded(41);
		// With no id saved, a download is ignored, and reading the key gives an empty string.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", Utils.getAppSaveInfo(app, "dorneren_updatedown"));

		Utils.setAppSaveInfo(app, "dorneren_updatedown", "42");
		downloaded(41);
		assertNull(shadowOf(app).getNextStartedActivity());
		// A pending update under another id is neither opened nor overwritten.
		assertEquals("42", Utils.getAppSaveInfo(app, "dorneren_updatedown"));
	}
}
