package com.LanmeRio.curlpageutils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

/**
 * One page of a CurlView. Sides are 1 (front), 2 (back) and 3 (both); the flat view shows the
 * front only, since the back showed only while a page curled.
 */
public class CurlPage {
	private static final int SIDE_FRONT = 1;

	Bitmap frontTexture;
	int frontColor = Color.WHITE;
	/** The view that shows this page, redrawn when the page is set later. */
	View owner;

	public void setTexture(Bitmap texture, int side) {
		// Side 3 carries the front bit too, so it sets the front. Side 2 (back only) changes
		// nothing.
		if ((side & SIDE_FRONT) != 0) {
			frontTexture = texture;
			redraw();
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontColor = color;
			redraw();
		}
	}

	private void redraw() {
		// A page filled before it is attached has no owner and simply shows on the next draw.
		// postInvalidate may be called from any thread.
		if (owner != null) {
			owner.postInvalidate();
		}
	}
}
