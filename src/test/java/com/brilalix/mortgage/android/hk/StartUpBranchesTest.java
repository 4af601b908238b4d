/*
 * Runs MainActivity's start-up against BankStubServer with one condition changed per test, and
 * checks where the chain of start-up requests pauses, stops or exits. Each test arranges that
 * condition before launch(): a notice, an app version, an OS release, an installed package, a
 * failed request, a missing network, saved records or push extras. It then waits for the expected
 * dialog text and answers it. BankStubServer's request log shows which later steps never ran.
 * finishStartUp then checks that the start still reaches the home screen where it should.
 */
package com.brilalix.mortgage.android.hk;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import bankstub.BankStubServer;

/** The branches the start-up jobs rest on: updates, blacklist, root, server errors, limits, push kinds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class StartUpBranchesTest {

    @Before
    public void setUp() throws Exception {
        // Each test needs its own starting state, and the preference write below depends on it
        // running first.
        fresh();
        // Marks the user as not new, so the start does not end on the introduction dialog that
        // StartUpTest sees when this flag is unset.
        app().getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
    }


    /**
     * Changes the PackageInfo that the package manager hands back for this app, so the version
     * check compares against this name instead of the build's own version.
     */
    private static void setAppVersion(String versionName) {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.versionName = versionName;
    }

    /**
     * Matches on the resource text rather than just any dialog, so a dialog that happens to be
     * showing earlier does not end the wait.
     */
    private static void waitForMessage(int id) {
        waitFor(str(id), () -> str(id).equals(latestMessage()));
    }

    @Test
    public void appNoticeIsShownThenTheStartGoesOn() {
        // The false flag marks an ordinary notice; appTakedownNoticeExits passes true for the
        // notice that ends the app.
        BankStubServer.addNotice("Closed tonight for maintenance", false);
        MainActivity main = launch();
        waitFor("the notice", () -> "Closed tonight for maintenance".equals(latestMessage()));
        // The notice holds up the chain: the version check has not been requested while it is
        // open.
        assertTrue(BankStubServer.received("/version").isEmpty());
        answer(DialogInterface.BUTTON_NEGATIVE);
        finishStartUp(main);
    }

    @Test
    public void appTakedownNoticeExits() {
        BankStubServer.addNotice("This app is withdrawn", true);
        MainActivity closed = launch();
        waitFor("the takedown notice", () -> "This app is withdrawn".equals(latestMessage()));
        // exits reports whether answering the dialog takes the app out, here through the negative
        // button.
        assertTrue(exits(() -> answer(DialogInterface.BUTTON_NEGATIVE)));
        assertTrue(closed.isFinishing());
    }

    @Test
    public void hardUpdateLeavesForTheStoreAndExits() {
        // 0.8.0 is old enough for the forced-update message. softUpdateNoGoesOnWithTheStart uses
        // 0.9.5, which only gets the optional one.
        setAppVersion("0.8.0");
        MainActivity main = launch();
        waitForMessage(R.string.remind_forceUpdate);
        assertTrue(exits(() -> answer(DialogInterface.BUTTON_NEGATIVE)));
        // Before exiting, the app opens the store page for an app id.
        assertTrue(nextStarted(main).getData().toString().startsWith("https://play.google.com/store/apps/details?id="));
        assertTrue(main.isFinishing());
        // The chain stops at the version check, so the blacklist request is never made.
        assertTrue(BankStubServer.received("/blacklist_of_version").isEmpty());
    }

    @Test
    public void softUpdateNoGoesOnWithTheStart() {
        setAppVersion("0.9.5");
        MainActivity main = launch();
        waitForMessage(R.string.remind_softUpdate);
        assertFalse(exits(() -> answer(DialogInterface.BUTTON_NEGATIVE)));
        finishStartUp(main);
        assertFalse(main.isFinishing());
    }

    @Test
    public void blacklistedOsIsWarnedThenGoesOn() {
        // With OS release 16 the device falls on the version blacklist, and the warning comes
        // before the certificate list is fetched.
        ShadowBuild.setVersionRelease("16");
        MainActivity main = launch();
        waitForMessage(R.string.remind_blackList);
        assertTrue(BankStubServer.received("CertificatesList.json").isEmpty());
        answer(DialogInterface.BUTTON_NEGATIVE);
        finishStartUp(main);
    }

    @Test
    public void rootedDeviceIsWarnedWithItsStatusAndReported() {
        // An installed package with this name is enough to be reported as rooted.
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app().getPackageManager()).installPackage(magisk);
        MainActivity main = launch();
        // The warning text carries the status code in brackets, the same 0001 that goes into the
        // stored report.
        waitFor("the root warning", () -> (str(R.string.remind_isroot) + "(0001)").equals(latestMessage()));
        waitFor("the root report", () -> !BankStubServer.stored("rootErrors").isEmpty());
        Map<String, String> report = BankStubServer.stored("rootErrors").get(0);
        assertEquals("0001", report.get("rootErrorCode"));
        assertEquals("com.ncbhk.mortgage.android.hk", report.get("bundleId"));
        // The root check comes before the version check, which is not requested while the warning
        // is open.
        assertTrue(BankStubServer.received("/version").isEmpty());
        answer(DialogInterface.BUTTON_NEGATIVE);
        finishStartUp(main);
    }

    @Test
    public void serverErrorOrNoNetworkShowsTheErrorAndStops() {
        // Only the first /version request fails, with a 404. Start-up shows the generic error,
        // hides the progress dialog and asks for nothing further.
        BankStubServer.failNext("/version", 404);
        MainActivity main = launch();
        waitForMessage(R.string.error_msg6);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.pd.isShowing());
        assertTrue(BankStubServer.received("/blacklist_of_version").isEmpty());

        // The second half starts again from a clean state, this time with no active network. It
        // gets the same error, and nothing reaches the server.
        freshWithoutNetwork();
        launch();
        waitForMessage(R.string.error_msg6);
        assertTrue(BankStubServer.received("").isEmpty());
    }

    private static void freshWithoutNetwork() {
        fresh();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void addIsRefusedPastTwentyProperties() {
        // Twenty saved properties reach the limit, and the next Add is refused.
        for (int i = 1; i <= 20; i++) {
            saveRecord("Flat " + i, "", 0, 0, "", 0);
        }
        MainActivity main = launch();
        finishStartUp(main);
        main.findViewById(R.id.btnAdd).performClick();
        assertEquals(str(R.string.main_page_max_error_msg), latestMessage());
        // No add screen is started after the refusal.
        assertNull(nextStarted(main));
    }

    @Test
    public void pushOfAMessageIsShownAndOfAnUnknownUnitOpensTheList() {
        // as ReceivePushActivity hands a tapped notification to MainActivity
        CoreData.ComeFromReceivedPush = true;
        // A push with an empty unit id and isPriceUpdated false shows its message. Once the
        // message is answered, the extra is removed from the intent so it is not shown again.
        MainActivity main = launch(new Intent(app(), MainActivity.class).putExtra("isPriceUpdated", false)
                .putExtra("ReceiveUnitId", "").putExtra("message", "Rates are changing"));
        waitFor("the message", () -> "Rates are changing".equals(latestMessage()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.getIntent().hasExtra("message"));

        // A unit id that matches no saved record, with isPriceUpdated true, opens the property
        // list instead of a detail screen.
        MainActivity again = launch(new Intent(app(), MainActivity.class).putExtra("isPriceUpdated", true)
                .putExtra("ReceiveUnitId", "AL99999").putExtra("message", "New valuation"));
        // A one-element array lets the wait's lambda hand the started intent out, because a local
        // the lambda captures must stay effectively final.
        Intent[] list = new Intent[1];
        waitFor("the list screen", () -> (list[0] = nextStarted(again)) != null);
        assertEquals(PropertyNoteActivity.class.getName(), list[0].getComponent().getClassName());
        assertTrue(list[0].getBooleanExtra("isPriceUpdated", false));
    }

    @Test
    public void withoutTheBankAppHomeOpensItsStorePage() {
        MainActivity main = launch();
        finishStartUp(main);
        main.findViewById(R.id.btnBack).performClick();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        // No bank app is installed here, so confirming Home opens that app's store page instead of
        // a deep link.
        assertEquals("https://play.google.com/store/apps/details?id=com.ncbhk.mobile.android", nextStarted(main).getData().toString());
    }
}
