package com.w38s;

import android.graphics.Typeface;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of the app's screens. It loads the app font once per activity.
 */
public class BaseActivity extends AppCompatActivity {
    private Typeface typeface;

    /**
     * The bundled assets/fonts/OpenSans-Regular.ttf, the same file the description HTML loads.
     */
    public Typeface getAppTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        }
        return typeface;
    }

    /**
     * The toolbar's Up arrow leaves the screen as the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
