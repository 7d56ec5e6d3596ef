/*
 * Static registry of activities held through weak references. Callers add with addActivity and
 * remove with removeActivity, which matches by identity. finishAll calls finish on each
 * still-referenced activity that is not already finishing.
 */
package com.elneto.sunny.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityCollector {
    /**
     * Public and unsynchronized; cleared references stay until removeActivity(null) is called,
     * since get() then equals the null argument.
     */
    public static List<WeakReference<Activity>> activityList = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activityList.add(new WeakReference<Activity>(activity));
    }

    public static void removeActivity(Activity activity) {
        // the list holds weak references, so match on the referenced activity
        Iterator<WeakReference<Activity>> iterator = activityList.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> refActivity = iterator.next();
            if (refActivity != null && refActivity.get() == activity) {
                iterator.remove();
            }
        }
    }

    public static void finishAll() {
        // The list itself is left as it is; finishing does not remove entries here.
        for (WeakReference<Activity> refActivity : activityList) {
            if (refActivity != null && refActivity.get() != null) {
                Activity activity = refActivity.get();
                if (!activity.isFinishing()) {
                    activity.finish();
                }

            }
        }

    }
}
