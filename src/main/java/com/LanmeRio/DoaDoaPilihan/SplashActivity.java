/*
 * Start-up screen that waits two seconds on a worker thread, then loads the book data on the main
 * thread. It opens BookIndexActivity with the page JSON as "data" and the index JSON as "indexes".
 * When online, DownLoadWebData fetches both from URLs held in string resources, stores them for
 * offline use and starts DownloadService to cache page images. When offline, the stored copies are
 * used. If neither source gives data, a retry dialog lets the user fetch again or quit, while
 * billing setup restores the remove-ads flag on its own path.
 */
package com.LanmeRio.DoaDoaPilihan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.LanmeRio.InappPurchase.InappPurchaseHandler;
import com.LanmeRio.InappPurchase.RemoveAds;
import com.LanmeRio.httpConUtils.ServiceHandler;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

/**
 * Splash screen of Application.
 */
public class SplashActivity extends Activity {

	private ServiceHandler httpHandler;
	private Handler mHandler;
	private AppDataManager dataManager;
	private String data_url;
	private String index_url;
	private InappPurchaseHandler purchaseHandler;
	/**
	 * Delay in milliseconds before LoadData runs.
	 */
	private static int sleepTime = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		CreateObjects();
		ManageInappPurchase();
		// The worker only sleeps and then posts LoadData, so the splash layout stays responsive.
		new Thread(run).start();
	}

	private void CreateObjects() {
		dataManager = new AppDataManager(this);
		httpHandler = new ServiceHandler(this);
		mHandler = new Handler();
		data_url = getResources().getString(R.string.data_link);
		index_url = getResources().getString(R.string.index_link);
		purchaseHandler = new InappPurchaseHandler(this);
	}

	private void LoadData() {
		// Online always takes the network path, even if stored data exists.
		if (httpHandler.isOnline())
			new DownLoadWebData().execute();
		else {
			String storedData = dataManager.GetOfflineData();
			String indexes = dataManager.GetofflineIndexes();
			// "Empty" is treated as no stored copy; both the data and the indexes are needed to
			// continue.
			if (!storedData.equalsIgnoreCase("Empty")
					&& !indexes.equalsIgnoreCase("Empty")) {
				// Skipped while the service is already running, so only one image download runs at
				// a time.
				if (!dataManager.isMyServiceRunning(SplashActivity.this)) {
					dataManager.startdownloadingservice(SplashActivity.this,
							storedData);
				}
				Intent intent = new Intent(SplashActivity.this,
						BookIndexActivity.class);
				intent.putExtra("data", storedData);
				intent.putExtra("indexes", indexes);
				startActivity(intent);
				// Finishing the splash means Back from the index screen does not return here.
				finish();
			} else {
				String emptydatamsg = getResources().getString(
						R.string.Empty_data_msg);
				showErrorDialog(emptydatamsg);
			}
		}
	}

	private Runnable run = new Runnable() {
		public void run() {
			try {
				Thread.sleep(sleepTime);
				// LoadData starts an AsyncTask and may show a dialog, so it is posted to the main
				// thread through mHandler, which was created in onCreate.
				mHandler.post(new Runnable() {
					public void run() {
						LoadData();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/*************************************
	 * Download web data in Background Thread, store it for offline use and
	 * start the service that downloads the images in background thread
	 **************************************/
	private class DownLoadWebData extends AsyncTask<Void, Void, Void> {

		/**
		 * Start as empty strings and are replaced by the two service calls.
		 */
		String Response = "";
		String indexes = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Response = httpHandler.makeServiceCall(data_url, 1);
			indexes = httpHandler.makeServiceCall(index_url, 1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Either response containing "Error" counts as a failure. The dialog then shows the
			// page-data response text, even when only the index call failed.
			if (!Response.contains("Error") && !indexes.contains("Error")) {
				// Stored before navigating so a later offline launch can use LoadData's offline
				// path.
				dataManager.StoreDataForoffline(Response, indexes);
				if (!dataManager.isMyServiceRunning(SplashActivity.this)) {
					// The service gets the same JSON passed to the index screen, so it caches
					// those pages' images.
					dataManager.startdownloadingservice(SplashActivity.this,
							Response);
				}
				Log.d("TAG", "indexes " + indexes);
				Log.d("TAG", "data " + Response);
				Intent intent = new Intent(SplashActivity.this,
						BookIndexActivity.class);
				intent.putExtra("data", Response);
				intent.putExtra("indexes", indexes);
				startActivity(intent);
				finish();
			} else {
				showErrorDialog(Response);
			}
		}
	}

	private void ManageInappPurchase() {
		purchaseHandler
				.setonsetupCompleteListener(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (result.isSuccess()) {
							purchaseHandler.OnItemInventoryAsyn(new IabHelper.QueryInventoryFinishedListener() {
										@Override
										public void onQueryInventoryFinished(
												IabResult result, Inventory inv) {
											if (result.isSuccess()) {
												Purchase remove = inv
														.getPurchase(RemoveAds.SKU);
												if (remove != null) {
													if (remove
															.getSku()
															.equalsIgnoreCase(
																	RemoveAds.SKU)) {
														dataManager
																.setRemoveAds(true);
													}
												}
											}
										}
									});
						} else {
							Log.d("TAG", "Inapp billing setup error: " + result);
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Needed so the billing helper receives results of purchase flows it started.
		purchaseHandler.OnBillingActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Retry runs only the online fetch; when still offline, the same dialog opens again and stored
	 * data is not checked. Cancel closes the app's splash screen.
	 */
	private void showErrorDialog(final String errorMsg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle("Masalah rangkaian komunikasi");
		dialogBuilder.setMessage(errorMsg);
		dialogBuilder.setPositiveButton("Cuba lagi", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (httpHandler.isOnline()) {
					new DownLoadWebData().execute();
				} else {
					showErrorDialog(errorMsg);
				}
				dialog.cancel();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();
				finish();
			}
		});
		final AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
}
