/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services
 * on the device. A marker placed on a GoogleMap: its view on the map shows the icon, carries the
 * title as content description, and a click on it goes to the map's marker-click handling.
 */
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {
    private final String id;
    private final String title;
    private final ImageView view;
    private final Runnable infoWindowShower;

    /** Made by GoogleMap.addMarker only: id "m" + insertion index, infoWindowShower opens the window. */
    public Marker(String id, MarkerOptions options, ImageView view, Runnable infoWindowShower) {
        this.id = id;
        this.title = options.getTitle();
        this.view = view;
        this.infoWindowShower = infoWindowShower;
        view.setContentDescription(title);
        setIcon(options.getIcon());
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        if (icon != null) {
            view.setImageResource(icon.resourceId);
        } else {
            // A marker without an icon shows the platform's ic_dialog_map drawable in this stub,
            // not the real SDK's default pin.
            view.setImageResource(android.R.drawable.ic_dialog_map);
        }
    }

    public void showInfoWindow() {
        infoWindowShower.run();
    }
}
