package com.dorneren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorneren.app.MainActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.Utils;

import java.util.concurrent.Callable;

/** Shared by the tests: waits for the app's background work, and signs a member in as the login screen does. */
public final class AppTest {

	private AppTest() {
	}

	/** Runs the main looper until done is true (the app's requests run on their own threads). */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** A member of the backend stand-in, saved on the device as LoginFragment saves a login. */
	public static void signIn(Context context, String mobile, String password) throws Exception {
		Backend.start();
		if (Backend.memberId(mobile) == null) {
			Backend.addMember(mobile, password);
		}
		String saved = "mobile=" + mobile + "&userpwd=" + Utils.getMD5(password) + "&nick=" + mobile + "&thumb=";
		saved = DesUtils.encrypt(saved, Utils.getAppUser(context).getDeskey());
		MainActivity.userMobile = saved;
		Utils.setAppSaveInfo(context, "dorneren_member", saved);
	}
}
