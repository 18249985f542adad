package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.kuotagrosir.v2.pro1.R;

/**
 * Runs once the transactions sheet is on screen. It points the activity's scrollView at the
 * sheet's scroll view and attaches the scroll and close handlers. The activity's recyclerView must
 * already be this sheet's list.
 */
class TransactionsSheetShowListener implements DialogInterface.OnShowListener {
	final ProductDetailsActivity activity;
	final LinearLayoutManager manager;
	final View view;

	TransactionsSheetShowListener(ProductDetailsActivity activity, View view, LinearLayoutManager manager) {
		this.activity = activity;
		this.view = view;
		this.manager = manager;
	}

	public void onShow(DialogInterface dialog) {
		FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

		// The container lookup can return null; then only the behaviour call is skipped.
		if (bottomSheet != null) {
			BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
		}

		activity.scrollView = view.findViewById(R.id.nestedScrollView);
		activity.scrollView.setOnScrollChangeListener(new TransactionsSheetScrollChangeListener(this));
		activity.recyclerView.addOnScrollListener(new TransactionsSheetScrollListener(this));
		view.findViewById(R.id.close).setOnClickListener(new TransactionsSheetCloseListener(this));
	}
}
