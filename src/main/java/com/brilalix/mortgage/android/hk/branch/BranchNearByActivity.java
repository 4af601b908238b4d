/*
 * Shows the branch list as markers on a map, fills a detail panel when a marker is tapped, and
 * recentres once on the device's network location. onCreate binds the views, loads the branches,
 * logs a hit and asks for the map asynchronously. When the map is ready, addBranchMarkers draws
 * the markers and the activity becomes the map's location source, then location permissions are
 * checked one at a time. Once permission is granted, startLocationUpdates subscribes to the
 * network provider. The first fix that arrives while the map listener is active moves the camera,
 * stops updates and sets locationFixed. onPause drops updates and onResume requests them again
 * only while no fix has been taken.
 */
package com.brilalix.mortgage.android.hk.branch;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.share.BranchObject;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.List;

public class BranchNearByActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener, LocationSource, LocationListener {

    /**
     * Null until onMapReady runs; startLocationUpdates, initMap, onPause and onResume all check it
     * before use.
     */
    private GoogleMap googleMap;
    /**
     * Supplied by the map through activate and cleared by deactivate; onLocationChanged only acts
     * on a fix while this is non-null.
     */
    private OnLocationChangedListener mListener;
    private LocationManager locationManager;
    /**
     * Filled in onCreate before the map is requested, so addBranchMarkers and the info window
     * adapter can walk it in order.
     */
    private ArrayList<BranchObject> branches;
    LinearLayout branchLayout;
    TextView nameText, addressText, telText, faxText;
    /**
     * Index i holds the marker for branches.get(i), because markers are appended in branch order;
     * getInfoWindow depends on this pairing to recolour pins.
     */
    List<Marker> markers = new ArrayList<Marker>();
    CameraPosition cameraPosition;
    /**
     * Parsed copies of each branch's coordinate strings, appended in the same order as markers.
     */
    ArrayList<Double> latitudes = new ArrayList<Double>(), longitudes = new ArrayList<Double>();
    /**
     * Branch whose info window is opened first and whose position the camera centres on; nothing
     * in this activity changes it from 0.
     */
    int selectedIndex = 0;
    private Criteria criteria = new Criteria();
    /**
     * Set once the first fix has recentred the map, so onResume stops re-subscribing after that.
     */
    private boolean locationFixed = false;

    /**
     * Must run before setupClickListeners, which dereferences telText and faxText.
     */
    private void findView() {
        branchLayout = findViewById(R.id.LayoutBranch);
        nameText = findViewById(R.id.txtName);
        addressText = findViewById(R.id.txtAddress);
        telText = findViewById(R.id.txtTel);
        faxText = findViewById(R.id.txtFax);
    }

    private void loadBranches() {
        branches = getBranch(null);
    }

