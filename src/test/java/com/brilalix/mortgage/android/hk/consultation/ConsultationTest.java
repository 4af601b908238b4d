/*
 * These tests cover ConsultationActivity's enquiry form and FAQ. An enquiry is posted to
 * BankStubServer, which keeps its fields so the test can read back exactly what was sent. The
 * tests also cover the order in which validation refuses input, the form surviving a restart after
 * a language change, and the reset. They check FAQ texts in the app's language, an unreachable
 * host raising the CoreData.isTimeout flag until the next success, and an old app version being
 * sent to the store.
 */
package com.brilalix.mortgage.android.hk.consultation;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bankstub.BankStubServer;

/** The ask-the-expert enquiry and the FAQ, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationTest {

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    private static void type(ConsultationActivity c, int id, String text) {
        ((EditText) c.findViewById(id)).setText(text);
    }

    private static ConsultationActivity openFromMain() {
        MainActivity main = startMain();
        ConsultationActivity c = open(main, R.id.btnIcon6, ConsultationActivity.class);
        // The progress dialog pd closes once the FAQ categories have loaded, so later dialogs are
        // not mixed with it.
        waitFor("the FAQ categories", () -> !c.pd.isShowing());
        return c;
    }

    @Test
    public void enquiryIsPostedThankedAndTheFormCleared() {
        ConsultationActivity c = openFromMain();
        // The two ticked topics are sent as their indexes joined by a comma, "0,2", and the chosen
        // title as "2".
        c.findViewById(R.id.cbPropertyProcedures).performClick();
        c.findViewById(R.id.cbPropertyApply).performClick();
        c.findViewById(R.id.cbMrs).performClick();
        type(c, R.id.edtEnquiry, "How much can I borrow?");
        type(c, R.id.edtNameEng, "Chan Tai Man");
        type(c, R.id.edtEmail, "chan@example.com");
        type(c, R.id.edtTel, "91234567");
        c.findViewById(R.id.cbClientYes).performClick();
        c.findViewById(R.id.btnSubmit).performClick();
        String thanks = c.getString(R.string.mortgage_consultation_success);
        // Posting runs off the main thread, so the thanks message is awaited rather than checked
        // at once.
        waitFor("the thanks", () -> thanks.equals(latestMessage()));

        Map<String, String> sent = BankStubServer.stored("enquiries").get(0);
        assertEquals("0,2", sent.get("type"));
        assertEquals("2", sent.get("salutation"));
        assertEquals("How much can I borrow?", sent.get("message"));
        assertEquals("Chan Tai Man", sent.get("name"));
        assertEquals("chan@example.com", sent.get("email"));
        assertEquals("91234567", sent.get("phone"));
        assertEquals("true", sent.get("customer"));
        assertEquals("en", sent.get("language"));
        // The enquiry carries the same token CoreData holds for this app.
        assertEquals(CoreData.getFcmToken(c), sent.get("fcmToken"));

        answer(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the thanks message clears the text fields and the check boxes.
        assertEquals("", text(c, R.id.edtEnquiry));
        assertEquals("", text(c, R.id.edtEmail));
        assertFalse(((CheckBox) c.findViewById(R.id.cbPropertyApply)).isChecked());
        assertFalse(((CheckBox) c.findViewById(R.id.cbClientYes)).isChecked());
    }

    @Test
    public void enquiryChecksRefuseBadInputInOrder() {
        ConsultationActivity c = Robolectric.buildActivity(ConsultationActivity.class).setup().get();
        String[] expected = new String[5];
        int[] messages = {R.string.mortgage_consultation_errormsg_1_empty, R.string.mortgage_consultation_errormsg_2_empty,
                R.string.mortgage_consultation_errormsg_4_empty, R.string.mortgage_consultation_errormsg_8_empty,
                R.string.apply_now_aip_errormsg_1_7_emailformat};
        Runnable[] fixes = {
            () -> c.findViewById(R.id.cbOtherEnquiry).performClick(),
            () -> type(c, R.id.edtEnquiry, "Rates?"),
            () -> type(c, R.id.edtNameEng, "Wong"),
            () -> type(c, R.id.edtEmail, "wong-at-example"),
            () -> type(c, R.id.edtEmail, ""),
        };
        // Each round submits, expects the next message in order, dismisses it, then applies the
        // change that gets past that check. The fourth message comes with a name but no email or
        // phone. The fifth comes once the email is badly formed, and the last change empties the
        // email again.
        for (int i = 0; i < messages.length; i++) {
            c.findViewById(R.id.btnSubmit).performClick();
            assertEquals(c.getString(messages[i]), latestMessage());
            answer(DialogInterface.BUTTON_POSITIVE);
            fixes[i].run();
        }
        // the phone alone will do, but Yes or No must be ticked, and only one of them
        type(c, R.id.edtTel, "91234567");
        c.findViewById(R.id.btnSubmit).performClick();
        assertEquals(c.getString(R.string.mortgage_consultation_errormsg_7_empty), latestMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        c.findViewById(R.id.cbClientYes).performClick();
        c.findViewById(R.id.cbClientNo).performClick();
        // Yes and No are exclusive: ticking No unticks Yes.
        assertFalse(((CheckBox) c.findViewById(R.id.cbClientYes)).isChecked());
        c.findViewById(R.id.btnSubmit).performClick();
        String thanks = c.getString(R.string.mortgage_consultation_success);
        waitFor("the thanks", () -> thanks.equals(latestMessage()));
        Map<String, String> sent = BankStubServer.stored("enquiries").get(0);
        // The other-enquiry box alone is sent as type "4". The empty email is sent as "" rather
        // than left out.
        assertEquals("4", sent.get("type"));
        assertEquals("false", sent.get("customer"));
        assertEquals("", sent.get("email"));
        assertEquals("91234567", sent.get("phone"));
    }

    @Test
    public void formIsKeptWhenTheScreenRestartsInTheNewLanguageAndReset() {
        ActivityController<ConsultationActivity> controller = Robolectric.buildActivity(ConsultationActivity.class).setup();
        ConsultationActivity c = controller.get();
        c.findViewById(R.id.cbPropertyValution).performClick();
        c.findViewById(R.id.cbMiss).performClick();
        type(c, R.id.edtNameEng, "Lee");
        c.findViewById(R.id.cbClientNo).performClick();
        // to Settings through the title bar, where the language changes; back, the screen restarts
        com.brilalix.mortgage.android.hk.settings.SettingsActivity settings =
                open(c, R.id.btnSettings, com.brilalix.mortgage.android.hk.settings.SettingsActivity.class);
        // Stopping and saving state here stands for the user leaving for Settings.
        controller.pause().stop().saveInstanceState(new android.os.Bundle());
        settings.findViewById(R.id.btnLangCN).performClick();
        // On returning after the language change, the screen finishes and starts itself again. The
        // follow() below picks up that new instance.
        controller.restart().resume();
        assertTrue(c.isFinishing());
        c = follow(c, ConsultationActivity.class);
        controller.destroy();

        // The new instance shows what was entered before the restart.
        assertTrue(((CheckBox) c.findViewById(R.id.cbPropertyValution)).isChecked());
        assertTrue(((android.widget.RadioButton) c.findViewById(R.id.cbMiss)).isChecked());
        assertEquals("Lee", text(c, R.id.edtNameEng));
        assertTrue(((CheckBox) c.findViewById(R.id.cbClientNo)).isChecked());

        c.findViewById(R.id.btnReset).performClick();
        // Reset asks first, and only the positive answer clears the form.
        assertEquals(c.getString(R.string.apply_now_aip_alert_reset), latestMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(c, R.id.edtNameEng));
        assertFalse(((CheckBox) c.findViewById(R.id.cbPropertyValution)).isChecked());
        assertFalse(((android.widget.RadioButton) c.findViewById(R.id.cbMiss)).isChecked());
    }

    @Test
    public void faqShowsTheServersCategoriesAndQuestions() {
        ConsultationActivity c = openFromMain();
        c.findViewById(R.id.txt_header2).performClick();
        assertEquals(View.VISIBLE, c.findViewById(R.id.faq_layout).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.scrollview_inquiry).getVisibility());
        List<String> shown = allTexts(c.findViewById(R.id.faq_layout));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Applying for a mortgage", "What documents do I need?",
                "Valuation", "Is the online valuation binding?", "Mortgage insurance")));
    }

    @Test
    public void faqTextsFollowTheAppLanguage() {
        // The language is stored before the screen opens, so the first FAQ load already uses
        // zh_CN. Neither the English nor the traditional Chinese texts may appear.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit().putString("language", "zh_CN").commit();
        ConsultationActivity c = openFromMain();
        List<String> shown = allTexts(c.findViewById(R.id.faq_layout));
        assertTrue(shown.toString(), shown.contains("申请按揭") && shown.contains("需要什么文件？") && shown.contains("身份证、入息证明及临时买卖合约。"));
        assertFalse(shown.toString(), shown.contains("Applying for a mortgage") || shown.contains("申請按揭"));
    }

    @Test
    public void unknownHostIsReportedAsNoNetworkAndASuccessClearsIt() {
        String faq = CoreData.HTTPDOMAIN_FAQ_CATEGORIES;
        // A host under .invalid never resolves, so the categories request fails with an unknown
        // host.
        CoreData.HTTPDOMAIN_FAQ_CATEGORIES = "http://bank.invalid/api/askExpert/catergorys?bankId=043";
        try {
            ConsultationActivity c = Robolectric.buildActivity(ConsultationActivity.class).setup().get();
            String noNetwork = c.getString(R.string.error_msg6);
            waitFor("the no-network message", () -> noNetwork.equals(latestMessage()));
            assertTrue(CoreData.isTimeout);
        } finally {
            // The static address is restored even when the wait fails, so later tests reach the
            // server.
            CoreData.HTTPDOMAIN_FAQ_CATEGORIES = faq;
        }
        ConsultationActivity c = Robolectric.buildActivity(ConsultationActivity.class).setup().get();
        // A normal load adds more than one child to faq_layout and clears the flag the failure
        // set.
        waitFor("the FAQ", () -> ((android.view.ViewGroup) c.findViewById(R.id.faq_layout)).getChildCount() > 1);
        assertFalse(CoreData.isTimeout);
    }

    @Test
    public void oldVersionIsSentToTheStore() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Lowering the installed version name below the server's makes the screen demand an update
        // as soon as it starts.
        info.versionName = "0.8.0";
        ConsultationActivity c = Robolectric.buildActivity(ConsultationActivity.class).setup().get();
        String update = c.getString(R.string.remind_forceUpdate);
        waitFor("the force-update dialog", () -> update.equals(latestMessage()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=" + c.getPackageName(), shadowOf(c).getNextStartedActivity().getDataString());
        assertTrue(c.isFinishing());
    }

    /** The texts of the TextViews under v, in layout order (those of hidden groups too). */
    private static List<String> allTexts(View v) {
        List<String> out = new ArrayList<String>();
        // Only the TextView's own visibility is checked. A visible TextView inside a GONE group is
        // still collected, because the recursion ignores the group's visibility.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(allTexts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
