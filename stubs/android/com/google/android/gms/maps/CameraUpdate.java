// Stand-in for Google Play services' CameraUpdate, not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * The camera position a GoogleMap moves to. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
