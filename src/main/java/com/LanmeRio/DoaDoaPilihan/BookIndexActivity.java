/*
 * Shows a book's table of contents as a list and opens the chosen page in BookShowActivity once
 * that page's image is stored locally. onCreate reads the "data" and "indexes" intent extras and
 * parses the index JSON into BookIndex rows. It also gets per-page data from AppDataManager, then
 * starts billing setup and ads. A row tap drops a stale cached image, then either navigates at
 * once, downloads the image first in DownloadImage when online, or shows a retry dialog. Before
 * navigating, the bookmark (row position and 0-based page index) is saved, and the adapter uses it
 * to highlight a row.
 */
package com.LanmeRio.DoaDoaPilihan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.LanmeRio.ImageDownloaderUtils.MemoryData;
import com.LanmeRio.InappPurchase.InappPurchaseHandler;
import com.LanmeRio.InappPurchase.RemoveAds;
import com.LanmeRio.Objects.BookIndex;
import com.LanmeRio.Objects.PageData;
import com.LanmeRio.httpConUtils.ServiceHandler;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookIndexActivity extends Activity {
	private ListView indexlistView;
	private ArrayList<BookIndex> indexlist;
	private ArrayList<PageData> pagedatalist;
	private IndexListAdapter listAdapter;
	private AppDataManager dataManager;
	private String bookwebdata;
	private ServiceHandler httpHandler;
	private MemoryData memodata;
	private DownloadServiceReciver reciver;
	private InappPurchaseHandler purchaseHandler;
	private InterstitialAd interstitialAd;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookindexscreen);

		CreateObjects();
		AcessViews();
		ManageList();
		ManageInappPurchase();
		showAds();

	}

	/**
	 * Ads load only while the ads-removed flag is false, and interstitialAd is created only in
	 * that case. Back, pause and resume all test the same flag before touching it.
	 */
	private void showAds() {
		if (!dataManager.isAdsRemoved()) {
			AdView adview = this.findViewById(R.id.adview);
			AdRequest adrequest = new AdRequest.Builder().build();
			adview.loadAd(adrequest);

			interstitialAd = new InterstitialAd(this);

			// Set the adUnitId
			interstitialAd.setAdUnitId(AD_UNIT_ID);

			// Begin loading your interstitial.
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);

		}
	}

	/**
	 * Item clicklistener
	 */
	AdapterView.OnItemClickListener mItemclicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// PageNo is 1-based and pagedatalist is 0-based, so an entry with PageNo 3 reads
			// pagedatalist index 2. PageNo must be at least 1 and at most pagedatalist's size, or
			// ArrayList.get throws.
			int pagePosition = indexlist.get(position).getPageNo() - 1;
			String submiteDate = pagedatalist.get(pagePosition)
					.getSubmitedDate();
			String url = pagedatalist.get(pagePosition).getPageImageUrl();

			// if image have been updated and we have old image
			if (dataManager.isImageUpdate(submiteDate, url)) {
				// we have to delete the old image
				memodata.DeleteSingleImage(url);
				// set new updated time and delete old one
				long time = dataManager.timeInMilliSec(submiteDate);
				dataManager.setSubmiteDate(url, time);
			}
			// check the image data is present in memory or not
			if (memodata.isImagePresent(pagedatalist.get(pagePosition)
					.getPageImageUrl())) {
				// Saves the bookmark as (row, page index) so that getView highlights this row when
				// the list is shown again.
				dataManager.setBookMarkPage(position, pagePosition);
				dataManager.setIndexList(indexlist);
				Intent intent = new Intent(BookIndexActivity.this,
						BookShowActivity.class);
				intent.putExtra("data", bookwebdata);
				intent.putExtra("PageNo", pagePosition);
				// With CLEAR_TOP, if BookShowActivity is already in the task, the activities above
				// it are closed and this intent is delivered to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			} else if (httpHandler.isOnline()) {
				// No URL is passed to execute; doInBackground reads the page's URL from
				// pagedatalist by pgPos.
				new DownloadImage(pagePosition, position).execute();
			} else {
				String errorMsg = getResources().getString(
						R.string.Empty_data_msg);
				// Both positions are kept so the dialog's retry can start the same download and
				// save the same bookmark.
				showErrorDialog(errorMsg, pagePosition, position);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// handle actionbar item selection
		boolean status = true;
		if (item.getItemId() == R.id.action_Remove_ads) {

			// On a successful purchase the flag is stored and the activity restarts, so showAds
			// runs again and skips loading ads.
			purchaseHandler.PurchaseItem(RemoveAds.SKU,
					new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result,
								Purchase info) {
							if (result.isSuccess()) {
								dataManager.setRemoveAds(true);
								Toast.makeText(BookIndexActivity.this,
										"Ads Successfully Removed.",
										Toast.LENGTH_LONG).show();
								RefrshActivity();
							}
						}
					});

		} else if (item.getItemId() == R.id.action_Rate_us) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			// The market scheme opens the store listing for this app's own package name.
			i.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(i);

		} else if (item.getItemId() == R.id.action_fbLike) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/ExampleDeveloper"));
			startActivity(browserIntent);

		} else if (item.getItemId() == R.id.action_moreapp) {
			String mrktlink = "market://search?q=pub:\"ExampleDeveloper\"";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(mrktlink));
			startActivity(i);

		} else {
			// Any other item goes to the default handling, and its return value is passed back.
			status = super.onMenuItemSelected(featureId, item);
		}
		return status;
	}

	private void CreateObjects() {
		dataManager = new AppDataManager(BookIndexActivity.this);
		memodata = new MemoryData(BookIndexActivity.this);
		indexlist = new ArrayList<BookIndex>();
		httpHandler = new ServiceHandler(this);

		// The receiver listens for the My_Notification action through LocalBroadcastManager, so
		// only broadcasts sent inside this app reach it.
		reciver = new DownloadServiceReciver();
		IntentFilter filter = new IntentFilter(
				DownloadServiceReciver.My_Notification);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(reciver, filter);

		purchaseHandler = new InappPurchaseHandler(this);

	}

	private void AcessViews() {
		indexlistView = findViewById(R.id.indexlistview);
	}

	private void ManageList() {
		// "data" is the raw book data. AppDataManager turns it into page data, and it is also
		// forwarded unchanged to BookShowActivity.
		bookwebdata = getIntent().getStringExtra("data");
		String jstr = getIntent().getStringExtra("indexes");
		// A missing or empty "indexes" extra gives an empty list, so the screen shows no rows
		// instead of failing.
		indexlist = getIndexList(jstr);

		pagedatalist = dataManager.getpageDatalist(bookwebdata);

		listAdapter = new IndexListAdapter(BookIndexActivity.this, indexlist);
		indexlistView.setAdapter(listAdapter);
		indexlistView.setOnItemClickListener(mItemclicklistener);
	}

	/**
	 * The inventory is queried only after billing setup reports success. If that inventory holds a
	 * purchase whose SKU matches RemoveAds.SKU (ignoring case), the ads-removed flag is set. This
	 * path only ever sets the flag to true.
	 */
	private void ManageInappPurchase() {
		purchaseHandler
				.setonsetupCompleteListener(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (result.isSuccess()) {

							purchaseHandler
									.OnItemInventoryAsyn(new IabHelper.QueryInventoryFinishedListener() {
										@Override
										public void onQueryInventoryFinished(
												IabResult result, Inventory inv) {
											if (result.isSuccess()) {
												Purchase remove = inv
														.getPurchase(RemoveAds.SKU);
												if (remove != null
														&& remove.getSku()
																.equalsIgnoreCase(
																		RemoveAds.SKU)) {
													dataManager
															.setRemoveAds(true);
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
		// Forwards activity results to the purchase handler so it can complete the purchase flow
		// started from the menu.
		purchaseHandler.OnBillingActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each array element must have integer "Id" and "PageNo" and a string "Content". If the third
	 * element lacks "PageNo", the exception is logged and the list still holds the first two
	 * entries.
	 */
	private ArrayList<BookIndex> getIndexList(String jstr) {
		ArrayList<BookIndex> templist = new ArrayList<BookIndex>();

		if (jstr != null && !jstr.equalsIgnoreCase("")) {
			try {
				JSONArray jArray = new JSONArray(jstr);
				for (int i = 0; i < jArray.length(); i++) {

					JSONObject jobj = jArray.getJSONObject(i);
					BookIndex bobj = new BookIndex();
					bobj.setId(jobj.getInt("Id"));
					bobj.setPageNo(jobj.getInt("PageNo"));
					bobj.setContent(jobj.getString("Content"));
					templist.add(bobj);
				}

				return templist;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return templist;
	}

	private class IndexListAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		ArrayList<BookIndex> mList;

		public IndexListAdapter(Context context, ArrayList<BookIndex> list) {
			mList = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public BookIndex getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The row id is simply its position.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BookIndex bookIndex = getItem(position);

			// The bookmark is read on every getView, so calling notifyDataSetChanged is enough to
			// move the highlight after the bookmark changes.
			int[] bookmarkpos = dataManager.getBookMarkPage();
			int listpos = bookmarkpos[0];
			int pagepos = bookmarkpos[1];

			ViewHolder holder;
			// Rows are recycled. A new view is inflated and its text views are cached in a
			// ViewHolder tag only when there is no view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.indexlist_row, null);
				holder.contentTextView = convertView
						.findViewById(R.id.index_row_text);
				holder.PageNoTextView = convertView
						.findViewById(R.id.pageNoTextView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A row is highlighted only when both the stored list position and the stored page
			// match this entry. The stored page is 0-based, PageNo 1-based.
			if (pagepos == bookIndex.getPageNo() - 1 && listpos == position) {

				// Both branches set the background and text color, because a recycled view may
				// still carry the highlight from the row it showed before.
				convertView.setBackgroundColor(Color.parseColor("#E00A8C"));
				holder.contentTextView.setTextColor(Color.WHITE);

			} else {
				convertView.setBackgroundColor(Color.WHITE);
				holder.contentTextView.setTextColor(Color.BLACK);
			}
			holder.contentTextView.setText(bookIndex.getContent());
			holder.PageNoTextView.setText(Integer.toString(bookIndex
					.getPageNo()));

			return convertView;
		}

		private class ViewHolder {
			TextView contentTextView;
			TextView PageNoTextView;
		}

	}

	/**
	 * super is not called, so Back alone does not close the screen; only the exit dialog's Yes
	 * button finishes it.
	 */
	@Override
	public void onBackPressed() {
		if (!dataManager.isAdsRemoved()) {
			
		// Show the ad if it's ready.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
		}
		showExitDialog();
	}

	
	 @Override
     protected void onPause() {
         super.onPause();
         
         if (!dataManager.isAdsRemoved()) {
 			
         // Show the ad if it's ready.
 		if (interstitialAd.isLoaded()) {
 			interstitialAd.show();
 		}
 		}
         // Unregistered on pause; onResume registers the receiver again.
         LocalBroadcastManager.getInstance(this).unregisterReceiver(reciver);
     }
	 
	 @Override
     protected void onDestroy() {
         super.onDestroy();
         // Releases the billing helper created in CreateObjects.
         purchaseHandler.disposeBillingHelper();
       
     }
	@Override
	protected void onResume() {
		super.onResume();
		
		 if (!dataManager.isAdsRemoved()) {
	 			
	         // Show the ad if it's ready.
	 		if (interstitialAd.isLoaded()) {
	 			interstitialAd.show();
	 		}
	 		}
		// Redraws the rows so the highlight reflects any bookmark saved while the user was on
		// another screen.
		listAdapter.notifyDataSetChanged();
		LocalBroadcastManager.getInstance(this).registerReceiver(reciver,
				new IntentFilter(DownloadServiceReciver.My_Notification));
	}

	/**
	 * dialog showing a network error with a retry option
	 */
	 private void showErrorDialog(String errorMsg,int currentpos,int lpos){
		 AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(this);
		 // The dialog cannot be dismissed without a choice. Retry checks connectivity again and
		 // either starts the download or opens the same dialog, which repeats until the device is
		 // online or the user cancels.
		 dialogBuilder.setCancelable(false);
		 dialogBuilder.setTitle("Masalah rangkaian komunikasi");
		 dialogBuilder.setMessage(errorMsg);
		 dialogBuilder.setPositiveButton("Cuba lagi", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
				String[] urls={pagedatalist.get(currentpos).getPageImageUrl()};
				
				if(httpHandler.isOnline()){
					new DownloadImage(currentpos, lpos).execute(urls); 
				}else{
					showErrorDialog(errorMsg,currentpos, lpos);
				}
				dialog.cancel();
				dialog.dismiss();
			}
		}).setNegativeButton("Batal", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();
			}
		});
		 
		AlertDialog alertDialog = dialogBuilder.create();
    	alertDialog.show();
	 }
	 
	/**
	 * dialog to showing exit moption to user
	 */
	private void showExitDialog() {

		// A custom layout is used with a transparent window background, so only the layout's own
		// drawing is visible.
		final Dialog ExitDialog = new Dialog(BookIndexActivity.this);
		ExitDialog.setCancelable(false);
		ExitDialog.setContentView(R.layout.exit_dialog);
		ExitDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		Button yes_btn = ExitDialog
				.findViewById(R.id.ExitDialog_Yes_btn);
		Button no_btn = ExitDialog.findViewById(R.id.ExitDialog_No_btn);

		yes_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExitDialog.cancel();
				ExitDialog.dismiss();
				// Yes closes the dialog and then finishes this activity.
				finish();

			};
		});

		no_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExitDialog.cancel();
				ExitDialog.dismiss();
			}
		});

		ExitDialog.show();
	}

	private void RefrshActivity() {
		// Restarts with the same intent so the "data" and "indexes" extras survive and onCreate
		// evaluates ads again.
		Intent intent = getIntent();
		startActivity(intent);
		finish();
	}

	/**
	 * Fetches one page image off the main thread while a non-cancelable progress dialog blocks
	 * input. It then navigates the same way as a row tap with a cached image.
	 */
	private class DownloadImage extends AsyncTask<String, Void, Void> {

		ProgressDialog pd;
		Bitmap btmap = null;
		int pgPos, listpos;

		public DownloadImage(int pgposition,int lPosition) {
			pgPos = pgposition;
			listpos=lPosition;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(BookIndexActivity.this);
			pd.setCancelable(false);
			pd.setMessage("sila tunggu...");
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			// getBitmap runs on the background thread. A null result sends onPostExecute to the
			// error dialog.
			btmap = dataManager.getBitmap(pagedatalist.get(pgPos)
					.getPageImageUrl());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.cancel();
			pd.dismiss();
			if (btmap != null) {
				// we have to change submite time to current time in
				// pagedatalist
				String submitetime = pagedatalist.get(pgPos).getSubmitedDate();
				// Stores the page's submitted date in milliseconds under its URL, so later
				// isImageUpdate checks compare against the version just fetched.
				long time = dataManager.timeInMilliSec(submitetime);
				dataManager.setSubmiteDate(pagedatalist.get(pgPos)
						.getPageImageUrl(), time);
				// saving bookmark position

				dataManager.setBookMarkPage(listpos, pgPos);
				dataManager.setIndexList(indexlist);
				// navigate to book show screen
				
				Intent intent = new Intent(BookIndexActivity.this,
						BookShowActivity.class);
				intent.putExtra("data", bookwebdata);
				intent.putExtra("PageNo", pgPos);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			} else {
				String errormsg = getResources().getString(
						R.string.Empty_data_msg);
				// Offers a retry for the same page and row.
				showErrorDialog(errormsg,pgPos, listpos);
			}
		}

	}
}
