/*
 * Installs a downloaded update once the system download manager reports that the download whose ID
 * was saved under "dorneren_updatedown" is complete.
 */
package com.dorneren.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorneren.utils.Utils;

public class UpdateCompleteReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			long updateDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			
			String sharedString = Utils.getAppSaveInfo(context, "dorneren_updatedown");
			// An empty saved value becomes -100000 and a missing download ID becomes -1, so those
			// two cases cannot match each other and start an install.
			long refernece = sharedString.isEmpty() ? -100000 : Long.parseLong(sharedString); 
			//判断是否是更新发起的下载任务
			if (refernece == updateDwonloadID) {
				// The saved ID is reset before installing so a repeated completion broadcast for
				// the same download does not open the installer again.
				Utils.setAppSaveInfo(context, "dorneren_updatedown", "-100000");
				DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Intent install = new Intent(Intent.ACTION_VIEW);
				Uri downloadFileUri = dManager.getUriForDownloadedFile(updateDwonloadID);
				//下载失败时没有可安装的文件
				if (downloadFileUri == null) {
					return;
				}
				install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(install);
			}
		}
	}

}
