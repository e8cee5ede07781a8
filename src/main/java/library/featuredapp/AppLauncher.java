/*
 * Supplies the feed request URLs, opens an entry's target through a view intent, and records which
 * package ids the user has tapped. The tapped ids live in default shared preferences as one
 * semicolon-separated string, which markClicked appends to and isClicked reads.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

class AppLauncher {

    /**
     * The four feed URLs differ only in the hot-type filter and all ask for random order, so
     * repeated fetches can return different sets; the two non-featured ones cap the page at six
     * entries.
     */
    static String featuredGameUrl() {
        return "http://apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=featured-game";
    }
    static String gameUrl() {
        return "http://apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=game&per_page=6";
    }
    static String featuredAppUrl() {
        return "http://apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=featured-app";
    }
    static String appUrl() {
        return "http://apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=app&per_page=6";
    }

    /**
     * A null app is ignored. Package entries become a store details URL, weblink entries open
     * directly, and any other linkType sends packageId as-is through the same store-first path as
     * package entries. Launch failures are swallowed.
     */
    static void openApp(Activity activity, AppInfo app) {
        if (app != null) {
            String url = app.packageId;
            if (AppInfo.TYPE_PACKAGE.equals(app.linkType)) {
                url = "https://play.google.com/store/apps/details?id=" + url;
            } else if (AppInfo.TYPE_WEBLINK.equals(app.linkType)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
                return;
            }

            // app link
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Pinning the intent to the store package makes startActivity throw when that app
                // is absent, and that throw is what sends control to the unpinned retry below.
                intent.setPackage("com.android.vending");
                activity.startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Returns true for an empty or null id, so entries without an id never count as new. Ids match
     * case-insensitively against the stored list, and a stored value equal to the host app's own
     * package name counts every id as clicked.
     */
    static boolean isClicked(Context context, String packageId) {
        boolean ret = true;
        if (!TextUtils.isEmpty(packageId)) {
            String key = "FeaturedAppsClickedSring";

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String markStr = pref.getString(key, null);

            if (!TextUtils.isEmpty(markStr)) {
                if (markStr.equals(context.getApplicationContext().getPackageName())) {
                    return true;
                }

                String[] arr = markStr.split(";");
                for (String id : arr) {
                    if (packageId.equalsIgnoreCase(id)) {
                        return true;
                    }
                }
            }

            ret = false;
        }
        return ret;
    }

    static void markClicked(Context context, String packageId) {
        if (!TextUtils.isEmpty(packageId)) {
            String key = "FeaturedAppsClickedSring";

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String markStr = pref.getString(key, null);

            // Existing ids are checked first, so repeat taps leave the list unchanged; e.g. stored
            // "a;b" plus "c" gives "a;b;c", and then "B" matches "b" case-insensitively and leaves
            // it as "a;b;c".
            if (markStr != null) {
                String[] arr = markStr.split(";");
                for (String id : arr) {
                    if (packageId.equalsIgnoreCase(id)) {
                        return;
                    }
                }

                markStr = markStr + ";" + packageId;
            } else {
                markStr = packageId;
            }

            // commit writes synchronously, so a later isClicked call already sees the new id.
            pref.edit().putString(key, markStr).commit();
        }
    }

}
