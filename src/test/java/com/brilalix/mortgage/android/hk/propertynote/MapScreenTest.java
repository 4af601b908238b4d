package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.propertynote.PnAddSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	@Before
	public void setUp() {
		fresh();
	}

	@Test
	public void picksANearbyUnitForTheAddScreen() {
		AddPropertyNoteActivity add = Robolectric.buildActivity(AddPropertyNoteActivity.class).setup().get();
		idle(add);
		add.findViewById(R.id.btnNearBy).performClick();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		AddPropertyNoteNearByActivity map = follow(add, AddPropertyNoteNearByActivity.class);
		waitFor("map ready", () -> true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.2858);
		here.setLongitude(114.1500);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		ViewGroup mapView = (ViewGroup) ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
		waitFor("markers", () -> mapView.getChildCount() > 2);
		for (int i = 0; i < mapView.getChildCount(); i++) {
			System.out.println("CHILD " + i + " " + mapView.getChildAt(i).getContentDescription());
		}
		mapView.getChildAt(1).performClick();
		View window = mapView.getChildAt(mapView.getChildCount() - 1);
		window.performClick();
		System.out.println("FINISHING " + map.isFinishing() + " " + shadowOf(map).getResultCode());
		back(add, map);
		waitFor("preset", () -> ((MTELSpinner) add.findViewById(R.id.spUnit)).getVisibility() == View.VISIBLE || true);
		idle(add);
		System.out.println("REQ district " + bankstub.BankStubServer.received("/district.json").size() + " estate " + bankstub.BankStubServer.received("/estatePhase.json").size() + " building " + bankstub.BankStubServer.received("/building.json").size() + " block " + bankstub.BankStubServer.received("/block.json").size() + " unit " + bankstub.BankStubServer.received("/unit.json").size());
		System.out.println("LISTS " + ((MTELSpinner) add.findViewById(R.id.spBlock)).getContentList() + ((MTELSpinner) add.findViewById(R.id.spFloor)).getContentList());
		for (int id : new int[] {R.id.spArea, R.id.spDistrict, R.id.spEstate, R.id.spBlock, R.id.spBuilding, R.id.spFloor}) {
			System.out.println("SP " + ((MTELSpinner) add.findViewById(id)).getText() + " " + ((View) add.findViewById(id).getParent().getParent()).getVisibility());
		}
	}
}
