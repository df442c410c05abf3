/*
 * Drives the reader screen on the sample book and checks what its CurlView draws. Each test opens
 * the reader at a 0-based page index, turns pages by dispatching horizontal swipes, and reads
 * pixel colours from a bitmap the view draws into. The sample pages show RED, GREEN and BLUE at
 * their middle for indexes 0, 1 and 2. A colour check therefore tells which page is shown and, in
 * landscape, which half shows which page. Native graphics mode lets the drawing produce real
 * pixels to read back.
 */
package com.LanmeRio.DoaDoaPilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.LanmeRio.InappPurchase.RemoveAds;
import com.LanmeRio.curlpageutils.CurlView;
import com.android.vending.billing.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookShowActivityTest extends AppHost {
	/**
	 * The colours the middle of the sample pages shows for indexes 0, 1 and 2.
	 */
	private static final int RED = Color.rgb(198, 40, 40);
	private static final int GREEN = Color.rgb(46, 125, 50);
	private static final int BLUE = Color.rgb(21, 101, 192);

	private ActivityController<BookShowActivity> controller;
	private CurlView curlView;

	/**
	 * PageNo is the 0-based index the reader starts at.
	 */
	private void openReaderAt(int pageIndex) throws Exception {
		controller = open(BookShowActivity.class,
				bookIntent(BookShowActivity.class).putExtra("PageNo", pageIndex));
		curlView = controller.get().findViewById(R.id.curl_view);
	}

	/** The colour the reader shows at a fraction of its width, half way down. */
	private int colourAt(float x) {
		// ARGB_8888 makes getPixel return the full colour that is compared with the constants. An
		// x of 0.25 or 0.75 falls in the left or right page when two pages share the width.
		Bitmap shot = Bitmap.createBitmap(curlView.getWidth(), curlView.getHeight(),
				Bitmap.Config.ARGB_8888);
		curlView.draw(new Canvas(shot));
		return shot.getPixel((int) (x * curlView.getWidth()), curlView.getHeight() / 2);
	}

	private void swipe(float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		float y = curlView.getHeight() / 2f;
		// Down and up carry the same time and no moves, because CurlView only compares the up x
		// with the down x. It turns a page when they differ by more than a tenth of the width;
		// these swipes cover 0.8 of it.
		curlView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		curlView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
		// Lets the work posted by a turn run before the test checks the result.
		idle();
	}

	private void next() {
		swipe(curlView.getWidth() * 0.9f, curlView.getWidth() * 0.1f);
	}

	private void previous() {
		swipe(curlView.getWidth() * 0.1f, curlView.getWidth() * 0.9f);
	}

	@Test
	public void showsStoredPagesAndSwipesWithinTheBook() throws Exception {
		storePage(1);
		storePage(2);
		storePage(3);
		// Index 1 shows GREEN. A next swipe moves to 2, and the reader's listener logs the new
		// position under the tag TAG.
		openReaderAt(1);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.adview).getVisibility());
		assertEquals(GREEN, colourAt(0.5f));

		next();
		assertEquals(2, curlView.getCurrentIndex());
		assertEquals(BLUE, colourAt(0.5f));
		assertTrue(ShadowLog.getLogsForTag("TAG").stream()
				.anyMatch(log -> log.msg.equals("page position is 2")));
		// A further next must stay on 2, which turnPage gives only with last-page curling off:
		// last = 3 - 1 = 2, so index 3 is refused. The previous swipes stop at 0 because -1 is
		// refused too.
		next();
		assertEquals(2, curlView.getCurrentIndex());
		previous();
		previous();
		previous();
		assertEquals(0, curlView.getCurrentIndex());
		assertEquals(RED, colourAt(0.5f));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTwoPages() throws Exception {
		storePage(1);
		storePage(2);
		// The land qualifier puts the view in two-page mode, so index 0 fills the left half and
		// index 1 the right half.
		openReaderAt(0);
		assertEquals(RED, colourAt(0.25f));
		assertEquals(GREEN, colourAt(0.75f));
	}

	@Test
	public void missingPageIsDownloadedAndTurningWaitsForIt() throws Exception {
		// Nothing is stored and no server runs, so fetching index 0 fails and the retry dialog
		// appears; by then the first dialog shown is no longer showing.
		openReaderAt(0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		// A swipe must not turn the page while the shown page is missing.
		next();
		assertEquals(0, curlView.getCurrentIndex());

		// With the server up, the positive button retries. After the wait dialog hides, index 0
		// shows RED and swiping turns pages again.
		startServer();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
		assertEquals(RED, colourAt(0.5f));
		next();
		assertEquals(1, curlView.getCurrentIndex());
	}

	@Test
	@Config(qualifiers = "land")
	public void twoMissingPagesShareOneWaitDialog() throws Exception {
		startServer();
		openReaderAt(0);
		// In landscape two pages are missing at once; once both show, no dialog may still be
		// showing, so neither download leaves a wait dialog behind.
		waitFor(() -> colourAt(0.25f) == RED && colourAt(0.75f) == GREEN);
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.isShowing()));
	}

	@Test
	public void missingPageOfflineShowsTheDialogAndBatalClosesTheReader() throws Exception {
		// Offline with nothing stored, the dialog carries the empty-data message, and its negative
		// button finishes the reader once the looper runs.
		goOffline();
		openReaderAt(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.Empty_data_msg),
				shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void keepsItsPageWhenTheScreenTurns() throws Exception {
		storePage(1);
		storePage(2);
		openReaderAt(0);
		next();
		// recreate runs the configuration-change path, and the check expects index 1 to survive
		// it. The view is looked up again because the old one belongs to the destroyed instance.
		controller.recreate();
		curlView = controller.get().findViewById(R.id.curl_view);
		assertEquals(1, curlView.getCurrentIndex());
	}

	@Test
	public void removeAdsBoughtFromTheReaderRestartsItWithoutAds() throws Exception {
		storePage(1);
		openReaderAt(0);
		IabHelper.setOwnedForTest(RemoveAds.SKU);
		shadowOf(controller.get()).clickMenuItem(R.id.action_Remove_ads);
		assertTrue(new AppDataManager(app()).isAdsRemoved());
		// A fresh reader picks up the stored flag, so its ad view is gone.
		openReaderAt(0);
		assertEquals(View.GONE, controller.get().findViewById(R.id.adview).getVisibility());
	}
}
