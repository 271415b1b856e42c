package com.mivorio.dev236075.app222733;

import android.app.Activity;
import android.app.ActivityManager;

/**
 * Applies the app's look to a screen's entry in the recent tasks list.
 */
final class ActivityHelper {
    private ActivityHelper() {
    }

    static void apply(Activity activity) {
        activity.setTaskDescription(new ActivityManager.TaskDescription(
                String.valueOf(activity.getTitle()), null, ThemeUtils.getPrimaryColor(activity)));
    }
}
