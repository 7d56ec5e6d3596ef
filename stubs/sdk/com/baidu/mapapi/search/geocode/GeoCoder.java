// Stand-in for the Baidu search SDK's GeoCoder. With no map server to ask, a reverse geocode answers later, on the
// main thread, with one place named by its coordinates where the stand-in's map has places (a box around China, which
// Baidu's place data covers), and with none elsewhere, e.g. out at sea.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.Collections;
import java.util.Locale;

public class GeoCoder {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng at = option.mLocation;
        if (at == null) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    PoiInfo place = new PoiInfo();
                    place.name = String.format(Locale.US, "%.5f, %.5f", at.latitude, at.longitude);
                    place.address = place.name;
                    place.location = at;
                    boolean covered = at.latitude >= 18 && at.latitude <= 54 && at.longitude >= 73 && at.longitude <= 135;
                    mListener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(at,
                            covered ? Collections.singletonList(place) : Collections.<PoiInfo>emptyList()));
                }
            }
        });
        return true;
    }

    public void destroy() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
