/*
 * Shows a Google Map whose behaviour depends on the "frompage" intent extra. For "branch",
 * "propertydetails" and any other page except "addproperty", it places one marker from intent
 * extras and copies that place's details into text views. For "addproperty" it waits for one
 * network-provider location fix, queries a nearby-units endpoint on a worker thread and drops a
 * marker for each returned unit. Tapping a unit's info window returns that unit's codes and names
 * to the caller with result code 6. Control runs onCreate → loadMap → onMapReady → setupMap and
 * requestLocationPermission → startLocationUpdates → onLocationChanged → loadNearbyUnits, with the
 * per-unit lists shared between the worker thread and the posted map code.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the map, location-source and location-manager callbacks itself, so
 * "this" can be handed both to GoogleMap.setLocationSource and to
 * LocationManager.requestLocationUpdates. Several of these callbacks are deliberately empty and
 * exist only to satisfy the interfaces or to be registered as no-op map listeners.
 */
public class AddPropertyNoteNearByActivity extends _AbstractActivity
        implements
        View.OnClickListener,
        OnFocusChangeListener,
        OnMapClickListener,
        OnMapLongClickListener,
        OnMarkerDragListener,
        OnCameraChangeListener,
        LocationSource,
        LocationListener {
    /**
     * Detail panel views; the panel is made visible only for the "branch" page, but the text views
     * are filled for every single-place page.
     */
    LinearLayout branchLayout;
    /**
     * Reused for each camera move: the fixed start view, the single place, or the device fix in
     * "addproperty" mode.
     */
    CameraPosition cameraPosition;
    TextView nameView, addressView, telView, faxView;
    /**
     * Null until getMapAsync delivers the map in onMapReady; every map call in setupMap and in the
     * posted marker code depends on it having been set.
     */
    private GoogleMap googleMap;
    /**
     * Created on the first startLocationUpdates call and kept, so onPause and onLocationChanged
     * can remove the same listener registration.
     */
    private LocationManager locationManager;
    /**
     * Set by the map through activate and cleared through deactivate; onLocationChanged does
     * nothing while it is null, so fixes are ignored once the location source is detached.
     */
    private OnLocationChangedListener locationListener;
    /**
     * In single-place mode, index i matches names, addresses, tels and faxes; in "addproperty"
     * mode it is rebuilt from scratch and index i matches the per-unit lists and markerTitles.
     */
    List<Marker> markers = new ArrayList<Marker>();
    /**
     * Coordinates for the single-place modes, filled from the parsed "latitude"/"longitude" or
     * branch extras in setupMap.
     */
    ArrayList<Double> latitudes = new ArrayList<Double>();
    ArrayList<Double> longitudes = new ArrayList<Double>();
    /**
     * Selects the mode; compared against "branch", "propertydetails" and "addproperty", with
     * anything else falling into the generic single-place branch.
     */
    String fromPage = "";
    /**
     * Parallel lists for the single-place modes; setupMap adds exactly one entry to each, so index
     * 0 describes the only marker.
     */
    ArrayList<String> names = new ArrayList<String>(),
            addresses = new ArrayList<String>(),
            tels = new ArrayList<String>(),
            faxes = new ArrayList<String>();
    /**
     * Index of the entry whose details fill the text views and whose marker opens its info window
     * first; 0 selects the single entry setupMap adds.
     */
    int selectedIndex = 0;
    private Criteria criteria = new Criteria();
    /**
     * Title of each nearby-unit marker in the same order as markers, used by the info window
     * adapter to decide which pin to raise.
     */
    ArrayList<String> markerTitles = new ArrayList<String>();
    private boolean stopped = false; // set once the activity is stopped,
    // checked in the timeout case

    ArrayList<String> areaCodes = new ArrayList<String>();
    /**
     * Area names per unit: En feeds the "en_US" display, Zh the "zh_TW" display and Sc every other
     * language, read from strareaE, strareaC and strareaS.
     */
    ArrayList<String> areaNamesEn = new ArrayList<String>();
    ArrayList<String> areaNamesZh = new ArrayList<String>();
    ArrayList<String> areaNamesSc = new ArrayList<String>();

    /**
     * District codes are trimmed on parse; the three name lists follow the same language split as
     * the area lists.
     */
    ArrayList<String> districtCodes = new ArrayList<String>();
    ArrayList<String> districtNamesEn = new ArrayList<String>();
    ArrayList<String> districtNamesZh = new ArrayList<String>();
    ArrayList<String> districtNamesSc = new ArrayList<String>();

    /**
     * Estate and phase codes are trimmed and sent back as separate extras, while the three
     * estate-phase name lists carry one combined display name per unit.
     */
    ArrayList<String> estateCodes = new ArrayList<String>();
    ArrayList<String> phaseCodes = new ArrayList<String>();
    ArrayList<String> estatePhaseEn = new ArrayList<String>();
    ArrayList<String> estatePhaseZh = new ArrayList<String>();
    ArrayList<String> estatePhaseSc = new ArrayList<String>();

    /**
     * Block codes also set the loop bound for building markers and matching info window clicks, so
     * their size is the unit count.
     */
    ArrayList<String> blockCodes = new ArrayList<String>();
    ArrayList<String> blockNamesEn = new ArrayList<String>();
    ArrayList<String> blockNamesZh = new ArrayList<String>();
    ArrayList<String> blockNamesSc = new ArrayList<String>();

    /**
     * Marker positions for nearby units; a unit with a null or missing coordinate gets 0.0 here.
     */
    ArrayList<Double> latitudesWgs84 = new ArrayList<Double>();
    ArrayList<Double> longitudesWgs84 = new ArrayList<Double>();

    /**
     * Per-unit isBuilding value sent back with the result, false when the field is null or absent.
     */
    ArrayList<Boolean> buildingFlags = new ArrayList<Boolean>();

    /**
     * Views are looked up before listeners are attached, and fromPage is read before loadMap so
     * setupMap can branch on it when the map arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearbymap);
        findView();
        setClickListeners();
        fromPage = getIntent().getStringExtra("frompage");
        // The map comes back asynchronously, so nothing that needs googleMap can run directly
        // after this call.
        loadMap();
    }

    /**
     * Called by the map after setLocationSource(this); the stored listener is how each device fix
     * reaches the map's my-location layer.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
    }

    /**
     * Triggered when the map's location source is replaced, as onPause does with
     * setLocationSource(null).
     */
    @Override
    public void deactivate() {
        locationListener = null;
    }

    /**
     * Re-checks location access whenever another activity returns: coarse and fine starts updates,
     * coarse alone asks for fine next, fine alone starts updates, and neither does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PermissionHelper.isGranted(this, AppPermission.ACCESS_COARSE_LOCATION.getPermissionName())) {
            if (PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName())) {
                startLocationUpdates();
            } else {
                PermissionHelper.requestPermissionByName(this, AppPermission.ACCESS_FINE_LOCATION, this, null);
            }
        } else if (PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName())) {
            startLocationUpdates();
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Dials whatever number the tel view currently shows, which setupMap or the info window
     * adapter last wrote there; clicks on other views fall through.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtTel) {
            PhoneDialer.dialNumber(_self, telView.getText().toString());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Handles one device fix: on the "addproperty" page centres the camera on it and loads nearby
     * units, then stops updates, so the nearby lookup runs once per startLocationUpdates. The other
     * pages keep the place they were given.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fixes are handled only while the map's location source is active, so a fix arriving
        // after deactivate is dropped.
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
            if (fromPage.equals("addproperty")) {
                // Zoom 17 with tilt 80 frames the device position closely before the nearby
                // markers are added around it.
                cameraPosition = new CameraPosition.Builder().target(
                        new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(17).bearing(0).tilt(80).build();
                googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
                loadNearbyUnits(location.getLatitude(), location.getLongitude());
            }
            // Removal happens for every page once a fix has been handled, so each
            // startLocationUpdates call yields at most one processed fix.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    /**
     * Detaching the location source makes the map call deactivate, and removing updates stops
     * further network-provider fixes while paused.
     */
    @Override
    public void onPause() {
        if (googleMap != null) {
            googleMap.setLocationSource(null);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
        super.onPause();
    }

    /**
     * Continues the two-step permission chain from the granted list: a grant that includes coarse
     * checks fine and either starts updates or asks for fine, and a grant of fine alone starts
     * updates. For example, granting coarse leads to a fine request, and granting that reaches the
     * second branch.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (perms.contains(AppPermission.ACCESS_COARSE_LOCATION.getPermissionName())) {
            if (PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName())) {
                startLocationUpdates();
            } else {
                PermissionHelper.requestPermissionByName(this, AppPermission.ACCESS_FINE_LOCATION, this, null);
            }
        } else if (perms.contains(AppPermission.ACCESS_FINE_LOCATION.getPermissionName())) {
            startLocationUpdates();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Clearing the flag here lets a timeout after the activity returns to the foreground show its
     * dialog again.
     */
    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true; // no timeout dialog once the activity is stopped
    }

    // Handler for managing UI functions
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        // The handler is created on the thread that builds the activity, so these dialogs are
        // shown from handleMessage rather than from the worker thread that sends the message
        // numbers.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when the fetch returns null without the timeout flag; the dialog cannot be
                // cancelled, so its only way out is the button that reopens MainActivity.
                case 1:
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(_self);
                    builder1.setMessage(R.string.remind_certPinning);
                    builder1.setNegativeButton(R.string.security_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    Intent intent = new Intent(
                                            AddPropertyNoteNearByActivity
                                                    .this,
                                            MainActivity.class);
                                    // CLEAR_TOP removes the activities above an existing
                                    // MainActivity in the back stack, and finish closes this
                                    // screen as well.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    // Non-cancelable, so back or an outside tap cannot leave the user on a map
                    // that has no data.
                    builder1.setCancelable(false);
                    AlertDialog alert1 = builder1.show();
                    TextView messageText1 = alert1
                            .findViewById(android.R.id.message);
                    messageText1.setGravity(Gravity.CENTER);
                    break;
                // Sent on timeout while the activity is still started; the button closes the
                // dialog and the progress dialog left open by loadNearbyUnits.
                case 2:
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            _self);
                    builder.setMessage(R.string.error_msg6);
                    builder.setNegativeButton(R.string.normal_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                    builder.setCancelable(false);
                    AlertDialog alert = builder.show();
                    TextView messageText = alert
                            .findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);

                    break;
            }
        }
    };

    /**
     * Fetches units near the given coordinates and turns them into markers. The network call and
     * JSON parsing run on a new thread, while dialog and marker work is handed back through
     * uiHandler or mHandler. Every exit path that reports a problem must also deal with the
     * progress dialog shown here.
     */
    private void loadNearbyUnits(final double lat, final double lng) {
        // Show the progress dialog only if it is not already visible, so repeated calls do not
        // stack it.
        if (!pd.isShowing()) {
            pd.show();
        }
        if (isInternetConnection()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The query is the endpoint prefix followed by parameters. For example,
                    // language "en_US", lat 22.3 and lng 114.1 append
                    // "lang=en_US&latitude=22.3&longitude=114.1", using Double's default text
                    // form.
                    String queryStr = CoreData.HTTPDOMAIN_UNITS_NEARBY
                            + "lang=" + LanguageManager.getLanguage(_self) + "&latitude="
                            + lat + "&longitude=" + lng;
                    JSONObject json = jsonclass.fetchJson(queryStr);

                    // The shared timeout flag in CoreData is read after the fetch to tell a
                    // timeout apart from a null response.
                    if (CoreData.isTimeout) {
                        if (stopped) {
                            // since the app is in background, stop processing and save handler usage
                            return;
                        }
                        // Dialogs must be built on the UI side, so the worker thread only sends
                        // the message number.
                        uiHandler.sendEmptyMessage(2);
                    } else {

                        // A null body that is not a timeout leads to message 1 in the else branch
                        // below.
                        if (json != null) {
                            try {
                                // The lists are rebuilt only when isAPIStatusOK accepts this
                                // query.
                                if (isAPIStatusOK(queryStr)) {
                                    // clear lists
                                    areaCodes.clear();
                                    // Every list, markers and markerTitles included, is emptied
                                    // together so that after parsing they all hold one entry per
                                    // unit and index i means the same unit everywhere.
                                    areaNamesEn.clear();
                                    areaNamesZh.clear();
                                    areaNamesSc.clear();
                                    districtCodes.clear();
                                    districtNamesEn.clear();
                                    districtNamesZh.clear();
                                    districtNamesSc.clear();
                                    estateCodes.clear();
                                    phaseCodes.clear();
                                    estatePhaseEn.clear();
                                    estatePhaseZh.clear();
                                    estatePhaseSc.clear();
                                    blockCodes.clear();
                                    blockNamesEn.clear();
                                    blockNamesZh.clear();
                                    blockNamesSc.clear();
                                    latitudesWgs84.clear();
                                    longitudesWgs84.clear();
                                    buildingFlags.clear();
                                    markers.clear();
                                    markerTitles.clear();

                                    // assign the values to list
                                    for (int i = 0; i < json.getJSONArray(
                                            "datas").length(); i++) {

                                        // Each element of "datas" adds exactly one value to every
                                        // list, so lengths stay equal. JSONObject.isNull is true
                                        // for both a missing key and a JSON null, and either gives
                                        // the default. Codes are trimmed but names are not:
                                        // {"strareacode":" K1 ","strareaE":null} adds "K1" and "".
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strareacode"))
                                            areaCodes.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strareacode")
                                                    .trim());
                                        else
                                            areaCodes.add("");

                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strareaE"))
                                            areaNamesEn.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strareaE"));
                                        else
                                            areaNamesEn.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strareaC"))
                                            areaNamesZh.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strareaC"));
                                        else
                                            areaNamesZh.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strareaS"))
                                            areaNamesSc.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strareaS"));
                                        else
                                            areaNamesSc.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strdistrictcode"))
                                            districtCodes.add(
                                                    json.getJSONArray("datas")
                                                            .getJSONObject(i)
                                                            .getString(
                                                                    "strdistrictcode")
                                                            .trim());
                                        else
                                            districtCodes.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strdistrictE"))
                                            districtNamesEn.add(json
                                                    .getJSONArray("datas")
                                                    .getJSONObject(i)
                                                    .getString(
                                                            "strdistrictE"));
                                        else
                                            districtNamesEn.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strdistrictC"))
                                            districtNamesZh.add(json
                                                    .getJSONArray("datas")
                                                    .getJSONObject(i)
                                                    .getString(
                                                            "strdistrictC"));
                                        else
                                            districtNamesZh.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strdistrictS"))
                                            districtNamesSc.add(json
                                                    .getJSONArray("datas")
                                                    .getJSONObject(i)
                                                    .getString(
                                                            "strdistrictS"));
                                        else
                                            districtNamesSc.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strestatecode"))
                                            estateCodes.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strestatecode")
                                                    .trim());
                                        else
                                            estateCodes.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strphasecode"))
                                            phaseCodes.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strphasecode")
                                                    .trim());
                                        else
                                            phaseCodes.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strestatephaseE"))
                                            estatePhaseEn.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString(
                                                            "strestatephaseE"));
                                        else
                                            estatePhaseEn.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strestatephaseC"))
                                            estatePhaseZh.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString(
                                                            "strestatephaseC"));
                                        else
                                            estatePhaseZh.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strestatephaseS"))
                                            estatePhaseSc.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString(
                                                            "strestatephaseS"));
                                        else
                                            estatePhaseSc.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strblockcode"))
                                            blockCodes.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strblockcode")
                                                    .trim());
                                        else
                                            blockCodes.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strblockE"))
                                            blockNamesEn.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strblockE"));
                                        else
                                            blockNamesEn.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strblockC"))
                                            blockNamesZh.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strblockC"));
                                        else
                                            blockNamesZh.add("");
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("strblockS"))
                                            blockNamesSc.add(json.getJSONArray(
                                                    "datas").getJSONObject(i)
                                                    .getString("strblockS"));
                                        else
                                            blockNamesSc.add("");
                                        // Coordinates default to 0.0 rather than being skipped,
                                        // which keeps this unit's index aligned with the others.
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("fltwgs84latitude"))
                                            latitudesWgs84.add(json
                                                    .getJSONArray("datas")
                                                    .getJSONObject(i)
                                                    .getDouble(
                                                            "fltwgs84latitude"));
                                        else
                                            latitudesWgs84.add(0.0);
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("fltwgs84longitude"))
                                            longitudesWgs84.add(json
                                                    .getJSONArray("datas")
                                                    .getJSONObject(i)
                                                    .getDouble(
                                                            "fltwgs84longitude"));
                                        else
                                            longitudesWgs84.add(0.0);
                                        // A missing flag becomes false so the boolean list stays
                                        // the same length as the string lists.
                                        if (!json.getJSONArray("datas")
                                                .getJSONObject(i)
                                                .isNull("isBuilding"))
                                            buildingFlags.add(json
                                                    .getJSONArray("datas")
                                                    .getJSONObject(i)
                                                    .getBoolean("isBuilding"));
                                        else
                                            buildingFlags.add(false);
                                    }
                                    // Marker creation is posted through the inherited mHandler
                                    // instead of running on this worker thread; it reads the lists
                                    // this thread has just filled.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress dialog is dismissed before markers are
                                            // drawn, once parsing has succeeded.
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                            }

                                            String snippet = "";

                                            // One marker per unit, with blockCodes as the count,
                                            // since all per-unit lists have the same length.
                                            for (int i = 0; i < blockCodes
                                                    .size(); i++) {
                                                // English titles run from block to area with ", "
                                                // between parts, while the zh_TW and other branches
                                                // join area, district, estate-phase and block with
                                                // no separator.
                                                if (LanguageManager.getLanguage(_self)
                                                        .equals("en_US")) {
                                                    snippet = blockNamesEn
                                                            .get(i)
                                                            + ", "
                                                            + estatePhaseEn
                                                            .get(i)
                                                            + ", "
                                                            + districtNamesEn
                                                            .get(i)
                                                            + ", "
                                                            + areaNamesEn
                                                            .get(i);
                                                } else if (LanguageManager.getLanguage(_self)
                                                        .equals("zh_TW")) {
                                                    // Traditional order is area, district, estate-phase,
                                                    // block, concatenated directly, so empty parts
                                                    // simply vanish.
                                                    snippet = areaNamesZh
                                                            .get(i)
                                                            + districtNamesZh
                                                            .get(i)
                                                            + estatePhaseZh
                                                            .get(i)
                                                            + blockNamesZh.get(i);
                                                } else {
                                                    snippet = areaNamesSc
                                                            .get(i)
                                                            + districtNamesSc
                                                            .get(i)
                                                            + estatePhaseSc
                                                            .get(i)
                                                            + blockNamesSc.get(i);
                                                }
                                                // Removes the gap left by one empty English part:
                                                // "Tower 1, , Central, North" becomes "Tower 1,
                                                // Central, North". String.replace does not rescan
                                                // its output, so "A, , , D" becomes "A, , D".
                                                snippet = snippet.replace(
                                                        ", , ", ", ");
                                                // Markers are added in loop order, so the i-th
                                                // marker added here belongs to unit i in every list.
                                                Marker marker = googleMap
                                                        .addMarker(new MarkerOptions()
                                                                .position(
                                                                        new LatLng(
                                                                                (double) latitudesWgs84
                                                                                        .get(i),
                                                                                (double) longitudesWgs84
                                                                                        .get(i)))
                                                                .title(snippet)
                                                                .icon(BitmapDescriptorFactory
                                                                        .fromResource(R.drawable.watchlist_pin_down)));
                                                // markerTitles mirrors markers so the adapter can
                                                // compare a tapped marker's title without reading
                                                // every marker back.
                                                markers.add(marker);
                                                markerTitles.add(marker
                                                        .getTitle());
                                            }
                                            // Replaces any adapter set earlier; the window shows
                                            // the marker title and raises the pin of the marker
                                            // being opened.
                                            googleMap
                                                    .setInfoWindowAdapter(new InfoWindowAdapter() {
                                                        // Never consulted, because getInfoWindow below
                                                        // always returns a full view and the map only falls
                                                        // back to this method when that returns null.
                                                        @Override
                                                        public View getInfoContents(
                                                                Marker arg0) {
                                                            return null;
                                                        }

                                                        // Inflates a fresh snippet view on every request and
                                                        // re-styles every marker as a side effect.
                                                        @Override
                                                        public View getInfoWindow(
                                                                Marker arg0) {
                                                            View v = getLayoutInflater()
                                                                    .inflate(
                                                                            R.layout.mapsnippet,
                                                                            null);
                                                            TextView txtTitle = v
                                                                    .findViewById(R.id.txtTitle);

                                                            txtTitle.setText(arg0
                                                                    .getTitle());

                                                            // Every marker whose title equals the opened one
                                                            // gets the raised pin and the rest are lowered, so
                                                            // units whose titles come out identical are
                                                            // highlighted together.
                                                            for (int i = 0; i < markers
                                                                    .size(); i++) {
                                                                if (arg0.getTitle()
                                                                        .equals(markerTitles
                                                                                .get(i))) {
                                                                    markers.get(
                                                                            i)
                                                                            .setIcon(BitmapDescriptorFactory
                                                                                    .fromResource(R.drawable.watchlist_pin_up));
                                                                } else {
                                                                    markers.get(
                                                                            i)
                                                                            .setIcon(BitmapDescriptorFactory
                                                                                    .fromResource(R.drawable.watchlist_pin_down));
                                                                }
                                                            }

                                                            return v;
                                                        }
                                                    });
                                            // Tapping a unit's window returns that unit to the
                                            // caller instead of staying on the map.
                                            googleMap
                                                    .setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
                                                        @SuppressLint("UseValueOf")
                                                        @Override
                                                        public void onInfoWindowClick(
                                                                Marker arg0) {
                                                            // marker ids are "m" followed by the index they were added at
                                                            for (int i = 0; i < blockCodes.size(); i++) {
                                                                // The id's digits are parsed and compared with each
                                                                // index: a tap on "m3" matches only i = 3, so the
                                                                // extras come from the fourth entry of each list.
                                                                if ((new Integer(arg0.getId().replace("m", ""))).intValue() == (new Integer(i)).intValue()){
                                                                    // Codes and the building flag are sent regardless of
                                                                    // language; only the display names below depend on
                                                                    // it.
                                                                    intent.putExtra("strareacode", areaCodes.get(i));
                                                                    intent.putExtra("strdistrictcode", districtCodes.get(i));
                                                                    intent.putExtra("strestatecode", estateCodes.get(i));
                                                                    intent.putExtra("strphasecode", phaseCodes.get(i));
                                                                    intent.putExtra("strblockcode", blockCodes.get(i));
                                                                    intent.putExtra("isBuilding", buildingFlags.get(i));
                                                                    // The same language test as the marker titles picks
                                                                    // which name lists go back, so the caller gets names
                                                                    // in the language the user saw.
                                                                    if (LanguageManager.getLanguage(_self).equals("en_US")) {
                                                                        intent.putExtra("strarea", areaNamesEn.get(i));
                                                                        intent.putExtra("strdistrict", districtNamesEn.get(i));
                                                                        intent.putExtra("strestatephase", estatePhaseEn.get(i));
                                                                        intent.putExtra("strblock", blockNamesEn.get(i));
                                                                    } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                                                                        intent.putExtra("strarea", areaNamesZh.get(i));
                                                                        intent.putExtra("strdistrict", districtNamesZh.get(i));
                                                                        intent.putExtra("strestatephase", estatePhaseZh.get(i));
                                                                        intent.putExtra("strblock", blockNamesZh.get(i));
                                                                    } else {
                                                                        intent.putExtra("strarea", areaNamesSc.get(i));
                                                                        intent.putExtra("strdistrict", districtNamesSc.get(i));
                                                                        intent.putExtra("strestatephase", estatePhaseSc.get(i));
                                                                        intent.putExtra("strblock", blockNamesSc.get(i));
                                                                    }
                                                                    // Result code 6 carries the selection in the
                                                                    // inherited intent field back to the activity that
                                                                    // started this one, and finish closes the map.
                                                                    setResult(6, intent);
                                                                    _self.finish();
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // A malformed response is only logged; no dialog is shown, and the
                                // lists keep whatever entries were parsed before the failure.
                                e.printStackTrace();
                            }
                        } else {
                            // Message 1 leads to the dialog that sends the user back to
                            // MainActivity.
                            uiHandler.sendEmptyMessage(1);
                        }
                    }
                }
            });
            thread.start(); // to fetch data from server
        } else {
            // Offline path: the dialog's button closes both the progress dialog and itself.
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (pd.isShowing()) {
                                pd.cancel();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);

            // The CoreData flag is shared across screens and is set before showing, so while it
            // stays set a later offline call only closes the progress dialog instead of stacking
            // another alert.
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView messageText = alert
                        .findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else if (pd.isShowing()) {
                // Without a dialog to dismiss it, the progress dialog is closed here so the screen
                // is not left blocked.
                pd.cancel();
            }
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a missing intent extra comes back as ""
     * and the text views never receive null.
     */
    private String nullToEmpty(String var) {
        if (TextUtils.isEmpty(var)) {
            var = "";
        }
        return var;
    }

    /**
     * Turns on location delivery to both the map and this listener; it is reached only after a
     * permission check passes.
     */
    @SuppressWarnings("deprecation")
    private void startLocationUpdates() {
        if (googleMap != null) {
            // Setting the source makes the map call activate, which stores the listener
            // onLocationChanged forwards fixes to.
            googleMap.setLocationSource(this);
            // The map's own my-location layer is left off for the branch page.
            if (!fromPage.equals("branch")) {
                googleMap.setMyLocationEnabled(true);
            }
        }

        // Created once and reused, so removeUpdates in onLocationChanged and onPause acts on the
        // same manager.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        if (locationManager != null) {
            // Only the network provider is used, with updates at most every 5000 ms or every 10 m;
            // if it is off, no updates are requested at all.
            if (locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000, 10, this);
            } else if (fromPage.equals("addproperty")) {
                // The missing-provider error is reported only on "addproperty", the one page whose
                // content needs the fix.
                showErrorDialog(getResources().getString(
                        R.string.error_msg5));
            }
        }
    }

    /**
     * Asks for coarse location first and fine second. onPermissionsGranted and onActivityResult
     * pick up the chain after each system prompt, and when both are already held updates start
     * immediately.
     */
    private void requestLocationPermission() {
        if (PermissionHelper.isGranted(this,
                AppPermission.ACCESS_COARSE_LOCATION.getPermissionName())) {
            if (PermissionHelper.isGranted(this,
                    AppPermission.ACCESS_FINE_LOCATION.getPermissionName())
                    ) {
                startLocationUpdates();
            } else {
                PermissionHelper.requestPermissionByName(this, AppPermission.ACCESS_FINE_LOCATION, this, null);
            }
        } else {
            // Without coarse, fine is not checked here; the fine request comes from
            // onPermissionsGranted once coarse is granted.
            PermissionHelper.requestPermissionByName(this, AppPermission.ACCESS_COARSE_LOCATION, this, null);
        }
    }

    /**
     * Sets the start camera, fills the single-place lists and markers from intent extras for every
     * page except "addproperty", and registers the map listeners. It expects googleMap to be set
     * already.
     */
    private void setupMap() {
        // A fixed start view at zoom 11 with tilt 80, shown until a place or a location fix moves
        // the camera.
        cameraPosition = new CameraPosition.Builder().target(
                new LatLng(22.364046, 114.138916)).zoom(11).bearing(0).tilt(80)
                .build();
        googleMap.moveCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String name = "";
        String address = "";
        String tel = "";
        String fax = "";
        String la = "";
        String lo = "";
        // Branch mode reads every field from its own extras and shows the detail panel.
        if (fromPage.equals("branch")) {
            branchLayout.setVisibility(View.VISIBLE);
            name = nullToEmpty(getIntent().getStringExtra("branchname"));
            address = nullToEmpty(getIntent().getStringExtra("branchaddress"));
            tel = nullToEmpty(getIntent().getStringExtra("branchtel"));
            fax = nullToEmpty(getIntent().getStringExtra("branchfax"));
            la = nullToEmpty(getIntent().getStringExtra("branchlat"));
            lo = nullToEmpty(getIntent().getStringExtra("branchlng"));
        } else if (fromPage.equals("propertydetails")) {
            // For property details, both the name and the address text come from the
            // "propertyname" extra.
            name = nullToEmpty(getIntent().getStringExtra("propertyname"));
            address = nullToEmpty(getIntent().getStringExtra("propertyname"));
            tel = nullToEmpty(getIntent().getStringExtra("propertytel"));
            fax = nullToEmpty(getIntent().getStringExtra("propertyfax"));
            la = nullToEmpty(getIntent().getStringExtra("latitude"));
            lo = nullToEmpty(getIntent().getStringExtra("longitude"));
        } else if (fromPage.equals("addproperty")) {
            // No place is read for "addproperty"; its markers come later from loadNearbyUnits.
            la = "";
            lo = "";
        } else {
            // Any other page supplies only an address text and coordinates, so its name, tel and
            // fax stay "".
            address = nullToEmpty(getIntent().getStringExtra("propertyname"));
            la = nullToEmpty(getIntent().getStringExtra("latitude"));
            lo = nullToEmpty(getIntent().getStringExtra("longitude"));
        }
        // From here on, the code handles only the single-place pages, each of which adds exactly
        // one entry per list.
        if (!fromPage.equals("addproperty")) {
            names.add(name);
            addresses.add(address);
            tels.add(tel);
            faxes.add(fax);
            // Coordinates arrive as strings and are parsed here before they go into the numeric
            // lists.
            latitudes.add(Double.parseDouble(la));
            longitudes.add(Double.parseDouble(lo));
            // The adapter and marker-click listener are installed before markers exist; they read
            // the lists only when a marker is tapped or its window opened.
            setMarkerInfoWindow();
            if (addresses.size() > 0) {
                // The camera moves to the selected place at zoom 15 with tilt 90, and its text
                // fills the detail views.
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(latitudes.get(selectedIndex),
                                longitudes.get(selectedIndex))).zoom(15)
                        .bearing(0).tilt(90).build();
                googleMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
                nameView.setText(names.get(selectedIndex));
                addressView.setText(addresses.get(selectedIndex));
                telView.setText(tels.get(selectedIndex));
                faxView.setText(faxes.get(selectedIndex));
            }

            // Marker titles are the names, which the info window adapter later matches against
            // names to find the entry; an "" name gives an "" title.
            for (int i = 0; i < latitudes.size(); i++) {
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(latitudes.get(i), longitudes.get(i)))
                        .title(names.get(i))
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.contactus_pin_othershop)));
                markers.add(marker);
            }
            // Icons per page: branch keeps the other-shop pin, property details uses the raised
            // pin, and every other page uses the lowered pin.
            for (int i = 0; i < markers.size(); i++) {
                if (fromPage.equals("branch")) {
                    if (i == selectedIndex) {
                        markers.get(i).setIcon(
                                BitmapDescriptorFactory
                                        .fromResource(R.drawable.contactus_pin_othershop));
                        // showInfoWindow asks the adapter from setMarkerInfoWindow for the window,
                        // and that adapter re-styles the markers again by title.
                        markers.get(i).showInfoWindow();
                    } else {

                        markers.get(i)
                                .setIcon(
                                        BitmapDescriptorFactory
                                                .fromResource(R.drawable.contactus_pin_othershop));
                    }
                } else if (fromPage.equals("propertydetails")) {
                    // Property details gives every marker the raised pin and opens the selected
                    // one's window; the other pages open no window at first.
                    if (i == selectedIndex) {
                        markers.get(i).setIcon(
                                BitmapDescriptorFactory
                                        .fromResource(R.drawable.watchlist_pin_up));
                        markers.get(i).showInfoWindow();
                    } else {
                        markers.get(i).setIcon(
                                BitmapDescriptorFactory
                                        .fromResource(R.drawable.watchlist_pin_up));
                    }
                } else {
                    markers.get(i)
                            .setIcon(
                                    BitmapDescriptorFactory
                                            .fromResource(R.drawable.watchlist_pin_down));
                }
            }
        }

        // The click, long-click and drag handlers registered here are the empty methods above, so
        // these gestures have no effect.
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerDragListener(this);
    }

    /**
     * Requests the map only if none is held yet; all further setup happens in the callback once
     * the fragment delivers it.
     */
    private void loadMap() {
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Assigned before setupMap because setupMap and everything after it use the
                    // field directly.
                    googleMap = map;
                    if (googleMap != null) {
                        // Markers and camera are set before the permission chain, so the place is
                        // visible even if location is refused.
                        setupMap();
                        googleMap.setLocationSource(AddPropertyNoteNearByActivity.this);
                        // The source is already set, so a later activate call can store the
                        // listener before any fix arrives.
                        requestLocationPermission();
                    }
                }
            });
        }
    }

    /**
     * Must run after findView, which fills these view fields; onClick acts only on the tel view.
     */
    private void setClickListeners() {
        telView.setOnClickListener(this);
        faxView.setOnClickListener(this);
    }

    /**
     * Looks up the views in the layout set in onCreate.
     */
    private void findView() {
        branchLayout = findViewById(R.id.LayoutBranch);
        nameView = findViewById(R.id.txtName);
        addressView = findViewById(R.id.txtAddress);
        telView = findViewById(R.id.txtTel);
        faxView = findViewById(R.id.txtFax);
    }

    /**
     * Installs the single-place info window adapter, a no-op window-click listener and a
     * marker-click listener. The marker-click listener re-runs this method on every tap, so the
     * adapter stays this one.
     */
    public void setMarkerInfoWindow() {
        googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {
            // Unused, since getInfoWindow always returns a complete view.
            @Override
            public View getInfoContents(Marker arg0) {
                return null;
            }

            // Matches the opened marker's title against names: the matching entry's details fill
            // the panel and its pin is raised, and the other markers get their page's default
            // icon.
            @Override
            public View getInfoWindow(Marker arg0) {
                View v = getLayoutInflater().inflate(R.layout.mapsnippet, null);
                TextView txtTitle = v.findViewById(R.id.txtTitle);

                txtTitle.setText(arg0.getTitle());

                // The loop bound is addresses, but names, tels, faxes and markers are read at the
                // same index; setupMap keeps them the same length.
                for (int i = 0; i < addresses.size(); i++) {

                    // Matching is by name, not by marker identity, so entries sharing a name would
                    // all be treated as selected.
                    if (arg0.getTitle().equals(names.get(i))) {
                        nameView.setText(names.get(i));
                        addressView.setText(addresses.get(i));
                        telView.setText(tels.get(i));
                        faxView.setText(faxes.get(i));
                        markers.get(i)
                                .setIcon(
                                        BitmapDescriptorFactory
                                                .fromResource(R.drawable.watchlist_pin_up));
                    } else {
                        // Non-matching markers revert to the page default, the same icons setupMap
                        // assigns at start.
                        if (fromPage.equals("branch"))
                            markers.get(i)
                                    .setIcon(
                                            BitmapDescriptorFactory
                                                    .fromResource(R.drawable.contactus_pin_othershop));
                        else if (fromPage.equals("propertydetails"))
                            markers.get(i)
                                    .setIcon(
                                            BitmapDescriptorFactory
                                                    .fromResource(R.drawable.watchlist_pin_up));
                        else
                            markers.get(i)
                                    .setIcon(
                                            BitmapDescriptorFactory
                                                    .fromResource(R.drawable.watchlist_pin_down));
                    }
                }

                return v;
            }
        });

        // Replaces any earlier window-click listener, so tapping a single place's window does
        // nothing.
        googleMap
                .setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker arg0) {
                    }
                });

        // Returning false keeps the map's default marker-click behaviour, which centres on the
        // marker and opens its info window through the adapter.
        googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker arg0) {
                // Re-installs the adapter and listeners before the default behaviour opens the
                // window.
                setMarkerInfoWindow();
                return false;
            }
        });
    }
}
