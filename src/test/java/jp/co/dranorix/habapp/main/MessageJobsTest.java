package jp.co.dranorix.habapp.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.dranorix.habapp.StubServerRule;

/** Messages to programmes (MessageActivity), and opening it with a programme id. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final SharedPreferences pref = SpAppPref.getPref(RuntimeEnvironment.getApplication());
    private final SharedPreferences draft = RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0);

    @Test
    public void sendsMessageWithTwoPicturesFromHomeMenu() throws Exception {
        register(stub);
        pref.edit().putString("FULL_NAME", "山田太郎").putString("CONTRIBUTION_NAME", "たろう")
                .putString("MAIL_ADDRESS", "taro@example.com").putString("PREF_CODE", "17").putString("CITY_CODE", "17201")
                .putString("sentMessage1", "前回").putString("sentProgram1", "ラジオお昼の便り").putString("sentMessage2", "前々回").commit();
        draft.edit().putString("saveMessage", "下書き").commit();
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        byte[] red = png(0xff0000), blue = png(0x0000ff);

        MessageActivity a = openMessage(fromHomeMenu(R.id.leftBtn3));
        assertEquals("山田太郎", text(a, R.id.msgNameEdit));
        assertEquals("下書き", text(a, R.id.msgMessageEdit));
        assertEquals("金沢市", spinner(a, R.id.msgCity).getSelectedItem().toString());
        assertEquals("前回", text(a, R.id.msgHistoryMsg1));
        assertEquals(View.VISIBLE, visibility(a, R.id.msgHistoryBtn));

        select(a, R.id.msgProgramSp, 1); // テレビ朝のワイド: mail and name required
        assertEquals(View.VISIBLE, visibility(a, R.id.msgMailHissu));
        assertEquals(View.INVISIBLE, visibility(a, R.id.msgNicknameHissu));
        setText(a, R.id.msgMessageEdit, "毎朝見ています");
        click(a, R.id.msgSaveBtn);
        assertEquals(a.getString(R.string.msg_save_message), dialogMessage());
        assertEquals("毎朝見ています", draft.getString("saveMessage", null));

        pick(a, R.id.msgBtnPhotoSelect, media.put("red.png", "image/png", red));
        click(a, R.id.addPhotoButton1);
        pick(a, R.id.msgBtnPhotoSelect2, media.put("blue.png", "image/png", blue));
        setText(a, R.id.photoTitleText, "赤");
        setText(a, R.id.photoTitleText2, "青");
        setText(a, R.id.msgNameEdit, "山田花子");
        check(a, R.id.msgSaveUserCheck);
        click(a, R.id.msgConfirmBtn);
        assertEquals("テレビ朝のワイド", text(a, R.id.confirmMsgProgramEdit));
        click(a, R.id.msgModifyBtn);
        assertEquals(View.VISIBLE, visibility(a, R.id.includeMessageContribution));
        send(a);

        JsonObject sent = record(stub, "messages.json", 0);
        assertFields(sent, "programId", "101", "real_name", "山田花子", "name", "たろう", "comment", "毎朝見ています",
                "prefcode", "17", "citycode", "17201", "use_pic", "1", "mailaddress", "taro@example.com",
                "phototitle", "赤", "phototitle2", "青", "rnb_id", "u1");
        assertEquals(2, sent.getAsJsonObject("files").size());
        assertFields(sent.getAsJsonObject("files"), "a1.png", "picture", "b1.png", "picture");
        assertArrayEquals(red, received(stub, "msg/a1.png"));
        assertArrayEquals(blue, received(stub, "msg/b1.png"));
        assertEquals("毎朝見ています|前回|前々回|テレビ朝のワイド", pref.getString("sentMessage1", "") + "|"
                + pref.getString("sentMessage2", "") + "|" + pref.getString("sentMessage3", "") + "|" + pref.getString("sentProgram1", ""));
        assertFalse(draft.contains("saveMessage"));
        assertEquals("山田花子", pref.getString("FULL_NAME", ""));
        click(a, R.id.msgEndBtn);
        assertTrue(a.isFinishing());
    }

    @Test
    public void confirmListsEveryMissingOrWrongFieldRefusedSendComesBackAndBackAsksFirst() throws Exception {
        seedAllRequired(stub, "msg_program_list.json", "msg", "mail", "tel", "name", "nickname", "photo", "age", "sex");
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        MessageActivity a = openMessage(new Intent());
        // no programme, the city placeholder, no message
        click(a, R.id.msgConfirmBtn);
        assertEquals(errors(a, R.string.unselected_city_error, R.string.msg_program_error, R.string.msg_message_error), dialogMessage());

        select(a, R.id.msgProgramSp, 1); // everything required
        select(a, R.id.msgPref, 12); // 東京都: the city is typed
        click(a, R.id.msgConfirmBtn);
        assertEquals(errors(a, R.string.photograph_error, R.string.name_error, R.string.nickname_error, R.string.not_input_city_error,
                R.string.not_input_mail_error, R.string.not_input_tel_error, R.string.unselected_age_error,
                R.string.unselected_sex_error, R.string.msg_message_error), dialogMessage());

        setText(a, R.id.msgNameEdit, "山田太郎");
        setText(a, R.id.msgNickNameEdit, "たろう");
        setText(a, R.id.msgCityEdit, "新宿区");
        setText(a, R.id.msgMailEdit, "taro@");
        setText(a, R.id.msgTelEdit, "090-12a4");
        select(a, R.id.msgAgeSp, 31);
        select(a, R.id.msgSexSp, 1);
        setText(a, R.id.msgMessageEdit, "こんにちは");
        click(a, R.id.msgConfirmBtn);
        assertEquals(errors(a, R.string.photograph_error, R.string.mail_error, R.string.contribution_phone_error), dialogMessage());

        // all right now, but the stand-in knows no user: it answers responseCode "1"
        setText(a, R.id.msgMailEdit, "taro@example.com");
        setText(a, R.id.msgTelEdit, "090-1234-5678");
        pick(a, R.id.msgBtnPhotoSelect, media.put("red.png", "image/png", png(0xff0000)));
        click(a, R.id.msgConfirmBtn);
        click(a, R.id.msgFixBtn);
        waitUntil(() -> visibility(a, R.id.includeMessageConfirm) == View.VISIBLE);
        assertEquals(a.getString(R.string.alert_message_sending_error), dialogMessage());
        assertEquals(View.GONE, visibility(a, R.id.includeMessageEnd));
        assertFalse(Files.exists(stub.getDataDir().resolve("messages.json")));
        assertBackAsksFirst(a, R.string.alert_title_msg_backhome);
    }

    @Test
    public void slotOneGoesUpAsTheKindLastPicked() throws Exception {
        register(stub);
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        // a picture, then a video pick cancelled: still a picture
        MessageActivity a = openMessage(new Intent());
        fillPlainMessage(a);
        pick(a, R.id.msgBtnPhotoSelect, media.put("red.png", "image/png", png(0xff0000)));
        pick(a, R.id.msgBtnMovieSelect, null);
        send(a);
        assertEquals("{\"a1.png\":\"picture\"}", record(stub, "messages.json", 0).get("files").toString());

        MessageActivity b = openMessage(new Intent());
        fillPlainMessage(b);
        byte[] clip = "a picked clip".getBytes();
        pick(b, R.id.msgBtnMovieSelect, media.putVideo("clip.mp4", clip));
        assertEquals(View.VISIBLE, visibility(b, R.id.msgThumbLayout));
        send(b);
        assertEquals("{\"a2.mp4\":\"movie\"}", record(stub, "messages.json", 1).get("files").toString());
        assertArrayEquals(clip, received(stub, "msg/a2.mp4"));
    }

    @Test
    public void programmeLinksOpenItOrSayWhyNotAndUnreadableListCloses() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationHistoryActivity notices = Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
        MessageActivity a = openMessage(fromHomeLink(home, "in-app://message?id=102"));
        assertEquals(2, spinner(a, R.id.msgProgramSp).getSelectedItemPosition());
        assertEquals(View.VISIBLE, visibility(a, R.id.msgNicknameHissu));
        a = openMessage(fromNoticeLink(notices, "in-app://message/101"));
        assertEquals(1, spinner(a, R.id.msgProgramSp).getSelectedItemPosition());

        assertNull(fromHomeLink(home, "in-app://message?id=999"));
        assertEquals("番組が見つかりませんでした", dialogMessage());
        assertNull(fromNoticeLink(notices, "in-app://message/999"));
        assertEquals(notices.getString(R.string.msg_progrm_not_found), dialogMessage());
        Files.writeString(stub.getDataDir().resolve("msg_program_list.json"), "メンテナンス中");
        assertNull(fromHomeLink(home, "in-app://message?id=102"));
        assertEquals("番組情報の取得に失敗しました", dialogMessage());
        assertNull(fromNoticeLink(notices, "in-app://message/102"));
        assertEquals(notices.getString(R.string.msg_program_error), dialogMessage());
        assertUnreadableListCloses(MessageActivity.class);
    }

    /** イベント情報 (nothing required), the first city, a message. */
    private static void fillPlainMessage(MessageActivity a) {
        select(a, R.id.msgProgramSp, 3);
        select(a, R.id.msgCity, 1);
        setText(a, R.id.msgMessageEdit, "こんにちは");
    }

    private static void send(MessageActivity a) throws InterruptedException {
        click(a, R.id.msgConfirmBtn);
        click(a, R.id.msgFixBtn);
        waitUntil(() -> visibility(a, R.id.msgCompleteLayout) == View.VISIBLE);
    }

    private static MessageActivity openMessage(Intent intent) throws InterruptedException {
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        waitUntil(() -> spinner(a, R.id.msgProgramSp).getAdapter() != null && spinner(a, R.id.msgCity).getAdapter() != null);
        return a;
    }

    // ---- shared with MovieJobsTest

    /** A programme list of one programme that requires every field named. */
    static void seedAllRequired(StubServerRule stub, String list, String prefix, String... fields) throws IOException {
        StringBuilder json = new StringBuilder("[{\"sys_program_id\":\"301\",\"name\":\"全部必須\",\"tv_rd\":\"TV\",\"dayofweek\":\"\"");
        for (String field : fields) {
            json.append(",\"").append(prefix).append("_require_").append(field).append("_flg\":\"1\"");
        }
        Files.writeString(stub.getDataDir().resolve(list), json.append("}]"));
    }

    /** A user the stand-in knows, with its id and key in the app's prefs. */
    static void register(StubServerRule stub) throws IOException {
        Files.writeString(stub.getDataDir().resolve("users.json"), "{\"u1\":{\"key\":\"k1\"}}");
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit().putString("rnb_id", "u1").putString("rnb_key", "k1").commit();
    }

    /** The home screen's "送信" menu and one of its entries: the screen it starts. */
    static Intent fromHomeMenu(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.home_btn_send);
        click(main, entry);
        return shadowOf(main).getNextStartedActivity();
    }

    /** A programme link pushed to the home screen: the screen it starts, or null (a dialog instead). */
    static Intent fromHomeLink(ActivityController<MainActivity> home, String link) throws InterruptedException {
        return openLink(home.get(), () -> home.newIntent(new Intent().putExtra("target", link)));
    }

    /** A programme link tapped in the notice history page. */
    static Intent fromNoticeLink(NotificationHistoryActivity notices, String link) throws InterruptedException {
        WebView web = (WebView) ((FrameLayout) notices.findViewById(R.id.contents_frame)).getChildAt(0);
        return openLink(notices, () -> assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link)));
    }

    private static Intent openLink(Activity from, Runnable tap) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap.run();
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(from).getNextStartedActivity();
    }

    /** With its programme list unreadable, the screen says so and closes on OK. */
    static void assertUnreadableListCloses(Class<? extends Activity> screen) throws Exception {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        waitUntil(() -> a.getString(R.string.alert_message_network_error).equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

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
        return ((TextView) a.findViewById(id)).getText().toString();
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

    static String dialogMessage() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** The validation messages, one a line, as the screens join them. */
    static String errors(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? "\r\n" : "").append(a.getString(id));
        }
        return sb.toString();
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
