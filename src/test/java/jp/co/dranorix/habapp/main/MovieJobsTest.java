/*
 * Robolectric tests drive MovieActivity through a video or photo contribution: pick a programme
 * and city, record, take or pick the media, go to the confirmation view, send, then check the
 * fields and uploaded bytes the stub recorded. Every test reaches the screen through openMovie,
 * which returns only once both the programme and city spinners have adapters, so each step runs
 * after the lists have loaded. The camera, pickShootingDate and send helpers stand in for the
 * camera app, the date dialog and the send tap. Other tests cover the validation dialogs, state
 * kept across recreation, the location-update lifecycle, a permission answer that arrives after
 * rotation, and programme links from home and the notice history.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import javax.imageio.ImageIO;

import jp.co.dranorix.habapp.StubServerRule;

/** Video and photo contributions (MovieActivity), and opening it with a programme id. */
@RunWith(RobolectricTestRunner.class)
public class MovieJobsTest {

    /**
     * Files in its data directory back what the screen loads and hold what it sends: one test
     * overwrites the programme list there, and others check that contributions.json is absent
     * after a failed send.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Shared by the tests for preferences, permissions and system-service shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendsRecordedVideoWithPlaceAndDatesFromHomeMenu() throws Exception {
        // A registered user makes the send succeed and gives the record its rnb_id "u1". Compare
        // the validation test below, whose unregistered send ends in the sending-error dialog.
        register(stub);
        // These profile values are expected to come back as name, mailaddress and tel in the
        // recorded contribution.
        SpAppPref.getPref(app).edit().putString("FULL_NAME", "山田太郎").putString("MAIL_ADDRESS", "taro@example.com")
                .putString("TEL_NUMBER", "076-123-4567").commit();
        // Files that tests put into this provider, or that the camera helper writes, are looked up
        // through media.files by their uri.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        // Both permissions are granted up front, so taking the video raises no permission request
        // and the location listener can start right away.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        MovieActivity a = openMovie(fromHomeMenu(R.id.leftBtn1));
        select(a, R.id.movieProgramSp, 1); // みんなの投稿動画: mail, tel and name required
        assertEquals(View.VISIBLE, visibility(a, R.id.movieTelHissu));
        assertEquals(View.GONE, visibility(a, R.id.movieNicknameHissu));
        // recorded; the clip's container says when (UTC); the location stand-in gives where
        byte[] clip = "a recorded clip".getBytes();
        // The retriever's date for this cache file becomes exif1_date. The same instant is
        // formatted in the JVM's default zone at the expected value further down, so the assertion
        // does not depend on the zone the tests run in.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(new File(app.getCacheDir(), "mp4"))),
                MediaMetadataRetriever.METADATA_KEY_DATE, "20240307T000500.000Z");
        camera(a, R.id.btnMovieTake, MediaStore.ACTION_VIDEO_CAPTURE, media, clip);
        assertEquals(View.VISIBLE, visibility(a, R.id.movieThumbLayout));
        // The simulated fix reaches the listener registered after the capture. Its latitude,
        // longitude and altitude come back as exif1_latitude, exif1_longitude and exif1_altitude.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.56);
        fix.setLongitude(136.65);
        fix.setAltitude(12.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        // The one picked moment shows in three formats: "3月7日 (木) 09:05" in the field,
        // "2024年03月07日 09時05分" on confirmation, and "2024-03-07 9:5:00" with unpadded hour and
        // minute in the record.
        pickShootingDate(a);
        assertEquals("3月7日 (木) 09:05", text(a, R.id.takeDateEdit));
        select(a, R.id.takeCitySp, 1);
        setText(a, R.id.commentEdit, "夕焼けです");
        check(a, R.id.movieCheck);
        click(a, R.id.contribution_next);
        assertEquals("みんなの投稿動画", text(a, R.id.confirmMovieProgram));
        assertEquals("2024年03月07日 09時05分", text(a, R.id.confirmTakeDate));
        // Modify returns to the form with every value kept, so a second next reaches confirmation
        // again without re-entering anything.
        click(a, R.id.contribution_modify);
        assertEquals(View.VISIBLE, visibility(a, R.id.includeMovieContribution));
        click(a, R.id.contribution_next);
        send(a);

        // Uses the pattern yyyy-MM-dd HH:mm:ss in the default zone. In UTC it gives "2024-03-07
        // 00:05:00"; at UTC+9 it gives "2024-03-07 09:05:00".
        String recorded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date.from(Instant.parse("2024-03-07T00:05:00Z")));
        // City position 1 maps to citycode "17201" (position 2 gives "17202" in the next test).
        // exif1_model is the device's Build.MODEL because the video has no EXIF of its own.
        assertFields(record(stub, "contributions.json", 0), "pg_id", "201", "name", "山田太郎", "mailaddress", "taro@example.com",
                "tel", "076-123-4567", "prefcode", "17", "citycode", "17201", "comment", "夕焼けです",
                "shootdate", "2024-03-07 9:5:00", "exif1_date", recorded, "exif1_latitude", "36.56",
                "exif1_longitude", "136.65", "exif1_altitude", "12.0", "exif1_model", Build.MODEL, "rnb_id", "u1");
        // Uploads are named by a running index and the media's extension, and typed "movie" here
        // and "picture" for photos.
        assertEquals("{\"1.mp4\":\"movie\"}", record(stub, "contributions.json", 0).get("files").toString());
        assertArrayEquals(clip, received(stub, "contribution/1.mp4"));
        click(a, R.id.movieEndBtn);
        assertTrue(a.isFinishing());
    }

    @Test
    public void sendsPickedPhotoWithItsExifFromHomeMenu() throws Exception {
        register(stub);
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        MovieActivity a = openMovie(fromHomeMenu(R.id.leftBtn2));
        // The second home button opens the photo variant of the same screen.
        assertEquals("投稿写真", text(a, R.id.typeText));

        // No location permission is granted in this test, so every exif1_ value has to come from
        // the picked file itself.
        byte[] photo = jpegWithExif();
        pick(a, R.id.btnPhotoSelect, media.put("sunset.jpg", "image/jpeg", photo));
        select(a, R.id.movieProgramSp, 2); // ラジオ写真館: nickname required
        select(a, R.id.takeCitySp, 2);
        setText(a, R.id.nicknameEdit, "たろう");
        check(a, R.id.movieCheck);
        // With this box ticked the nickname is kept in the CONTRIBUTION_NAME preference, as the
        // last assertion checks.
        check(a, R.id.movieSaveUserCheck);
        click(a, R.id.contribution_next);
        send(a);

        // The EXIF rationals convert as 36°30' = 36.5, 136°45' = 136.75 and 123/10 = 12.3. The
        // EXIF time keeps its zero padding ("09:05:00"), unlike shootdate.
        assertFields(record(stub, "contributions.json", 0), "pg_id", "202", "nickname", "たろう", "citycode", "17202",
                "exif1_date", "2024-03-07 09:05:00", "exif1_latitude", "36.5", "exif1_longitude", "136.75",
                "exif1_altitude", "12.3", "exif1_model", "TestCam");
        assertEquals("{\"1.jpg\":\"picture\"}", record(stub, "contributions.json", 0).get("files").toString());
        assertArrayEquals(photo, received(stub, "contribution/1.jpg"));
        assertEquals("たろう", SpAppPref.getPref(app).getString("CONTRIBUTION_NAME", ""));
    }

    @Test
    public void photoThatNoLongerOpensWhenSentShowsTheSendError() throws Exception {
        register(stub);
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        // Opened straight by intent with photo_flag, not from the home menu.
        MovieActivity a = openMovie(new Intent().putExtra("photo_flag", true));
        Uri photo = media.put("sunset.png", "image/png", png(0xff0000));
        pick(a, R.id.btnPhotoSelect, photo);
        select(a, R.id.movieProgramSp, 3);
        select(a, R.id.takeCitySp, 1);
        check(a, R.id.movieCheck);
        click(a, R.id.contribution_next);
        // deleted meanwhile: the provider no longer opens it
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> null);
        click(a, R.id.contribution_fix);
        // The failed send leaves the confirmation view showing and records nothing.
        assertEquals(a.getString(R.string.alert_message_sending_error), dialogMessage());
        assertEquals(View.VISIBLE, visibility(a, R.id.includeMovieConfirm));
        assertFalse(Files.exists(stub.getDataDir().resolve("contributions.json")));
    }

    @Test
    public void nextListsEveryMissingOrWrongFieldRefusedSendComesBackAndBackAsksFirst() throws Exception {
        // Marks every listed field (media, mail, tel, name, nickname, age, sex) as required in the
        // programme list, so the second check below reports every field.
        seedAllRequired(stub, "contribution_program_list.json", "mv", "mail", "tel", "name", "nickname", "age", "sex");
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        MovieActivity a = openMovie(new Intent());
        // nothing picked, no programme, the city placeholder, not agreed
        click(a, R.id.contribution_next);
        // The errors are joined in a fixed order: media, programme, city, agreement.
        assertEquals(errors(a, R.string.contribution_media_error, R.string.contribution_program_error,
                R.string.unselected_city_error, R.string.contribution_unselected_checkbox_error), dialogMessage());

        select(a, R.id.movieProgramSp, 1); // everything required
        // For Tokyo the city is typed into takeCity instead of chosen, so an empty field gives
        // not_input_city_error rather than unselected_city_error.
        select(a, R.id.takePrefSp, 12); // 東京都: the city is typed
        click(a, R.id.contribution_next);
        assertEquals(errors(a, R.string.contribution_media_error, R.string.not_input_city_error, R.string.name_error,
                R.string.nickname_error, R.string.not_input_mail_error, R.string.not_input_tel_error,
                R.string.unselected_age_error, R.string.unselected_sex_error, R.string.contribution_unselected_checkbox_error),
                dialogMessage());

        pick(a, R.id.btnMovieSelect, media.putVideo("clip.mp4", "a picked clip".getBytes()));
        assertEquals(View.VISIBLE, visibility(a, R.id.movieThumbLayout));
        setText(a, R.id.nameEdit, "山田太郎");
        setText(a, R.id.nicknameEdit, "たろう");
        setText(a, R.id.takeCity, "新宿区");
        // Values that are present but malformed: the mail has no domain and the phone number has a
        // letter. Only their two format errors remain.
        setText(a, R.id.mailEdit, "taro@");
        setText(a, R.id.telEdit, "090-12a4");
        select(a, R.id.ageSp, 31);
        select(a, R.id.sexSp, 2);
        check(a, R.id.movieCheck);
        click(a, R.id.contribution_next);
        assertEquals(errors(a, R.string.mail_error, R.string.contribution_phone_error), dialogMessage());

        // all right now, but the stand-in knows no user: it answers responseCode "1"
        setText(a, R.id.mailEdit, "taro@example.com");
        setText(a, R.id.telEdit, "090-1234-5678");
        click(a, R.id.contribution_next);
        click(a, R.id.contribution_fix);
        // The failed send brings the form back on the confirmation view instead of the end view,
        // and nothing is recorded.
        waitFor(() -> visibility(a, R.id.includeMovieConfirm) == View.VISIBLE);
        assertEquals(a.getString(R.string.alert_message_sending_error), dialogMessage());
        assertEquals(View.GONE, visibility(a, R.id.includeMovieEnd));
        assertFalse(Files.exists(stub.getDataDir().resolve("contributions.json")));
        // The back key shows the back-home dialog first instead of leaving at once.
        assertBackAsksFirst(a, R.string.alert_title_backhome);
    }

    @Test
    public void nextWaitsForTheListsAndRotationMeanwhileKeepsTheLinkedProgramme() throws Exception {
        // setup() without visible(), which runs the main looper: the lists' answers wait unhandled
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class,
                new Intent().putExtra("program_id", "202")).create().start().postCreate(null).resume();
        // Until the lists are handled the programme spinner has no adapter, and next then does
        // nothing: confirmation stays hidden.
        assertNull(spinner(c.get(), R.id.movieProgramSp).getAdapter());
        click(c.get(), R.id.contribution_next);
        assertEquals(View.GONE, visibility(c.get(), R.id.includeMovieConfirm));

        // After recreation the linked programme id "202" still selects position 2, and the
        // prefecture falls back to position 16.
        MovieActivity a = openMovie(c.recreate());
        assertEquals(2, spinner(a, R.id.movieProgramSp).getSelectedItemPosition());
        assertEquals(16, spinner(a, R.id.takePrefSp).getSelectedItemPosition()); // the default, 石川県
    }

    @Test
    public void withoutNetworkFocusAndRotationKeepTheErrorAndBackLeaves() {
        // With no active network, setup shows the network-error dialog. Focus changes and
        // recreation show the same message again, and back then finishes the screen.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class).setup();
        assertEquals(app.getString(R.string.alert_message_network_error), dialogMessage());
        c.windowFocusChanged(true);
        MovieActivity a = c.recreate().get();
        assertEquals(app.getString(R.string.alert_message_network_error), dialogMessage());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickedShootingDateOutlivesRecreation() throws Exception {
        register(stub);
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Opened with photo_flag, so the photo buttons are used. Only the camera permission is
        // granted here.
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class, new Intent().putExtra("photo_flag", true)).setup();
        MovieActivity a = openMovie(c);
        camera(a, R.id.btnPhotoTake, MediaStore.ACTION_IMAGE_CAPTURE, media, png(0x00ff00));
        select(a, R.id.movieProgramSp, 3); // 季節の風景: nothing required
        select(a, R.id.takeCitySp, 1);
        check(a, R.id.movieCheck);
        pickShootingDate(a);

        // The date picked before recreation still reaches the record as shootdate "2024-03-07
        // 9:5:00".
        MovieActivity b = openMovie(c.recreate());
        click(b, R.id.contribution_next);
        send(b);
        assertFields(record(stub, "contributions.json", 0), "pg_id", "203", "shootdate", "2024-03-07 9:5:00");
    }

    @Test
    public void locationUpdatesEndWhenTheTakenPhotoIsReplacedAndWhenTheScreenCloses() throws Exception {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class, new Intent().putExtra("photo_flag", true)).setup();
        MovieActivity a = openMovie(c);
        // Taking a photo with location allowed starts location updates. Replacing it with a picked
        // photo ends them.
        camera(a, R.id.btnPhotoTake, MediaStore.ACTION_IMAGE_CAPTURE, media, png(0x00ff00));
        assertFalse(gps.getRequestLocationUpdateListeners().isEmpty());
        pick(a, R.id.btnPhotoSelect, media.put("sunset.png", "image/png", png(0xff0000)));
        assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());

        // The photo is taken twice before destroy. After destroy no location listener is left.
        camera(a, R.id.btnPhotoTake, MediaStore.ACTION_IMAGE_CAPTURE, media, png(0x00ff00));
        camera(a, R.id.btnPhotoTake, MediaStore.ACTION_IMAGE_CAPTURE, media, png(0x0000ff));
        assertBackAsksFirst(a, R.string.alert_title_backhome);
        c.pause().stop().destroy();
        assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationAllowedAfterRotatingDuringItsRequestKeepsTheTakenPhoto() throws Exception {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        // Only the camera permission is granted, so taking a photo asks for fine location next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class, new Intent().putExtra("photo_flag", true)).setup();
        MovieActivity a = openMovie(c);
        camera(a, R.id.btnPhotoTake, MediaStore.ACTION_IMAGE_CAPTURE, media, png(0x00ff00));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        // The permission answer is delivered to the recreated instance b. The taken photo must
        // still show as a thumbnail there.
        MovieActivity b = openMovie(c.recreate());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        b.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(View.VISIBLE, visibility(b, R.id.movieThumbLayout));
    }

    @Test
    public void programmeLinksOpenItOrSayWhyNotAndUnreadableListCloses() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationHistoryActivity notices = Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
        // Home links use the query form ?id=, while notice links put the id in the path. Each
        // opens the screen with that programme selected.
        MovieActivity a = openMovie(fromHomeLink(home, "in-app://photo?id=202"));
        assertEquals(2, spinner(a, R.id.movieProgramSp).getSelectedItemPosition());
        assertEquals("投稿写真", text(a, R.id.typeText));
        assertEquals(View.VISIBLE, visibility(a, R.id.movieNicknameHissu));
        a = openMovie(fromNoticeLink(notices, "in-app://movie/201"));
        assertEquals(1, spinner(a, R.id.movieProgramSp).getSelectedItemPosition());

        // An unknown id starts no screen and shows a dialog. Home uses a literal message, while
        // the notice history uses its string resource.
        assertNull(fromHomeLink(home, "in-app://movie?id=999"));
        assertEquals("番組が見つかりませんでした", dialogMessage());
        assertNull(fromNoticeLink(notices, "in-app://photo/999"));
        assertEquals(notices.getString(R.string.msg_progrm_not_found), dialogMessage());
        // Overwriting the served programme list with text that is not JSON turns every lookup into
        // the fetch-failure dialog.
        Files.writeString(stub.getDataDir().resolve("contribution_program_list.json"), "メンテナンス中");
        assertNull(fromHomeLink(home, "in-app://movie?id=201"));
        assertEquals("番組情報の取得に失敗しました", dialogMessage());
        assertNull(fromNoticeLink(notices, "in-app://movie/201"));
        assertEquals(notices.getString(R.string.msg_program_error), dialogMessage());
        assertUnreadableListCloses(MovieActivity.class);
    }

    private static MovieActivity openMovie(Intent intent) {
        return openMovie(Robolectric.buildActivity(MovieActivity.class, intent).setup());
    }

    /**
     * Spinner adapters are set only once the programme and city lists are in. Waiting for both
     * keeps later select calls from landing on empty spinners.
     */
    private static MovieActivity openMovie(ActivityController<MovieActivity> c) {
        MovieActivity a = c.get();
        waitFor(() -> spinner(a, R.id.movieProgramSp).getAdapter() != null && spinner(a, R.id.takeCitySp).getAdapter() != null);
        return a;
    }

