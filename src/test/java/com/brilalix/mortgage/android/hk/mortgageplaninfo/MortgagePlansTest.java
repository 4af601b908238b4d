package com.brilalix.mortgage.android.hk.mortgageplaninfo;

import static com.brilalix.mortgage.android.hk.util.LibsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Issue 14 jobs 1-3: the plan list, a plan's details, its images. */
@RunWith(RobolectricTestRunner.class)
public class MortgagePlansTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @Test
    public void probe() {
        MainActivity main = startMain();
        MortgagePlanInfoActivity plans = open(main, R.id.btnIcon5, MortgagePlanInfoActivity.class);
        ListView list = plans.findViewById(R.id.listPlan);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(1), 1, 1);
        MortgagePlanInfoDetailsActivity det = next(plans, MortgagePlanInfoDetailsActivity.class);
        for (int id : new int[] {R.id.txtPlanTitle, R.id.txtStr1, R.id.txtStr2, R.id.txtTNC, R.id.txtTel, R.id.tvKfsTips}) {
            System.out.println("TXT " + ((TextView) det.findViewById(id)).getText());
        }
        System.out.println("DETAILVIS " + det.findViewById(R.id.btnDetail).getVisibility());
        final ImageView banner = det.findViewById(R.id.imgBanner);
        waitFor("banner", () -> banner.getDrawable() != null);
        det.findViewById(R.id.btnDial).performClick();
        Intent dial = shadowOf(det).getNextStartedActivity();
        System.out.println("DIAL " + dial);
        det.findViewById(R.id.btnShare).performClick();
        idle();
        Intent share = shadowOf(det).getNextStartedActivityForResult() == null ? null : null;
        Intent chooser = shadowOf(det).getNextStartedActivity();
        System.out.println("SHARE " + chooser);
        if (chooser != null) {
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("MAIL " + mail + " " + mail.getExtras());
            ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            System.out.println("URIS " + uris);
        }
        MortgagePlanInfoDetailsImageActivity img = open(det, R.id.btnDetail, MortgagePlanInfoDetailsImageActivity.class);
        System.out.println("PAGES " + ((androidx.viewpager.widget.ViewPager) img.findViewById(R.id.pager)).getAdapter().getCount());
        System.out.println("MSG " + latestMessage());
    }
}
