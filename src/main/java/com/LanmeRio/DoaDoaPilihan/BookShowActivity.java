/*
 * Shows a book's pages in a curl-page view, building the page list from the JSON in the intent's
 * "data" extra. It opens at the "PageNo" extra, or at the index kept across a configuration
 * change. PageProvider supplies each page when the view asks for it. It takes the image from local
 * storage when present; otherwise downloadImage fetches it on a worker thread and posts the result
 * back through mHandler. The shared loadingPages counter ties overlapping downloads to one
 * progress dialog and to blocking page curl, and any failure opens a retry dialog. The menu and
 * in-app billing let the user remove ads, which onCreate loads only while they are not removed.
 */
package com.LanmeRio.DoaDoaPilihan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.LanmeRio.ImageDownloaderUtils.MemoryData;
import com.LanmeRio.InappPurchase.InappPurchaseHandler;
import com.LanmeRio.InappPurchase.RemoveAds;
import com.LanmeRio.Objects.PageData;
import com.LanmeRio.curlpageutils.CurlPage;
import com.LanmeRio.curlpageutils.CurlView;
import com.LanmeRio.httpConUtils.ServiceHandler;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Show book data with page curl effect.
 */
public class BookShowActivity extends Activity {

	private CurlView mCurlView;
	private ArrayList<PageData> pagesList;
	private PageProvider mpageProvider;
	private Handler mHandler;
	private ProgressDialog pdialog;
	private ServiceHandler httpHandler;
	private AppDataManager dataManager;
	/**
	 * Index the view opens at; it is only set and read inside ManageBookData.
	 */
	private int currentpage;
	/**
	 * Number of downloadImage calls whose result has not yet been handled. It goes from 0 to 1
	 * when the progress dialog opens and back to 0 when the dialog closes.
	 */
	private int loadingPages;
	private DownloadServiceReciver reciver;
	private InappPurchaseHandler purchaseHandler;
	/**
	 * Bookmark pages as returned by the data manager at creation.
	 */
	int bookmark[];
	int BMkPgNO;
	int BMKlistPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshowscreen);
		// Order matters: CreateObjects builds dataManager and purchaseHandler, and AccessViews
		// finds mCurlView. ManageBookData needs both, and the ad check below needs dataManager.
		CreateObjects();
		AccessViews();
		ManageBookData();
		ManageInappPurchase();
		// Create the adView.
		if (!dataManager.isAdsRemoved()) {
			// Ads load only while the stored flag is off. After a purchase, RefrshActivity
			// recreates the activity, so this check runs again and skips the ad.
			AdView adview = findViewById(R.id.adview);
			AdRequest adrequest = new AdRequest.Builder().build();
			adview.loadAd(adrequest);
		}
	}

	private void CreateObjects() {
		pagesList = new ArrayList<PageData>();
		dataManager = new AppDataManager(this);
		mHandler = new Handler();
		httpHandler = new ServiceHandler(this);
		reciver = new DownloadServiceReciver();
		purchaseHandler = new InappPurchaseHandler(this);
		// Read once here; a bookmark changed elsewhere is not seen until the activity is created
		// again.
		bookmark=dataManager.getBookMarkPage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Starts as true, so only items not matched below fall through to the superclass.
		boolean handled = true;
		if (item.getItemId() == R.id.action_Remove_ads) {
			// On success the flag is stored and the activity restarts without ads. A failed or
			// cancelled purchase does nothing here.
			purchaseHandler.PurchaseItem(RemoveAds.SKU,
					new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result,
								Purchase info) {
							if (result.isSuccess()) {
								dataManager.setRemoveAds(true);
								Toast.makeText(BookShowActivity.this,
										"Ads Successfully Removed.",
										Toast.LENGTH_LONG).show();
								RefrshActivity();
							}
						}
					});
		} else if (item.getItemId() == R.id.action_Rate_us) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Opens this app's own store listing, built from its package name.
			i.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(i);
		} else if (item.getItemId() == R.id.action_fbLike) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.facebook.com/ExamplePage"));
			startActivity(browserIntent);
		} else if (item.getItemId() == R.id.action_moreapp) {
			String mrktlink = "market://search?q=pub:\"ExamplePublisher\"";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(mrktlink));
			startActivity(i);
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	private void AccessViews() {
		mCurlView = findViewById(R.id.curl_view);
	}

	private void ManageBookData() {
		// Page JSON from the caller; dataManager turns it into the page list below.
		String jsonstring = getIntent().getStringExtra("data");
		// Falls back to page 0 when the caller passes no page number. After a configuration
		// change the page handed on by onRetainNonConfigurationInstance wins.
		currentpage = getIntent().getIntExtra("PageNo", 0);
		// Non-null only after a configuration change, when it holds the Integer returned by
		// onRetainNonConfigurationInstance.
		Object retainedPage = getLastNonConfigurationInstance();
		if (retainedPage != null) {
			currentpage = (Integer) retainedPage;
		}
		pagesList = dataManager.getpageDatalist(jsonstring);
		
		// With a null list, no provider is attached and the view shows no pages.
		if (pagesList != null) {
			mpageProvider = new PageProvider(this, pagesList);
			mCurlView.setPageProvider(mpageProvider);
			mCurlView.setSizeChangedObserver(new PageSizeObserver());
			mCurlView.setAllowLastPageCurl(false);
			// Must come after setPageProvider so the view has pages to position on.
			mCurlView.setCurrentIndex(currentpage);

			// The listener only logs; position changes are not stored in currentpage.
			mCurlView.setonPageChangelistener(new CurlView.PageUpdate() {
				@Override
				public void onPostionChange(int pos, int type) {
					Log.d("TAG", "page position is " + pos);
				}
			});
		}
	}

	private void ManageInappPurchase() {
		// After billing setup succeeds, the inventory query restores an earlier remove-ads
		// purchase into the stored flag. Unlike the menu purchase path, this does not restart the
		// activity.
		purchaseHandler.setonsetupCompleteListener(new IabHelper.OnIabSetupFinishedListener() {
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
												// getPurchase gives null when the SKU is not owned;
												// the SKU is then matched case-insensitively before
												// the flag is set.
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
		// Hands the result to the billing helper so a purchase started by PurchaseItem can
		// complete; the superclass is not called.
		purchaseHandler.OnBillingActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCurlView.onPause();
		// Must stay paired with the registerReceiver in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reciver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCurlView.onResume();
		// The receiver restarts or stops DownloadService depending on the results it reports.
		LocalBroadcastManager.getInstance(this).registerReceiver(reciver,
				new IntentFilter(DownloadServiceReciver.My_Notification));
	}

	/**
	 * Page provider: loads page images from storage or downloads them.
	 */
	private class PageProvider implements CurlView.PageProvider {

		/**
		 * The same list as pagesList; indexes passed to updatePage refer to positions in it.
		 */
		ArrayList<PageData> mPageList;
		MemoryData memoryData;

		public PageProvider(Context context, ArrayList<PageData> list) {
			mPageList = list;
			// Used only to check whether a page image is already stored.
			memoryData = new MemoryData(context);
		}

		@Override
		public int getPageCount() {
			return mPageList.size();
		}

		@Override
		public void updatePage(final CurlPage page, final int width, final int height, final int index) {
			Bitmap bmp;
			final String url = mPageList.get(index).getPageImageUrl();

			if (memoryData.isImagePresent(url)) {

				// Stored image is read, then scaled to the requested width and height by
				// loadBitmap before it becomes the page.
				bmp = dataManager.GetImageFromSdcard(url);
				dataManager.createBookPage(page,
						dataManager.loadBitmap(width, height, index, bmp));

			} else if (httpHandler.isOnline()) {
				// Returns at once; the page is filled when the worker thread's result is posted
				// back.
				downloadImage(page, url, index, width, height);

			} else {
				// mHandler was created in onCreate, so this runnable runs on the main thread,
				// where dialogs can be shown.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String errormsg = getResources().getString(
								R.string.Empty_data_msg);
						showErrorDialog(errormsg, page, url, index, width,
								height);
					}
				});
			}
		}
	}

	/**
	 * Page curling is blocked while images load, under one progress dialog. It is re-enabled only
	 * when a successful load leaves none loading, so after a lone failure it stays blocked until a
	 * retry succeeds or the activity finishes.
	 */
	private void downloadImage(final CurlPage page, final String url,
			final int index, final int width, final int height) {
		// Post-increment means only the first of overlapping downloads opens the dialog. For
		// example, with two landscape pages, the first call goes 0→1 and shows it, and the second
		// goes 1→2 and does not.
		if (loadingPages++ == 0) {
			showProgressDialog();
		}
		mCurlView.setstopcurl(true);
		// One thread per page keeps the network fetch off the main thread.
		new Thread(new Runnable() {
			Bitmap bmp = null;

			@Override
			public void run() {
				// A null bitmap is treated as a failed download.
				bmp = dataManager.getBitmap(url);

				if (bmp != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Building the page runs on the main thread through mHandler.
							dataManager.createBookPage(page, dataManager
									.loadBitmap(width, height, index, bmp));

							// Pre-decrement means only the last outstanding download closes the
							// dialog: 2→1 keeps it open, 1→0 closes it.
							if (--loadingPages == 0) {
								cancelDialog();
								mCurlView.setstopcurl(false);
							}
						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A failure also counts as finished, so the progress dialog closes
							// before the error dialog appears if this was the last download.
							if (--loadingPages == 0) {
								cancelDialog();
							}
							String errorMsg = getResources().getString(
									R.string.Empty_data_msg);
							showErrorDialog(errorMsg, page, url, index, width,
									height);

						}
					});
				}
			}
		}).start();
	}

	/**
	 * The dialog cannot be dismissed without a choice. Retry downloads again when online, or
	 * otherwise opens the same dialog again with the same arguments. Cancel finishes the activity.
	 */
	private void showErrorDialog(final String errorMsg, final CurlPage page,
			final String url, final int index, final int width, final int height) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle("Masalah rangkaian komunikasi");
		dialogBuilder.setMessage(errorMsg);
		dialogBuilder.setPositiveButton("Cuba lagi", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (httpHandler.isOnline()) {
							downloadImage(page, url, index, width, height);
						} else {
							showErrorDialog(errorMsg, page, url, index, width,
									height);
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

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Saves the page index; ManageBookData reads it back through
		// getLastNonConfigurationInstance after a rotation.
		return mCurlView.getCurrentIndex();
	}

	private class PageSizeObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int width, int height) {
			// Two pages in landscape, one page in portrait.
			if (width > height) {
				// Width greater than height means two pages. For example, 1280×720 gives mode 2,
				// while a square size counts as portrait and gives mode 1.
				mCurlView.setViewMode(2);
			} else {
				mCurlView.setViewMode(1);
			}
		}
	}

	private void showProgressDialog() {
		// pdialog is assigned inside the posted runnable, not here, so it stays null until that
		// runnable runs.
		if (pdialog == null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					pdialog = new ProgressDialog(BookShowActivity.this);
					pdialog.setCancelable(false);
					pdialog.setMessage("sila tunggu...");
					pdialog.show();
				}
			});
		}
	}

	private void cancelDialog() {
		if (pdialog != null) {
			pdialog.cancel();
			pdialog.dismiss();
			// Reset to null so the next showProgressDialog builds a new dialog.
			pdialog = null;
		}
	}

	private void RefrshActivity() {
		// Relaunches with the same intent, so the same "data" and "PageNo" extras apply and the
		// book reopens at the original page.
		Intent intent = getIntent();
		startActivity(intent);
		finish();
	}
}
