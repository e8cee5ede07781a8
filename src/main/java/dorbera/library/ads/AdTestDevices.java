/*
 * Only when the private testMode flag is true does it register the listed device IDs on the
 * request builder, so those devices receive test ads.
 */
package dorbera.library.ads;

import com.google.android.gms.ads.AdRequest;

public class AdTestDevices {

    private static boolean testMode = false;

    static void addTestDevices(AdRequest.Builder builder) {
        if (testMode) {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            builder.addTestDevice("9921EE7F453B2C9B978578DD0CEAED23");
            builder.addTestDevice("B116F664D0EB57936486D065358476CF");
            builder.addTestDevice("6E3E0AD6C5C4750B544CBC42BCFE295B");
            builder.addTestDevice("9f2fd90dc8ae9f1c67cf12bcd62bb8da");
        }
    }
}
