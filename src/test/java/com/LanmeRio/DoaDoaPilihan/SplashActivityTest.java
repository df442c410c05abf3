/*
 * Starts the splash screen with and without a network and a content server, and checks where it
 * goes. On success it stores the book and its contents for offline use, starts DownloadService
 * with the book data and opens the index with both. Offline it falls back to the stored copy, and
 * with nothing to show it opens a dialog. The fetch runs on a real thread, so each check waits
 * through waitFor.
 */
package com.LanmeRio.DoaDoaPilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppHost {

	private SplashActivity splash;

	private Intent waitForIndex() throws InterruptedException {
		// A one-slot array lets the lambda keep the intent it reads. getNextStartedActivity
		// consumes the intent, and a local the lambda captures must be effectively final.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(BookIndexActivity.class.getName(), next[0].getComponent().getClassName());
		// Opening the index also finishes the splash screen.
		assertTrue(splash.isFinishing());
		return next[0];
	}

	private AlertDialog waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The fetch error and the empty-data case both use a dialog with this title.
		assertEquals("Masalah rangkaian komunikasi", shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void onlineStartStoresTheBookStartsTheDownloadsAndOpensTheIndex() throws Exception {
		startServer();
		splash = open(SplashActivity.class, null).get();
		Intent index = waitForIndex();

		assertEquals(bookData(), index.getStringExtra("data"));
		assertEquals(bookIndexes(), index.getStringExtra("indexes"));
		AppDataManager stored = new AppDataManager(app());
		assertEquals(bookData(), stored.GetOfflineData());
		assertEquals(bookIndexes(), stored.GetofflineIndexes());
		Intent service = shadowOf(splash.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals(bookData(), service.getStringExtra(DownloadService.WEB_DATA));
	}

	@Test
	public void failedFetchShowsTheErrorAndRetryFetchesAgain() throws Exception {
		// No server is started, so the fetch fails and the message contains Error, as every
		// failure message of makeServiceCall does. The positive button, pressed once the server is
		// up, fetches again.
		splash = open(SplashActivity.class, null).get();
		AlertDialog dialog = waitForDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Error"));

		startServer();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(bookData(), waitForIndex().getStringExtra("data"));
	}

	@Test
	public void offlineStartOpensTheStoredCopy() throws Exception {
		// The offline copy is stored first; an offline start must pass it unchanged to the index
		// and to the download service.
		new AppDataManager(app()).StoreDataForoffline("[1]", "[2]");
		goOffline();
		splash = open(SplashActivity.class, null).get();
		Intent index = waitForIndex();

		assertEquals("[1]", index.getStringExtra("data"));
		assertEquals("[2]", index.getStringExtra("indexes"));
		assertEquals("[1]", shadowOf(splash.getApplication()).getNextStartedService()
				.getStringExtra(DownloadService.WEB_DATA));
	}

	@Test
	public void offlineStartWithNothingStoredShowsEmptyMessageAndBatalCloses() throws Exception {
		// Offline with nothing stored, the dialog shows the empty-data message, and its negative
		// button finishes the splash screen once the looper runs.
		goOffline();
		splash = open(SplashActivity.class, null).get();
		AlertDialog dialog = waitForDialog();
		assertEquals(splash.getString(R.string.Empty_data_msg), shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(splash.isFinishing());
	}
}
