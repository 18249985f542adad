package com.w38s;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the reviews list's last item is fully visible, unless a page is
 * loading or the last page is in.
 */
class ReviewsSheetScrollListener extends RecyclerView.OnScrollListener {
	final ReviewsSheetShowListener listener;

	ReviewsSheetScrollListener(ReviewsSheetShowListener listener) {
		this.listener = listener;
	}

	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		ProductDetailsActivity activity = listener.activity;

		if (listener.manager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1 && !activity.loading && activity.currentPage < activity.totalPages) {
			activity.loadMoreReviews();
		}
	}
}
