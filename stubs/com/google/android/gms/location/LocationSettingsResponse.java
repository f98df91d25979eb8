// Stand-in for Google Play services' location settings check, which only the Google Play services
// app on a device answers: the members MainActivity calls, answered from the device's LocationManager.
package com.google.android.gms.location;

/**
 * Lacks getLocationSettingsStates, unlike the real class.
 */
public class LocationSettingsResponse {
}
