// Stand-in for ShareSDK's entry point. Sharing uses Android's chooser (OnekeyShare), so there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    /**
     * An empty body here; ShareSDK's initSDK sets up the SDK.
     */
    public static void initSDK(Context context) {
    }
}
