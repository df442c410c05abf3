/*
 * Handles local broadcasts from DownloadService. Progress messages are only logged, and a final
 * result decides whether the service runs again. If any result entry is not "Done", the service is
 * stopped if it is running and started again with MISSING_DATA to retry only the failed pages.
 * Otherwise it is stopped.
 */
package com.LanmeRio.DoaDoaPilihan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DownloadServiceReciver extends BroadcastReceiver {

	public static String My_Notification = "com.LanmeRio.DoaDoaPilihan";
	private AppDataManager dataManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		dataManager=new AppDataManager(context);
		Bundle data = intent.getExtras();
		if (data != null) {
			// A missing flag reads as false, so the broadcast is handled as a final result.
			boolean isProgMsg = data.getBoolean(DownloadService.IS_UPDATING);
			if (isProgMsg == false) {
				String[] resultlist = data
						.getStringArray(DownloadService.RESULTS);
				if (checkerrors(resultlist)) {
					// Stopped first so the MISSING_DATA request starts a fresh run.
					if(dataManager.isMyServiceRunning(context)){
						dataManager.stopdownloadingserviece(context);
					}
					dataManager.startdownloadingservice(context,DownloadService.MISSING_DATA);
				} else {
					dataManager.stopdownloadingserviece(context);
				}
			} else {
				int progress=data.getInt(DownloadService.PROGRESS_UPDATE);
				Log.d("TAG","Progrss " +progress);
			}

		}

	}

	/**
	 * Check if download errors are there.
	 * 
	 * @return true if any result is not "Done"
	 */
	private boolean checkerrors(String[] results) {
		boolean iserrorfound = false;
		// Stops at the first entry not containing "Done"; an empty array gives false.
		for (String s : results) {
			if (!s.contains("Done")) {
				iserrorfound = true;
				break;
			}
		}
		return iserrorfound;
	}

}
