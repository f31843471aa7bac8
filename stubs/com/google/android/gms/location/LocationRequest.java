/*
 * Stand-in for Google Play services' LocationRequest (see LocationServices). The platform GPS
 * provider that the stand-in client uses takes the interval and the minimum distance; priority,
 * fastest interval and maximum age have no platform counterpart there and are accepted as given.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    final long intervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final long intervalMillis;
        private float minUpdateDistanceMeters;

        /**
         * Priority and every setter except the distance are ignored in this stub, while Play
         * services honours them.
         */
        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minUpdateDistanceMeters = meters;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long millis) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
