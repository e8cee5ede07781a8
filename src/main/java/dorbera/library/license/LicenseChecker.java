/*
 * Tries four key packages in a fixed order, stopping once one sets the shared static flag, and
 * exposes that flag. isFullVersion only reads the flag, so it reports false until checkLicense has
 * been called.
 */
package dorbera.library.license;

import android.content.Context;

public class LicenseChecker extends LicenseBase{

    public static boolean isFullVersion() {
        return fullVersion;
    }

    public static void checkLicense(Context context) {
        // Each check first reloads the stored flag, so a stored full version ends the chain after
        // this first call.
        checkLocPackage(context);
        if (!fullVersion) {
            checkUkcPackage(context);
            if (!fullVersion) {
                checkEmusPackage(context);
                if (!fullVersion) {
                    checkAppsPackage(context);
                }
            }
        }
    }

    private static void checkUkcPackage(Context context) {
        verifyPackage(context, "com.upsoftssw.ukc");
    }

    private static void checkLocPackage(Context context) {
        verifyPackage(context, "com.upsoftssw.loc");
    }

    private static void checkEmusPackage(Context context) {
        verifyPackage(context, "com.masweies.emusunlockkey");
    }

    private static void checkAppsPackage(Context context) {
        verifyPackage(context, "com.masweies.appsunlockey");
    }

}
