package com.brilalix.mortgage.android.hk.consultation;

import static com.brilalix.mortgage.android.hk.util.LibsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.share.SectionLayout;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bankstub.BankStubServer;

/** Issue 14 jobs 4-5: the ask-the-expert enquiry and the FAQ. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @Test
    public void probe() {
        MainActivity main = startMain();
        ConsultationActivity c = open(main, R.id.btnIcon6, ConsultationActivity.class);
        waitFor("faq", () -> !BankStubServer.received("/askExpert/catergorys").isEmpty() && !c.pd.isShowing());
        System.out.println("MSG0 " + latestMessage());
        c.findViewById(R.id.cbPropertyProcedures).performClick();
        c.findViewById(R.id.cbPropertyApply).performClick();
        c.findViewById(R.id.cbMrs).performClick();
        ((EditText) c.findViewById(R.id.edtEnquiry)).setText("How much can I borrow?");
        ((EditText) c.findViewById(R.id.edtNameEng)).setText("Chan Tai Man");
        ((EditText) c.findViewById(R.id.edtEmail)).setText("chan@example.com");
        ((EditText) c.findViewById(R.id.edtTel)).setText("91234567");
        c.findViewById(R.id.cbClientYes).performClick();
        c.findViewById(R.id.btnSubmit).performClick();
        waitFor("enquiry", () -> !BankStubServer.stored("enquiries").isEmpty());
        waitFor("thanks", () -> latestMessage() != null && latestMessage().equals(c.getString(R.string.mortgage_consultation_success)));
        System.out.println("STORED " + BankStubServer.stored("enquiries"));
        c.findViewById(R.id.txt_header2).performClick();
        SectionLayout faq = c.findViewById(R.id.faq_layout);
        System.out.println("FAQVIS " + faq.getVisibility() + " " + texts(faq));
    }

    static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }
}
