// Stand-in for Google Play services' location settings check, which only the Google Play services
// app on a device answers: the members MainActivity calls, answered from the device's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static class Builder {
        /** A balanced request is met by either provider, so the check needs neither value. */
        public Builder(int priority, long intervalMillis) {
        }

        /**
         * Returns an empty request; the real one keeps its priority and interval.
         */
        public LocationRequest build() {
            return new LocationRequest();
        }
    }
}
