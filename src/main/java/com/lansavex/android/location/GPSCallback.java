/*
 * Defines the callback that receives either a location fix or a provider status string.
 */
package com.lansavex.android.location;

import android.location.Location;

public interface GPSCallback {
    public abstract void onGPSUpdate(Location location, String status);
}
