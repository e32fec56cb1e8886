package com.quatetix.bookscanner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A document whose pages matched a text search: the matched pages and the text shown for the
 * match.
 */
public class DocumentMatch {
	/**
	 * This is 0 until it is set.
	 */
	private long docId;
	private String matchText;
	/**
	 * Page ids are kept in the order they are added. An id added twice counts twice.
	 */
	private final List<Long> pageIds = new ArrayList<>();

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	public String getMatchText() {
		return matchText;
	}

	public void setMatchText(String matchText) {
		this.matchText = matchText;
	}

	public void addPageId(long pageId) {
		pageIds.add(pageId);
	}

	public int getMatchedPageCount() {
		return pageIds.size();
	}
}
