// Stand-in for the JMessage SDK's UserInfo (cn.jpush.im.android.api.model.UserInfo): a copy of an IM
// account's public profile taken when it was asked for. Changing it changes nothing on the service
// until it is passed to JMessageClient.updateMyInfo.
package cn.jpush.im.android.api.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;

public class UserInfo {

	/** The profile fields JMessageClient.updateMyInfo can change. */
	public enum Field {
		nickname
	}

	private final String userName;
	private String nickname;
	private final File avatarFile;
	private final String appKey;

	UserInfo(String userName, String nickname, File avatarFile, String appKey) {
		this.userName = userName;
		this.nickname = nickname;
		this.avatarFile = avatarFile;
		this.appKey = appKey;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** The avatar's media id (its stored file name), or null when the account has no avatar. */
	public String getAvatar() {
		return avatarFile == null ? null : avatarFile.getName();
	}

	/** The stored avatar image, or null when the account has no avatar. */
	public File getAvatarFile() {
		return avatarFile;
	}

	public String getAppKey() {
		return appKey;
	}

	public void getAvatarBitmap(final GetAvatarBitmapCallback callback) {
		ImService.post(new Runnable() {
			@Override
			public void run() {
				// Only an avatar file already on disk is read. The JMessage SDK downloads the
				// avatar thumbnail from the server when no local copy exists.
				Bitmap bitmap = avatarFile == null || !avatarFile.exists() ? null : BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
				if (bitmap == null) {
					callback.gotResult(ImService.ERR_NO_AVATAR, "avatar not found", null);
				} else {
					callback.gotResult(0, "Success", bitmap);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "UserInfo{userName=" + userName + ", nickname=" + nickname + ", avatar=" + getAvatar() + "}";
	}
}
