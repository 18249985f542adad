package com.w38s.e;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shared dialog helpers.
 */
public class DialogUtils {
    /**
     * Shows the message with one OK button that closes it. cancelable decides whether back or an
     * outside tap also closes it.
     */
    public static void showMessage(Context context, String message, boolean cancelable) {
        new MaterialAlertDialogBuilder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(cancelable)
            .show();
    }
}
