package com.LanmeRio.curlpageutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pages of a PageProvider, one page or two side by side, and turns them by a
 * horizontal swipe. Pages are drawn flat: the 3-D page-curl animation and its OpenGL renderer
 * are not part of this view.
 */
public class CurlView extends View {
	/**
	 * Only mode 2 shows two pages. Any other value shows one.
	 */
	private static final int SHOW_TWO_PAGES = 2;
	/** Types handed to PageUpdate: the left page curled back, or the right page curled on. */
	private static final int CURL_LEFT = 1;
	private static final int CURL_RIGHT = 2;

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private PageUpdate pageUpdate;
	private int viewMode = 1;
	private int currentIndex;
	private boolean allowLastPageCurl = true;
	private boolean stopCurl;
	private CurlPage[] pages = new CurlPage[0];
	private String pagesKey;
	private float downX;
	private Paint paint = new Paint();

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	public interface PageUpdate {
		void onPostionChange(int pos, int type);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider provider) {
		pageProvider = provider;
		updatePages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		sizeChangedObserver = observer;
	}

	public void setonPageChangelistener(PageUpdate listener) {
		pageUpdate = listener;
	}

	/**
	 * 1 shows one page, 2 shows two pages side by side.
	 */
	public void setViewMode(int mode) {
		viewMode = mode;
		updatePages();
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		updatePages();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * When false the last page cannot be turned over, so the view never shows past it.
	 */
	public void setAllowLastPageCurl(boolean allow) {
		allowLastPageCurl = allow;
	}

	/**
	 * While true, swipes do not turn pages.
	 */
	public void setstopcurl(boolean stop) {
		stopCurl = stop;
	}

	/** Nothing to pause or resume: there is no renderer behind the flat pages. */
	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
		updatePages();
	}

	/**
	 * Asks the provider for each page shown, once for each index, mode and size.
	 */
	private void updatePages() {
		int width = getWidth(), height = getHeight();
		// For example, index 3 in two-page mode at 1080x1920 gives "3/2/1080x1920". An unchanged
		// key skips the refill, so the provider is not asked twice for the same view.
		String key = currentIndex + "/" + viewMode + "/" + width + "x" + height;
		// Zero size means the view is not laid out yet. onSizeChanged calls again once it is.
		if (pageProvider == null || width == 0 || height == 0
				|| key.equals(pagesKey)) {
			return;
		}
		pagesKey = key;
		int count = viewMode == SHOW_TWO_PAGES ? 2 : 1;
		pages = new CurlPage[count];
		for (int i = 0; i < count; i++) {
			int index = currentIndex + i;
			// Near the end the second slot stays null and is drawn as empty.
			if (index < pageProvider.getPageCount()) {
				pages[i] = new CurlPage();
				pages[i].owner = this;
				// Each page gets an equal share of the width: 1080 wide in two-page mode gives
				// 540.
				pageProvider.updatePage(pages[i], width / count, height, index);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The max keeps the division off zero before any pages exist.
		int pageWidth = getWidth() / Math.max(pages.length, 1);
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] != null) {
				Rect rect = new Rect(i * pageWidth, 0, (i + 1) * pageWidth,
						getHeight());
				// The colour goes down first, so a page without a bitmap, or with a transparent
				// one, still shows its colour.
				paint.setColor(pages[i].frontColor);
				canvas.drawRect(rect, paint);
				if (pages[i].frontTexture != null) {
					canvas.drawBitmap(pages[i].frontTexture, null, rect, null);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP && !stopCurl
				&& pageProvider != null) {
			float dx = event.getX() - downX;
			// A swipe must cover more than a tenth of the width (integer division). At 1080 wide
			// that is over 108 pixels, and shorter moves are ignored.
			if (Math.abs(dx) > getWidth() / 10) {
				// A leftward swipe (dx < 0) turns on; a rightward one turns back.
				turnPage(dx < 0);
			}
		}
		// Returning true for DOWN is what makes the view receive the matching UP.
		return true;
	}

	/**
	 * Turns one page on or back, never before the first page and, unless the last page may be
	 * curled, never past the last.
	 */
	private void turnPage(boolean next) {
		// With 3 pages, last is 3 when the last page may curl, so the view can move one past the
		// final page to an empty slot. Otherwise last is 2.
		int last = pageProvider.getPageCount() - (allowLastPageCurl ? 0 : 1);
		int index = currentIndex + (next ? 1 : -1);
		if (index < 0 || index > last) {
			return;
		}
		// A refused turn returns above, so the listener hears only of turns that happened.
		setCurrentIndex(index);
		if (pageUpdate != null) {
			pageUpdate.onPostionChange(index, next ? CURL_RIGHT : CURL_LEFT);
		}
	}
}
