/*
 * Robolectric tests that open the apply-now screen, wait until it has downloaded the branch
 * database file, then open its branch dialog and follow both searches. started() pops the next
 * intent the application launched, so each call checks the next launch in order, and the tests
 * build each following screen from that intent. The list test reads adapter rows and the intents
 * their taps start. The nearby test sorts the map fragment's children into ImageView pins and
 * TextView info windows and compares positions through translationX.
 */
package com.brilalix.mortgage.android.hk.branch;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.MTEL.spinner.MTELSpinner;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.propertynote.AddPropertyNoteNearByActivity;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The branch list and the nearby-branch map, from the apply-now screen's branch dialog, over the
 * branch database the app downloads from the stand-in bank server.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchScreensTest {

	private Application app;

	@Before
	public void setUp() {
		fresh();
		app = RuntimeEnvironment.getApplication();
	}

	/** Opens the apply-now screen, waits for its branch database and opens the branch dialog. */
	private static Dialog branchDialog() {
		ApplyNowActivity apply = Robolectric.buildActivity(ApplyNowActivity.class).setup().get();
		final File db = new File(FileUtil.getDBPath(apply), "boc_branch.db");
		// Passes once the file has content and the latest dialog has closed; getLatestDialog must
		// return a dialog here for the check to run.
		waitFor("the branch database", () -> db.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		settle();
		apply.findViewById(R.id.btnBranch).performClick();
		// Once btnBranch is tapped the branch dialog is the latest one.
		return ShadowDialog.getLatestDialog();
	}

	private Intent started(String type) {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Explicit intents compare their class name and implicit ones their action, so one helper
		// checks both screens and ACTION_DIAL.
		assertEquals(type, next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
		return next;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void theListShowsTheDistrictsBranchesToDialAndToMap() throws Exception {
		Dialog dialog = branchDialog();
		// Each spinner opens a list dialog; items are clicked by their index in the spinner's
		// content list, not by a fixed position.
		MTELSpinner area = dialog.findViewById(R.id.spArea);
		area.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(area.getContentList().indexOf("Kowloon"));
		MTELSpinner district = dialog.findViewById(R.id.spDistrict);
		district.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(district.getContentList().indexOf("Yau Tsim Mong"));
		dialog.findViewById(R.id.btnSearch).performClick();
		Intent intent = started(BranchLocaterActivity.class.getName());
		// The district goes out as the string id "3", not its name.
		assertEquals("3", intent.getStringExtra("district"));

		BranchLocaterActivity list = Robolectric.buildActivity(BranchLocaterActivity.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.listBranch);
		// the district's business centre (isbranch F) is left out
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Mong Kok Branch", text(row, R.id.txtName));
		assertEquals("600 Nathan Road, Mong Kok", text(row, R.id.txtAddress));
		assertEquals("2123 9004", text(row, R.id.txtFax));

		// Tapping the telephone text dials it as a tel: URI with its space kept.
		row.findViewById(R.id.txtTel).performClick();
		assertEquals("tel:2123 0004", started(Intent.ACTION_DIAL).getDataString());
		row.findViewById(R.id.btnMap).performClick();
		Intent map = started(AddPropertyNoteNearByActivity.class.getName());
		assertEquals("branch", map.getStringExtra("frompage"));
		assertEquals("Mong Kok Branch", map.getStringExtra("branchname"));
		// Coordinates travel as four-decimal strings.
		assertEquals("22.3120", map.getStringExtra("branchlat"));
		assertEquals("114.1706", map.getStringExtra("branchlng"));
		assertEquals("2123 0004", map.getStringExtra("branchtel"));
	}

	@Test
	public void nearbyShowsEveryBranchWithFeaturesThenFollowsTheDeviceAndATappedPin() throws Exception {
		// Permissions and the network provider are set before the screen is built, so it can ask
		// for a location as soon as it starts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		branchDialog().findViewById(R.id.btnSearchNearBy).performClick();
		BranchNearByActivity nearby = Robolectric.buildActivity(BranchNearByActivity.class,
				started(BranchNearByActivity.class.getName())).setup().get();
		// Runs the main looper so the map's children exist before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup map = (ViewGroup) nearby.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// one pin per branch that is a branch and has features, and the first one's info window
		String[] names = { "Central Branch", "Sheung Wan Branch", "Quarry Bay Branch", "Mong Kok Branch",
				"Sha Tin Branch", "Tsuen Wan Branch" };
		List<ImageView> pins = new ArrayList<ImageView>();
		List<String> windows = new ArrayList<String>();
		// Children that are neither ImageView nor TextView are skipped.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ImageView) {
				pins.add((ImageView) map.getChildAt(i));
			} else if (map.getChildAt(i) instanceof TextView) {
				windows.add(((TextView) map.getChildAt(i)).getText().toString());
			}
		}
		assertEquals(names.length, pins.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], pins.get(i).getContentDescription());
		}
		assertEquals(Arrays.asList("Central Branch"), windows);
		// The first pin's centre, translationX plus half its width, lies within 1 pixel of the
		// map's centre.
		assertEquals(map.getWidth() / 2f, pins.get(0).getTranslationX() + pins.get(0).getWidth() / 2f, 1f);

		// A network fix at 22.3, 114.17, close to the Mong Kok branch's 22.3120, 114.1706.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.3);
		here.setLongitude(114.17);
		shadowOf(lm).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		// Child 0 is the device's dot once a fix arrives; being visible and centred the same way
		// shows the map now follows the device.
		View dot = map.getChildAt(0);
		assertEquals(View.VISIBLE, dot.getVisibility());
		assertEquals(map.getWidth() / 2f, dot.getTranslationX() + dot.getWidth() / 2f, 1f);

		// Pin 3 is Mong Kok Branch in the order listed above.
		pins.get(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.LayoutBranch).getVisibility());
		assertEquals("Mong Kok Branch", text(nearby.getWindow().getDecorView(), R.id.txtName));
		assertEquals("600 Nathan Road, Mong Kok", text(nearby.getWindow().getDecorView(), R.id.txtAddress));
		assertEquals("2123 9004", text(nearby.getWindow().getDecorView(), R.id.txtFax));
		// The tapped pin switches to watchlist_pin_up while pin 0 keeps contactus_pin_othershop.
		assertEquals(R.drawable.watchlist_pin_up,
				shadowOf(pins.get(3).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.contactus_pin_othershop,
				shadowOf(pins.get(0).getDrawable()).getCreatedFromResId());
		// txtTel here belongs to the branch panel, not to a list row.
		nearby.findViewById(R.id.txtTel).performClick();
		assertEquals("tel:2123 0004", started(Intent.ACTION_DIAL).getDataString());
	}
}
