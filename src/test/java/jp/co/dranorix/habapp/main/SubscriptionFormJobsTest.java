/*
 * Robolectric tests of SubscriptionActivity, the prize entry form, built from the intent that
 * formIntent gives for a prize id. Each test shapes the prize through putPrize or the server
 * rule's files, then drives the form as a user would. It picks spinner items and choices with
 * choose, types text, answers the photo picker through a faked resolver cursor, and returns
 * results from the in-house ad page. It checks which screen (input, confirm or complete) is
 * visible, what the confirm screen shows, and what the server received in prize_entries.json and
 * received/prize. Most tests first wait for the prefecture and city lists to arrive, because the
 * address spinners are empty until then.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.dranorix.habapp.StubServerRule;

/** Entry form (SubscriptionActivity), opened with the intent the prize list builds. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFormJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Worked out from the same birthdate that profile stores, so it matches both the age the form
     * selects and the age it sends on any day the test runs. It goes up by one on each birthday.
     */
    private static final int AGE = Period.between(LocalDate.of(1990, 4, 1), LocalDate.now()).getYears();

    /**
     * These preferences are the saved user details that the form fills in when it opens. The test
     * compares the sent entry against them.
     */
    private static void profile() {
        SpAppPref.getPref(app()).edit().putString("FULL_NAME", "北陸 太郎").putString("ZIP_CODE", "9200000")
                .putString("PREF_CODE", "17").putString("CITY_CODE", "17201").putString("CITY_NAME", "金沢市")
                .putString("TOWN", "広坂1-1").putString("ROOM", "101").putString("MAIL_ADDRESS", "taro@example.com")
                .putString("TEL_NUMBER", "0760000000").putString("SEX", "1").putString("BIRTHDATE", "19900401").commit();
    }

    /**
     * setup runs the activity through resume. Waiting for the area lists afterwards means the
     * spinner checks see loaded data rather than empty spinners.
     */
    private static ActivityController<SubscriptionActivity> openForm(String prizeId) {
        ActivityController<SubscriptionActivity> c =
                Robolectric.buildActivity(SubscriptionActivity.class, formIntent(prizeId)).setup();
        areaLoaded(c.get());
        return c;
    }

    /** The address spinners are built (the prefecture and city lists have come). */
    private static void areaLoaded(Activity form) {
        waitFor(() -> ((Spinner) form.findViewById(R.id.subscriptionCitySp)).getAdapter() != null);
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String selected(Activity a, int id) {
        // String.valueOf turns a spinner with no selection into "null" rather than throwing.
        return String.valueOf(((Spinner) a.findViewById(id)).getSelectedItem());
    }

    /** Survey area i of the input or (base customSurveyConfirmBase) confirm screen. */
    private static ViewGroup survey(Activity a, int base, int i) {
        // i is a child position, not a survey slot number. Only the slots that were built have
        // children, so position 0 can hold any slot.
        return (ViewGroup) ((ViewGroup) a.findViewById(base)).getChildAt(i);
    }

    private static ViewGroup survey(Activity a, int i) {
        return survey(a, R.id.customSurveyImputBase, i);
    }

    /** Picks the choice showing text (radio button, check box or spinner item), as a user would. */
    private static void choose(View v, String text) {
        // Every matching position is selected in turn, so with duplicate texts the last one wins.
        // If no text matches, the selection is left as it was.
        if (v instanceof Spinner) {
            Spinner sp = (Spinner) v;
            for (int i = 0; i < sp.getCount(); i++) {
                if (text.equals(String.valueOf(sp.getItemAtPosition(i)))) {
                    sp.setSelection(i);
                }
            }
        } else if (v instanceof CompoundButton && text.equals(((CompoundButton) v).getText().toString())) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                choose(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /** The answer field of a text question. */
    private static EditText answerField(ViewGroup area) {
        // This expects the EditText to be the last child of the survey area.
        return (EditText) area.getChildAt(area.getChildCount() - 1);
    }

    /** Visibility of the row showing text in a survey area (-1: no such row). */
    private static int row(ViewGroup area, String text) {
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            // CompoundButtons are TextViews too, so a choice row on the input screen can match
            // here as well as a plain label.
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v.getVisibility();
            }
        }
        // -1 can never be mistaken for VISIBLE (0), INVISIBLE (4) or GONE (8).
        return -1;
    }

    /** Presses a photo button and answers the picker with a PNG written here (its name and type from the resolver). */
    private static void pickPhoto(SubscriptionActivity form, int button, String name) throws Exception {
        // A tiny 4 by 3 RGB image is enough. Its bytes are compared later with the file the server
        // received.
        File png = new File(app().getFilesDir(), name);
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.fromFile(png);
        // The form asks the resolver for the file's display name and type. This cursor answers
        // column 0 with the name and any other column with the PNG MIME type.
        shadowOf(app().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return column.equals(OpenableColumns.DISPLAY_NAME) ? 0 : 1;
            }

            @Override
            public String getString(int column) {
                return column == 0 ? name : "image/png";
            }

            @Override
            public void close() {
            }
        });
        // The button has to start the system image picker. The picked URI then comes back as an
        // RESULT_OK result to that same intent.
        click(form, button);
        Intent pick = nextStarted();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs whatever the button posted before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The in-house ad page the form opened for result 10. */
    private static IntentForResult adStarted(SubscriptionActivity form) {
        // A start for result also shows up among the plain started activities. Taking it off that
        // list here keeps a later nextStarted from picking up the ad page.
        nextStarted();
        IntentForResult ad = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(".main.WebViewActivity", target(ad.intent));
        assertEquals(10, ad.requestCode);
        return ad;
    }

    private static WebViewActivity adPage(Intent intent, Activity form) {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The page gets a calling activity, as it would if the form had started it for result, so
        // that its setResult is recorded.
        shadowOf(page).setCallingActivity(form.getComponentName());
        return page;
    }

    /** The ad page's result, back to the form as Android gives it. */
    private static void deliver(Activity page, Activity form, IntentForResult ad) {
        // The result code and data are whatever the page set. They reach the form's result
        // handling together with the original request.
        shadowOf(form).receiveResult(ad.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Survey question id, titled S&lt;id&gt;, of a type, required (1) or not, with its choices. */
    private static String q(int id, int type, int required, String... choices) {
        // Each choice's question_id is id*10 plus its position from 1. For example, q(6, 2, 0,
        // "x", "y") gives 61 and 62, with title S6 and require_flg 0.
        List<String> qs = new ArrayList<>();
        for (int i = 0; i < choices.length; i++) {
            qs.add("{\"question_id\":" + (id * 10 + i + 1) + ",\"question_text\":\"" + choices[i] + "\"}");
        }
        return "{\"survey_id\":" + id + ",\"survey_type\":" + type + ",\"survey_text\":\"S" + id + "\",\"require_flg\":"
                + required + ",\"question\":[" + String.join(",", qs) + "]}";
    }

    private JsonArray entries() throws Exception {
        Path p = stub.getDataDir().resolve("prize_entries.json");
        // A missing file means the server has taken no entry yet, which gives an empty array.
        return Files.exists(p) ? JsonParser.parseString(Files.readString(p)).getAsJsonArray() : new JsonArray();
    }

    // ---- jobs

    @Test
    public void entryWithSurveysAndPhotosIsSentAndHeld() throws Exception {
        knownUser(stub);
        profile();
        SubscriptionActivity form = openForm("1").get();
        // prize 1's sections and required marks, filled from the stored profile
        assertFalse(visible(form, R.id.subscriptionFurigana));
        assertTrue(visible(form, R.id.ssTelHissu));
        assertEquals("北陸 太郎", text(form, R.id.subscriptionNameKanjiEdit));
        assertEquals("石川県", selected(form, R.id.subscriptionPrefSp));
        assertEquals("金沢市", selected(form, R.id.subscriptionCitySp));
        assertEquals("男性", selected(form, R.id.subscriptionSexSp));
        assertEquals(AGE + "歳", selected(form, R.id.subscriptionAgeSp));
        // Prize 1 from the server data has five survey areas. The first four are answered below,
        // and the fifth is left empty.
        assertEquals(5, ((ViewGroup) form.findViewById(R.id.customSurveyImputBase)).getChildCount());

        choose(survey(form, 0), "はい");
        // Area 1 takes several choices, so two boxes are ticked.
        choose(survey(form, 1), "天気");
        choose(survey(form, 1), "スポーツ");
        choose(survey(form, 2), "20代以上");
        answerField(survey(form, 3)).setText("天気予報を長く");
        choose(form.findViewById(R.id.subscriptionPresentSp), "B賞 ステッカー");
        setText(form, R.id.subscriptionPhoneEdit, "0761111111");
        pickPhoto(form, R.id.ssBtnPhotoSelect, "p1.png");
        setText(form, R.id.ssPhotoTitleText, "海");
        // The add buttons open photo slots 2 and 3. Slot 2 gets no title, which is why phototitle2
        // is sent empty.
        click(form, R.id.addPhotoButton1);
        pickPhoto(form, R.id.ssBtnPhotoSelect2, "p2.png");
        click(form, R.id.addPhotoButton2);
        pickPhoto(form, R.id.ssBtnPhotoSelect3, "p3.png");
        setText(form, R.id.photoTitleText3, "山");

        click(form, R.id.subscription_next);
        assertTrue(visible(form, R.id.includeSubscriptionConfirm));
        // The confirm address joins prefecture, city and town, then puts the room on a new line.
        // The sent townname joins town and room with a space instead.
        assertEquals("石川県金沢市広坂1-1\n101", text(form, R.id.ssConfirmAddr));
        assertEquals("山", text(form, R.id.ssConfirmPhotoTitle3));
        int confirm = R.id.customSurveyConfirmBase;
        // The confirm screen keeps every choice row but hides the ones that were not picked.
        assertEquals(View.VISIBLE, row(survey(form, confirm, 0), "はい"));
        assertEquals(View.GONE, row(survey(form, confirm, 0), "いいえ"));
        assertEquals(View.GONE, row(survey(form, confirm, 1), "グルメ"));
        assertEquals(View.VISIBLE, row(survey(form, confirm, 2), "20代以上"));
        ((CheckBox) form.findViewById(R.id.ssSaveUserCheck)).setChecked(true);
        click(form, R.id.subscription_fix);
        waitFor(() -> visible(form, R.id.ssCompleteLayout));

        // Only the keys in want are compared, so extra fields in the entry pass. Comparing
        // JsonElements also compares their kind, so the string '72' and the number 51 are each
        // checked exactly as sent. survey4 carries the typed text with question_id 0, and survey5
        // is sent as an empty array.
        JsonObject entry = entries().get(0).getAsJsonObject();
        JsonObject want = JsonParser.parseString("{'k_id':'1','zip':'9200000','prefcode':'17','citycode':'17201',"
                + "'townname':'広坂1-1 101','name':'北陸 太郎','mailaddress':'taro@example.com','tel':'0761111111','sex':'1',"
                + "'age':'" + AGE + "歳','present':'2','use_pic':'1','phototitle':'海','phototitle2':'','phototitle3':'山',"
                + "'rnb_id':'u1','survey1':[{'question_id':51,'result_text':'','survey_id':5}],"
                + "'survey2':[{'question_id':61,'result_text':'','survey_id':6},{'question_id':63,'result_text':'','survey_id':6}],"
                + "'survey3':[{'question_id':'72','result_text':'','survey_id':7}],"
                + "'survey4':[{'question_id':0,'result_text':'天気予報を長く','survey_id':8}],'survey5':[]}").getAsJsonObject();
        for (String key : want.keySet()) {
            assertEquals(key, want.get(key), entry.get(key));
        }
        assertFalse(entry.has("survey6"));
        // The photos arrive as a1, b1 and c1.png. The first is compared byte for byte with the
        // file that was picked.
        Path received = stub.getDataDir().resolve("received/prize");
        assertArrayEquals(Files.readAllBytes(new File(app().getFilesDir(), "p1.png").toPath()),
                Files.readAllBytes(received.resolve("a1.png")));
        assertTrue(Files.exists(received.resolve("b1.png")) && Files.exists(received.resolve("c1.png")));
        assertEquals("0761111111", SpAppPref.getPref(app()).getString("TEL_NUMBER", ""));

        click(form, R.id.subscriptionEndBtn);
        assertEquals(".main.MainActivity", target(nextStarted()));
        assertTrue(form.isFinishing());
        // the stand-in holds the entry: checking the prize again says so
        gachaPrizeLink("1");
        assertEquals("既に応募済みです", checkMessage());
    }

    @Test
    public void nextAndTurningBeforeTheAreaListsComeLoseNothing() throws Exception {
        profile();
        Intent intent = formIntent("1");
        List<Runnable> slow = new ArrayList<>();
        // AsyncTask work is queued in slow and never run, so the area lists never arrive in the
        // first activity.
        ShadowPausedAsyncTask.overrideExecutor(slow::add); // a slow network: the area lists have not come
        ActivityController<SubscriptionActivity> c = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup();
        // Pressing Next without the lists keeps the input screen.
        click(c.get(), R.id.subscription_next);
        assertTrue(visible(c.get(), R.id.includeSubscriptionContribution));
        // With the executor restored, the recreated activity loads the lists and still shows the
        // profile's prefecture and city.
        ShadowPausedAsyncTask.overrideExecutor(null);
        SubscriptionActivity form = c.recreate().get();
        areaLoaded(form);
        assertEquals("石川県", selected(form, R.id.subscriptionPrefSp));
        assertEquals("金沢市", selected(form, R.id.subscriptionCitySp));
    }

    @Test
    public void offlineTheFormSaysSoAndBackLeaves() {
        Intent intent = formIntent("1");
        // No active network makes the form show the network error dialog as soon as it opens.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SubscriptionActivity form = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        assertEquals(app().getString(R.string.alert_message_network_error), message(waitDialog()));
        back(form);
        assertTrue(form.isFinishing());
    }

    @Test
    public void nextListsEveryMissingOrWrongEntry() throws Exception {
        // The pairs are flattened as key, value. Every field is turned on and required, and the
        // impression title is left empty.
        List<String> kv = new ArrayList<>(List.of("impression_title", ""));
        for (String f : new String[] {"address", "name", "pic", "furigana", "nickname", "age", "sex", "mailaddress",
                "tel", "blood", "keyword", "present", "impression"}) {
            kv.addAll(List.of("use_" + f, "1", "require_" + f, "1"));
        }
        // Five required surveys of types 0 to 4, each with a single choice "A", titled S0 to S4.
        // Types 0 and 1 come back as input messages, and types 2 to 4 come back as selection
        // messages.
        for (int t = 0; t <= 4; t++) {
            kv.addAll(List.of("survey" + (t + 1), q(t, t, 1, "A")));
        }
        putPrize(stub, "5", "1", kv.toArray(new String[0]));
        SubscriptionActivity form = openForm("5").get();

        List<String> want = new ArrayList<>();
        for (int id : new int[] {R.string.subscription_postal_code_error, R.string.unselected_city_error,
                R.string.subscription_town_error, R.string.subscription_name_error,
                R.string.subscription_not_input_furigana_error, R.string.subscription_nickname_error,
                R.string.subscription_age_error, R.string.subscription_sex_error, R.string.not_input_mail_error,
                R.string.subscription_phone_error, R.string.subscription_blood_type_error,
                R.string.subscription_keyword_error}) {
            want.add(app().getString(id));
        }
        // After the field errors the expected order is: prize, the surveys in slot order, the
        // impression, then the photograph.
        want.addAll(List.of("希望賞品を選択してください。", "S0を入力してください。", "S1を入力してください。",
                "S2を選択してください。", "S3を選択してください。", "S4を選択してください。",
                app().getString(R.string.subscription_impression_error), app().getString(R.string.subscription_photograph_error)));
        click(form, R.id.subscription_next);
        AlertDialog d = waitDialog();
        // The messages are joined with CRLF in the order of want, and the form stays on the input
        // screen.
        assertEquals(String.join("\r\n", want), message(d));
        assertTrue(visible(form, R.id.includeSubscriptionContribution));
        press(d, DialogInterface.BUTTON_POSITIVE);

        // a prefecture without a city list takes the city as text; a mail address of the wrong form
        choose(form.findViewById(R.id.subscriptionPrefSp), "東京都");
        waitFor(() -> visible(form, R.id.subscriptionCityText));
        assertFalse(visible(form, R.id.ssCitySpParent));
        setText(form, R.id.subscriptionMailEdit, "taro@");
        // Index 1 is the city message and index 8 the mail message. The city error becomes the
        // not-typed form, and the mail error becomes the wrong-form message.
        want.set(1, app().getString(R.string.not_input_city_error));
        want.set(8, app().getString(R.string.mail_error));
        click(form, R.id.subscription_next);
        assertEquals(String.join("\r\n", want), message(waitDialog()));
    }

    @Test
    public void surveyAreasAreBuiltForTheUsableQuestionsOfTheTenSlots() throws Exception {
        // Slot 2's question is null, slot 5 is empty, slot 6 cannot be parsed, and slot 3 is type
        // 4 with no choices. None of these get an area, while the other six do, including S4 and
        // S9 with no choices.
        putPrize(stub, "6", "1", "survey1", q(1, 3, 0, "a", "b"),
                "survey2", "{\"survey_id\":2,\"survey_type\":2,\"survey_text\":\"S2\",\"question\":null}",
                "survey3", q(3, 4, 0), "survey4", q(4, 1, 1), "survey5", "", "survey6", "{",
                "survey7", q(7, 2, 0, "x", "y"), "survey8", q(8, 4, 0, "p"), "survey9", q(9, 0, 0), "survey10", q(10, 3, 1, "m"));
        SubscriptionActivity form = openForm("6").get();
        ViewGroup base = form.findViewById(R.id.customSurveyImputBase);
        StringBuilder built = new StringBuilder();
        for (int i = 0; i < base.getChildCount(); i++) {
            ViewGroup area = survey(form, i);
            built.append(((TextView) area.findViewById(R.id.partsSurveyTitle)).getText())
                    .append(area.findViewById(R.id.partsSurveyHissu).getVisibility() == View.VISIBLE ? "* " : " ");
        }
        assertEquals("S1 S4* S7 S8 S9 S10* ", built.toString());
        // The confirm screen builds one area for each input area.
        assertEquals(6, ((ViewGroup) form.findViewById(R.id.customSurveyConfirmBase)).getChildCount());
    }

    @Test
    public void inHouseAdPageComesBeforeConfirmUntilItIsSeenEvenAcrossRecreation() throws Exception {
        knownUser(stub);
        profile();
        // Timing 0 means the in-house ad page is shown between Next and the confirm screen.
        putPrize(stub, "7", "1", "use_koukoku", "1", "koukoku_timing", "0");
        ActivityController<SubscriptionActivity> c = openForm("7");
        SubscriptionActivity form = c.get();
        assertTrue(visible(form, R.id.subscription_koukoku));
        choose(survey(form, 0), "はい");
        choose(form.findViewById(R.id.subscriptionPresentSp), "B賞 ステッカー");
        click(form, R.id.subscription_next);
        IntentForResult ad = adStarted(form);
        // The ad URL carries the prize id, the profile's sex, AGE, and the prefecture and city
        // codes.
        assertEquals("https://ap.prize-app.example/api/prize_koukoku.php?id=7&s=1&a=" + AGE + "&p=17&c=17201",
                ad.intent.getStringExtra("url"));

        // BACK on the ad page: back to the input screen
        WebViewActivity page = adPage(ad.intent, form);
        // Leaving the page with BACK returns the user to input, not to confirm.
        back(page);
        deliver(page, form, ad);
        assertTrue(visible(form, R.id.includeSubscriptionContribution));
        assertFalse(visible(form, R.id.includeSubscriptionConfirm));

        // again; the form is recreated behind the ad page, which then leads on to the prize
        click(form, R.id.subscription_next);
        ad = adStarted(form);
        // The form is recreated while the ad page is open. The page's result then goes to the new
        // instance, which must still know to go on to confirm.
        form = c.recreate().get();
        areaLoaded(form);
        page = adPage(ad.intent, form);
        // Following the in-app prize link is handled by the page, which sets RESULT_OK.
        assertTrue(follow(web(page, R.id.webView), "in-app://prize/7"));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        deliver(page, form, ad);
        assertTrue(visible(form, R.id.includeSubscriptionConfirm));
        // The chosen prize and survey answer survive the recreation.
        assertEquals("B賞 ステッカー", text(form, R.id.ssConfirmPresent));
        assertEquals(View.VISIBLE, row(survey(form, R.id.customSurveyConfirmBase, 0), "はい"));

        // seen: after Modify, Next goes straight to the confirm screen
        click(form, R.id.subscription_modify);
        assertTrue(visible(form, R.id.includeSubscriptionContribution));
        click(form, R.id.subscription_next);
        assertTrue(visible(form, R.id.includeSubscriptionConfirm));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void adBeforeEntryHoldsTheFormUntilItFailsAndLeavingAsksFirst() throws Exception {
        // This prize uses the AdMob ad with timing 2. Only create runs, so the ad step comes
        // before the input screen.
        putPrize(stub, "8", "3", "use_koukoku", "1", "is_admob_koukoku", "1", "koukoku_timing", "2");
        ActivityController<SubscriptionActivity> c = Robolectric.buildActivity(SubscriptionActivity.class, formIntent("8")).create();
        SubscriptionActivity form = c.get();
        // The input screen stays hidden until the work posted to the main looper has run.
        assertFalse(visible(form, R.id.includeSubscriptionContribution));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(form, R.id.includeSubscriptionContribution));
        c.start().resume().visible();
        areaLoaded(form);

        // System BACK asks before leaving. The negative button keeps the form open, and the header
        // back button asks the same question, where the positive button leaves.
        back(form);
        AlertDialog d = waitDialog();
        assertEquals(app().getString(R.string.backhome_alert_msg_subscription), message(d));
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        click(form, R.id.btnHeaderBack);
        press(waitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void refusedEntryReturnsToConfirmThenAGachaPrizeHandsOverAfterSending() throws Exception {
        // This prize uses gacha 5 and the AdMob ad with timing 3.
        putPrize(stub, "9", "3", "use_gacha", "1", "gacha_id", "5",
                "use_koukoku", "1", "is_admob_koukoku", "1", "koukoku_timing", "3");
        // a user the server does not know yet
        SpAppPref.getPref(app()).edit().putString("rnb_id", "u1").putString("rnb_key", "k1").commit();
        SubscriptionActivity form = openForm("9").get();
        assertTrue(visible(form, R.id.subscription_koukoku_admob));
        setText(form, R.id.subscriptionNameKanjiEdit, "北陸 花子");
        click(form, R.id.subscription_next);
        click(form, R.id.subscription_fix);
        // After the refusal the sending error appears, the confirm screen is kept, and the end
        // screen stays hidden.
        assertEquals(app().getString(R.string.alert_message_sending_error), message(waitDialog()));
        assertTrue(visible(form, R.id.includeSubscriptionConfirm));
        assertFalse(visible(form, R.id.includeSubscriptionEnd));

        // Once the user is known, a second press sends the entry and hands over to the gacha page
        // for this user, closing the form.
        knownUser(stub);
        click(form, R.id.subscription_fix);
        Intent gacha = nextStarted();
        assertEquals(".main.WebGachaActivity", target(gacha));
        assertTrue(gacha.getStringExtra("url").endsWith("/api/gacha/gacha_play.php?gacha_id=5&uuid=u1"));
        assertTrue(form.isFinishing());
        // The sent name is the edited one. Because save-user was not ticked, FULL_NAME stays
        // empty.
        assertEquals("北陸 花子", entries().get(0).getAsJsonObject().get("name").getAsString());
        // "save my details" was not ticked
        assertEquals("", SpAppPref.getPref(app()).getString("FULL_NAME", ""));
    }
}
