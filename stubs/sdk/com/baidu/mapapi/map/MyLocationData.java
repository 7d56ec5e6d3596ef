// Stand-in for the Baidu map SDK's MyLocationData.
package com.baidu.mapapi.map;

public class MyLocationData {

    public double latitude, longitude;
    public float accuracy;

    public static class Builder {
        private final MyLocationData mData = new MyLocationData();

        public Builder accuracy(float accuracy) {
            mData.accuracy = accuracy;
            return this;
        }

        public Builder latitude(double latitude) {
            mData.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            mData.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return mData;
        }
    }
}
