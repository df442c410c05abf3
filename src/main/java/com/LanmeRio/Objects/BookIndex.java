package com.LanmeRio.Objects;

/**
 * One entry of the book's contents: its id, its 1-based page number and its title.
 */
public class BookIndex {
	private int id;
	/**
	 * 1-based, as shown in the contents. The reader's index is one less, so page 2 opens index 1.
	 */
	private int pageNo;
	private String content;

	public void setId(int id) {
		this.id = id;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
