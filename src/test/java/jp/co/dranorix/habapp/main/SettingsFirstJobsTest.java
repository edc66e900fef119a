/*
 * Exercises the first-run settings screen, SettingsFirstActivity: its two-page form, where the
 * prefecture and city lists come from, input checks, what it saves, and the push settings it
 * sends. open builds the screen from a given intent and stores both the activity and the first
 * intent it started, which is the notification permission request. The spinner, text and selection
 * helpers all work through sfa, so open must run before any of them. slowNetwork and listsArrive
 * hold back list responses and then release them, which lets the tests press OK or leave before
 * the lists exist. Results are checked in the stored preferences, in the next started intent, and
 * in tokens.json on the stub server.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.dranorix.habapp.StubServerRule;
import jp.co.dranorix.habapp.adapter.KeyValuePair;

/** First-run settings (SettingsFirstActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFirstJobsTest {

    /**
     * As a JUnit rule, a fresh stub server is set up before each test method and torn down after
     * it.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Set by open and read by every helper; it stays null until a test calls open.
     */
    private SettingsFirstActivity sfa;
    private Intent permissionRequest;

    private void open(Intent intent) {
        sfa = Robolectric.buildActivity(SettingsFirstActivity.class, intent).setup().get();
        // The permission request is the first intent started during setup; taking it off the queue
        // here leaves later reads of started activities with only screen launches.
        permissionRequest = shadowOf(app()).getNextStartedActivity();
    }

    private String selected(int spinner) {
        // The value half of each KeyValuePair in these spinners is the display name, which is why
        // the asserts compare names such as 石川県.
        return ((KeyValuePair) ((Spinner) sfa.findViewById(spinner)).getSelectedItem()).getValue();
    }

    private void select(int spinner, int position) {
        ((Spinner) sfa.findViewById(spinner)).setSelection(position);
        // waitFor with an always-true condition is used only so that pending main-thread work,
        // such as the selection callback that refills a dependent spinner, runs before the next
        // step.
        waitFor(() -> true);
    }

    private void type(int id, String s) {
        ((EditText) sfa.findViewById(id)).setText(s);
    }

    @Test
    public void firstRunFormSavesEverythingAndStartsHome() throws Exception {
        Intent intent = start(launcher());
        // the lists come from the model now: a broken server list must not matter
        write(stub, "pref_list.json", "broken");
        open(intent);

        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        assertEquals(47, ((Spinner) sfa.findViewById(R.id.settingFirstAddrPrefSp)).getCount());
        // Both the address pair and the weather pair default to Ishikawa: 石川県 with 金沢市, and 石川県
        // with 金沢.
        assertEquals("石川県 金沢市 石川県 金沢", selected(R.id.settingFirstAddrPrefSp) + " " + selected(R.id.settingFirstAddrCitySp)
                + " " + selected(R.id.settingFirstPref) + " " + selected(R.id.settingFirstCity));
        // No error dialog appears even though pref_list.json is broken, which shows the screen
        // never fetched that list.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // page 1: weather area and the morning push
        select(R.id.settingFirstPref, 1);
        // Picking the second weather prefecture refills the weather city spinner, and its first
        // entry becomes 富山.
        assertEquals("富山", selected(R.id.settingFirstCity));
        select(R.id.settingFirstCity, 1);
        ((CheckBox) sfa.findViewById(R.id.setting_teiji_mon_cb)).setChecked(false);
        select(R.id.setting_teiji_time_sp, 1);
        // Next switches pages only by visibility: page 1 is hidden and page 2 shown, all in the
        // same activity.
        sfa.findViewById(R.id.settingFirstPushNext).performClick();
        assertEquals(View.GONE, sfa.findViewById(R.id.settingFirstLayou1).getVisibility());
        assertEquals(View.VISIBLE, sfa.findViewById(R.id.settingFirstLayou2).getVisibility());

        // page 2: the profile
        type(R.id.settingFirstNameEdit, "山田太郎");
        type(R.id.settingFirstContributionNameEdit, "たろう");
        type(R.id.settingFirstZipcodeEdit, "9200000");
        select(R.id.settingFirstAddrCitySp, 2);
        type(R.id.settingFirstAddrTownEdit, "本町1");
        type(R.id.settingFirstTelEdit, "0761234567");
        select(R.id.settingFirstSexSp, 2);
        select(R.id.firstSettingConstellation, 3);
        sfa.findViewById(R.id.settingFirstBirthDateEdit).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month passed to updateDate counts from zero, so 2 means March; the field shows
        // 1990年3月5日 and the date is saved as 19900305.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("1990年3月5日", ((EditText) sfa.findViewById(R.id.settingFirstBirthDateEdit)).getText().toString());

        type(R.id.settingFirstMailEdit, "taro@@example");
        sfa.findViewById(R.id.settingFirstPushOK).performClick();
        assertEquals(sfa.getString(R.string.mail_error), message(waitDialog()));
        // A malformed address only shows the mail error; nothing is started and FIRST_SETTING
        // keeps its default of true.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(prefs().getBoolean("FIRST_SETTING", true));

        type(R.id.settingFirstMailEdit, "taro@example.com");
        sfa.findViewById(R.id.settingFirstPushOK).performClick();
        // The second OK starts MainActivity with force_slide=1 and finishes the form.
        assertEquals(".main.MainActivity force_slide=1", describe(nextStarted()));
        assertTrue(sfa.isFinishing());

        assertFalse(prefs().getBoolean("FIRST_SETTING", true));
        assertFalse(prefs().getBoolean("TEIJI_MON", true));
        assertEquals(1, prefs().getInt("TEIJI_TIME", 0));
        // Worked through: weather prefecture position 1 gives WEATHER_PREF 16, and weather city
        // position 1 gives both WEATHER and WARNING 1620200. Address city position 2 gives 17202
        // 七尾市, sex position 2 gives 2, and constellation position 3 gives 03.
        assertEquals("16 1620200 1620200 山田太郎 たろう taro@example.com 0761234567 9200000 17 石川県 17202 七尾市 本町1 2 03 19900305",
                Stream.of("WEATHER_PREF", "WEATHER", "WARNING", "FULL_NAME", "CONTRIBUTION_NAME", "MAIL_ADDRESS", "TEL_NUMBER",
                        "ZIP_CODE", "PREF_CODE", "PREF_NAME", "CITY_CODE", "CITY_NAME", "TOWN", "SEX", "CONSTELLATION_CODE",
                        "BIRTHDATE").map(JobSupport::pref).collect(Collectors.joining(" ")));

        // the push settings went to the server with the stored token
        JsonObject[] token = new JsonObject[1];
        // The upload happens after the screen has moved on, so this polls tokens.json until the
        // entry for the stored rnb_id has the new weather city code.
        waitFor(() -> {
            try {
                token[0] = stored(stub, "tokens.json").getAsJsonObject(pref("rnb_id"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return "1620200".equals(token[0].get("citycode").getAsString());
        });
        // Unticking Monday and choosing time position 1 arrive on the server as asaichi_mon false
        // and asaichi_time 1.
        assertFalse(token[0].get("asaichi_mon").getAsBoolean());
        assertEquals(1, token[0].get("asaichi_time").getAsInt());
    }

    @Test
    public void listsComeFromTheServerAndOtherPrefecturesTakeAFreeTextCity() {
        // force_slide=2 is passed on unchanged to the MainActivity the form starts.
        open(new Intent(app(), SettingsFirstActivity.class).putExtra("force_slide", "2"));
        // Both city spinners get their adapters only after the server lists load, so this waits
        // for both before reading them.
        waitFor(() -> ((Spinner) sfa.findViewById(R.id.settingFirstCity)).getAdapter() != null
                && ((Spinner) sfa.findViewById(R.id.settingFirstAddrCitySp)).getAdapter() != null);
        assertEquals("石川県 金沢市 金沢", selected(R.id.settingFirstAddrPrefSp) + " " + selected(R.id.settingFirstAddrCitySp)
                + " " + selected(R.id.settingFirstCity));

        select(R.id.settingFirstAddrPrefSp, 15);
        // Item 1 is the first real city in the list, here 富山市 for prefecture position 15.
        assertEquals("富山市", ((KeyValuePair) ((Spinner) sfa.findViewById(R.id.settingFirstAddrCitySp)).getItemAtPosition(1)).getValue());
        select(R.id.settingFirstAddrPrefSp, 0);
        // Prefecture position 0 has no city list, so the spinner is hidden and a free-text city
        // field is shown instead.
        assertEquals(View.GONE, sfa.findViewById(R.id.settingFirstAddrCitySpParent).getVisibility());
        assertEquals(View.VISIBLE, sfa.findViewById(R.id.settingFirstAddrCity).getVisibility());
        type(R.id.settingFirstAddrCity, "札幌市");
        sfa.findViewById(R.id.settingFirstPushOK).performClick();

        assertEquals(".main.MainActivity force_slide=2", describe(nextStarted()));
        // Worked through: position 0 saves PREF_CODE 01, an empty CITY_CODE and the typed name as
        // CITY_NAME.
        assertEquals("01  札幌市", pref("PREF_CODE") + " " + pref("CITY_CODE") + " " + pref("CITY_NAME"));
    }

    @Test
    public void okBeforeTheListsArriveIsIgnored() throws Exception {
        slowNetwork();
        open(new Intent(app(), SettingsFirstActivity.class));
        // While the lists are held back, OK does nothing: no screen starts and FIRST_SETTING is
        // untouched.
        sfa.findViewById(R.id.settingFirstPushOK).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(prefs().getBoolean("FIRST_SETTING", true));

        listsArrive();
        waitFor(() -> ((Spinner) sfa.findViewById(R.id.settingFirstCity)).getAdapter() != null
                && ((Spinner) sfa.findViewById(R.id.settingFirstAddrCitySp)).getAdapter() != null);
        // The same press works once both city spinners have adapters.
        sfa.findViewById(R.id.settingFirstPushOK).performClick();
        assertEquals(".main.MainActivity", target(nextStarted()));
    }

    @Test
    public void aListArrivingAfterLeavingShowsNothing() throws Exception {
        write(stub, "pref_list.json", "broken");
        slowNetwork();
        open(new Intent(app(), SettingsFirstActivity.class));
        // BACK before the held list arrives, confirmed with OK, finishes the screen.
        sfa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sfa.isFinishing());

        listsArrive();
        // The latest dialog is still the leave prompt, so the broken list arriving late raised no
        // error dialog on the finished screen.
        assertSame(leave, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aListTheServerFailsShowsTheErrorDialogWhoseOkCloses() throws Exception {
        // An empty object in place of the city list is treated as a failure, just like a network
        // error.
        write(stub, "city_list.json", "{}");
        open(new Intent(app(), SettingsFirstActivity.class));

        AlertDialog d = waitDialog();
        assertEquals(sfa.getString(R.string.alert_message_network_error), message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(sfa::isFinishing);
    }

    @Test
    public void backAsksBeforeLeavingWithoutSaving() {
        open(new Intent(app(), SettingsFirstActivity.class));

        sfa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog d = waitDialog();
        assertEquals(sfa.getString(R.string.alert_title_warning) + " " + sfa.getString(R.string.backhome_alert_msg_settings),
                shadowOf(d).getTitle() + " " + message(d));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !d.isShowing());
        assertFalse(sfa.isFinishing());

        sfa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(sfa::isFinishing);
        // Leaving without saving keeps FIRST_SETTING true and starts nothing, so the form shows
        // again on the next launch.
        assertTrue(prefs().getBoolean("FIRST_SETTING", true));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
