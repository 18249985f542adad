/*
 * Wraps an AlertDialog whose content is a horizontal row holding a ProgressBar and a TextView.
 * ProgressDialogBuilder stores the message and the cancelable flag and builds views only in
 * build(). Setters called after build therefore do not change a dialog already made. show and
 * dismiss pass straight to the wrapped dialog.
 */
package com.w38s.c;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A dialog with a spinning progress bar beside a message, built with ProgressDialogBuilder.
 */
public class ProgressDialog {
    private final AlertDialog dialog;

    /**
     * Private, so ProgressDialogBuilder.build is the only way to get an instance.
     */
    private ProgressDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Collects the message and cancelable flag; the dialog is cancelable unless told otherwise.
     */
    public static class ProgressDialogBuilder {
        private final Context context;
        /**
         * Without setMessage, the spinner shows beside an empty text.
         */
        private String message = "";
        private boolean cancelable = true;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialog build() {
            // 24 dp in pixels. For example, a density of 2.0 gives 48 px, used for the outer
            // padding and the text's left inset.
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(context));

            TextView text = new TextView(context);
            text.setText(message);
            // Left padding only, to separate the text from the spinner.
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);

            return new ProgressDialog(new MaterialAlertDialogBuilder(context)
                .setView(layout)
                .setCancelable(cancelable)
                .create());
        }
    }
}
