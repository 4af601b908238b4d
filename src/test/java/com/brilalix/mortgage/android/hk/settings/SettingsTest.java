/*
 * Exercises the settings screen under Robolectric. The push-alert toggle and the language buttons
 * post to BankStubServer paths, and the tests inspect the requests received there. The three
 * policy buttons open a WebView page, which is compared with the config's English texts. The
 * calendar-sync toggle moves an app calendar event between the device calendar provider and saved
 * text. Before each test the calendar manager singleton is cleared, CalendarProviderStandIn is
 * registered under CalendarContract's authority, and calendar permissions are granted, so calendar
 * reads and writes reach that provider. Saved settings are read back from the "user_setting"
 * shared preferences.
 */
package com.brilalix.mortgage.android.hk.settings;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.calendar.CalendarActivity;
import com.brilalix.mortgage.android.hk.calendar.CalendarEvent;
import com.brilalix.mortgage.android.hk.calendar.CalendarManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

import bankstub.BankStubServer;
import host.calendar.CalendarProviderStandIn;

/** Settings (language, push alerts, calendar sync, policy pages). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        fresh();
        // Clearing CalendarManager.ins makes the next getInstance() build a new manager, so
        // nothing held by an earlier test is reused.
        CalendarManager.ins = null;
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * The tests use this preferences file to read back PushAlertisOn, CalSyncisOn and language as
     * the settings screen stored them.
     */
    private static SharedPreferences userSetting() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", Context.MODE_PRIVATE);
    }

    /**
     * Opens the page behind the given button and waits until its WebView has loaded something,
     * then returns that loaded content.
     */
    private static String pageOf(SettingsActivity s, int button) {
        SettingsTNCActivity page = open(s, button, SettingsTNCActivity.class);
        WebView web = page.findViewById(R.id.wvTNC);
        waitFor("the page", () -> loadedPage(web) != null);
        return loadedPage(web);
    }

    @Test
    public void pushAlertsSwitchThroughTheServerAndThePolicyPagesOpen() {
        MainActivity main = startMain();
        SettingsActivity s = open(main, R.id.btnSettings, SettingsActivity.class);
        // Opening settings alone posts the current push state once, and that state is true here.
        waitFor("the push state sent on opening", () -> BankStubServer.received("/device/pushAllow.json").size() == 1);
        assertEquals("true", BankStubServer.received("/device/pushAllow.json").get(0).get("allow"));

        s.findViewById(R.id.imgAlertBtnOnOff).performClick();
        // Each click flips PushAlertisOn and posts the new allow value. The wait checks both the
        // preference and the count of received posts, which goes to 2 and then to 3.
        waitFor("push off", () -> !userSetting().getBoolean("PushAlertisOn", true) && BankStubServer.received("/device/pushAllow.json").size() == 2);
        assertEquals("false", BankStubServer.received("/device/pushAllow.json").get(1).get("allow"));
        ImageView toggle = s.findViewById(R.id.imgAlertBtnOnOff);
        assertEquals(R.drawable.btn_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        s.findViewById(R.id.imgAlertBtnOnOff).performClick();
        waitFor("push on", () -> userSetting().getBoolean("PushAlertisOn", false) && BankStubServer.received("/device/pushAllow.json").size() == 3);
        assertEquals("true", BankStubServer.received("/device/pushAllow.json").get(2).get("allow"));

        TncObjectList tnc = tnc();
        assertEquals(tnc.GeneralTNC.en, pageOf(s, R.id.btnTNC));
        assertEquals(tnc.DataPolicy.en, pageOf(s, R.id.btnPolicy));
        assertEquals(tnc.PrivacyPlicy.en, pageOf(s, R.id.btnPolicyStatement));
    }

    @Test
    public void languageSwitchIsSavedPostedAndTheScreensFollowIt() {
        // The controller is kept so the home screen can later be paused and resumed.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        finishStartUp(main);
        SettingsActivity s = open(main, R.id.btnSettings, SettingsActivity.class);
        // The language post is set to fail at the stub before the click, so the finished settings
        // screen must take the failure without showing anything.
        BankStubServer.fail("/device/changeLanguage.json", 0, -1);
        s.findViewById(R.id.btnLangZH).performClick();
        // The choice is saved and the screen finishes on the click itself, before any server
        // reply.
        assertEquals("zh_TW", userSetting().getString("language", ""));
        assertTrue(s.isFinishing());
        waitFor("the change sent", () -> !BankStubServer.received("/device/changeLanguage.json").isEmpty());
        assertEquals("zh_TW", BankStubServer.received("/device/changeLanguage.json").get(0).get("language"));
        // the server's silence finds the screen finished: no dialog goes up on it
        settle();
        assertNull(latestMessage());

        // back on the home screen, it restarts in the new language
        home.pause().resume();
        assertTrue(main.isFinishing());
        MainActivity again = follow(main, MainActivity.class);
        SettingsActivity s2 = open(again, R.id.btnSettings, SettingsActivity.class);
        List<String> shown = texts(s2.getWindow().getDecorView());
        // After the restart the settings labels appear in Chinese, which shows the saved language
        // was applied.
        assertTrue(shown.toString(), shown.contains("推送通知") && shown.contains("條款及細則"));
        s2.findViewById(R.id.btnLangEN).performClick();
        assertEquals("en_US", userSetting().getString("language", ""));
    }

    @Test
    public void syncOffKeepsTheDevicesEventsAsAListAndOnWritesThemBack() {
        // an event of the app's calendar on the device, as the calendar screen adds it with sync on
        Activity host = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // The event starts one day ahead (86400000 ms) and lasts one hour (3600000 ms).
        CalendarEvent event = new CalendarEvent();
        event.title = "Sign the provisional agreement";
        event.description = "At the agent's office";
        event.startDate = new Date(System.currentTimeMillis() + 86400000L);
        event.endDate = new Date(event.startDate.getTime() + 3600000L);
        // The app's local calendar is created before the event is inserted into it.
        CalendarManager.getInstance().createLocalCalendar(host);
        CalendarManager.getInstance().insertEvent(host, event);

        // a new run of the app, whose calendar screen is not opened
        CalendarManager.ins = null;
        SettingsActivity s = open(startMain(), R.id.btnSettings, SettingsActivity.class);
        // Turning sync off asks for confirmation. Yes clears CalSyncisOn, sets result code 5, and
        // saves the device's app events as text containing the event's title.
        s.findViewById(R.id.imgSyncBtnOnOff).performClick();
        assertEquals(s.getString(R.string.calendar_cancel_sync_calendar), latestMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, userSetting().getBoolean("CalSyncisOn", true));
        assertEquals(5, shadowOf(s).getResultCode());
        String saved = CalendarManager.getInstance().readSavedEvents(s);
        assertTrue(saved, saved.contains(event.title));

        // Turning sync back on also asks first. Yes empties the saved text and writes the event
        // back to the provider.
        s.findViewById(R.id.imgSyncBtnOnOff).performClick();
        assertEquals(s.getString(R.string.calendar_confirm_sync_calendar), latestMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, userSetting().getBoolean("CalSyncisOn", false));
        assertEquals("", CalendarManager.getInstance().readSavedEvents(s));
        // The filter on DELETED = 0 skips rows only marked deleted. One row with the title shows
        // the event came back once and was not duplicated.
        Cursor c = s.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE}, Events.DELETED + " = 0", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(event.title, c.getString(0));
        c.close();
    }
}
