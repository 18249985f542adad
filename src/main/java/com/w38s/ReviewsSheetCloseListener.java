/*
 * Dismisses, on any click, the bottom sheet of the activity held by the ReviewsSheetShowListener
 * it was built with.
 */
package com.w38s;

import android.view.View;

/**
 * Closes the reviews sheet.
 */
class ReviewsSheetCloseListener implements View.OnClickListener {
	final ReviewsSheetShowListener listener;

	ReviewsSheetCloseListener(ReviewsSheetShowListener listener) {
		this.listener = listener;
	}

	public void onClick(View view) {
		listener.activity.bottomSheet.dismiss();
	}
}
