/*
 * Activity-facing helpers: color and icon requests pass straight to AppHelper, and openRatingPage
 * builds the store URI from the running package name.
 */
package dorbera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import dorbera.cache.AppHelper;

public class AppUtils {

    public static int getColor(Context context, int id) {
        return AppHelper.getColor(context, id);
    }

    public static Bitmap getAppIcon(Context context) {
        return AppHelper.getAppIcon(context);
    }

    // This app's store page: the Play Store app first, else the web page in a browser.
    public static void openRatingPage(Activity activity) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        try {
            // Without the Play Store app installed, no activity matches this package and
            // startActivity throws, so the catch retries with any app that can view the URI.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
        } catch (Exception e) {
            try {
                // If nothing can open the URI either, the failure is swallowed and no page opens.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e2) {
            }
        }
    }
}
