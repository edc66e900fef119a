package jp.co.dranorix.habapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.dranorix.habapp.StubServerRule;

/** Helpers shared by the job tests (*JobsTest). */
final class JobSupport {

    private JobSupport() {
    }

    // ---- the app and the main looper

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return SpAppPref.getPref(app());
    }

    static String pref(String key) {
        return prefs().getString(key, "");
    }

    /** A string resource. */
    static String text(int id) {
        return app().getString(id);
    }

    static void idle() {
        idle(100);
    }

    /** Runs the main looper, its clock moved on by ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock along with real time, until cond holds (10 s at most). */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle(50);
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no AsyncTask is queued or running, then runs what they posted. */
    static void waitForBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Thread.sleep(100);
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
    }

    private static final List<Runnable> held = new ArrayList<>();

    /** The app's downloads wait (a slow network) until listsArrive. */
    static void slowNetwork() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    static void listsArrive() throws InterruptedException {
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        held.clear();
        waitForBackgroundTasks();
    }

    // ---- the server stand-in's data folder

    static void write(StubServerRule stub, String name, String content) throws IOException {
        Files.writeString(stub.getDataDir().resolve(name), content);
    }

    /** A JSON object file the stand-in keeps (empty if it has none). */
    static JsonObject stored(StubServerRule stub, String name) throws IOException {
        Path p = stub.getDataDir().resolve(name);
        return Files.exists(p) ? JsonParser.parseString(Files.readString(p)).getAsJsonObject() : new JsonObject();
    }

    /** Item i of a JSON array file the stand-in keeps. */
    static JsonObject record(StubServerRule stub, String list, int i) throws IOException {
        return JsonParser.parseString(Files.readString(stub.getDataDir().resolve(list))).getAsJsonArray().get(i).getAsJsonObject();
    }

    static byte[] received(StubServerRule stub, String path) throws IOException {
        return Files.readAllBytes(stub.getDataDir().resolve("received").resolve(path));
    }

    static void assertFields(JsonObject o, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i], keyValues[i + 1], o.get(keyValues[i]).getAsString());
        }
    }

    /** A user the stand-in knows (id u1, key k1), with its id and key in the app's prefs. */
    static void register(StubServerRule stub) throws IOException {
        register(stub, "{\"key\":\"k1\"}");
    }

    /** As register, and past the first-run settings: version and OS as the stand-in has them, token t1. */
    static void knownUser(StubServerRule stub) throws IOException {
        register(stub, "{\"key\":\"k1\",\"type\":\"2\",\"app_version\":\"50\",\"os_version\":\"" + Build.VERSION.RELEASE + "\"}");
        prefs().edit().putInt("APP_VERSION", 50).putString("OS_VERSION", Build.VERSION.RELEASE)
                .putString("PUSH_TOKEN", "t1").putBoolean("FIRST_SETTING", false).commit();
    }

    private static void register(StubServerRule stub, String user) throws IOException {
        write(stub, "users.json", "{\"u1\":" + user + "}");
        prefs().edit().putString("rnb_id", "u1").putString("rnb_key", "k1").commit();
    }

    /** A programme list of one programme that requires every field named. */
    static void seedAllRequired(StubServerRule stub, String list, String prefix, String... fields) throws IOException {
        StringBuilder json = new StringBuilder("[{\"sys_program_id\":\"301\",\"name\":\"全部必須\",\"tv_rd\":\"TV\",\"dayofweek\":\"\"");
        for (String field : fields) {
            json.append(",\"").append(prefix).append("_require_").append(field).append("_flg\":\"1\"");
        }
        write(stub, list, json.append("}]").toString());
    }

    /** Gives the stand-in prize newId: seed prize baseId with the given keys (text values) replaced. */
    static void putPrize(StubServerRule stub, String newId, String baseId, String... keyValues) throws IOException {
        Path own = stub.getDataDir().resolve("prizes.json");
        Path file = Files.exists(own) ? own : Paths.get(System.getProperty("stubserver.seed"), "prizes.json");
        JsonObject prizes = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonObject prize = prizes.getAsJsonObject(baseId).deepCopy();
        prize.addProperty("id", newId);
        for (int i = 0; i < keyValues.length; i += 2) {
            prize.addProperty(keyValues[i], keyValues[i + 1]);
        }
        prizes.add(newId, prize);
        Files.writeString(own, prizes.toString());
    }

    // ---- started activities

    /** The next activity the app starts, waiting for it. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    static String target(Intent i) {
        return i.getComponent() == null ? i.getAction() + " " + i.getData() : i.getComponent().getShortClassName();
    }

    /** "target k=v ..." for String and boolean extras (others by key only). */
    static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(target(i));
        Bundle b = i.getExtras();
        for (String k : b == null ? new TreeSet<String>() : new TreeSet<>(b.keySet())) {
            Object v = b.get(k);
            sb.append(' ').append(k).append(v instanceof String || v instanceof Boolean ? "=" + v : "");
        }
        return sb.toString();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class);
    }

    static SplashActivity splash(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Starts the app with the intent and gives what it opens next. */
    static Intent start(Intent intent) {
        splash(intent);
        return nextStarted();
    }

    // ---- dialogs

    static AlertDialog waitDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** The message of the latest dialog, "" if none. */
    static String dialogMessage() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : message(d);
    }

    /** The validation messages, one a line, as the screens join them. */
    static String errors(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? "\r\n" : "").append(a.getString(id));
        }
        return sb.toString();
    }

    /** BACK asks before leaving; OK leaves. */
    static void assertBackAsksFirst(Activity a, int title) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(title), shadowOf(leave).getTitle().toString());
        assertFalse(a.isFinishing());
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    /** With its programme list unreadable, the screen says so and closes on OK. */
    static void assertUnreadableListCloses(Class<? extends Activity> screen) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        waitFor(() -> a.getString(R.string.alert_message_network_error).equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    // ---- views

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void check(Activity a, int id) {
        ((CheckBox) a.findViewById(id)).setChecked(true);
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void setText(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static Spinner spinner(Activity a, int id) {
        return a.findViewById(id);
    }

    static void select(Activity a, int id, int position) {
        spinner(a, id).setSelection(position);
        idle();
    }

    /** Taps a pick button and answers the picker as the system does: with the uri, or cancelled (null). */
    static void pick(Activity a, int button, Uri uri) {
        click(a, button);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(started.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        idle();
    }

    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // ---- web pages

    static WebView web(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The WebView a screen puts into its contents_frame. */
    static WebView frameWebView(Activity a) {
        return (WebView) ((FrameLayout) a.findViewById(R.id.contents_frame)).getChildAt(0);
    }

    /** Follows a link of the page as the WebView would; true = the app handled it. */
    @SuppressWarnings("deprecation")
    static boolean follow(WebView wv, String url) {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    static String loaded(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    static RnbJavascriptInterface bridge(WebView wv) {
        return (RnbJavascriptInterface) shadowOf(wv).getJavascriptInterface("habapp");
    }

    /** An analytics event logged, with all the parts in its parameters. */
    static boolean logged(String event, String... parts) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.startsWith(event + " {") && Arrays.stream(parts).allMatch(l.msg::contains));
    }

    /** The result intent the library's CaptureActivity returns for a scanned QR code. */
    static Intent scanned(String text) {
        return CaptureManager.resultIntent(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null), null);
    }

    // ---- programme links

    /** The home screen's "送信" menu and one of its entries: the screen it starts. */
    static Intent fromHomeMenu(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.home_btn_send);
        click(main, entry);
        return shadowOf(main).getNextStartedActivity();
    }

    /** A programme link pushed to the home screen: the screen it starts, or null (a dialog instead). */
    static Intent fromHomeLink(ActivityController<MainActivity> home, String link) {
        return openLink(home.get(), () -> home.newIntent(new Intent().putExtra("target", link)));
    }

    /** A programme link tapped in the notice history page. */
    static Intent fromNoticeLink(NotificationHistoryActivity notices, String link) {
        return openLink(notices, () -> assertTrue(follow(frameWebView(notices), link)));
    }

    private static Intent openLink(Activity from, Runnable tap) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap.run();
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(from).getNextStartedActivity();
    }

    // ---- prizes

    /** The prize list as the home menu opens it (MainActivity.startPrize). */
    static ActivityController<SubscriptionListActivity> prizeList(Intent intent) {
        return Robolectric.buildActivity(SubscriptionListActivity.class, intent).setup();
    }

    /** The intent the prize list builds for in-app://prize/&lt;id&gt;, opening the entry form. */
    static Intent formIntent(String prizeId) {
        SubscriptionListActivity list = prizeList(new Intent(app(), SubscriptionListActivity.class)).get();
        follow(web(list, R.id.subscriptionWebView), "in-app://prize/" + prizeId);
        return nextStarted();
    }

    /** in-app://prize/&lt;id&gt; tapped on a gacha page: the prize check runs (closing the page once something opens). */
    static WebGachaActivity gachaPrizeLink(String prizeId) {
        Intent i = new Intent(app(), WebGachaActivity.class).putExtra("url", SpAppURL.URL_GACHA_TOP + "u1");
        WebGachaActivity gacha = Robolectric.buildActivity(WebGachaActivity.class, i).setup().get();
        follow(web(gacha, R.id.webView), "in-app://prize/" + prizeId);
        return gacha;
    }

    /** The message of the (androidx) dialog the prize check shows. */
    static String checkMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The media store and the photo picker: items put here, and rows a camera app inserts. Their
     * bytes are read through the resolver's registered streams (a provider's file descriptors need
     * JDK module opens here); a video's frame comes from the retriever's shadow.
     */
    public static class Media extends ContentProvider {
        final Map<Uri, File> files = new HashMap<>();
        final Map<Uri, String> types = new HashMap<>();

        /** A picked item, as the photo picker hands it out. */
        Uri put(String name, String type, byte[] data) throws IOException {
            Uri uri = add(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + (files.size() + 1)), name, type);
            Files.write(files.get(uri).toPath(), data);
            return uri;
        }

        Uri putVideo(String name, byte[] data) throws IOException {
            Uri uri = put(name, "video/mp4", data);
            ShadowMediaMetadataRetriever.addFrame(getContext(), uri, 1000000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
            return uri;
        }

        private Uri add(Uri uri, String name, String type) {
            File file = new File(getContext().getCacheDir(), name);
            files.put(uri, file);
            types.put(uri, type);
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return add(ContentUris.withAppendedId(uri, files.size() + 1), values.getAsString(MediaStore.MediaColumns.TITLE),
                    values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? files.get(uri).getName()
                        : projection[i].equals(MediaStore.MediaColumns.MIME_TYPE) ? types.get(uri) : 0;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return types.get(uri);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
