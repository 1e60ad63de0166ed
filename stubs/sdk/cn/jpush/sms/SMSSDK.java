// Stand-in for the JSMS SDK (cn.jpush.sms.SMSSDK): SMS verification codes.
// getSmsCodeAsyn makes a fresh six-digit code for the number (the latest one is the valid one) and,
// since there is no SMS gateway, logs it with android.util.Log (tag "SMSSDK") where a test reads it;
// checkSmsCodeAsyn compares a code with the one made for that number. Listeners run on the main thread.
package cn.jpush.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

public class SMSSDK {

	public static final String TAG = "SMSSDK";

	/** Error codes given to the fail callbacks. */
	public static final int ERR_PHONE_FORMAT = 3001;
	public static final int ERR_CODE_WRONG = 3002;

	private static final SMSSDK INSTANCE = new SMSSDK();

	private final Map<String, String> codes = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private long intervalTime = 30000L;
	private Context context;

	private SMSSDK() {
	}

	public static SMSSDK getInstance() {
		return INSTANCE;
	}

	public void initSdk(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The wait between two code requests, in milliseconds. */
	public void setIntervalTime(long intervalTime) {
		// The interval is only stored. getSmsCodeAsyn never turns down a request made before the
		// interval has passed, whereas JSMS fails such a request with an error code.
		this.intervalTime = intervalTime;
	}

	public long getIntervalTime() {
		return intervalTime;
	}

	public void getSmsCodeAsyn(final String phone, final String templateId, final SmscodeListener listener) {
		if (!isPhone(phone)) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.getCodeFail(ERR_PHONE_FORMAT, "手机号码格式不正确");
				}
			});
			return;
		}
		final String code = String.format("%06d", random.nextInt(1000000));
		synchronized (codes) {
			codes.put(phone, code);
		}
		Log.i(TAG, "sms code sent: phone=" + phone + " code=" + code + " template=" + templateId);
		final String uuid = UUID.randomUUID().toString();
		post(new Runnable() {
			@Override
			public void run() {
				listener.getCodeSuccess(uuid);
			}
		});
	}

	public void checkSmsCodeAsyn(final String phone, final String code, final SmscheckListener listener) {
		String expected;
		synchronized (codes) {
			expected = phone == null ? null : codes.get(phone);
		}
		final boolean ok = expected != null && expected.equals(code);
		post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					listener.checkCodeSuccess(code);
				} else {
					listener.checkCodeFail(ERR_CODE_WRONG, "验证码错误");
				}
			}
		});
	}

	private static boolean isPhone(String phone) {
		return phone != null && phone.matches("\\d{5,20}");
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
