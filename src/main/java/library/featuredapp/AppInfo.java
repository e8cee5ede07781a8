/*
 * Holds one promoted entry: display text, an icon URL, and a target string whose meaning depends
 * on linkType, either a store package id or a web link.
 */
package library.featuredapp;

class AppInfo {

    static String TYPE_PACKAGE = "pkg";
    static String TYPE_WEBLINK = "weblink";

    String title;
    String packageId;
    String iconUrl;
    String description;
    String linkType;

    AppInfo(String title, String packageId, String iconUrl, String description, String linkType) {
        this.title = title;
        this.packageId = packageId;
        this.iconUrl = iconUrl;
        this.description = description;
        this.linkType = linkType;
    }
}
