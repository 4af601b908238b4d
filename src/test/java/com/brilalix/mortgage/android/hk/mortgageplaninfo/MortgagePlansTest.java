/*
 * Drives the plan screens under Robolectric: the home screen's fifth icon opens the plan list, a
 * row opens that plan's details, and the details' detail button opens an image pager. Each check
 * compares shown text or a started intent with the English fields of the plans in the config
 * returned by tnc(). Some tests change static state in CoreData and _AbstractActivity, and the
 * BANK_ID change is undone in a finally block. Views are measured and laid out at 1080x1920 by
 * hand, so list rows exist and the pager and image have sizes before they are read.
 */
package com.brilalix.mortgage.android.hk.mortgageplaninfo;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.EldeTec.Widget.ScalableImageView.TouchImageView;
import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

/** The plan list, a plan's details, its images; the Apply target per bank. */
@RunWith(RobolectricTestRunner.class)
public class MortgagePlansTest {

    @Before
    public void setUp() throws Exception {
        // The tests below read and change static fields (CoreData.BANK_ID,
        // CoreData.mainpagetabinPosition, _AbstractActivity.tncObjectList), so a new test should
        // not rely on state left by another test.
        fresh();
    }

    /**
     * A ListView creates its row views only during layout, so the list is measured at exactly
     * 1080x1920 and laid out at the origin. Without this step getChildAt(0) would return null.
     */
    private static ListView laidOut(MortgagePlanInfoActivity plans) {
        ListView list = plans.findViewById(R.id.listPlan);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The adapter count of 4 is the number of plans the test config is expected to hold, and row 0
     * must match config plan 0.
     */
    @Test
    public void planListShowsTheConfigsPlansAndAppliesAtTheBanksScreen() {
        MainActivity main = startMain();
        MortgagePlanInfoActivity plans = open(main, R.id.btnIcon5, MortgagePlanInfoActivity.class);
        ListView list = laidOut(plans);
        TncObjectList.MortagagePlan first = tnc().MortagagePlan.get(0);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(first.title_en, ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(first.description_en, ((TextView) row.findViewById(R.id.txtContent)).getText().toString());
        final ImageView icon = row.findViewById(R.id.imgPlan);
        // The icon's drawable can be set after the screen is up, so the test waits on the
        // condition instead of asserting it at once.
        waitFor("the plan icon", () -> icon.getDrawable() != null);

        // With the bank id as set up, Apply starts ApplyNowActivity with extra TAB=4 and stores 3
        // in CoreData.mainpagetabinPosition.
        row.findViewById(R.id.btnApply).performClick();
        Intent apply = shadowOf(plans).getNextStartedActivity();
        assertEquals(ApplyNowActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals(4, apply.getIntExtra("TAB", 0));
        assertEquals(3, CoreData.mainpagetabinPosition);
        String bank = CoreData.BANK_ID;
        // Bank id "012" sends the same Apply button to ApplyNowBOCActivity. The old id is put back
        // in finally, so a failed assertion cannot leak "012" into later tests.
        CoreData.BANK_ID = "012";
        try {
            row.findViewById(R.id.btnApply).performClick();
            assertEquals(ApplyNowBOCActivity.class.getName(), shadowOf(plans).getNextStartedActivity().getComponent().getClassName());
        } finally {
            CoreData.BANK_ID = bank;
        }
    }

    @Test
    public void planListIsRestoredFromTheSavedConfigAfterReCreation() throws Exception {
        startMain();
        ActivityController<MortgagePlanInfoActivity> c = Robolectric.buildActivity(MortgagePlanInfoActivity.class).setup();
        // Clearing the static cached config before recreate makes the new instance rebuild its
        // list from the saved config. A count of 4 afterwards shows the list does not depend on
        // that static field.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.brilalix.mortgage.android.hk._AbstractActivity.class, "tncObjectList", null);
        c.recreate();
        assertEquals(4, laidOut(c.get()).getAdapter().getCount());
    }

    @Test
    public void oldVersionIsSentToTheStore() {
        startMain();
        // Robolectric's mutable PackageInfo for the app lets the test lower versionName to 0.8.0
        // before the plan screen starts, so the screen's version check sees an old build.
        PackageInfo info = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
        info.versionName = "0.8.0";
        MortgagePlanInfoActivity plans = Robolectric.buildActivity(MortgagePlanInfoActivity.class).setup().get();
        String update = plans.getString(R.string.remind_forceUpdate);
        // The force-update message can appear after setup, so the test waits for it. The negative
        // button is the one that leads to the store.
        waitFor("the force-update dialog", () -> update.equals(latestMessage()));
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=" + plans.getPackageName(), shadowOf(plans).getNextStartedActivity().getDataString());
        assertTrue(plans.isFinishing());
    }

    @Test
    public void planDetailsShowTheTermsDialAndShareByEmail() throws Exception {
        MainActivity main = startMain();
        MortgagePlanInfoActivity plans = open(main, R.id.btnIcon5, MortgagePlanInfoActivity.class);
        ListView list = laidOut(plans);
        // Position 1 and id 1 pick the second row, which is checked below against config plan 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        MortgagePlanInfoDetailsActivity det = follow(plans, MortgagePlanInfoDetailsActivity.class);
        TncObjectList.MortagagePlan plan = tnc().MortagagePlan.get(1);
        assertEquals(plan.title_en, ((TextView) det.findViewById(R.id.txtPlanTitle)).getText().toString());
        assertEquals(plan.description_en, ((TextView) det.findViewById(R.id.txtStr1)).getText().toString());
        assertEquals(plan.detail_en, ((TextView) det.findViewById(R.id.txtStr2)).getText().toString());
        assertEquals(plan.tnc_en, ((TextView) det.findViewById(R.id.txtTNC)).getText().toString());
        // The phone line is the header string followed by tel_en with every '|' removed.
        assertEquals(det.getString(R.string.mortgage_info_page_details_phone_header) + plan.tel_en.replace("|", ""),
                ((TextView) det.findViewById(R.id.txtTel)).getText().toString());
        assertEquals(View.VISIBLE, det.findViewById(R.id.btnDetail).getVisibility());
        final ImageView banner = det.findViewById(R.id.imgBanner);
        waitFor("the banner", () -> banner.getDrawable() != null);

        // The decor view is laid out first so the drawer and its handle have sizes when the arrow
        // click opens it. The opened drawer also swaps the arrow image to main_arrow_down.
        layOut(det);
        det.findViewById(R.id.imgArrow).performClick();
        waitFor("the drawer", () -> ((SlidingDrawer) det.findViewById(R.id.sdTNC)).isOpened());
        assertTrue(((SlidingDrawer) det.findViewById(R.id.sdTNC)).isOpened());
        assertEquals(R.drawable.main_arrow_down, shadowOf(((ImageView) det.findViewById(R.id.imgArrow)).getDrawable()).getCreatedFromResId());

        det.findViewById(R.id.btnDial).performClick();
        Intent dial = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is tel_en up to the first "| (" with the bars removed. For example,
        // "1|2| (x)" is cut to "1|2" and dials tel:12.
        assertEquals("tel:" + plan.tel_en.substring(0, plan.tel_en.indexOf("| (")).replace("|", ""), dial.getDataString());

        Spanned tips = (Spanned) ((TextView) det.findViewById(R.id.tvKfsTips)).getText();
        // The first ClickableSpan in the KFS tips text is clicked directly, and it opens the
        // English KFS link held in config_kfs_en.
        tips.getSpans(0, tips.length(), ClickableSpan.class)[0].onClick(det.findViewById(R.id.tvKfsTips));
        assertEquals(det.getString(R.string.config_kfs_en), shadowOf(det).getNextStartedActivity().getDataString());

        det.findViewById(R.id.btnShare).performClick();
        // Share starts a wrapper intent for a result, and the real send intent is carried in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(det).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(plan.title_en, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(tnc().mainAppPath.androidPath));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachments are the banner first, then one per detail image. A plan with 3 detail
        // images gives 4 URIs.
        assertEquals(1 + plan.detail_image_en.size(), files.size());
        assertTrue(files.get(0).toString().endsWith("/" + plan.banner.substring(plan.banner.lastIndexOf('/') + 1)));
        // The banner is looked up by the URI's last segment in the first external files dir. It
        // must be non-empty, which shows the file was written before sharing.
        File banner0 = new File(det.getExternalFilesDirs(null)[0], files.get(0).getLastPathSegment());
        assertTrue(banner0.length() > 0);

        MortgagePlanInfoDetailsImageActivity images = open(det, R.id.btnDetail, MortgagePlanInfoDetailsImageActivity.class);
        assertEquals(plan.detail_image_en.size(), ((ViewPager) images.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void planImagesPageWithTheArrowsAndZoomWithTwoFingers() {
        startMain();
        TncObjectList.MortagagePlan plan = tnc().MortagagePlan.get(1);
        // The image screen is started directly with the "imgArr" extra holding plan 1's English
        // detail image paths.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MortgagePlanInfoDetailsImageActivity.class)
                .putExtra("imgArr", plan.detail_image_en.toArray(new String[0]));
        MortgagePlanInfoDetailsImageActivity images = Robolectric.buildActivity(MortgagePlanInfoDetailsImageActivity.class, intent).setup().get();
        layOut(images);
        ViewPager pager = images.findViewById(R.id.pager);
        // On page 0 the left arrow is hidden. One right-arrow press moves to page 1, where the
        // left arrow shows and the right one hides, as page 1 is expected to be the last.
        assertEquals(View.GONE, images.findViewById(R.id.btnArrowLeft).getVisibility());
        images.findViewById(R.id.btnArrowRight).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, images.findViewById(R.id.btnArrowLeft).getVisibility());
        assertEquals(View.GONE, images.findViewById(R.id.btnArrowRight).getVisibility());

        // Child 0 of the pager holds the first page's image. ViewPager keeps pages next to the
        // current one attached, so that image is still there on page 1.
        final TouchImageView image = (TouchImageView) pager.getChildAt(0).findViewById(R.id.imageView);
        waitFor("the image", () -> image.getDrawable() != null);
        float before = scale(image);
        long t = SystemClock.uptimeMillis();
        // a tap on the image that fits the screen is a click
        final boolean[] clicked = {false};
        image.setOnClickListener(v -> clicked[0] = true);
        // A down and up 50 ms apart, moving only 2 px by 1 px, counts as a tap and reaches the
        // click listener.
        image.dispatchTouchEvent(MotionEvent.obtain(t - 1000, t - 1000, MotionEvent.ACTION_DOWN, 500, 900, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t - 1000, t - 950, MotionEvent.ACTION_UP, 502, 901, 0));
        assertTrue(clicked[0]);
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        // The second finger goes down at (600,1000). Pointer index 1 is packed into the action's
        // pointer-index bits, as ACTION_POINTER_DOWN needs.
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 900, 600, 1000));
        // The fingers move from about 141 px apart (100,100 offsets) to about 424 px apart
        // (300,300), a threefold spread. The test only demands more than double the starting
        // scale.
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 400, 800, 700, 1100));
        assertTrue(scale(image) > 2 * before);
    }

    @Test
    public void planImagesOpenedWithoutTheirListShowAnEmptyPager() {
        // Without the "imgArr" extra the pager gets no adapter at all, rather than an empty one.
        MortgagePlanInfoDetailsImageActivity images = Robolectric.buildActivity(MortgagePlanInfoDetailsImageActivity.class).setup().get();
        assertEquals(null, ((ViewPager) images.findViewById(R.id.pager)).getAdapter());
    }

    /**
     * Lays out the whole window at 1080x1920 so child views such as the drawer, the arrows and the
     * pager pages get real sizes.
     */
    private static void layOut(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Builds a two-pointer event with down time t and event time t+10. props[1] gets id 1 so the
     * fingers are told apart. The trailing arguments are meta state, button state, x and y
     * precision of 1, device id, edge flags, source and flags.
     */
    private static MotionEvent touch(long t, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(t, t + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads the x scale entry of the image matrix. For a uniform zoom this equals the zoom factor.
     */
    private static float scale(ImageView image) {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }
}
