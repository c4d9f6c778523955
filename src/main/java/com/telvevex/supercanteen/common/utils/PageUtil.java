/*
 * Holds the next page to request and the page count of a paged list.
 */
package com.telvevex.supercanteen.common.utils;

public class PageUtil {
	private int mCurrentPage = 1;
	private int mCurrentTotalPages = mCurrentPage + 1;

	public void reinitPageInfo() {
		mCurrentPage = 1;
		mCurrentTotalPages = mCurrentPage + 1;
	}

	public void updatePageInfo(int currPage, int pageSize, int totalPages) {
		// Loading page 1 of 3 leaves current at 2 and total at 3.
		mCurrentPage = currPage + 1;
		mCurrentTotalPages = totalPages;
	}

	public int getCurrentTotalPages() {
		return mCurrentTotalPages;
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}

}
