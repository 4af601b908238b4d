package com.brilalix.mortgage.android.hk.settings;

import static com.brilalix.mortgage.android.hk.util.LibsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bankstub.BankStubServer;
import host.calendar.CalendarProviderStandIn;

/** Issue 15 job 4: settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void probe() {
        MainActivity main = startMain();
        SettingsActivity s = open(main, R.id.btnSettings, SettingsActivity.class);
        waitFor("push", () -> !BankStubServer.received("/device/pushAllow.json").isEmpty());
        idle();
        System.out.println("PUSH0 " + BankStubServer.received("/device/pushAllow.json"));
        s.findViewById(R.id.imgAlertBtnOnOff).performClick();
        waitFor("push2", () -> BankStubServer.received("/device/pushAllow.json").size() >= 2);
        idle();
        System.out.println("PUSH1 " + BankStubServer.received("/device/pushAllow.json").get(1) + " pref=" + s.getSharedPreferences("user_setting", Context.MODE_PRIVATE).getAll());
        System.out.println("MSG " + latestMessage());
        s.findViewById(R.id.imgSyncBtnOnOff).performClick();
        System.out.println("SYNCMSG " + latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("SYNC pref=" + s.getSharedPreferences("user_setting", Context.MODE_PRIVATE).getAll() + " " + s.getSharedPreferences("calendar_event", Context.MODE_PRIVATE).getAll());
        SettingsTNCActivity t = open(s, R.id.btnTNC, SettingsTNCActivity.class);
        waitFor("page", () -> shadowOf((WebView) t.findViewById(R.id.wvTNC)).getLastLoadDataWithBaseURL() != null || shadowOf((WebView) t.findViewById(R.id.wvTNC)).getLastLoadedUrl() != null);
        System.out.println("PAGE " + shadowOf((WebView) t.findViewById(R.id.wvTNC)).getLastLoadedUrl());
        s.findViewById(R.id.btnLangZH).performClick();
        waitFor("lang", () -> !BankStubServer.received("/device/changeLanguage.json").isEmpty());
        System.out.println("LANG " + BankStubServer.received("/device/changeLanguage.json") + " finishing=" + s.isFinishing() + " pref=" + s.getSharedPreferences("user_setting", Context.MODE_PRIVATE).getString("language", "?"));
    }
}
