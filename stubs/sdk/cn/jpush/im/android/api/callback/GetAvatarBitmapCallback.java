// Stand-in for the JMessage SDK's GetAvatarBitmapCallback (cn.jpush.im.android.api.callback.GetAvatarBitmapCallback).
package cn.jpush.im.android.api.callback;

import android.graphics.Bitmap;

public abstract class GetAvatarBitmapCallback {

	/** avatarBitmap is null unless responseCode is 0. */
	public abstract void gotResult(int responseCode, String responseMessage, Bitmap avatarBitmap);
}
