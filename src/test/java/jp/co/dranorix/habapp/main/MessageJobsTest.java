package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.dranorix.habapp.StubServerRule;

/** Messages to programmes (MessageActivity), and opening it with a programme id. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final SharedPreferences pref = prefs();
    /**
     * DataSave is the preferences file where the screen keeps an unsent draft under saveMessage;
     * the first test reads the draft back after saving and sees it removed after sending.
     */
    private final SharedPreferences draft = app().getSharedPreferences("DataSave", 0);

    @Test
    public void sendsMessageWithTwoPicturesFromHomeMenu() throws Exception {
        register(stub);
        pref.edit().putString("FULL_NAME", "山田太郎").putString("CONTRIBUTION_NAME", "たろう")
                .putString("MAIL_ADDRESS", "taro@example.com").putString("PREF_CODE", "17").putString("CITY_CODE", "17201")
                .putString("sentMessage1", "前回").putString("sentProgram1", "ラジオお昼の便り").putString("sentMessage2", "前々回").commit();
        draft.edit().putString("saveMessage", "下書き").commit();
        // The Media provider answers for the "media" authority, so pick can hand the screen
        // content uris whose bytes it can read.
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
        // Slot two only becomes pickable after addPhotoButton1 is tapped; the first slot uploads
        // as a1.png and the second as b1.png.
        click(a, R.id.addPhotoButton1);
        pick(a, R.id.msgBtnPhotoSelect2, media.put("blue.png", "image/png", blue));
        setText(a, R.id.photoTitleText, "赤");
        setText(a, R.id.photoTitleText2, "青");
        setText(a, R.id.msgNameEdit, "山田花子");
        check(a, R.id.msgSaveUserCheck);
        click(a, R.id.msgConfirmBtn);
        assertEquals("テレビ朝のワイド", text(a, R.id.confirmMsgProgramEdit));
        // Modify returns from the confirm view to the form, so send has to pass through confirm a
        // second time.
        click(a, R.id.msgModifyBtn);
        assertEquals(View.VISIBLE, visibility(a, R.id.includeMessageContribution));
        send(a);

        JsonObject sent = record(stub, "messages.json", 0);
        // name carries CONTRIBUTION_NAME from prefs while real_name carries the typed name;
        // use_pic is 1 because pictures were attached.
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
        // Writes a one-programme list flagging every field as required through
        // msg_require_<field>_flg keys.
        seedAllRequired(stub, "msg_program_list.json", "msg", "mail", "tel", "name", "nickname", "photo", "age", "sex");
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        MessageActivity a = openMessage(new Intent());
        // no programme, the city placeholder, no message
        click(a, R.id.msgConfirmBtn);
        // With nothing chosen the city spinner still shows its placeholder, so the city error
        // comes first; messages are joined with CRLF in the order the screen checks them.
        assertEquals(errors(a, R.string.unselected_city_error, R.string.msg_program_error, R.string.msg_message_error), dialogMessage());

        select(a, R.id.msgProgramSp, 1); // everything required
        // Picking prefecture position 12 (東京都) switches the city to a typed field, so the next
        // check reports not_input_city_error in place of the unselected-city error.
        select(a, R.id.msgPref, 12); // 東京都: the city is typed
        click(a, R.id.msgConfirmBtn);
        assertEquals(errors(a, R.string.photograph_error, R.string.name_error, R.string.nickname_error, R.string.not_input_city_error,
                R.string.not_input_mail_error, R.string.not_input_tel_error, R.string.unselected_age_error,
                R.string.unselected_sex_error, R.string.msg_message_error), dialogMessage());

        setText(a, R.id.msgNameEdit, "山田太郎");
        setText(a, R.id.msgNickNameEdit, "たろう");
        setText(a, R.id.msgCityEdit, "新宿区");
        // A mail without a domain and a phone containing a letter now fail only their format
        // checks, leaving these two plus the missing picture.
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
        waitFor(() -> visibility(a, R.id.includeMessageConfirm) == View.VISIBLE);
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
        // A null uri answers the picker with RESULT_CANCELED; the cancelled video pick must leave
        // the earlier picture as slot one's upload.
        pick(a, R.id.msgBtnMovieSelect, null);
        send(a);
        assertEquals("{\"a1.png\":\"picture\"}", record(stub, "messages.json", 0).get("files").toString());

        MessageActivity b = openMessage(new Intent());
        fillPlainMessage(b);
        byte[] clip = "a picked clip".getBytes();
        // putVideo also gives the retriever's shadow a frame at one second, which the screen needs
        // to show msgThumbLayout.
        pick(b, R.id.msgBtnMovieSelect, media.putVideo("clip.mp4", clip));
        assertEquals(View.VISIBLE, visibility(b, R.id.msgThumbLayout));
        send(b);
        // The second stored message names its file a2.mp4 and marks it movie, since the video was
        // the kind picked last.
        assertEquals("{\"a2.mp4\":\"movie\"}", record(stub, "messages.json", 1).get("files").toString());
        assertArrayEquals(clip, received(stub, "msg/a2.mp4"));
    }

    @Test
    public void aPictureNoLongerReadableAtSendingGivesTheSendError() throws Exception {
        register(stub);
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        MessageActivity a = openMessage(new Intent());
        fillPlainMessage(a);
        Uri red = media.put("red.png", "image/png", png(0xff0000));
        pick(a, R.id.msgBtnPhotoSelect, red);
        // gone before sending: the resolver has no stream for it any more
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(red, () -> null);
        click(a, R.id.msgConfirmBtn);
        click(a, R.id.msgFixBtn);
        waitFor(() -> visibility(a, R.id.includeMessageConfirm) == View.VISIBLE);
        assertEquals(a.getString(R.string.alert_message_sending_error), dialogMessage());
    }

    @Test
    public void confirmAndTurningBeforeTheListsComeLoseNothing() {
        pref.edit().putString("PREF_CODE", "17").putString("CITY_CODE", "17201").commit();
        // The link is resolved while the executor still runs tasks, because opening it needs the
        // programme list.
        Intent link = fromHomeLink(Robolectric.buildActivity(MainActivity.class).setup(), "in-app://message?id=102");
        List<Runnable> slow = new ArrayList<>();
        // Tasks queued into slow are never run, so the screen's list downloads never finish before
        // it is recreated.
        ShadowPausedAsyncTask.overrideExecutor(slow::add); // a slow network: no list has come yet
        ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, link).setup();
        click(c.get(), R.id.msgConfirmBtn);
        // Confirming before any list has arrived must not open the confirm view.
        assertEquals(View.GONE, visibility(c.get(), R.id.includeMessageConfirm));
        ShadowPausedAsyncTask.overrideExecutor(null);
        // After recreation the lists load normally, and the screen must still select programme 102
        // (position 2) and the saved city.
        MessageActivity a = c.recreate().get();
        waitFor(() -> spinner(a, R.id.msgProgramSp).getAdapter() != null && spinner(a, R.id.msgCity).getAdapter() != null);
        assertEquals(2, spinner(a, R.id.msgProgramSp).getSelectedItemPosition());
        assertEquals("金沢市", spinner(a, R.id.msgCity).getSelectedItem().toString());
    }

    @Test
    public void offlineTheScreenSaysSoAndStillTurnsAndGoesBack() {
        // A null active network makes the device look offline, so the screen shows the network
        // error at start and must still survive recreation and BACK.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class).setup();
        assertEquals(text(R.string.alert_message_network_error), dialogMessage());
        MessageActivity a = c.recreate().get();
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void programmeLinksOpenItOrSayWhyNotAndUnreadableListCloses() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationHistoryActivity notices = Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
        // The query form id=102 and the path form /101 both select the programme in the spinner;
        // 102 also requires a nickname.
        MessageActivity a = openMessage(fromHomeLink(home, "in-app://message?id=102"));
        assertEquals(2, spinner(a, R.id.msgProgramSp).getSelectedItemPosition());
        assertEquals(View.VISIBLE, visibility(a, R.id.msgNicknameHissu));
        a = openMessage(fromNoticeLink(notices, "in-app://message/101"));
        assertEquals(1, spinner(a, R.id.msgProgramSp).getSelectedItemPosition());

        // An unknown id starts no screen; the home screen shows literal text while the notice page
        // uses a string resource.
        assertNull(fromHomeLink(home, "in-app://message?id=999"));
        assertEquals("番組が見つかりませんでした", dialogMessage());
        assertNull(fromNoticeLink(notices, "in-app://message/999"));
        assertEquals(notices.getString(R.string.msg_progrm_not_found), dialogMessage());
        // Overwriting the list with non-JSON makes it unreadable, so both entry points show an
        // error dialog and the screen opened directly closes after its network error.
        Files.writeString(stub.getDataDir().resolve("msg_program_list.json"), "メンテナンス中");
        assertNull(fromHomeLink(home, "in-app://message?id=102"));
        assertEquals("番組情報の取得に失敗しました", dialogMessage());
        assertNull(fromNoticeLink(notices, "in-app://message/102"));
        assertEquals(notices.getString(R.string.msg_program_error), dialogMessage());
        assertUnreadableListCloses(MessageActivity.class);
    }

    /** イベント情報 (nothing required), the first city, a message. */
    private static void fillPlainMessage(MessageActivity a) {
        // Position 3 requires nothing, and city position 1 is the first real city after the
        // placeholder at 0.
        select(a, R.id.msgProgramSp, 3);
        select(a, R.id.msgCity, 1);
        setText(a, R.id.msgMessageEdit, "こんにちは");
    }

    private static void send(MessageActivity a) {
        click(a, R.id.msgConfirmBtn);
        click(a, R.id.msgFixBtn);
        // msgCompleteLayout only appears after a successful send; failing cases wait for
        // includeMessageConfirm instead, since this wait would time out.
        waitFor(() -> visibility(a, R.id.msgCompleteLayout) == View.VISIBLE);
    }

    private static MessageActivity openMessage(Intent intent) {
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // Both adapters are set only once the programme and city lists arrive, so tests never
        // select in empty spinners.
        waitFor(() -> spinner(a, R.id.msgProgramSp).getAdapter() != null && spinner(a, R.id.msgCity).getAdapter() != null);
        return a;
    }
}
