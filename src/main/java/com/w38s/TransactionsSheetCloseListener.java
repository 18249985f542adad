/*
 * Dismisses, on any click, the bottom sheet of the activity that its TransactionsSheetShowListener
 * refers to. That listener is fixed at construction.
 */
package com.w38s;

import android.view.View;

/**
 * Closes the transactions sheet.
 */
class TransactionsSheetCloseListener implements View.OnClickListener {
	final TransactionsSheetShowListener listener;

	TransactionsSheetCloseListener(TransactionsSheetShowListener listener) {
		this.listener = listener;
	}

	public void onClick(View view) {
		listener.activity.bottomSheet.dismiss();
	}
}
