package com.LanmeRio.Objects;

/**
 * Width and height of the display in pixels.
 */
public class DisplaySize {
	/**
	 * Pixels, kept as given, with no range check.
	 */
	private int display_width;
	private int display_height;

	public void setDisplay_width(int display_width) {
		this.display_width = display_width;
	}

	public void setDisplay_height(int display_height) {
		this.display_height = display_height;
	}
}
