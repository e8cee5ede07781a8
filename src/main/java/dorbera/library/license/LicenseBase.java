/*
 * Sets the full-version flag from whether a separate key package is installed, keeping progress in
 * default shared preferences. fullVersion is a static shared with LicenseChecker and starts false,
 * so it only turns true after verifyPackage runs.
 */
package dorbera.library.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

class LicenseBase {

    static boolean fullVersion = false;

    // The full version is stored permanently once the key package has been seen for more than a day.
    static boolean verifyPackage(Context context, String packageName) {
        // Stays true when the flag was already stored or the package is present; only a missing
        // package with no stored flag returns false.
        boolean success = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        fullVersion = preferences.getBoolean("pref_is_full_version_ssss", false);
        if (!fullVersion) {
            if (hasLicenseActivities(context, packageName)) {
                long storeTime = preferences.getLong("pref_store_time_ssss", 0);
                if (storeTime == 0) {
                    // First sighting only records the time; the in-memory flag below still turns
                    // on for this run.
                    preferences.edit().putLong("pref_store_time_ssss", System.currentTimeMillis()).commit();
                } else {
                    // Example: first seen at time T, the stored flag is written on a check after T
                    // plus 86,400,000 ms.
                    if (storeTime + 24L * 60 * 60 * 1000 < System.currentTimeMillis()) {
                        preferences.edit().putBoolean("pref_is_full_version_ssss", true).commit();
                    }
                }
                fullVersion = true;
            } else {
                success = false;
                // Without the package the recorded time is dropped, so the day-long wait starts
                // again on the next sighting.
                preferences.edit().remove("pref_store_time_ssss").commit();
            }
        }
        return success;
    }

    // A key package is accepted when at least four of its activities carry the marker names.
    private static boolean hasLicenseActivities(Context context, String packageName) {
        try {
            // A package that isn't installed throws and yields false; a null activity array does
            // too, through the NullPointerException the loop raises.
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
            int modCount = 0;
            for (ActivityInfo activity : activities) {
                String className = activity.name;
                if (!TextUtils.isEmpty(className) && className.contains("BundleUtilss") || className.contains("ActionProviderss")
                        || className.contains("ActionBarss") || className.contains("ActionModess")) {
                    modCount++;
                }
            }
            if (modCount >= 4) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
