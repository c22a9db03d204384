// Stand-in for Smart Location's LocationParams (not served here): minimum distance and interval.
package io.nlopez.smartlocation.location.config;

public class LocationParams {
    private float distance;
    private long interval;

    public float getDistance() { return distance; }

    public long getInterval() { return interval; }

    public static class Builder {
        private final LocationParams params = new LocationParams();

        /**
         * The accuracy is ignored in this stub; the real builder stores it in the params.
         */
        public Builder setAccuracy(LocationAccuracy accuracy) { return this; }

        public Builder setDistance(float distance) { params.distance = distance; return this; }

        public Builder setInterval(long interval) { params.interval = interval; return this; }

        public LocationParams build() { return params; }
    }
}
