/*
 * Drives the contents screen through Robolectric on the sample book that AppHost reads from disk.
 * Each test opens the screen with the intent the app builds, then acts on it through list rows,
 * menu items or the back key. It then checks the next started activity, the dialogs, the stored
 * bookmark and the stored page files. Page files are either copied in with storePage or fetched
 * from the content server that startServer brings up. AppHost closes every opened screen and
 * clears the owned billing item after each test, so a purchase set in one test does not reach the
 * next.
 */
package com.LanmeRio.DoaDoaPilihan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.LanmeRio.ImageDownloaderUtils.MemoryData;
import com.LanmeRio.InappPurchase.RemoveAds;
import com.android.vending.billing.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookIndexActivityTest extends AppHost {

	/**
	 * Set by openIndex; reopening replaces both, so later taps and menu clicks go to the newest
	 * screen.
	 */
	private BookIndexActivity index;
	private ListView list;

	private void openIndex(Intent intent) {
		index = open(BookIndexActivity.class, intent).get();
		list = index.findViewById(R.id.indexlistview);
	}

	/**
	 * The position is also passed as the row id. getChildAt only returns rows the list has laid
	 * out, which after setup covers all three entries of the sample contents.
	 */
	private void tapRow(int position) {
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/**
	 * Robolectric hands out started intents oldest first and removes each one it returns, so
	 * successive calls give the screens in the order they were started.
	 */
	private Intent nextScreen() {
		return shadowOf(index).getNextStartedActivity();
	}

	@Test
	public void showsTheContentsAndHighlightsTheBookmarkedRow() throws Exception {
		// The bookmark is stored before opening so the rows can see it when they are built; (1, 1)
		// is the same pair the index saves when row 1 is tapped.
		new AppDataManager(app()).setBookMarkPage(1, 1);
		openIndex(bookIntent(BookIndexActivity.class));

		// Row 1 carries the title and its 1-based page number 2; only it gets the highlight
		// colour, and row 0 stays white.
		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Doa Selepas Makan",
				((TextView) row.findViewById(R.id.index_row_text)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.pageNoTextView)).getText().toString());
		assertEquals(Color.parseColor("#E00A8C"), ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
	}

	@Test
	public void parsersKeepWhatTheyReadBeforeABadEntry() throws Exception {
		// Turning the third entry's PageNo into a string makes parsing fail at that entry; the
		// list keeps the two entries read before it rather than coming up empty.
		openIndex(bookIntent(BookIndexActivity.class).putExtra("indexes",
				bookIndexes().replace("\"PageNo\": 3", "\"PageNo\": \"x\"")));
		assertEquals(2, list.getChildCount());
		// The page-data parser follows the same rule: an Id that is not a number on the third page
		// leaves the two pages before it.
		assertEquals(2, new AppDataManager(app())
				.getpageDatalist(bookData().replace("\"Id\": 3", "\"Id\": \"x\"")).size());
	}

	@Test
	public void tapOnAStoredPageSavesTheBookmarkAndOpensTheReaderThere() throws Exception {
		// Only page 2 is stored, so row 1 opens without a download and no server is needed.
		storePage(2);
		openIndex(bookIntent(BookIndexActivity.class));
		tapRow(1);

		Intent reader = nextScreen();
		assertEquals(BookShowActivity.class.getName(), reader.getComponent().getClassName());
		// The reader's PageNo is 0-based: row 1, which is page 2, opens it at index 1 with the
		// book data passed through unchanged.
		assertEquals(1, reader.getIntExtra("PageNo", -1));
		assertEquals(bookData(), reader.getStringExtra("data"));
		assertArrayEquals(new int[] {1, 1}, new AppDataManager(app()).getBookMarkPage());
	}

	@Test
	public void tapOnAMissingPageDownloadsItThenOpensTheReaderThere() throws Exception {
		// Page 3 is not stored, so tapping row 2 shows a progress dialog while the page is fetched
		// from the server.
		startServer();
		openIndex(bookIntent(BookIndexActivity.class));
		tapRow(2);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());

		// The download runs on a real thread, so waitFor idles the main looper every 50 ms, up to
		// 200 rounds (about ten seconds), until the dialog hides. After that the reader is opened
		// at index 2 and the file exists under the URL's name.
		waitFor(() -> !wait.isShowing());
		assertEquals(2, nextScreen().getIntExtra("PageNo", -1));
		assertTrue(new MemoryData(app()).isImagePresent(pageUrl(3)));
	}

	@Test
	public void tapOnAMissingPageOfflineOffersRetry() throws Exception {
		// With no active network the missing page of row 0 cannot be fetched. The index answers
		// with the empty-data message and a positive retry button instead of opening the reader.
		goOffline();
		openIndex(bookIntent(BookIndexActivity.class));
		tapRow(0);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(index.getString(R.string.Empty_data_msg), shadowOf(dialog).getMessage());
		assertEquals("Cuba lagi", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void menuOpensTheStoreAndThePages() throws Exception {
		openIndex(bookIntent(BookIndexActivity.class));
		// Each menu item starts a view intent and nextScreen returns them in click order, so these
		// three checks must keep this order.
		shadowOf(index).clickMenuItem(R.id.action_Rate_us);
		assertEquals("market://details?id=com.LanmeRio.DoaDoaPilihan",
				nextScreen().getDataString());
		shadowOf(index).clickMenuItem(R.id.action_fbLike);
		assertTrue(nextScreen().getDataString().startsWith("https://www.facebook.com/"));
		shadowOf(index).clickMenuItem(R.id.action_moreapp);
		assertTrue(nextScreen().getDataString().startsWith("market://search?q=pub:"));
	}

	@Test
	public void adsShowUntilRemoveAdsIsBought() throws Exception {
		openIndex(bookIntent(BookIndexActivity.class));
		assertEquals(View.VISIBLE, index.findViewById(R.id.adview).getVisibility());
		// While ads are on, the latest dialog at start is showing; ownedRemoveAdsIsRestoredOnStart
		// expects no dialog at all once the item is owned.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The item is not owned yet, so the purchase leaves ads on and the screen open.
		shadowOf(index).clickMenuItem(R.id.action_Remove_ads);
		assertFalse(new AppDataManager(app()).isAdsRemoved());
		assertFalse(index.isFinishing());

		// Once the billing helper reports the item as owned, the flag is stored and a toast
		// confirms it. The screen then finishes and starts itself again, and opening that restart
		// intent shows the ad view gone.
		IabHelper.setOwnedForTest(RemoveAds.SKU);
		shadowOf(index).clickMenuItem(R.id.action_Remove_ads);
		assertTrue(new AppDataManager(app()).isAdsRemoved());
		assertEquals("Ads Successfully Removed.", ShadowToast.getTextOfLatestToast());
		assertTrue(index.isFinishing());
		Intent restarted = nextScreen();
		assertEquals(BookIndexActivity.class.getName(), restarted.getComponent().getClassName());
		openIndex(restarted);
		assertEquals(View.GONE, index.findViewById(R.id.adview).getVisibility());
	}

	@Test
	public void ownedRemoveAdsIsRestoredOnStart() throws Exception {
		// Ownership is set before opening, so the inventory query at start already finds the item
		// and stores the flag.
		IabHelper.setOwnedForTest(RemoveAds.SKU);
		openIndex(bookIntent(BookIndexActivity.class));
		assertTrue(new AppDataManager(app()).isAdsRemoved());
		assertEquals(View.GONE, index.findViewById(R.id.adview).getVisibility());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		openIndex(bookIntent(BookIndexActivity.class));
		// Back opens an exit dialog instead of finishing: No only dismisses it, and Yes finishes
		// the screen. The second back press builds a new dialog, which is why it is fetched again
		// as the latest.
		index.onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.ExitDialog_No_btn).performClick();
		assertFalse(exit.isShowing());
		assertFalse(index.isFinishing());

		index.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.ExitDialog_Yes_btn).performClick();
		assertTrue(index.isFinishing());
	}
}
