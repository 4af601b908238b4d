/*
 * Shows the user's saved property notes as a list with a header and a floating arc menu, and opens
 * the add, multi-select, last-ten-valuation and detail screens from them. Startup runs in a fixed
 * order: views and menu are built, the header is attached, location updates start, then the
 * adapter is set. On each resume the record list is reloaded and the adapter refreshed. The list
 * then scrolls to the first record whose UnitPushIndicator is 1, and a one-time dialog appears
 * when the launch intent carries isPriceUpdated. The map and marker callbacks take no action.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.capricorn.ArcMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;

public class PropertyNoteActivity extends _AbstractActivity implements
        View.OnClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener {

    /**
     * Icon order sets each item's index in addMenuItems: 0 opens add, 1 opens multi-select and 2
     * opens last-ten valuation.
     */
    private static final int[] arcMenuIcons = {R.drawable.watchlist_plus2, R.drawable.watchlist_edit, R.drawable.watchlist_top10};
    PropertyNoteAdapter adapter;
    ListView propertyList;
    GoogleMap map;
    CameraPosition cameraPosition;
    private LocationManager locationManager;
    private LocationListener locationListener;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    TextView indicatorText;

    /**
     * Hold the most recent location fix; both stay 0 until LocationUpdateListener receives one.
     */
    double latitude = 0;
    double longitude = 0;

    private void setListener() {
    }

    private void findView() {
        propertyList = (ListView) findViewById(R.id.listProperty);
        ArcMenu arcMenu2 = (ArcMenu) findViewById(R.id.arc_menu);

        ArcMenu arcMenu = (ArcMenu) findViewById(R.id.arc_menu);
        // The offset starts at -75 dp and becomes -160 dp when detectScreenSize returns 1, or -120
        // dp when it returns 2; any other value keeps -75.
        int sizeMeasuredInDIP = -75;
        switch (detectScreenSize()) {
            case 1:
                sizeMeasuredInDIP = -160;
                break;
            case 2:
                sizeMeasuredInDIP = -120;
                break;
        }

        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels by screen density, so -120 dp at density 2.0 gives -240 px; the
        // cast truncates toward zero.
        int dpSizeMeasure = (int)(sizeMeasuredInDIP * scale);

        // Applies the same negative pixel value as both right and bottom padding; left and top
        // stay 0.
        arcMenu.setPadding(0, 0, dpSizeMeasure, dpSizeMeasure);
        addMenuItems(arcMenu, arcMenuIcons);
    }

    private void addMenuItems(ArcMenu arcMenu, int[] arrayIcons) {
        for (int itemIndex = 0, length = arrayIcons.length; itemIndex < length; itemIndex++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(arrayIcons[itemIndex]);
            // A final copy of the loop index lets the anonymous listener read the value for its
            // own item.
            final int index = itemIndex;
            arcMenu.addItem(imageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (index) {
                        case 0:
                            // Passes the current record count as the position, so a new note is
                            // added after the last existing one.
                            intent.putExtra("position", MortgageRecordObjectList.size());
                            intent.setClass(_self, AddPropertyNoteActivity.class);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.putExtra("position", MortgageRecordObjectList.size());
                            intent.setClass(_self, MultiSelectPropertNoteActivity.class);
                            // Request code 999 is matched in onActivityResult, which refreshes the
                            // list after the multi-select screen closes.
                            startActivityForResult(intent, 999);
                            break;
                        case 2:
                            intent.setClass(_self, LastTenValuationActivity.class);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });

        }
    }

    /**
     * Handles a single fix: the first location received cancels updates for every provider
     * registered with this listener.
     */
    private class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Removing updates first stops further fixes, so the camera moves at most once per
            // startLocationUpdates call.
            locationManager.removeUpdates(locationListener);
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            // The camera only moves when map is non-null; the coordinates are stored either way.
            if (map != null) {
                cameraPosition = new CameraPosition.Builder().target(
                        new LatLng(latitude, longitude)) // Center Set
                        .zoom(15.0f) // Zoom
                        .bearing(0) // Orientation of the camera
                        .tilt(80) // Tilt of the camera to 80 degrees
                        .build(); // Creates a CameraPosition from the builder
                map.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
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
    }

    /**
     * Registers the shared listener with each provider that is enabled and whose permission is
     * granted. Network needs coarse permission and GPS needs fine permission. When neither
     * provider qualifies, nothing is registered.
     */
    private void startLocationUpdates() {

        locationManager = (LocationManager) _self.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdateListener();

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gpsEnabled || networkEnabled) {

            boolean haveCoarseLocation = PermissionHelper.isGranted(this, AppPermission.ACCESS_COARSE_LOCATION.getPermissionName());
            boolean haveFineLocation = PermissionHelper.isGranted(this, AppPermission.ACCESS_FINE_LOCATION.getPermissionName());

            if (networkEnabled && haveCoarseLocation) {
                // Network updates use a 300000 ms (five-minute) minimum interval and no minimum
                // distance.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 0, locationListener);
            }
            if (gpsEnabled && haveFineLocation) {
                // GPS updates have no minimum interval but need at least 10 metres of movement.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
            }
        }
    }

    public void setupHeader() {
        // The loop runs once because n is 1, so exactly one header view is added.
        for (int index = 0, n = 1; index < n; index++) {
            LayoutInflater inflater = getLayoutInflater();
            View header = inflater.inflate(R.layout.headermapview, null);
            // The header's indicator text is stored in a field because onResume shows or hides it.
            indicatorText = (TextView) header.findViewById(R.id.TxtIndicatorMsg);
            header.findViewById(R.id.btnAdd)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Notes are capped at 20: with 20 or more records the add screen does
                            // not open and an error dialog is shown instead.
                            if (MortgageRecordObjectList.size() < 20) {
                                intent.putExtra("position", MortgageRecordObjectList.size());
                                intent.setClass(_self, AddPropertyNoteActivity.class);
                                startActivity(intent);
                            } else {
                                showErrorDialog(getResources().getString(R.string.main_page_max_error_msg));
                            }
                        }
                    });


            // The header must be in place before onCreate calls setAdapter, because older Android
            // releases reject addHeaderView after an adapter is set; it also shifts list positions
            // by one.
            propertyList.addHeaderView(header);

        }

    }

    /**
     * Reads MortgageRecordObjectList directly rather than keeping its own copy, so
     * notifyDataSetChanged must follow any reload of that list.
     */
    public class PropertyNoteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;

        public PropertyNoteAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            // A null list is treated as empty: count 0 and getItem returns null.
            if (MortgageRecordObjectList == null)
                return 0;
            return MortgageRecordObjectList.size();
        }

        public Object getItem(int position) {
            if (MortgageRecordObjectList == null)
                return null;
            return MortgageRecordObjectList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder only
            // when convertView is null; otherwise the cached holder is reused.
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = (LinearLayout) inflater.inflate(R.layout.propertyitem, null);
                holder.photo = (ImageView) row.findViewById(R.id.imgPhoto);
                holder.blankPhoto = (ImageView) row.findViewById(R.id.imgBlankPhoto);
                holder.indicator = (ImageView) row.findViewById(R.id.ImgIndicator);
                holder.number = (TextView) row.findViewById(R.id.txtNum);
                holder.name = (TextView) row.findViewById(R.id.txtName);
                holder.saleableArea = (TextView) row.findViewById(R.id.txtSaleableArea);
                holder.grossArea = (TextView) row.findViewById(R.id.txtGrossArea);
                holder.price = (TextView) row.findViewById(R.id.txtPrice);
                holder.ePrice = (TextView) row.findViewById(R.id.txtEPrice);
                holder.date = (TextView) row.findViewById(R.id.txtDate);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // Rows past the current count return unchanged, keeping whatever a recycled row last
            // showed.
            if (position < getCount()) {
                // The photo path is stored as a bracketed, comma-separated string. For example,
                // "[a.jpg, b.jpg]" becomes ["a.jpg", " b.jpg"], and only the first entry, trimmed,
                // is used.
                String[] photo = MortgageRecordObjectList.get(position).strPropertPhotoPath
                        .replace("[", "").replace("]", "").trim().split(",");
                // Numbering is 1-based, so adapter position 0 is labelled "1".
                String numString = String.valueOf(position+1);
                holder.number.setText(numString);
                // Picks the name field by language: en_US uses strPropertyNameE, zh_TW uses
                // strPropertyNameC, and any other language uses strPropertyNameS.
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    holder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameE);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    holder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameC);

                } else {
                    holder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameS);

                }
                // Zero or negative areas, prices and market values are shown as "--" rather than a
                // number.
                if (MortgageRecordObjectList.get(position).saleAbleFloorArea > 0) {
                    holder.saleableArea.setText("" + MortgageRecordObjectList.get(position).saleAbleFloorArea);
                } else {
                    holder.saleableArea.setText("--");
                }

                if (MortgageRecordObjectList.get(position).grossFloorArea > 0) {
                    holder.grossArea.setText("" + MortgageRecordObjectList.get(position).grossFloorArea);
                } else {
                    holder.grossArea.setText("--");
                }

                if (MortgageRecordObjectList.get(position).intPropertyPrice > 0) {
                    holder.price.setText("$" + nf.format(MortgageRecordObjectList.get(position).intPropertyPrice));
                } else {
                    holder.price.setText("--");
                }

                if (MortgageRecordObjectList.get(position).marketValue > 0) {
                    holder.ePrice.setText("$" + nf.format(MortgageRecordObjectList.get(position).marketValue));
                } else {
                    holder.ePrice.setText("--");
                }

                // An edit date of 0 means none was recorded and is shown as "--".
                if (MortgageRecordObjectList.get(position).intEditDate != 0) {
                    holder.date.setText(dateFormat.format(MortgageRecordObjectList.get(position).intEditDate));
                } else {
                    holder.date.setText("--");
                }
                if (!photo[0].trim().equals("") && photo[0].trim()  != null) {
                    // The placeholder is set before getFile loads the real photo, so a recycled
                    // row never keeps the previous row's image in the meantime.
                    holder.photo.setImageResource(R.drawable.watchlist_img);
                    getFile(photo[0].trim(), holder.photo, null, true);
                } else {
                    holder.photo.setImageResource(R.drawable.watchlist_img);
                }

                // The row's indicator icon shows only when UnitPushIndicator is exactly 1; any
                // other value hides it and takes no layout space.
                if (MortgageRecordObjectList.get(position).UnitPushIndicator == 1) {
                    holder.indicator.setVisibility(View.VISIBLE);
                } else {
                    holder.indicator.setVisibility(View.GONE);
                }

                // This listener uses the adapter position directly, with no header offset, because
                // it comes from getView rather than from the ListView.
                holder.blankPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intent.putExtra("position", position);
                        intent.setClass(_self, PropertyNoteDetailActivity.class);
                        startActivity(intent);

                    }
                });

            }
            return row;
        }

        class ViewHolder {
            ImageView photo,blankPhoto, indicator;
            TextView number;
            TextView name, saleableArea, grossArea, price, ePrice, date;
        }

        // The list has one header view, so the row index is shifted by one
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            intent.putExtra("position", position - 1);
            intent.setClass(_self, PropertyNoteDetailActivity.class);
            startActivity(intent);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_propertynote);

        findView();
        setListener();
        setupHeader();

        //位置更新
        startLocationUpdates();
        adapter = new PropertyNoteAdapter(this);
        propertyList.setAdapter(adapter);
        // The adapter also handles item clicks, so its onItemClick receives ListView positions
        // that include the header.
        propertyList.setOnItemClickListener(adapter);

        HitRateManager.getInstance().logHit(_self,
                HitRateType.property_note.property_note.name(),
                HitRateType.property_note.property_note_section.name());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Refreshes for any result code, as long as the request came from the multi-select menu
        // item and the adapter exists.
        if (requestCode == 999 && adapter != null) {
            Logger.logDebug("requestCode",String.valueOf(requestCode));
            Logger.logDebug("la",String.valueOf(MortgageRecordObjectList.size()));

            adapter.notifyDataSetChanged();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pinning error flagged by the add or multi-select screen closes this screen on return;
        // each flag is cleared first so it is handled only once.
        if (CoreData.havePinningErrorInAddProperty) {
            CoreData.havePinningErrorInAddProperty = false;
            finish();
        }
        if (CoreData.havePinningErrorInMultiSelectProperty) {
            CoreData.havePinningErrorInMultiSelectProperty = false;
            finish();
        }
        // Reloads the stored records before notifying the adapter, so the list shows edits made in
        // other screens.
        preInternalSQL();
        getBookmark();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The extra is removed after it is read, so the price-update dialog appears only once for
        // this launch intent and not on later resumes.
        if (_self.getIntent().getBooleanExtra("isPriceUpdated", false)) {
            CoreData.ComeFromReceivedPush = false;
            getIntent().removeExtra("isPriceUpdated");
            final AlertDialog alertDialog = new AlertDialog.Builder(_self).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getResources().getString(R.string.push_msg1));
            alertDialog.setButton(
                    getResources().getString(R.string.push_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

        // The header indicator is hidden by default and shown if any record has UnitPushIndicator
        // equal to 1.
        indicatorText.setVisibility(View.GONE);//預設indicator消
        boolean firstTimeIn = false;
        for (int i = 0; i < MortgageRecordObjectList.size(); i++) {
            MortgageRecordObject mortgageobj = MortgageRecordObjectList.get(i);
            if (mortgageobj.UnitPushIndicator == 1) {
                indicatorText.setVisibility(View.VISIBLE);
            }
            //若有需顯示的indicator且未有indicator再回來已被顯示,則從第一個autoscrool


            if (firstTimeIn == false && mortgageobj.UnitPushIndicator == 1) {
                // Scrolls only to the first flagged record; i + 1 skips the header, so record 3 is
                // list row 4 placed at the top.
                propertyList.setSelectionFromTop(i + 1, 0);
                firstTimeIn = true;

            }

        }
    }

    @Override
    public void onDestroy() {
        // Both objects exist only after startLocationUpdates; removing the listener here stops
        // updates that are still pending because no fix arrived.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onMyLocationChange(Location location) {

    }

    @Override
    public void onMapLongClick(LatLng point) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMapClick(LatLng point) {

    }

}