    /** Taps a take button and plays the camera app: it writes the media into the output it was given. */
    private void camera(Activity a, int button, String action, Media media, byte[] data) throws Exception {
        click(a, button);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The bytes go into the provider's file behind the EXTRA_OUTPUT uri, just as a camera app
        // would write them.
        Files.write(media.files.get(out).toPath(), data);
        // Registers a 32×18 frame for that uri so the screen can draw a thumbnail of the result.
        ShadowMediaMetadataRetriever.addFrame(app, out, 1000000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        // The result carries no data intent, so the activity has to use the output uri it passed.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** 2024-03-07 09:05 in the shooting date dialog. */
    private static void pickShootingDate(MovieActivity a) {
        click(a, R.id.takeDateEdit);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) d.findViewById(R.id.dateTimePickerDate)).updateDate(2024, 2, 7);
        TimePicker time = d.findViewById(R.id.dateTimePickerTime);
        time.setHour(9);
        time.setMinute(5);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void send(MovieActivity a) {
        // Returns once the complete layout is visible, so the stub's records can be read right
        // afterwards.
        click(a, R.id.contribution_fix);
        waitFor(() -> visibility(a, R.id.movieCompleteLayout) == View.VISIBLE);
    }

    /** A JPEG as a camera writes it: model, digitised time and GPS position in its EXIF. */
    private byte[] jpegWithExif() throws Exception {
        File f = new File(app.getCacheDir(), "exif.jpg");
        // ImageIO writes a plain JPEG with no EXIF. ExifInterface adds the tags, and
        // saveAttributes rewrites the file before its bytes are read back.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_MODEL, "TestCam");
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, "2024:03:07 09:05:00");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        // Degrees, minutes and seconds as rationals: 36 + 30/60 = 36.5, and for the longitude
        // below 136 + 45/60 = 136.75.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "36/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "136/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "123/10");
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }
}
