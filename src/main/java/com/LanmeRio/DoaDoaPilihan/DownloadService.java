/*
 * Background worker that puts every page image of a book into local storage. Each request carries
 * either page JSON or the MISSING_DATA marker; the marker selects the pages that failed on the
 * previous run. For each page it broadcasts the index as progress, drops a stored image whose
 * submit date has changed, and fetches any image not stored. It records a per-page result, saves
 * the failures for the next MISSING_DATA run, and broadcasts the result array to
 * DownloadServiceReciver.
 */
package com.LanmeRio.DoaDoaPilihan;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.LanmeRio.ImageDownloaderUtils.MemoryData;
import com.LanmeRio.Objects.PageData;

import java.util.ArrayList;

public class DownloadService extends IntentService {

	/**
	 * Extra keys shared with DownloadServiceReciver.
	 */
	public static String RESULTS = "errorlist";
	public static String WEB_DATA = "data";
	public static String MISSING_DATA="Missings_image";
	public static String PROGRESS_UPDATE = "update";
	public static String IS_UPDATING = "showupdate";
	private AppDataManager dataManager;
	private MemoryData memory;
	private ArrayList<PageData> pageList;
	private ArrayList<PageData> missinglist;
	/**
	 * One entry per page: "Done" on success, or the page's image URL on failure.
	 */
	String[] errorList;

	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Download images for offline in background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		dataManager = new AppDataManager(this);
		memory = new MemoryData(this);
		String jsonString = intent.getStringExtra(WEB_DATA);
		// Any value other than the marker, compared case-insensitively, is parsed as page JSON.
		if(!jsonString.equalsIgnoreCase(MISSING_DATA)){
			pageList = dataManager.getpageDatalist(jsonString);
		}else{
			pageList = dataManager.getDownloadingErrors();
		}
		
		missinglist = new ArrayList<PageData>();
		// Length 0 when there is no list, so an empty result is still broadcast.
		errorList = new String[pageList != null ? pageList.size() : 0];
		Bitmap bmp;
		
		if (pageList != null) {
			for (int i = 0; i < pageList.size(); i++) {
				long time;
				PageData p = pageList.get(i);
				// Progress is the zero-based page index, sent before that page is processed.
				onUpdateProgress(i);
				 
				
				//If the image was updated, delete the stored copy and record the new submit time.
				
				if (dataManager.isImageUpdate(p.getSubmitedDate(),p.getPageImageUrl())) {
					//Submittime not matched!
						memory.DeleteSingleImage(p.getPageImageUrl());
						time=dataManager.timeInMilliSec(p.getSubmitedDate());
						dataManager.setSubmiteDate(p.getPageImageUrl(),time);
						
				} 
				
				// An image deleted just above is no longer present, so an updated image is fetched
				// again here.
				if (!memory.isImagePresent(p.getPageImageUrl())) {
					bmp = dataManager.getBitmap(p.getPageImageUrl());
				    time=dataManager.timeInMilliSec(p.getSubmitedDate());
				    dataManager.setSubmiteDate(p.getPageImageUrl(),time);
				} else { 
					// The stored copy is decoded; if that yields null, the page counts as missing.
					bmp = dataManager.GetImageFromSdcard(p.getPageImageUrl());
				}
				if (bmp == null) {
					errorList[i] = p.getPageImageUrl();
					missinglist.add(p);
				} else {
					errorList[i] = "Done";
				}
			}
		}
		// Replaces the saved failures from the previous run; the list is empty when every page
		// succeeded.
		dataManager.setDownloadingErrors(missinglist);
		PublishResult(errorList);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Broadcast the download results.
	 */
	private void PublishResult(String[] errorlist) {
		Intent intent = new Intent(DownloadServiceReciver.My_Notification);
		// false marks this as the final result rather than a progress message.
		intent.putExtra(IS_UPDATING,false);
		intent.putExtra(RESULTS, errorlist);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Send progress update of downloading images.
	 */
	public void onUpdateProgress(int progress) {
		Intent intent = new Intent(DownloadServiceReciver.My_Notification);
		// true tells the receiver to read PROGRESS_UPDATE and not RESULTS.
		intent.putExtra(IS_UPDATING,true);
		intent.putExtra(PROGRESS_UPDATE, progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
