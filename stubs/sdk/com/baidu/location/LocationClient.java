// Stand-in for the Baidu location SDK's LocationClient. The position is a setting, the system properties sunny.lat
// and sunny.lng (default: central Beijing); each start() delivers one fix, later, on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private boolean mStarted;

    private final Runnable mFix = new Runnable() {
        @Override
        public void run() {
            BDLocation location = new BDLocation(Double.parseDouble(System.getProperty("sunny.lat", "39.915")),
                    Double.parseDouble(System.getProperty("sunny.lng", "116.404")));
            for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The option is ignored here; Baidu's client follows it, for example repeating fixes every
     * scanSpan ms.
     */
    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mFix);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mFix);
    }
}
