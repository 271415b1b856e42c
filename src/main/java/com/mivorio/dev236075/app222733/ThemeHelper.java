package com.mivorio.dev236075.app222733;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Theme ids and the title used when sharing.
 */
final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The theme declared for this activity, or the application's theme when it has none.
     */
    static int resolveThemeId(Activity activity) {
        try {
            int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            if (theme != 0) {
                return theme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the application's theme
        }
        return getThemeId(activity);
    }

    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    static int getShareTitleId(Context context) {
        return R.string.app_name;
    }

    static String getShareTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
