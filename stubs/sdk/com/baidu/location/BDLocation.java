// Stand-in for the Baidu location SDK's BDLocation: a fix in bd09ll degrees (a set one: radius 0).
package com.baidu.location;

public class BDLocation {

    private final double mLatitude, mLongitude;

    BDLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Always 0 in this stub; Baidu's gives the fix's accuracy radius in metres.
     */
    public float getRadius() {
        return 0f;
    }
}
