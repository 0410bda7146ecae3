/*
 * Carries a paged request and its result: the page number and page size are fixed in the
 * constructor, and only the content is replaced once it has been loaded.
 */
package cn.com.belterix.clover.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged list request: the caller sets which page and how many records it wants, the
 * service fills in the content of that page.
 */
public class Pager<T> {

	private int currentPage;

	/**
	 * Records per page; 0 or less leaves the page size to the server.
	 */
	private int recordsNumber;

	/**
	 * Starts empty, so a page whose content was never set reads as an empty list rather than null.
	 */
	private List<T> content = new ArrayList<T>();

	public Pager(int currentPage, int recordsNumber) {
		this.currentPage = currentPage;
		this.recordsNumber = recordsNumber;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getRecordsNumber() {
		return recordsNumber;
	}

	public List<T> getContent() {
		return content;
	}

	public void setContent(List<T> content) {
		this.content = content;
	}
}
