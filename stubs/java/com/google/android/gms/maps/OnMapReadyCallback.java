// Stand-in for Google Maps (not servable here with the support library; see README): the map
// callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
