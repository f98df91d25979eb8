// Stand-in for Google Play services' location settings check, which only the Google Play services
// app on a device answers: the members MainActivity calls, answered from the device's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
