/*
 * Runs the normal start-up from MainActivity's launch against BankStubServer, then checks what the
 * user reaches after it. The start makes its requests in a fixed order: notice, version,
 * blacklist, certificates and config, with device and hit-rate uploads beside them. It then shows
 * the introduction or the home screen. Other tests build on a finished start: the saved-property
 * list, navigation by icons and tabs, the deep-link callback to the bank app, push notifications
 * with valuation alerts, hit-rate upload and the saved language. Records are seeded with
 * saveRecord and sometimes edited directly in MortgageRecord before launch. Results are read back
 * from views, started intents, preferences, the database and BankStubServer's stored lists.
 */
package com.brilalix.mortgage.android.hk;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.EldeTec.Widget.ScalableImageView.TouchImageView;
import com.brilalix.mortgage.android.hk.fcm.FcmService;
import com.brilalix.mortgage.android.hk.propertynote.AddPropertyNoteActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteDetailActivity;
import com.brilalix.mortgage.android.hk.settings.SettingsActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.crypto.uri.AesCipher;
import app.crypto.uri.UrlParamParser;
import bankstub.BankStubServer;

/** The start-up jobs, each from MainActivity's start against the stand-in bank server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class StartUpTest {

    @Before
    public void setUp() throws Exception {
        fresh();
    }


    /**
     * The same preference file holds the first-run flag, the FCM token, the language and the
     * first-install flag that these tests read and set.
     */
    private static SharedPreferences settings() {
        return app().getSharedPreferences("user_setting", Context.MODE_PRIVATE);
    }

    @Test
    public void startUpChainEndsOnTheHomeScreenWithTheIntroduction() {
        MainActivity main = launch();
        finishStartUp(main);

        // These five requests must come in this order. Taking the first five matching paths also
        // means none of them repeats before the last one starts.
        List<String> chain = Arrays.asList("/setting/appNotice", "/version", "/blacklist_of_version", "/cert/043/json/CertificatesList.json",
                "/setting/config");
        // the device registration and hit rates go on beside the T&C request
        assertEquals(chain, paths().stream().filter(chain::contains).limit(5).collect(java.util.stream.Collectors.toList()));
        assertTrue(BankStubServer.stored("rootErrors").isEmpty());
        // The T&C request leaves its JSON cached in preferences, and that JSON names the general
        // T&C page.
        assertTrue(app().getSharedPreferences("tnc_json", Context.MODE_PRIVATE).getString("tnc_json", "").contains("general_tnc_en.html"));
        // a new user: the introduction to accept, then the empty home screen
        AlertDialog intro = (AlertDialog) latestDialog();
        WebView web = intro.findViewById(R.id.webMain);
        // loaded directly once the T&C's pinning check has passed for the same host, else after its own
        waitFor("the introduction page", () -> String.valueOf(loadedPage(web)).endsWith("/pages/intro_en.html"));
        // Accepting the introduction clears the first flag. With no saved records, the empty-state
        // layout shows and the Add button is hidden.
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the introduction to close", () -> !intro.isShowing());
        assertFalse(settings().getBoolean("first", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutFirstAdd).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnAdd).getVisibility());
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("Mortgage Services", "Property Notes", "Property News")));
    }

    @Test
    public void homeScreenListsTheSavedPropertiesAndOpensThem() throws Exception {
        settings().edit().putBoolean("first", false).commit();
        File photo = new File(app().getFilesDir(), "p1.jpg");
        // A real 40x30 JPEG is written so the row's thumbnail and the full-screen viewer have an
        // image to decode.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo column takes a bracketed list of paths, here a single file.
        saveRecord("Harbourfront Court Tower 1 1/F A", "B00011-001-A", 8800000, 9539000, "[" + photo.getPath() + "]", 0);
        saveRecord("My flat", "", 0, 0, "", 0);
        MainActivity main = launch();
        finishStartUp(main);

        ListView list = main.findViewById(R.id.listProperty);
        waitFor("the rows", () -> list.getChildCount() == 2);
        // The row shows its one-based number, the name, both areas, the price and value with
        // thousands separators, and a date.
        assertEquals(Arrays.asList("1", "Harbourfront Court Tower 1 1/F A", "Saleable area (sq. ft.)", "452", "Gross area (sq. ft.)", "590",
                "Price", "$8,800,000", "Estimated value (HKD)", "$9,539,000", "2025/01/01"), texts(list.getChildAt(0)));
        // A record with no unit code or prices shows -- in place of the missing figures.
        assertTrue(texts(list.getChildAt(1)).containsAll(Arrays.asList("2", "My flat", "--")));
        // the photo opens full screen, the row opens the property, Add opens the add screen
        list.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
        Intent viewer = nextStarted(main);
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        ViewImageActivity shown = Robolectric.buildActivity(ViewImageActivity.class, viewer).setup().get();
        assertNotNull(((TouchImageView) shown.findViewById(R.id.imgLarge)).getDrawable());
        // Clicking the second row passes zero-based position 1 to the detail screen. Add passes 2,
        // the count of saved records, as the new record's position.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = nextStarted(main);
        assertEquals(PropertyNoteDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("position", -1));
        main.findViewById(R.id.btnAdd).performClick();
        Intent add = nextStarted(main);
        assertEquals(AddPropertyNoteActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(2, add.getIntExtra("position", -1));
        // the drawer holds the general T&C
        SlidingDrawer drawer = main.findViewById(R.id.sdTNC);
        // The drawer's WebView loads the general T&C once it is opened.
        drawer.open();
        WebView tnc = main.findViewById(R.id.wvTNC);
        waitFor("the general T&C", () -> String.valueOf(shadowOf(tnc).getLastLoadedUrl()).endsWith("/pages/general_tnc_en.html"));
    }

    @Test
    public void sectionIconsTabsTitleBarAndHomeButtonNavigate() {
        MainActivity main = launch();
        finishStartUp(main);
        String[] sections = {"propertynote.PropertyNoteActivity", "valuation.ValuationActivity", "calc.CalculatorActivity",
                "applynow.ApplyNowActivity", "mortgageplaninfo.MortgagePlanInfoActivity", "consultation.ConsultationActivity",
                "calendar.CalendarActivity", "properynews.PropertyNewsActivity"};
        int[] icons = {R.id.btnIcon1, R.id.btnIcon2, R.id.btnIcon3, R.id.btnIcon4, R.id.btnIcon5, R.id.btnIcon6, R.id.btnIcon7, R.id.btnIcon8};
        int[] tabs = {R.id.btnTab1, R.id.btnTab2, R.id.btnTab3, R.id.btnTab4, R.id.btnTab5, R.id.btnTab6, R.id.btnTab7, R.id.btnTab8};
        // Each home icon opens its section in order and records its zero-based index in
        // CoreData.mainpagetabinPosition.
        for (int i = 0; i < 8; i++) {
            main.findViewById(icons[i]).performClick();
            assertEquals("com.brilalix.mortgage.android.hk." + sections[i], nextStarted(main).getComponent().getClassName());
            assertEquals(i, CoreData.mainpagetabinPosition);
        }
        // on a section screen the tab bar switches section and the title bar opens settings
        for (int i = 1; i < 8; i++) {
            PropertyNoteActivity notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
            notes.findViewById(tabs[i]).performClick();
            Intent next = nextStarted(notes);
            assertEquals("com.brilalix.mortgage.android.hk." + sections[i], next.getComponent().getClassName());
            assertEquals(i + 1, next.getIntExtra("TAB", 0));
            assertTrue(notes.isFinishing());
        }
        PropertyNoteActivity notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
        notes.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(notes).getComponent().getClassName());
        notes.findViewById(R.id.btnBack).performClick();
        assertTrue(notes.isFinishing());
        // home asks before it leaves for the bank's app
        main.findViewById(R.id.btnBack).performClick();
        // Home asks for confirmation through a dialog before it leaves the app.
        assertEquals(str(R.string.open_message), ((android.widget.TextView) latestDialog().findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void deepLinkCallbackIsOpenedFromTheHomeButton() throws Exception {
        // The launch link is turned into a callback link whose data parameter is encrypted.
        // CoreData.callback_url keeps it for the Home button.
        Uri launchUri = UrlParamParser.toCallbackUri(Uri.parse("ncbhkmortgage://callback/launch?source=ncb&callback_url=ncb%3A%2F%2Fcallback%2Flaunch"));
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, launchUri));
        assertTrue(CoreData.callback_url.startsWith("ncb://callback/launch?data="));
        finishStartUp(main);
        // the bank's app is installed and takes links of the callback's scheme
        ComponentName bankApp = new ComponentName("com.ncbhk.mobile.android", "com.ncbhk.mobile.android.Launch");
        // The package manager needs both the activity and a filter for the callback's scheme
        // before the link can resolve to that app.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(bankApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("ncb");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(bankApp, filter);
        main.findViewById(R.id.btnBack).performClick();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        Intent opened = nextStarted(main);
        // With the app resolvable, confirming Home opens the saved callback link itself and not a
        // store page.
        assertEquals(Uri.parse(CoreData.callback_url), opened.getData());
        // the bank's app decrypts the data once, with the key it shares with this app
        java.lang.reflect.Field key = UrlParamParser.class.getDeclaredField("cipher");
        key.setAccessible(true);
        assertEquals("source=ncbhkmortgage", ((AesCipher) key.get(null)).decrypt(opened.getData().getQueryParameter("data")));
    }

    @Test
    public void pushPriceAlertNotifiesAndOpensTheUnit() {
        settings().edit().putBoolean("first", false).commit();
        saveRecord("Other flat", "B00012-001-A", 0, 0, "", 0);
        long id = saveRecord("Alerted flat", "B00011-001-A", 0, 0, "", 0);
        android.database.sqlite.SQLiteDatabase db = new com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper(app(), "MortgageRecord").getWritableDatabase();
        // The push's MESSAGE_TYPE must equal a record's UnitPushId for the tap to reach that
        // record. Here it is the second saved record.
        db.execSQL("update MortgageRecord set UnitPushId = ? where id = ?", new Object[] {"AL00042", id});
        db.close();
        // the push arrives while the app is not running
        Robolectric.buildService(FcmService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("isFCM", "Y")
                .putExtra("message", "Alerted flat: new valuation").putExtra("MESSAGE_TYPE", "AL00042")).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("notification", n.getChannelId());
        assertEquals("Mortgage", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alerted flat: new valuation", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // tapped: ReceivePushActivity, then MainActivity, which opens the unit's detail
        Activity receive = Robolectric.buildActivity(ReceivePushActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Intent toMain = nextStarted(receive);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = launch(toMain);
        // MainActivity finishes once it has passed the push on to the detail screen.
        waitFor("the detail screen", () -> main.isFinishing());
        Intent detail = nextStarted(main);
        assertEquals(PropertyNoteDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 1 is the second saved record, found by its UnitPushId, and its id travels on as
        // ReceiveUnitId.
        assertEquals(1, detail.getIntExtra("position", -1));
        assertTrue(detail.getBooleanExtra("ReceivedAlertPush", false));
        assertEquals("AL00042", detail.getStringExtra("ReceiveUnitId"));
    }

    @Test
    public void pushRegistrationAndValuationAlerts() throws Exception {
        settings().edit().putBoolean("first", false).commit();
        long quiet = saveRecord("Quiet flat", "B00011-001-A", 0, 0, "", 1);
        long alerted = saveRecord("Alerted flat", "B00011-002-B", 0, 0, "", 1);
        android.database.sqlite.SQLiteDatabase db = new com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper(app(), "MortgageRecord").getWritableDatabase();
        // Only this record's intValHighPrice is lowered, so the alert check flags it and leaves
        // the other record's indicator at 0.
        db.execSQL("update MortgageRecord set intValHighPrice = 1000000 where id = ?", new Object[] {alerted});
        db.close();
        MainActivity main = launch();
        finishStartUp(main);

        // the token of this install is kept and registered with the device
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, settings().getString("fcmToken", ""));
        Map<String, String> device = BankStubServer.stored("devices").get(0);
        assertEquals(token, device.get("fcmToken"));
        assertEquals("fcm", device.get("tokenType"));
        assertEquals("android", device.get("device"));
        assertEquals("1.0.0", device.get("version"));
        // first install: both records get an alert; the one whose value left its band is flagged
        waitFor("the alert check", () -> "1".equals(column(alerted, "UnitPushIndicator"))
                && main.findViewById(R.id.TxtIndicatorMsg).getVisibility() == View.VISIBLE);
        // On a first install both records get alerts created on the server, and firstinstall is
        // cleared afterwards.
        assertEquals(2, BankStubServer.stored("alerts").size());
        assertTrue(column(quiet, "UnitPushId").startsWith("AL"));
        assertEquals("0", column(quiet, "UnitPushIndicator"));
        assertEquals("0", column(alerted, "isValAlertOn"));
        assertFalse(settings().getBoolean("firstinstall", true));
    }

    @Test
    public void hitRatesAreCountedPerDayAndUploadedAtStart() throws Exception {
        // Seeds one stored hit count of 4 from an earlier day.
        app().getSharedPreferences("hit_rate", Context.MODE_PRIVATE).edit().putString("hit_rate_map",
                "{\"main_page\":[{\"tag\":\"main_page\",\"sub_tag\":\"main_page\",\"plan_id\":\"\",\"hitNum\":4,\"summaryDate\":\"2024-01-02 10:00:00\"}]}").commit();
        MainActivity main = launch();
        finishStartUp(main);

        List<Map<String, String>> hits = BankStubServer.stored("hitRates");
        // The upload holds the stored entry and this start's own main_page hit with a count of 1.
        // The local map is then removed.
        assertEquals(2, hits.size());
        assertEquals("4", hits.get(0).get("hitNum"));
        assertEquals("main_page", hits.get(1).get("tag"));
        assertEquals("1", hits.get(1).get("hitNum"));
        assertEquals("Android", hits.get(1).get("vtype"));
        waitFor("the local counts to clear", () -> !app().getSharedPreferences("hit_rate", Context.MODE_PRIVATE).contains("hit_rate_map"));
    }

    @Test
    public void savedLanguageIsAppliedAtStart() {
        // zh_TW chooses Traditional Chinese labels, which the home screen and list rows show. The
        // same language is sent with the device registration.
        settings().edit().putString("language", "zh_TW").putBoolean("first", false).commit();
        saveRecord("Quiet flat", "", 0, 0, "", 0);
        MainActivity main = launch();
        finishStartUp(main);

        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("按揭服務", "物業筆記", "物業資訊", "條款及細則", "Quiet flat (C)", "實用面積（平方呎）")));
        // The config request carries the bank id in its query string.
        assertTrue(BankStubServer.received("/setting/config").get(0).get("query").contains("bankId=043"));
        assertEquals("zh_TW", BankStubServer.stored("devices").get(0).get("language"));
    }
}
