// Stand-in for Google Maps' Marker (see README): showing its info window builds the window through
// the map's info-window adapter; at most one window is open on a map, as on the real one.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final String id;
    private final MarkerOptions options;
    private View infoWindow;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }

    public void showInfoWindow() {
        for (Marker other : map.getMarkers()) {
            other.hideInfoWindow();
        }
        infoWindow = map.buildInfoWindow(this);
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindow = null;
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The adapter's window last built by showInfoWindow; null while hidden or without an adapter. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
