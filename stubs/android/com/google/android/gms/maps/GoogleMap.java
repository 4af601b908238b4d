/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services
 * on the device. The map drawn by SupportMapFragment: it keeps the camera, the markers, the
 * my-location layer and the listeners and info-window adapter the screens register, and calls
 * them as the real map does. Markers are image views placed on the map view by a Web Mercator
 * projection of the camera; a click on a marker view, on its info window or on the map
 * background goes to the registered listeners (marker click, info-window click, map click and
 * long click). The location source is activated while the my-location layer is on and a source
 * is set, and the fixes it hands over show the my-location dot.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final int TILE_SIZE = 256;

    private final FrameLayout mapView;
    private final View myLocationDot;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<LatLng> markerPositions = new ArrayList<LatLng>();
    private final List<ImageView> markerViews = new ArrayList<ImageView>();
    private CameraPosition camera = new CameraPosition.Builder().build();
    private LocationSource locationSource;
    private LocationSource activeSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private View infoWindow;
    private int infoWindowIndex = -1;
    private float touchX = -1;
    private float touchY = -1;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    // Markers are never made draggable here (MarkerOptions.draggable is not offered), so this
    // listener is kept but has nothing to report, as with the real map.
    private OnMarkerDragListener markerDragListener;

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    myLocationDot.setVisibility(View.VISIBLE);
                    place();
                }
            };

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
        mapView.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        myLocationDot = new View(mapView.getContext());
        myLocationDot.setBackgroundColor(Color.rgb(0x42, 0x85, 0xF4));
        int dot = (int) (12 * density());
        mapView.addView(myLocationDot, new FrameLayout.LayoutParams(dot, dot));
        myLocationDot.setVisibility(View.GONE);
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                return false;
            }
        });
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoWindow();
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(touchedPoint());
                }
            }
        });
        mapView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mapLongClickListener == null) {
                    return false;
                }
                mapLongClickListener.onMapLongClick(touchedPoint());
                return true;
            }
        });
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                place();
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        place();
    }

    /**
     * This stub jumps straight to the new camera position, with no animation, unlike the real map,
     * which moves the camera gradually to it.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final ImageView view = new ImageView(mapView.getContext());
        final int index = markers.size();
        final Marker marker = new Marker("m" + index, options, view, new Runnable() {
            @Override
            public void run() {
                showInfoWindow(index);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                    return;
                }
                // Default behaviour: centre on the marker and open its info window.
                camera = new CameraPosition.Builder().target(markerPositions.get(index))
                        .zoom(camera.zoom).bearing(camera.bearing).tilt(camera.tilt).build();
                marker.showInfoWindow();
            }
        });
        markers.add(marker);
        markerPositions.add(options.getPosition());
        markerViews.add(view);
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
        return marker;
    }

    public void setLocationSource(LocationSource source) {
        if (activeSource != null) {
            activeSource.deactivate();
            activeSource = null;
        }
        locationSource = source;
        activateLocationSource();
    }

    /**
     * This stub asks for no location permission, unlike the real map, which throws
     * SecurityException when the layer is turned on without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (!enabled) {
            myLocationDot.setVisibility(View.GONE);
            if (activeSource != null) {
                activeSource.deactivate();
                activeSource = null;
            }
        }
        activateLocationSource();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /**
     * Only a source given to setLocationSource feeds the dot in this stub; the real map falls back
     * on its own location provider when none is set.
     */
    private void activateLocationSource() {
        if (myLocationEnabled && locationSource != null && activeSource == null) {
            activeSource = locationSource;
            activeSource.activate(myLocationListener);
        }
    }

    private void showInfoWindow(int index) {
        final Marker marker = markers.get(index);
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    FrameLayout frame = new FrameLayout(mapView.getContext());
                    frame.setBackgroundColor(Color.WHITE);
                    frame.addView(contents);
                    window = frame;
                }
            }
        }
        if (window == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView title = new TextView(mapView.getContext());
            title.setBackgroundColor(Color.WHITE);
            title.setTextColor(Color.BLACK);
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindow = window;
        infoWindowIndex = index;
        mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
            infoWindowIndex = -1;
        }
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, camera.zoom) * density();
    }

    private double[] toWorld(LatLng point) {
        double size = worldSize();
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[] {(point.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    /**
     * Bearing and tilt are ignored here, so the plane is never turned or leaned, unlike the real
     * map, which rotates and tilts the view with them.
     */
    private float[] toScreen(LatLng point) {
        double[] p = toWorld(point);
        double[] c = toWorld(camera.target);
        return new float[] {(float) (p[0] - c[0] + mapView.getWidth() / 2.0),
                (float) (p[1] - c[1] + mapView.getHeight() / 2.0)};
    }

    /**
     * When no touch was recorded before the click, this stub reports the point under the view
     * centre instead of a touched point.
     */
    private LatLng touchedPoint() {
        float x = touchX < 0 ? mapView.getWidth() / 2f : touchX;
        float y = touchY < 0 ? mapView.getHeight() / 2f : touchY;
        touchX = -1;
        touchY = -1;
        double size = worldSize();
        double[] c = toWorld(camera.target);
        double wx = c[0] + x - mapView.getWidth() / 2.0;
        double wy = c[1] + y - mapView.getHeight() / 2.0;
        double n = Math.PI * (1 - 2 * wy / size);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), wx / size * 360 - 180);
    }

    /** Puts every marker, the open info window and the my-location dot where the camera sees them. */
    private void place() {
        for (int i = 0; i < markerViews.size(); i++) {
            ImageView view = markerViews.get(i);
            float[] p = toScreen(markerPositions.get(i));
            view.setTranslationX(p[0] - view.getWidth() / 2f);
            view.setTranslationY(p[1] - view.getHeight());
        }
        if (infoWindow != null) {
            float[] p = toScreen(markerPositions.get(infoWindowIndex));
            infoWindow.setTranslationX(p[0] - infoWindow.getWidth() / 2f);
            infoWindow.setTranslationY(p[1] - markerViews.get(infoWindowIndex).getHeight()
                    - infoWindow.getHeight());
        }
        if (myLocation != null) {
            float[] p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            myLocationDot.setTranslationX(p[0] - myLocationDot.getWidth() / 2f);
            myLocationDot.setTranslationY(p[1] - myLocationDot.getHeight() / 2f);
        }
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** Deprecated in the real SDK; the screens implement it but never register it. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Deprecated in the real SDK; PropertyNoteActivity implements it but never registers it. */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
