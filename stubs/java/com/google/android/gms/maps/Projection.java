// Stand-in for Google Maps' Projection (see README): the visible region of a camera over a view of
// the given size, in Web Mercator with 256-pixel tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int widthPx, int heightPx) {
        double worldPx = 256 * Math.pow(2, camera.zoom);
        double centreX = (camera.target.longitude + 180) / 360 * worldPx;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double centreY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldPx;
        LatLng southwest = toLatLng(centreX - widthPx / 2.0, centreY + heightPx / 2.0, worldPx);
        LatLng northeast = toLatLng(centreX + widthPx / 2.0, centreY - heightPx / 2.0, worldPx);
        visibleRegion = new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng toLatLng(double x, double y, double worldPx) {
        // At zoom 2 the world is 1024 pixels, so a 1080-pixel view gives longitudes past ±180,
        // which the real LatLng wraps.
        double longitude = x / worldPx * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / worldPx;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
