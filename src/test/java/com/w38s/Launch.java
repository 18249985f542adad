package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.w38s.g.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app the way its host would, against a running server stand-in, and shows what the
 * screen shows: the launcher activity, then -Dactivity=... with -Did=... when given, each getting
 * -Dwait milliseconds (default 3000) for the network replies to arrive on the main looper; then
 * the visible texts are printed and a screenshot is written. -Dbase_url=... points the app at
 * another server.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch {
    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.kuotagrosir.v2.pro1.com.squareup.picasso");
        // Frames run only as the clock advances, so endless animations (the payment arrow) end.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        if (System.getProperty("base_url") != null) {
            SessionManager.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("base_url", System.getProperty("base_url")).commit();
        }
        // The launcher always starts first: it saves the product list that the other screens read.
        Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class));
        if (System.getProperty("activity") != null) {
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), System.getProperty("activity"));
            if (System.getProperty("id") != null) {
                intent.putExtra("id", Integer.parseInt(System.getProperty("id")));
            }
            activity = start(intent);
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started: " + next);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
        while (System.currentTimeMillis() < end) {
            // Advancing the clock lets frames run too: the options menu, animations, layout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return activity;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
