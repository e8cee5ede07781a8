/*
 * Prepares an activity by applying the host app's theme through AppHelper.
 */
package dorbera.util;

import android.app.Activity;

import dorbera.cache.AppHelper;

public class ActivityInit {

    public static void init(Activity activity) {
        AppHelper.applyTheme(activity);
    }
}
