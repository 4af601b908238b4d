/*
 * Exercises the map screen in its three modes, chosen by the frompage extra: opened from the add
 * screen it fetches units near the device's fix and returns the tapped unit's block code, after
 * which the add screen presets its area-to-floor spinners; in branch and property-details modes it
 * shows one fixed marker and sends no nearby request on a fix. The map's view is read as a
 * ViewGroup whose children with a content description are markers and whose last child is the open
 * info window. Fixes come from Robolectric's LocationManager shadow and requests are checked on
 * BankStubServer's record.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.propertynote.PnAddSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bankstub.BankStubServer;

/** The map screen in its three modes, through the Maps stand-in and Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * The application's location service, whose shadow both enables the network provider and
	 * delivers fixes.
	 */
	private LocationManager locations;

	@Before
	public void setUp() {
		fresh();
		grantPermissions();
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private void fixAt(double lat, double lng) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
	}

	/** The map's view: marker views (title as content description) and the open info window. */
	private static ViewGroup mapView(AddPropertyNoteNearByActivity map) {
		waitFor("the map", () -> true);
		return (ViewGroup) ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
	}

	/**
	 * Returns the first child whose content description starts with titleStart, so a prefix such
	 * as the block name is enough; fails the test when none matches.
	 */
	private static View marker(ViewGroup mapView, String titleStart) {
		for (int i = 0; i < mapView.getChildCount(); i++) {
			CharSequence d = mapView.getChildAt(i).getContentDescription();
			if (d != null && d.toString().startsWith(titleStart)) {
				return mapView.getChildAt(i);
			}
		}
		throw new AssertionError("no marker " + titleStart);
	}

	/**
	 * Counts children with a content description, the markers; children without one, such as the
	 * info window, are not counted.
	 */
	private static int markers(ViewGroup mapView) {
		int n = 0;
		for (int i = 0; i < mapView.getChildCount(); i++) {
			n += mapView.getChildAt(i).getContentDescription() != null ? 1 : 0;
		}
		return n;
	}

	/**
	 * The resource id the marker's drawable was created from tells which pin image it shows.
	 */
	private static int pin(View marker) {
		return shadowOf(((ImageView) marker).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addPropertyModeReturnsTheTappedUnitAndTheAddScreenPresetsItsChain() {
		AddPropertyNoteActivity add = Robolectric.buildActivity(AddPropertyNoteActivity.class).setup().get();
		idle(add);
		add.findViewById(R.id.btnNearBy).performClick();
		AddPropertyNoteNearByActivity map = follow(add, AddPropertyNoteNearByActivity.class);
		ViewGroup mapView = mapView(map);
		fixAt(22.2858, 114.1500);
		// The nearby request follows the fix; at least two markers must appear before any is
		// looked up.
		waitFor("nearby units", () -> markers(mapView) >= 2);
		assertTrue(BankStubServer.received("/nearby.json").get(0).get("latitude").startsWith("22.2858"));
		View tower1 = marker(mapView, "Tower 1, Harbourfront Court Phase 1");
		assertEquals(mapView.getChildAt(1), tower1); // nearest first
		tower1.performClick();
		// Tapping a marker swaps its pin to the raised image and opens its info window as the last
		// child.
		assertEquals(R.drawable.watchlist_pin_up, pin(tower1));
		View window = mapView.getChildAt(mapView.getChildCount() - 1);
		assertEquals(((ImageView) tower1).getContentDescription(), ((TextView) window.findViewById(R.id.txtTitle)).getText());
		window.performClick();
		assertTrue(map.isFinishing());
		// Tapping the window finishes the map with result code 6 and the unit's block code, which
		// the add screen uses to preset its chain.
		assertEquals(6, shadowOf(map).getResultCode());
		assertEquals("B00011", shadowOf(map).getResultIntent().getStringExtra("strblockcode"));

		// Clears the request record so only requests caused by returning to the add screen are
		// counted below.
		BankStubServer.reset();
		back(add, map);
		// The unit request is the last level of the chain, so once it arrives every level has been
		// asked for.
		waitFor("the preset chain", () -> BankStubServer.received("/unit.json").size() > 0);
		idle(add);
		assertEquals("Hong Kong Island", ((MTELSpinner) add.findViewById(R.id.spArea)).getText().toString());
		assertEquals("Central and Western", ((MTELSpinner) add.findViewById(R.id.spDistrict)).getText().toString());
		assertEquals("Harbourfront Court Phase 1", ((MTELSpinner) add.findViewById(R.id.spEstate)).getText().toString());
		assertEquals("Tower 1", ((MTELSpinner) add.findViewById(R.id.spBlock)).getText().toString());
		assertEquals("[1, 2, 3, 5, G, 12, 12A]", ((MTELSpinner) add.findViewById(R.id.spFloor)).getContentList().toString());
		// each level is fetched once (one fetch + isAPIStatusOK's two): no level races a second copy of itself
		assertEquals(3, BankStubServer.received("/district.json").size());
		assertEquals(3, BankStubServer.received("/block.json").size());
		assertEquals(3, BankStubServer.received("/unit.json").size());
	}

	@Test
	public void branchModeShowsTheBranchAndDialsIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPropertyNoteNearByActivity.class)
				.putExtra("frompage", "branch").putExtra("branchname", "Central Branch")
				.putExtra("branchaddress", "1 Queen's Road").putExtra("branchtel", "21234567")
				.putExtra("branchfax", "21234568").putExtra("branchlat", "22.2810").putExtra("branchlng", "114.1580");
		AddPropertyNoteNearByActivity map = Robolectric.buildActivity(AddPropertyNoteNearByActivity.class, intent).setup().get();
		ViewGroup mapView = mapView(map);
		// Branch mode shows the branch panel with the address and fax passed in the intent.
		assertEquals(View.VISIBLE, map.findViewById(R.id.LayoutBranch).getVisibility());
		assertEquals("1 Queen's Road", text(map, R.id.txtAddress));
		assertEquals("21234568", text(map, R.id.txtFax));
		assertEquals(1, markers(mapView));
		marker(mapView, "Central Branch");
		// The branch's info window is already open without a tap.
		assertEquals("Central Branch", ((TextView) mapView.getChildAt(mapView.getChildCount() - 1).findViewById(R.id.txtTitle)).getText());
		fixAt(22.2858, 114.1500);
		waitFor("the fix", () -> true);
		// A fix in branch mode starts no nearby request.
		assertTrue(BankStubServer.received("/nearby.json").isEmpty());
		map.findViewById(R.id.txtTel).performClick();
		// The number is dialled as a tel: URI built from the branchtel extra.
		assertEquals("tel:21234567", shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void propertyDetailsModeKeepsThePropertysPin() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPropertyNoteNearByActivity.class)
				.putExtra("frompage", "propertydetails").putExtra("propertyname", "Tower 1").putExtra("propertytel", "")
				.putExtra("propertyfax", "").putExtra("latitude", "22.2861").putExtra("longitude", "114.1502");
		AddPropertyNoteNearByActivity map = Robolectric.buildActivity(AddPropertyNoteNearByActivity.class, intent).setup().get();
		ViewGroup mapView = mapView(map);
		View property = marker(mapView, "Tower 1");
		// The property's marker already uses the raised pin.
		assertEquals(R.drawable.watchlist_pin_up, pin(property));
		fixAt(22.3000, 114.1700);
		waitFor("the fix", () -> true);
		idle(map);
		// A fix elsewhere neither fetches nearby units nor adds a marker, and the property's
		// window stays open.
		assertTrue(BankStubServer.received("/nearby.json").isEmpty());
		assertEquals(1, markers(mapView));
		assertEquals("Tower 1", ((TextView) mapView.getChildAt(mapView.getChildCount() - 1).findViewById(R.id.txtTitle)).getText());
	}
}
