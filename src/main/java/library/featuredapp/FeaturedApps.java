/*
 * Fetches and holds feed entries. refresh and setAppsFromJson replace the shared static featured
 * list, while fetchMoreApps returns a separate list without storing it. appMode picks the app or
 * game feed for every fetch and for getFeedUrl. Parsing turns a JSON array of objects, each with
 * an x_metadata block, into AppInfo values, and the sorting and counting methods read click marks
 * through AppLauncher.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorbera.util.HttpUtil;

public class FeaturedApps{

    public static ArrayList<AppInfo> apps = new ArrayList<>();
    /**
     * Defaults to app feeds; a change affects only later fetches, not entries already held.
     */
    private static boolean appMode = true;

    public static void setAppMode(boolean mode) {
        appMode = mode;
    }

    private static String fetchUrl(String url) {
        return HttpUtil.get(url);
    }

    static void refresh() {
        String json =  fetchUrl(appMode ? AppLauncher.featuredAppUrl() : AppLauncher.featuredGameUrl());
        apps = parseApps(json);
    }

    /**
     * Returns the raw featured JSON without storing it, using the same URL choice as refresh, so
     * callers can pass it to setAppsFromJson later.
     */
    public static String loadJson() {
        return fetchUrl(appMode ? AppLauncher.featuredAppUrl() : AppLauncher.featuredGameUrl());
    }

    public static void setAppsFromJson(String json) {
        apps = parseApps(json);
    }

    /**
     * Stable partition: unclicked entries keep their order and clicked ones follow in theirs; e.g.
     * [A,B*,C,D*] with * clicked becomes [A,C,B*,D*]. Entries with an empty id count as clicked.
     */
    static void sortUnclickedFirst(Activity activity) {
        if (apps != null && apps.size() > 0) {
            ArrayList<AppInfo> newApps = new ArrayList<>();
            ArrayList<AppInfo> clicked = new ArrayList<>();

            for (AppInfo app : apps) {
                if (AppLauncher.isClicked(activity, app.packageId)) {
                    clicked.add(app);
                } else {
                    newApps.add(app);
                }
            }

            newApps.addAll(clicked);
            // A new list is assigned rather than the old one reordered, so holders of the old
            // reference keep the old order.
            apps = newApps;
        }
    }

    /**
     * A null or empty id counts as clicked, so such entries never add to the count.
     */
    public static int countUnclicked(Context context) {
        int count = 0;
        for (AppInfo app : apps) {
            if (!AppLauncher.isClicked(context, app.packageId)) {
                count ++;
            }
        }
        return count;
    }

    static ArrayList<AppInfo> fetchMoreApps() {
        String json =  fetchUrl(appMode ? AppLauncher.appUrl() : AppLauncher.gameUrl());
        return parseApps(json);
    }

    /**
     * Empty input gives an empty list. A missing key in any entry raises JSONException, which ends
     * parsing and keeps the entries already added; e.g. an error at the third entry returns the
     * first two.
     */
    private static ArrayList<AppInfo> parseApps(String json) {
        ArrayList<AppInfo> appList = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject;
                JSONArray arr = new JSONArray(json);

                for (int i = 0; i < arr.length(); i++) {
                    jsonObject = ((JSONObject) arr.get(i));
                    JSONObject meta = jsonObject.getJSONObject("x_metadata");
                    // The link-text field becomes packageId, which holds either a package id or a
                    // web URL depending on the link type.
                    AppInfo app = new AppInfo(meta.getString("wpcf-app-title"), meta.getString("wpcf-app-link-text"),
                                        meta.getString("wpcf-app-icon"), meta.getString("wpcf-app-info"),
                                        meta.getString("wpcf-app-link-type")
                    );
                    appList.add(app);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return appList;
    }

    public static String getFeedUrl() {
        return appMode ? "http://apps.example/featuredapp/app" : "http://apps.example/featuredapp/game";
    }
}
