package com.welnovo.cammeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user would: waits for the next screen and opens it, reads and saves what shows. */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs the main looper until {@code from} starts another activity (background work included), then opens it.
     * Waits in real time: inside Robolectric's sandbox System.currentTimeMillis() is the paused test clock.
     */
    static Activity next(Activity from, long timeoutMs) throws Exception {
        // Each round idles the main looper, then sleeps 20 ms, and only the sleeps count toward
        // timeoutMs, so 10000 allows 500 rounds and the real wait runs longer.
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            // Idling first lets posted work, such as a startActivity from a handler, run before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                // Only explicit intents work here: the component must name the activity class to
                // build.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the new activity through create, start and resume before it is
                // returned.
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen followed " + from.getClass().getSimpleName());
    }

    /** Runs the main looper until the condition holds, waiting in real time: the app's work runs on real threads. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 20 ms give about 30 s of sleep, plus the time the looper spends idling.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The text of the last toast: the app's own Toast shows it in a view, android's plain one keeps it. */
    static String toast() {
        Toast last = ShadowToast.getLatestToast();
        if (last == null) {
            return null;
        }
        return last.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) last.getView().findViewById(R.id.text)).getText().toString();
    }

    /** The texts a person sees on the screen, top to bottom. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown() is false if this view or any ancestor is not VISIBLE, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; buttons and edit fields are TextViews, so their text counts
        // too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The order follows the children's order in the view tree, not their position on
            // screen.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    static File save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Before layout the size is 0, and createBitmap rejects a zero size, so at least 1×1 is
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
