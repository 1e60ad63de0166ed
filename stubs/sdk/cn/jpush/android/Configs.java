// Stand-in for the JPush SDK's Configs (cn.jpush.android.Configs): the SDK's idea of "now".
package cn.jpush.android;

public final class Configs {

	private Configs() {
	}

	/**
	 * The current time, in milliseconds since the epoch (the app builds java.util.Date objects from it).
	 * With no push server to synchronise against, the device clock is the reference.
	 */
	public static long getReportTime() {
		return System.currentTimeMillis();
	}
}
