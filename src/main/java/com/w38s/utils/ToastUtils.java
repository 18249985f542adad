package com.w38s.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts coloured by type. The text is also set on the Toast itself, so it stays readable to
 * anything that inspects the toast rather than its view.
 */
public class ToastUtils {
    public static final int ERROR = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;

    /**
     * Background colours indexed by type: red, green, amber, blue.
     */
    private static final int[] COLORS = {0xFFD32F2F, 0xFF388E3C, 0xFFFFA000, 0xFF1976D2};

    /**
     * The caller shows the returned toast. An unknown type falls back to INFO's colour.
     */
    public static Toast makeText(Context context, CharSequence text, int duration, int type) {
        Toast toast = Toast.makeText(context, text, duration);
        float density = context.getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(type >= 0 && type < COLORS.length ? COLORS[type] : COLORS[INFO]);
        background.setCornerRadius(24 * density);

        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackground(background);
        view.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        toast.setView(view);
        return toast;
    }
}
