package com.brilalix.mortgage.android.hk.mortgageplaninfo;

import static com.brilalix.mortgage.android.hk.util.LibsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Issue 14 jobs 1-3: the plan list, a plan's details, its images. */
@RunWith(RobolectricTestRunner.class)
public class MortgagePlansTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @Test
    public void planListShowsThePlansOfTheConfig() {
        MainActivity main = startMain();
        MortgagePlanInfoActivity plans = open(main, R.id.btnIcon5, MortgagePlanInfoActivity.class);
        ListView list = plans.findViewById(R.id.listPlan);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println("COUNT " + list.getAdapter().getCount());
        View row = list.getChildAt(0);
        System.out.println("ROW " + ((TextView) row.findViewById(R.id.txtTitle)).getText() + " / " + ((TextView) row.findViewById(R.id.txtContent)).getText());
        final ImageView icon = row.findViewById(R.id.imgPlan);
        waitFor("the icon", () -> icon.getDrawable() != null);
        System.out.println("MSG " + latestMessage());
    }
}