    /**
     * Starts location updates and is called only after a location permission check has passed.
     * Requests updates from the network provider no more often than every 5000 ms or every 10
     * metres. If that provider is disabled, it shows an error dialog and requests nothing. The
     * LocationManager is fetched lazily and kept for onPause and onLocationChanged.
     */
    private void startLocationUpdates() {
        if (googleMap != null) {
            googleMap.setLocationSource(this);
            googleMap.setMyLocationEnabled(true);
        }

        if (locationManager == null)
            locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10f, this);
            else showErrorDialog(getResources().getString(R.string.error_msg5));
        }
    }

    /**
     * Asks for one missing permission at a time, checking coarse before fine, and starts updates
     * directly only when both are already held. A later grant comes back through
     * onPermissionsGranted or onActivityResult, which start updates themselves.
     */
    private void requestLocationPermission() {
        AppPermission neededPerm = null;
        if (!PermissionHelper.isGranted(this, AppPermission.ACCESS_COARSE_LOCATION.getPermissionName()))
            neededPerm = AppPermission.ACCESS_COARSE_LOCATION;
        else if (!PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName()))
            neededPerm = AppPermission.ACCESS_FINE_LOCATION;
        else startLocationUpdates();

        if (neededPerm != null) PermissionHelper.requestPermissionByName(this, neededPerm, this, null);
    }

    /**
     * Expects latitudes, longitudes and markers to be empty on entry so that index i lines up
     * across all of them, and it is reached once per map from onMapReady. Double.valueOf throws if
     * a branch's coordinate string is not numeric.
     */
    private void addBranchMarkers() {
        cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(22.364046, 114.138916))
                .zoom(11.0f)
                .bearing(0.0f)
                .tilt(80)
                .build();
        // Shows a wide overview first, so the camera has a sensible position even when there are
        // no branches.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        for (int i = 0; i < branches.size(); i++) {
            latitudes.add(Double.valueOf(branches.get(i).strgpslat));
            longitudes.add(Double.valueOf(branches.get(i).strgpslng));

            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitudes.get(i), longitudes.get(i))).title(branches.get(i).strname)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.contactus_pin_othershop)));

            markers.add(marker);

            // Every marker gets the same pin here, and only the selected one also opens its info
            // window.
            if (i != selectedIndex)
                markers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.contactus_pin_othershop));
            else {
                markers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.contactus_pin_othershop));
                markers.get(i).showInfoWindow();
            }
        }

        // Passes initialRender true so that drawing the first info window highlights the pin
        // without opening the detail panel.
        setupMapListeners(true);

        // With zero branches the camera stays on the overview; otherwise it zooms to street level
        // (15) on the selected branch.
        if (latitudes.size() > 0) {
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitudes.get(selectedIndex), longitudes.get(selectedIndex)))
                    .zoom(15.0f)
                    .bearing(0.0f)
                    .tilt(90)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerDragListener(this);
    }

    /**
     * The callback runs once the fragment's map is ready, so marker drawing and the permission
     * request always happen after googleMap is set.
     */
    private void initMap() {
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    googleMap = mMap;

                    if (googleMap != null) {
                        addBranchMarkers();
                        // Set here as well as in startLocationUpdates so the map is already bound
                        // to this source while permission is still pending.
                        googleMap.setLocationSource(BranchNearByActivity.this);
                        requestLocationPermission();
                    }
                }
            });
        }
    }

    private void setupClickListeners() {
        telText.setOnClickListener(this);
        faxText.setOnClickListener(this);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void deactivate() {
        mListener = null;
    }

    /**
     * initialRender false means a marker was tapped, so rendering its info window also fills and
     * shows the detail panel.
     */
    public void setupMapListeners(final boolean initialRender) {
        // Each call installs a fresh adapter that captures the given flag and replaces the
        // previous one.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(final Marker arg0) {
                View v = getLayoutInflater().inflate(R.layout.mapsnippet, null);
                TextView t = v.findViewById(R.id.txtTitle);
                String title = arg0.getTitle();
                t.setText(title);
                // index walks branches in step with markers, so markers.get(index) is the pin for
                // the branch being compared. For example, with three branches and a tapped title
                // equal to branch 1's name, marker 1 gets the highlighted pin and markers 0 and 2
                // get the normal pin. If two branches share a name, both are highlighted and the
                // panel shows the later one.
                int index = 0;
                for (BranchObject branch : branches) {
                    if (arg0.getTitle().equals(branch.strname)) {
                        if (!initialRender) {
                            nameText.setText(branch.strname);
                            addressText.setText(branch.straddress);
                            telText.setText(branch.strtel);
                            faxText.setText(branch.strfax);

                            branchLayout.setVisibility(View.VISIBLE);
                        }
                        markers.get(index).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.watchlist_pin_up));
                    } else {
                        markers.get(index).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.contactus_pin_othershop));
                    }
                    index++;
                }
                return v;
            }

            // Because getInfoWindow always returns a view, the map uses it for the whole window
            // and does not ask for contents.
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker arg0) {
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Re-registers the adapter with initialRender false so the next window render
                // updates the panel; returning false keeps the default behaviour of showing the
                // info window.
                setupMapListeners(false);
                return false;
            }
        });
    }

    /**
     * Checks the current grant state regardless of the request code. With coarse held but not
     * fine, it asks for fine and waits. With either coarse and fine both held, or only fine held,
     * it starts updates. With neither held, nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean granted = false;
        if (PermissionHelper.isGranted(this, AppPermission.ACCESS_COARSE_LOCATION.getPermissionName())) {
            if (PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName()))
                granted = true;
            else PermissionHelper.requestPermissionByName(this, AppPermission.ACCESS_FINE_LOCATION, this, null);
        } else if (PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName()))
            granted = true;

        if(granted) startLocationUpdates();
    }

    @Override
    public void onCameraChange(final CameraPosition arg0) {

    }

    /**
     * Dials whatever number the detail panel last showed, which getInfoWindow wrote into telText.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtTel) {
            PhoneDialer.dialNumber(_self, telText.getText().toString());
        }
    }

    /**
     * Branches are loaded before initMap so they are available when the map callback draws
     * markers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nearbymap);

        findView();
        setupClickListeners();
        loadBranches();
        HitRateManager
                .getInstance()
                .logHit(_self, HitRateType.branch_list.branch_list.name(), HitRateType.branch_list.nearby.name());
        initMap();
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {

    }

    /**
     * Fixes that arrive while the map's listener is cleared are dropped, and updates keep running.
     * The first fix that is accepted updates the my-location dot, animates to zoom 17 on it, and
     * then unsubscribes, so the map recentres only once.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(17.0f)
                    .bearing(0.0f)
                    .tilt(80)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            locationManager.removeUpdates(this);
            locationFixed = true;
        }
    }

    @Override
    public void onMapClick(final LatLng arg0) {

    }

    @Override
    public void onMapLongClick(final LatLng arg0) {

    }

    @Override
    public void onMarkerDrag(final Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {

    }

    @Override
    public void onMarkerDragStart(final Marker arg0) {

    }

    /**
     * Unbinds the location source and stops provider updates while the activity is hidden; both
     * steps only run if the map was ever created.
     */
    @Override
    public void onPause() {
        if (googleMap != null) {
            googleMap.setLocationSource(null);
            if (locationManager != null) locationManager.removeUpdates(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates removed in onPause before the first fix are requested again here.
        if (googleMap != null && !locationFixed
                && (PermissionHelper.isGranted(this, AppPermission.ACCESS_COARSE_LOCATION.getPermissionName())
                || PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName())))
            startLocationUpdates();
    }

    @Override
    public void onProviderDisabled(final String provider) {

    }

    @Override
    public void onProviderEnabled(final String provider) {

    }

    /**
     * Uses the list of permissions just granted rather than re-reading coarse. For example, if
     * coarse arrives alone while fine is still missing, fine is requested. The later callback
     * containing fine then starts updates.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);

        boolean granted = false;
        if (perms.contains(AppPermission.ACCESS_COARSE_LOCATION.getPermissionName())) {
            if (PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName()))
                granted = true;
            else PermissionHelper.requestPermissionByName(this, AppPermission.ACCESS_FINE_LOCATION, this, null);
        } else if (perms.contains(AppPermission.ACCESS_FINE_LOCATION.getPermissionName()))
            granted = true;

        if(granted) startLocationUpdates();
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {

    }
}
