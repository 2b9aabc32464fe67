// Stand-in for Google Maps' OnMapReadyCallback: the callback SupportMapFragment.getMapAsync calls with its map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
