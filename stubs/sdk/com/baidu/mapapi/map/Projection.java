// Stand-in for the Baidu map SDK's Projection: screen point to coordinate at the zoom's Web Mercator scale.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

    private final MapStatus mStatus;

    Projection(MapStatus status) {
        mStatus = status;
    }

    public LatLng fromScreenLocation(Point point) {
        double d = 360 / (256 * Math.pow(2, mStatus.zoom));
        LatLng c = mStatus.target;
        return new LatLng(c.latitude - (point.y - mStatus.targetScreen.y) * d * Math.cos(Math.toRadians(c.latitude)),
                c.longitude + (point.x - mStatus.targetScreen.x) * d);
    }
}
