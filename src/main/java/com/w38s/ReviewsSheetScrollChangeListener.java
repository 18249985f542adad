package com.w38s;

import androidx.core.widget.NestedScrollView;

/**
 * Asks for the next page when the reviews sheet's scroll view reaches its bottom, unless a page is
 * loading or the last page is in.
 */
class ReviewsSheetScrollChangeListener implements NestedScrollView.OnScrollChangeListener {
	final ReviewsSheetShowListener listener;

	ReviewsSheetScrollChangeListener(ReviewsSheetShowListener listener) {
		this.listener = listener;
	}

	public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		ProductDetailsActivity activity = listener.activity;

		if (scrollY >= view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight() && !activity.loading && activity.currentPage < activity.totalPages) {
			activity.loadMoreReviews();
		}
	}
}
