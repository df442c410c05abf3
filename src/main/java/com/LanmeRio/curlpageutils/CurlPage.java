package com.LanmeRio.curlpageutils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

/**
 * One page of a CurlView: the bitmap and colour of each side. Sides are 1 (front), 2 (back) and
 * 3 (both). The flat view draws the front; the back showed only in the page curl.
 */
public class CurlPage {
	private static final int SIDE_FRONT = 1;
	private static final int SIDE_BACK = 2;

	Bitmap frontTexture, backTexture;
	int frontColor = Color.WHITE, backColor = Color.WHITE;
	/** The view that shows this page, redrawn when the page is set later. */
	View owner;

	public void setTexture(Bitmap texture, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontTexture = texture;
		}
		if ((side & SIDE_BACK) != 0) {
			backTexture = texture;
		}
		if (owner != null) {
			owner.postInvalidate();
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontColor = color;
		}
		if ((side & SIDE_BACK) != 0) {
			backColor = color;
		}
		if (owner != null) {
			owner.postInvalidate();
		}
	}
}
