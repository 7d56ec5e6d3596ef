// Stand-in for the Baidu map SDK's BaiduMap: a MapView's centre and zoom. Updates apply at once; nothing is drawn.
package com.baidu.mapapi.map;

import android.view.MotionEvent;

public class BaiduMap {

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final MapStatus mStatus = new MapStatus();
    private OnMapTouchListener mTouchListener;

    public void setMapStatus(MapStatusUpdate update) {
        update.applyTo(mStatus);
    }

    /**
     * Applies the update at once in this stub, where Baidu's BaiduMap animates the change over
     * time.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        update.applyTo(mStatus);
    }

    public MapStatus getMapStatus() {
        return mStatus;
    }

    public Projection getProjection() {
        return new Projection(mStatus);
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mTouchListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }

    public void setMyLocationConfigeration(MyLocationConfiguration config) {
    }

    public void clear() {
    }

    void dispatchTouch(MotionEvent event) {
        if (mTouchListener != null) {
            mTouchListener.onTouch(event);
        }
    }
}
