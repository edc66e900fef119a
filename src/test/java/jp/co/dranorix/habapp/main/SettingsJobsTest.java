/*
 * Drives the settings menu, the profile screen (SettingsPrivateActivity) and the push settings
 * screen (SettingsPushActivity) against the stub server. Each test writes JSON files into the
 * stub's data directory before a screen opens to choose which lists it gets, and reads tokens.json
 * afterwards to see what the server received. Preferences from SpAppPref.getPref are seeded before
 * a screen is built and checked after OK. slowNetwork and listsArrive hold back list responses, so
 * some tests press OK or BACK before the lists exist. The @Before and @After methods switch real
 * spinner selection on and off around every test.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.dranorix.habapp.StubServerRule;
import jp.co.dranorix.habapp.adapter.KeyValuePair;

/** Settings jobs: the menu, the profile and the push settings, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * As a JUnit rule, a fresh stub server with its own data directory is set up before each test
     * method.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    /**
     * JUnit makes a new instance for each test method, so these fields are resolved again every
     * time.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SpAppPref.getPref(app);

    // A spinner reports its selection after layout, as on a device (SettingsPushActivity skips the first report).
    @Before
    public void realSpinnerSelection() {
        // The property has to be set before any activity is built in the test, since spinners are
        // created during setup.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void fakeSpinnerSelection() {
        // Clearing it stops the real-selection mode from carrying over into test classes that run
        // later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void homeSettingsButtonOpensEachSettingFromMenu() throws Exception {
        register(stub);
        // Marking first-run settings as done lets MainActivity build normally so its settings
        // button can be clicked.
        prefs.edit().putBoolean("FIRST_SETTING", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainSettings).performClick();
        // The menu is built from the very intent MainActivity started, so any extras it carries
        // are used.
        SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("1.0.42", text(menu, R.id.version_no));
        assertEquals(SettingsPushActivity.class.getName(), click(menu, R.id.pushBtn).getComponent().getClassName());
        assertEquals(SettingsPrivateActivity.class.getName(), click(menu, R.id.privateBtn).getComponent().getClassName());
        Intent steps = click(menu, R.id.hosuukeiBtn);
        assertEquals(WebHosuuActivity.class.getName(), steps.getComponent().getClassName());
        // After register(stub) the step page URL carries uuid=u1.
        assertTrue(steps.getStringExtra("url").endsWith("/api/pedometer/pedometer_steps.php?uuid=u1"));
        Intent history = click(menu, R.id.historyBtn);
        assertEquals(NotificationHistoryActivity.class.getName(), history.getComponent().getClassName());
        // The history screen is opened on its push tab.
        assertEquals("push", history.getStringExtra("tab"));
        Intent terms = click(menu, R.id.policyBtn);
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getStringExtra("url").endsWith("/api/terms_of_service.php"));

        menu.findViewById(R.id.btnHeaderBack).performClick();
        // The header back button finishes the menu itself rather than starting another screen.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void profileLoadsListsRestoresAndSavesEveryField() throws Exception {
        // Only entries whose code begins with the selected prefecture code are listed. For
        // PREF_CODE 17 that is 金沢市 and 七尾市; the Toyama cities and the entry with an empty code are
        // left out.
        Files.writeString(stub.getDataDir().resolve("city_list.json"), "[{\"citycode\":\"17201\",\"cityname\":\"金沢市\"},"
                + "{\"citycode\":\"17202\",\"cityname\":\"七尾市\"},{\"citycode\":\"16201\",\"cityname\":\"富山市\"},"
                + "{\"citycode\":\"16202\",\"cityname\":\"高岡市\"},{\"citycode\":\"\",\"cityname\":\"空\"}]");
        prefs.edit().putString("FULL_NAME", "北陸 太郎").putString("CONTRIBUTION_NAME", "たろう").putString("ZIP_CODE", "9200000")
                .putString("PREF_CODE", "17").putString("CITY_CODE", "17202").putString("TOWN", "本町1-1").putString("ROOM", "101")
                .putString("MAIL_ADDRESS", "taro@example.jp").putString("TEL_NUMBER", "0761000000").putString("SEX", "2")
                .putString("CONSTELLATION_CODE", "03").putString("BIRTHDATE", "19850307").commit();
        SettingsPrivateActivity act = Robolectric.buildActivity(SettingsPrivateActivity.class).setup().get();
        // The prefecture spinner gets its adapter only after the lists load, so the restore
        // asserts have to wait for it.
        waitFor(() -> spinner(act, R.id.settingAddrPrefSp).getAdapter() != null);

        assertEquals("北陸 太郎", text(act, R.id.settingNameEdit));
        assertEquals("taro@example.jp", text(act, R.id.settingMailEdit));
        assertEquals("石川県", selected(act, R.id.settingAddrPrefSp));
        assertEquals("七尾市", selected(act, R.id.settingAddrCitySp));
        // Worked through: a leading placeholder plus the two Ishikawa cities gives a count of 3.
        assertEquals(3, spinner(act, R.id.settingAddrCitySp).getCount()); // 市町村, 金沢市, 七尾市
        assertEquals("女性", selected(act, R.id.settingSexSp));
        assertEquals("双子座", selected(act, R.id.settingConstellation));
        assertEquals("1985年3月7日", text(act, R.id.birthDateEdit));

        select(act, R.id.settingAddrPrefSp, 15); // 富山県
        // After switching to 富山県 the list becomes placeholder, 富山市, 高岡市, so position 2 saves 16202
        // 高岡市.
        select(act, R.id.settingAddrCitySp, 2);
        select(act, R.id.settingSexSp, 1);
        // Constellation position 12 is saved as the two-digit code 12.
        select(act, R.id.settingConstellation, 12);
        setText(act, R.id.settingNameEdit, "北陸 花子");
        setText(act, R.id.settingMailEdit, "hanako@example.co.jp");
        act.findViewById(R.id.birthDateEdit).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from zero, so 11 is December; the field shows 2001年12月24日 and
        // the date is saved as 20011224.
        picker.updateDate(2001, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2001年12月24日", text(act, R.id.birthDateEdit));
        act.findViewById(R.id.settingPrivateOK).performClick();

        assertEquals("設定情報を保存しました。", dialogMessage());
        // Saving the profile shows a confirmation and keeps the screen open.
        assertFalse(act.isFinishing());
        // CONTRIBUTION_NAME, ZIP_CODE, TOWN, ROOM and TEL_NUMBER were not edited, so they come
        // back exactly as seeded.
        assertPrefs("PREF_CODE", "16", "PREF_NAME", "富山県", "CITY_CODE", "16202", "CITY_NAME", "高岡市",
                "FULL_NAME", "北陸 花子", "CONTRIBUTION_NAME", "たろう", "ZIP_CODE", "9200000", "TOWN", "本町1-1",
                "ROOM", "101", "MAIL_ADDRESS", "hanako@example.co.jp", "TEL_NUMBER", "0761000000", "SEX", "1",
                "CONSTELLATION_CODE", "12", "BIRTHDATE", "20011224");
        // Saving the profile also clears FIRST_SETTING.
        assertFalse(prefs.getBoolean("FIRST_SETTING", true));
    }

    @Test
    public void profileRejectsBadMailAndTakesFreeTextCityOutsideHokuriku() {
        // lists already held by the model: nothing is fetched
        ArrayList<String[]> prefList = new ArrayList<>();
        // %02d makes codes 01 to 47, so item i has code i and the name 県i.
        for (int i = 1; i <= 47; i++) {
            prefList.add(new String[]{String.format("%02d", i), "県" + i});
        }
        ArrayList<String[]> cities = new ArrayList<>();
        cities.add(new String[]{"17999", "模型市"});
        AppModel model = ((CustomApplication) app).getModel();
        model.setPrefList(prefList);
        // Cities are stored under prefecture code 17, the one the screen selects when no PREF_CODE
        // is saved, as the next asserts show.
        model.setCityList("17", cities);
        SettingsPrivateActivity act = Robolectric.buildActivity(SettingsPrivateActivity.class).setup().get();
        idle();
        assertEquals("県17", selected(act, R.id.settingAddrPrefSp));
        assertEquals("模型市", spinner(act, R.id.settingAddrCitySp).getItemAtPosition(1).toString());

        setText(act, R.id.settingMailEdit, "hanako@example");
        act.findViewById(R.id.settingPrivateOK).performClick();
        assertEquals(app.getString(R.string.mail_error), dialogMessage());
        // A rejected address writes nothing, so the key is still absent.
        assertFalse(prefs.contains("MAIL_ADDRESS"));

        // Position 12 holds code 13, which has no city list, so the free-text city field takes
        // over.
        select(act, R.id.settingAddrPrefSp, 12);
        assertEquals(View.GONE, act.findViewById(R.id.settingAddrCitySpParent).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.settingAddrCityText).getVisibility());
        setText(act, R.id.settingAddrCityText, "千代田区");
        setText(act, R.id.settingMailEdit, "");
        act.findViewById(R.id.settingPrivateOK).performClick();
        // An empty mail address passes the check and is saved as an empty string, and the
        // free-text city leaves CITY_CODE empty.
        assertPrefs("PREF_CODE", "13", "CITY_CODE", "", "CITY_NAME", "千代田区", "MAIL_ADDRESS", "");
    }

    @Test
    public void listFailureShowsErrorAndClosesProfileAndPushSettings() throws Exception {
        // Both list files are broken, so each of the two screens fails on whichever list it loads.
        Files.writeString(stub.getDataDir().resolve("pref_list.json"), "not json");
        Files.writeString(stub.getDataDir().resolve("weather_city_list.json"), "{broken");
        for (Class<? extends Activity> screen : List.of(SettingsPrivateActivity.class, SettingsPushActivity.class)) {
            Activity act = Robolectric.buildActivity(screen).setup().get();
            // The error appears only after the failed load, so this waits for the dialog.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(app.getString(R.string.alert_message_network_error), dialogMessage());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(act.isFinishing());
            // Clearing the recorded dialogs keeps the next screen's wait from seeing this one's
            // dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void okBeforeTheListsArriveIsIgnored() throws Exception {
        register(stub);
        prefs.edit().putString("PUSH_TOKEN", "tok-1").commit();
        slowNetwork();
        SettingsPushActivity push = Robolectric.buildActivity(SettingsPushActivity.class).setup().get();
        // Both OK presses come while the lists are still held back.
        push.findViewById(R.id.settingPushOK).performClick();
        SettingsPrivateActivity profile = Robolectric.buildActivity(SettingsPrivateActivity.class).setup().get();
        profile.findViewById(R.id.settingPrivateOK).performClick();
        listsArrive();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(push.isFinishing());
        // Neither press saved anything: no PUSH_STATUS, no FIRST_SETTING, and no dialog once the
        // lists arrive.
        assertFalse(prefs.contains("PUSH_STATUS") || prefs.contains("FIRST_SETTING"));
    }

    @Test
    public void listArrivingAfterBackShowsNothing() throws Exception {
        Files.writeString(stub.getDataDir().resolve("pref_list.json"), "not json");
        Files.writeString(stub.getDataDir().resolve("weather_city_list.json"), "{broken");
        for (Class<? extends Activity> screen : List.of(SettingsPrivateActivity.class, SettingsPushActivity.class)) {
            // slowNetwork is called on every pass, so each screen's own requests are held until
            // after BACK.
            slowNetwork();
            Activity act = Robolectric.buildActivity(screen).setup().get();
            back(act);
            assertTrue(act.isFinishing());
            listsArrive();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void pushSettingsRestoreSaveAndSendWithToken() throws Exception {
        register(stub);
        // Besides Ishikawa's two points, the list has points for other prefectures and one with an
        // empty code, so the filtered count below shows that only 17xxxxx codes go with 石川県.
        Files.writeString(stub.getDataDir().resolve("weather_city_list.json"), "[{\"citycode\":\"1620100\",\"cityname\":\"富山\"},"
                + "{\"citycode\":\"1620200\",\"cityname\":\"高岡\"},{\"citycode\":\"1720100\",\"cityname\":\"金沢\"},"
                + "{\"citycode\":\"1720300\",\"cityname\":\"小松\"},{\"citycode\":\"1820100\",\"cityname\":\"福井\"},"
                + "{\"citycode\":\"\",\"cityname\":\"空\"},{\"citycode\":\"2710000\",\"cityname\":\"大阪\"}]");
        // GetWeatherDate is seeded only so the test can check that saving removes it.
        prefs.edit().putString("PUSH_TOKEN", "tok-1").putString("PUSH_STATUS", "0").putString("WEATHER_PREF", "16")
                .putString("WARNING", "1620200").putBoolean("TEIJI_MON", false).putInt("TEIJI_TIME", 2)
                .putBoolean("PUSH_NEWS", false).putString("GetWeatherDate", "20240101").commit();
        SettingsPushActivity act = Robolectric.buildActivity(SettingsPushActivity.class).setup().get();
        waitFor(() -> spinner(act, R.id.settingPref).getAdapter() != null);

        Switch status = act.findViewById(R.id.settingPushStatus);
        assertFalse(status.isChecked());
        assertEquals("富山県", selected(act, R.id.settingPref));
        assertEquals("高岡", selected(act, R.id.settingCity));
        assertFalse(box(act, R.id.setting_teiji_mon_cb).isChecked());
        assertTrue(box(act, R.id.setting_teiji_sun_cb).isChecked());
        // The seeded TEIJI_TIME of 2 selects the 8:00 entry.
        assertEquals("8:00", selected(act, R.id.setting_teiji_time_sp));
        assertFalse(box(act, R.id.setting_push_news_cb).isChecked());

        status.setChecked(true);
        select(act, R.id.settingPref, 0); // 石川県
        // Unlike the profile city list, the weather list has no placeholder: 石川県 gives just 金沢 and
        // 小松, so position 1 is 小松, 1720300.
        assertEquals(2, spinner(act, R.id.settingCity).getCount());
        select(act, R.id.settingCity, 1);
        box(act, R.id.setting_teiji_sat_cb).setChecked(false);
        box(act, R.id.setting_push_program_cb).setChecked(false);
        box(act, R.id.setting_push_news_cb).setChecked(true);
        select(act, R.id.setting_teiji_time_sp, 1);
        act.findViewById(R.id.settingPushOK).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("設定情報を保存しました。", dialogMessage());
        assertFalse(act.isFinishing());
        // The chosen point is saved under both WARNING and WEATHER.
        assertPrefs("PUSH_STATUS", "1", "WEATHER_PREF", "17", "WARNING", "1720300", "WEATHER", "1720300");
        assertFalse(prefs.contains("GetWeatherDate"));
        assertEquals(1, prefs.getInt("TEIJI_TIME", -1));
        // tokens.json holds one entry per user id, and register(stub) made that id u1.
        JSONObject sent = new JSONObject(Files.readString(stub.getDataDir().resolve("tokens.json"))).getJSONObject("u1");
        assertEquals("tok-1", sent.getString("token"));
        assertEquals("1", sent.getString("status"));
        assertEquals("1720300", sent.getString("citycode"));
        assertEquals(1, sent.getInt("asaichi_time"));
        // The boxes not touched in this test keep their default checked state and go to the server
        // as true.
        for (String on : List.of("asaichi_push", "asaichi_sun", "asaichi_tue", "news_push", "torishimari_push", "notice_push")) {
            assertTrue(on, sent.getBoolean(on));
        }
        for (String off : List.of("asaichi_mon", "asaichi_sat", "program_push")) {
            assertFalse(off, sent.getBoolean(off));
        }
    }

    @Test
    public void pushSettingsWithoutTokenSaveLocallyAndClose() throws Exception {
        register(stub);
        // No PUSH_TOKEN is seeded here, which is what makes the save stay local.
        SettingsPushActivity act = Robolectric.buildActivity(SettingsPushActivity.class).setup().get();
        waitFor(() -> spinner(act, R.id.settingCity).getAdapter() != null);
        box(act, R.id.setting_push_notice_cb).setChecked(false);
        act.findViewById(R.id.settingPushOK).performClick();

        // Without a token the screen finishes right after saving, and no tokens.json is ever
        // written.
        assertTrue(act.isFinishing());
        assertFalse(prefs.getBoolean("PUSH_NOTICE", true));
        assertEquals("1720100", prefs.getString("WARNING", null)); // 金沢, the default point
        assertFalse(Files.exists(stub.getDataDir().resolve("tokens.json")));
    }

    // ---- helpers

    private static Intent click(Activity act, int id) {
        act.findViewById(id).performClick();
        // The intent is read from this activity's shadow, so only launches made by this screen are
        // seen.
        return shadowOf(act).getNextStartedActivity();
    }

    private static CheckBox box(Activity act, int id) {
        return act.findViewById(id);
    }

    private static String selected(Activity act, int spinnerId) {
        return ((KeyValuePair) spinner(act, spinnerId).getSelectedItem()).getValue();
    }

    /**
     * Arguments come in key, value pairs; an odd count would index past the end. The key is used
     * as the failure message.
     */
    private void assertPrefs(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            // A missing key reads as null, so expecting an empty string also checks that the key
            // was written.
            assertEquals(keyValues[i], keyValues[i + 1], prefs.getString(keyValues[i], null));
        }
    }
}
