package jp.co.dranorix.habapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.dranorix.habapp.main.SplashActivity;

/**
 * The start command (README "Start"): plays the phone's part. Starts the app from its launcher
 * (or the deep link in -Dlink) with the server stand-in running, follows each activity it starts
 * until none starts for a while, then prints the screen reached and saves it to target/screen.png.
 * Not a test: its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(intent);

        // The clock runs with real time; stop after 3 s without a new activity (at most 30 s).
        long end = System.currentTimeMillis() + 30_000, quiet = System.currentTimeMillis() + 3_000;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                ComponentName to = next.resolveActivity(app.getPackageManager());
                if (to == null || !to.getPackageName().equals(app.getPackageName())) {
                    System.out.println("(outside the app, not followed: " + next + ")");
                    continue;
                }
                launch(next.setComponent(to));
                quiet = System.currentTimeMillis() + 3_000;
            }
            // Finished activities go; the one below comes back.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().isFinishing()) continue;
                boolean top = i == stack.size() - 1;
                ActivityController<? extends Activity> gone = stack.remove(i);
                (top ? gone.pause().stop() : gone).destroy();
                if (top && !stack.isEmpty()) stack.get(i - 1).restart().resume();
            }
        }

        if (stack.isEmpty()) {
            System.out.println("=== The app closed (no activity left).");
            return;
        }
        Activity top = stack.get(stack.size() - 1).get();
        System.out.println("=== Screen: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog:");
            print(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /** Starts an activity as the host would: the one below pauses and stops. */
    private void launch(Intent intent) throws ClassNotFoundException {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        System.out.println("--> " + cls.getSimpleName() + " " + intent);
    }

    /** Prints the visible texts of a view tree, a spinner as its selected item and item count. */
    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            System.out.println("  [Spinner] " + s.getSelectedItem() + " (" + s.getCount() + " items)");
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString()
                    : t.getHint() != null ? "(" + t.getHint() + ")" : "";
            if (v instanceof CheckBox) text = (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + text;
            if (!text.isEmpty()) System.out.println("  [" + v.getClass().getSimpleName() + "] " + text);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
