/*
 * Renders a receipt off screen and hands back a URI that can be shared. onCreate collects text
 * blocks top to bottom through addText, each a StaticLayout wrapped to the page width. draw then
 * measures all blocks plus an optional logo to size one bitmap, and paints them in the same order.
 * The PNG is written to the cache's images folder and exposed through the app's FileProvider.
 * Missing input or a failed write ends in fail, which returns RESULT_CANCELED.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.kuotagrosir.v2.pro1.R;
import com.w38s.g.Receipt;
import com.w38s.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Draws the receipt from the "data" extra into a PNG named by "file_name" and returns its
 * content URI as the "image_uri" extra. It shows nothing and finishes at once.
 */
public class ShareActivity extends BaseActivity {

    /**
     * Pixel sizes. Text wraps at 576 - 2 * 32 = 512 px, and consecutive blocks are 8 px apart.
     */
    private static final int WIDTH = 576, PADDING = 32, GAP = 8;

    /**
     * Filled by addText and read twice by draw, first to measure and then to paint. The order of
     * this list is the drawing order.
     */
    private final ArrayList<StaticLayout> blocks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Receipt receipt = (Receipt) intent.getSerializableExtra("data");
        String harga = intent.getStringExtra("harga");
        // The file name is checked before any work, because the output File cannot be made without
        // it.
        if (receipt == null || intent.getStringExtra("file_name") == null) {
            fail();
            return;
        }

        addText(intent.getStringExtra("header"), 30, true, true);
        addText(receipt.getDate(), 20, false, true);
        addText(receipt.getTitle(), 26, true, true);
        addText(receipt.getSubtitle(), 22, false, true);
        // Each body row needs at least two strings. "{HARGA}" in the value is replaced by the
        // harga extra, or removed when that extra is absent. For example, {"Total", "{HARGA}"}
        // with harga "10.000" becomes "Total : 10.000", left aligned.
        for (String[] row : receipt.getBody()) {
            addText(row[0] + " : " + row[1].replace("{HARGA}", harga == null ? "" : harga),
                22, false, false);
        }
        // The serial block is drawn only for a non-empty sn, as its label followed by the sn in
        // large bold type.
        if (receipt.getSn() != null && !receipt.getSn().isEmpty()) {
            addText(receipt.getSnLabel(), 22, false, true);
            addText(receipt.getSn(), 34, true, true);
        }
        addText(intent.getStringExtra("footer"), 22, false, true);

        try {
            // print_logo defaults to true, so the logo is drawn unless the caller sends false.
            Bitmap bitmap = draw(intent.getBooleanExtra("print_logo", true)
                ? getDrawable(R.drawable.shop_logo) : null);
            File dir = new File(getCacheDir(), "images");
            // If the folder cannot be created, the FileOutputStream below throws IOException,
            // which leads to fail.
            dir.mkdirs();
            File file = new File(dir, intent.getStringExtra("file_name"));
            FileOutputStream out = new FileOutputStream(file);
            // Closing in finally releases the stream even when compress throws.
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // The authority must match a provider declared as packageName + ".fileprovider".
            // Otherwise getUriForFile throws IllegalArgumentException, which is caught below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            setResult(RESULT_OK, new Intent().putExtra("image_uri", uri.toString()));
            finish();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    private void fail() {
        ToastUtils.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Adds one wrapped block of text; null or empty text adds nothing. */
    @SuppressWarnings("deprecation")
    private void addText(String text, int size, boolean bold, boolean center) {
        // This lets optional parts, such as an absent header or footer, take no space at all.
        if (text == null || text.isEmpty()) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Line spacing multiplier 1 and extra spacing 0 keep plain line height, with font padding
        // off.
        blocks.add(new StaticLayout(text, paint, WIDTH - 2 * PADDING,
            center ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL,
            1f, 0f, false));
    }

    /** White page with the logo, when given, centered on top and the blocks below it. */
    private Bitmap draw(Drawable logo) {
        // A logo 100 px tall and blocks 30 and 40 px tall give 64 + 108 + 38 + 48 = 258. The last
        // block's gap stays as extra bottom space.
        int height = 2 * PADDING;
        if (logo != null) {
            height += logo.getIntrinsicHeight() + GAP;
        }
        for (StaticLayout block : blocks) {
            height += block.getHeight() + GAP;
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int y = PADDING;
        if (logo != null) {
            // Centers the logo horizontally. A logo wider than 576 px gets a negative left edge
            // and is clipped on both sides.
            int left = (WIDTH - logo.getIntrinsicWidth()) / 2;
            logo.setBounds(left, y, left + logo.getIntrinsicWidth(), y + logo.getIntrinsicHeight());
            logo.draw(canvas);
            y += logo.getIntrinsicHeight() + GAP;
        }
        for (StaticLayout block : blocks) {
            // save and restore undo each translate, so every block is placed from the canvas
            // origin at its own y.
            canvas.save();
            canvas.translate(PADDING, y);
            block.draw(canvas);
            canvas.restore();
            y += block.getHeight() + GAP;
        }
        return bitmap;
    }
}
