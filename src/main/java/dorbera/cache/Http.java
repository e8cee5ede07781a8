/*
 * Passes a URL to HttpUtil.get and returns its body, or null on failure.
 */
package dorbera.cache;

import dorbera.util.HttpUtil;

public class Http {

    public static String getString(String url) {
        return HttpUtil.get(url);
    }
}
