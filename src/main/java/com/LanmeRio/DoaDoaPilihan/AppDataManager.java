/*
 * Serves an Android page-image book with shared helpers. It parses a JSON array of page records
 * into PageData, and builds each image URL from a base link resource. It downloads page images
 * into cache files from MemoryData and decodes them at a reduced size. It stores offline data,
 * bookmark, index list, download errors, ad setting and per-URL submit times in separate
 * SharedPreferences files, and every setter clears its file before writing. It also starts, stops
 * and detects DownloadService, and paints bitmaps onto white textures for CurlPage.
 */
package com.LanmeRio.DoaDoaPilihan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.LanmeRio.ImageDownloaderUtils.MemoryData;
import com.LanmeRio.ImageDownloaderUtils.Utils;
import com.LanmeRio.Objects.BookIndex;
import com.LanmeRio.Objects.DisplaySize;
import com.LanmeRio.Objects.PageData;
import com.LanmeRio.curlpageutils.CurlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AppDataManager {
	private Context mContext;
	private MemoryData memoryData;

	public AppDataManager(Context context) {
		this.mContext = context;
		this.memoryData = new MemoryData(mContext);
	}

	/**
	 * Each entry's image URL is the pagebase_link string plus its "GImage" value. A null input
	 * gives an empty list. Any parse error, such as a missing key or a wrong type, is caught after
	 * the loop, so only the pages parsed before the bad entry are returned.
	 */
	public ArrayList<PageData> getpageDatalist(String jsonstring) {
		ArrayList<PageData> templist = new ArrayList<PageData>();
		String imageBaseurl = mContext.getResources().getString(
				R.string.pagebase_link);
		try {

			if (jsonstring != null) {
				JSONArray jarray = new JSONArray(jsonstring);
				if (jarray != null) {
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject jobj = jarray.getJSONObject(i);
						PageData pdata = new PageData();
						pdata.setPageID(jobj.getInt("Id"));
						pdata.setPageImageUrl(imageBaseurl
								+ jobj.getString("GImage"));
						pdata.setSubmitedDate(jobj.getString("DateSubmit"));
						templist.add(pdata);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return templist;
	}

	/**
	 * Clearing first replaces both values together. The two getters below return the literal
	 * "Empty" when nothing has been stored.
	 */
	public void StoreDataForoffline(String data, String indexes) {
		Editor mpref = mContext.getSharedPreferences("offlineData",
				Context.MODE_PRIVATE).edit();
		mpref.clear();
		mpref.putString("AllData", data);
		mpref.putString("Indexes", indexes);
		mpref.commit();
	}

	public String GetOfflineData() {
		return mContext.getSharedPreferences("offlineData",
				Context.MODE_PRIVATE).getString("AllData", "Empty");
	}

	public String GetofflineIndexes() {
		return mContext.getSharedPreferences("offlineData",
				Context.MODE_PRIVATE).getString("Indexes", "Empty");
	}

	/**
	 * Reads only the cached file, with no network. The result is null when the file is missing or
	 * cannot be decoded.
	 */
	public Bitmap GetImageFromSdcard(String url) {
		File f = memoryData.getimageFile(url);
		return decodeFile(f);
	}

	/**
	 * Downloads into a temporary cache file keyed by url plus "downloading", then renames it to
	 * the file keyed by url alone. A download that fails partway therefore never lands under the
	 * final name. Any error, including an out-of-memory Throwable, is swallowed and null is
	 * returned.
	 */
	public Bitmap getBitmap(String url) {

		File f = memoryData.getimageFile(url + "downloading");
		Bitmap bitmap = null;
		try {

			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			// Connect and read each give up after 15 seconds, which keeps a stalled server from
			// blocking forever.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				// The finally block closes both streams and the connection even when copying
				// throws. The rename below is skipped in that case.
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
				conn.disconnect();
			}
			File fnew = RenameFile(f, url);
			bitmap = decodeFile(fnew);
			return bitmap;
		} catch (Throwable ex) {

		}
		return bitmap;
	}

	private File RenameFile(File temp, String newFileName) {
		File newFile = memoryData.getimageFile(newFileName);
		temp.renameTo(newFile);
		return newFile;
	}

	private Bitmap decodeFile(File f) {
		Bitmap b = null;

		try {

			// Decode image size

			BitmapFactory.Options o = new BitmapFactory.Options();

			// A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);

			fis.close();

			int REQUIRED_SIZE = 1024;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			int scale = 1;

			while (true) {

				// Halving continues only while both halved sides stay at or above 1024. For
				// example, 4000x3000 becomes 2000x1500 with scale 2. The next half of the width
				// would be 1000, so the loop stops there.
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)

					break;

				width_tmp /= 2;

				height_tmp /= 2;

				scale *= 2;

			}

			// Decode with inSampleSize

			BitmapFactory.Options o2 = new BitmapFactory.Options();

			// inSampleSize is always a power of two here, so the image is decoded at 1/scale of
			// each side.
			o2.inSampleSize = scale;

			FileInputStream fis1 = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis1, null, o2);

			fis1.close();

		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}

	public void createBookPage(CurlPage page, Bitmap bmp) {

		page.setTexture(bmp, 3);

		// The color is white with alpha 127, so it is about half transparent.
		page.setColor(Color.argb(127, 255, 255, 255), 2);
	}

	/**
	 * getBookMarkPage returns these two values as {listpos, PageNo}, and each defaults to 0 when
	 * nothing has been saved.
	 */
	public void setBookMarkPage(int listPos, int pageNo) {
		Editor mpref = mContext.getSharedPreferences("bookmark",
				Context.MODE_PRIVATE).edit();
		mpref.clear();
		mpref.putInt("listpos", listPos);
		mpref.putInt("PageNo", pageNo);
		mpref.commit();
	}

	public int[] getBookMarkPage() {
		int[] temp = new int[2];
		SharedPreferences mpref = mContext.getSharedPreferences("bookmark",
				Context.MODE_PRIVATE);
		temp[0] = mpref.getInt("listpos", 0);
		temp[1] = mpref.getInt("PageNo", 0);
		return temp;
	}

	// Book index related methods

	public void setIndexList(ArrayList<BookIndex> indexlist) {
		// Only page numbers are kept, under keys pgno0 to pgno(n-1), with the count under "size".
		// getIndexList rebuilds BookIndex objects that have only the page number set.
		Editor mpref = mContext.getSharedPreferences("indexlist",
				Context.MODE_PRIVATE).edit();
		mpref.clear();
		for (int i = 0; i < indexlist.size(); i++) {
			int pgno = indexlist.get(i).getPageNo();
			mpref.putInt("pgno" + i, pgno);
		}
		mpref.putInt("size", indexlist.size());
		mpref.commit();
	}

	public ArrayList<BookIndex> getIndexList() {
		ArrayList<BookIndex> templist = new ArrayList<BookIndex>();
		SharedPreferences mpref = mContext.getSharedPreferences("indexlist",
				Context.MODE_PRIVATE);
		int size = mpref.getInt("size", 0);
		for (int i = 0; i < size; i++) {
			BookIndex index = new BookIndex();
			int pgno = mpref.getInt("pgno" + i, 0);
			index.setPageNo(pgno);
			templist.add(index);
		}
		return templist;
	}

	// Store Downloading errors

	public void setDownloadingErrors(ArrayList<PageData> allMissinglist) {
		// Each entry uses three indexed keys. Readers trust "size" to know how many indexes to
		// read, and a missing key falls back to 0 or "".
		Editor mpref = mContext.getSharedPreferences("errorlist",
				Context.MODE_PRIVATE).edit();
		mpref.clear();
		for (int i = 0; i < allMissinglist.size(); i++) {
			mpref.putString("imageurl" + i, allMissinglist.get(i)
					.getPageImageUrl());
			mpref.putInt("pageid" + i, allMissinglist.get(i).getPageID());
			mpref.putString("Sub_date" + i, allMissinglist.get(i)
					.getSubmitedDate());
		}
		mpref.putInt("size", allMissinglist.size());
		mpref.commit();
	}

	public ArrayList<PageData> getDownloadingErrors() {
		ArrayList<PageData> templist = new ArrayList<PageData>();

		SharedPreferences mpref = mContext.getSharedPreferences("errorlist",
				Context.MODE_PRIVATE);
		// With no stored list, size defaults to 0 and an empty list is returned.
		int sizeoflist = mpref.getInt("size", 0);
		for (int i = 0; i < sizeoflist; i++) {
			PageData page = new PageData();
			page.setPageID(mpref.getInt("pageid" + i, 0));
			page.setPageImageUrl(mpref.getString("imageurl" + i, ""));
			page.setSubmitedDate(mpref.getString("Sub_date" + i, ""));
			templist.add(page);
		}
		return templist;
	}

	// check if downloading service is running or not

	public boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. A service matches by the fully
		// qualified class name of DownloadService.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (DownloadService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Start Downloading service

	public void startdownloadingservice(Context context, String data) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The service receives its input only through the WEB_DATA extra.
		intent.putExtra(DownloadService.WEB_DATA, data);
		context.startService(intent);
	}

	// Stop Downloading service

	public void stopdownloadingserviece(Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		context.stopService(intent);
	}

	// setting for ads are removed or not

	public void setRemoveAds(boolean isRemoved) {
		Editor mpref = mContext.getSharedPreferences("removeads",
				Context.MODE_PRIVATE).edit();
		mpref.clear();
		mpref.putBoolean("removed", isRemoved);
		mpref.commit();
	}

	public boolean isAdsRemoved() {
		return mContext.getSharedPreferences("removeads", Context.MODE_PRIVATE)
				.getBoolean("removed", false);
	}

	public DisplaySize getMobledisplaySize() {
		DisplaySize dSize = new DisplaySize();
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		dSize.setDisplay_width(metrics.widthPixels);
		dSize.setDisplay_height(metrics.heightPixels);
		return dSize;
	}

	// Store submited Date
	public void setSubmiteDate(String key_url, long dateTime) {
		// Each URL gets its own preferences file, named from its hashCode, so clearing removes
		// only that file's previous timestamp.
		Editor mpref = mContext.getSharedPreferences(
				"Updates" + key_url.hashCode(),
				Context.MODE_PRIVATE).edit();
		mpref.clear();
		mpref.putLong(key_url, dateTime);
		mpref.commit();
	}

	// Return previous submited date
	public long getSubmiteDate(String key_url) {
		SharedPreferences mpref = mContext.getSharedPreferences(
				"Updates" + key_url.hashCode(),
				Context.MODE_PRIVATE);
		return mpref.getLong(key_url, 0);
	}

	// Check if submited date is update or not
	public boolean isImageUpdate(String submiteDate, String url) {
		long submitDate = timeInMilliSec(submiteDate);
		long prevDate = getSubmiteDate(url);
		// A value of 0 means unknown, either unparseable or never stored. A URL seen for the first
		// time therefore never counts as updated; it is updated only when the new time is strictly
		// later than the stored one.
		if (submitDate != 0 && prevDate != 0) {
			if (submitDate > prevDate) {
				return true;
			}
		}
		return false;

	}

	// Convert String to milliseconds
	public long timeInMilliSec(String time) {
		long milli = 0;
		try {
			// The pattern must match exactly, as in 2-digit month, day, 24-hour hour, minutes and
			// seconds, and it is read in the device's default time zone. A parse failure leaves
			// milli at 0.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = dateFormat.parse(time);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			milli = calendar.getTimeInMillis();
		} catch (Exception e) {
			e.toString();
		}
		return milli;

	}

	public Bitmap loadBitmap(int width, int height, int index, Bitmap bitmap) {
		// A white fill shows through any transparent parts of the source bitmap.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Canvas c = new Canvas(b);

		Drawable d = new BitmapDrawable(mContext.getResources(), bitmap);

		// The source is stretched to the full width x height, with no regard for its aspect ratio.
		d.setBounds(new Rect(0, 0, width, height));
		d.draw(c);
		return b;
	}

}
