package com.LanmeRio.Objects;

/**
 * One page of the book: its id, the URL of its image and the date it was submitted.
 */
public class PageData {
	private int pageID;
	private String pageImageUrl;
	/**
	 * Kept as the text received. Turning it into a time to compare is left to the callers.
	 */
	private String submitedDate;

	public int getPageID() {
		return pageID;
	}

	public void setPageID(int pageID) {
		this.pageID = pageID;
	}

	public String getPageImageUrl() {
		return pageImageUrl;
	}

	public void setPageImageUrl(String pageImageUrl) {
		this.pageImageUrl = pageImageUrl;
	}

	public String getSubmitedDate() {
		return submitedDate;
	}

	public void setSubmitedDate(String submitedDate) {
		this.submitedDate = submitedDate;
	}
}
