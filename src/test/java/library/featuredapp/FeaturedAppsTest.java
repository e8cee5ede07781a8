/*
 * Robolectric tests of the featured apps badge button and screen, run against a JDK HttpServer on
 * loopback. The http proxy properties send every plain-http request, whatever its host, to that
 * server. Its handler answers from the served map, keyed by the hot-type query value or, when
 * there is no query, by the path, and counts hits per key. Tests fill served, build the button or
 * the screen, and call settle to wait for worker threads and run what they post. They then inspect
 * FeaturedApps' static app list, the default preferences, the badge's fields read by reflection,
 * and the views.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dorbera.library.R;
import dorbera.widget.BadgeButton;
import dorbera.widget.HorizontalGridView;
import dorbera.widget.RecyclerView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the badge button and the featured apps screen, with the feeds at their own
 * addresses served through the JVM's proxy settings by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedAppsTest {

    /**
     * Every app in both feeds uses this one icon URL.
     */
    private static final String ICON = "http://apps.example/icon.png";
    /**
     * The grid feed: Alpha and Gamma are packages and Beta is a web link, in that order.
     */
    private static final String FEATURED = "[" + app("Alpha", "com.example.alpha", "pkg")
            + "," + app("Beta", "http://beta.example/", "weblink")
            + "," + app("Gamma", "com.example.gamma", "pkg") + "]";
    /**
     * The list feed, served under app or game.
     */
    private static final String MORE = "[" + app("Delta", "com.example.delta", "pkg")
            + "," + app("Epsilon", "http://epsilon.example/", "weblink") + "]";

    /** Bodies by the feed's hot-type, or by path; what is not here is answered 404. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Requests per handler key; a key is null until its first hit.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Threads that settle has already handled or that existed before the test.
     */
    private final Set<Thread> seen = new HashSet<>();
    private HttpServer server;
    private Activity host;

    /**
     * Builds one feed entry: the fields sit under x_metadata, the link is a package name or a URL
     * according to the link type, and the info text is "About " plus the title.
     */
    private static String app(String title, String link, String type) {
        return "{\"x_metadata\":{\"wpcf-app-title\":\"" + title + "\",\"wpcf-app-link-text\":\"" + link
                + "\",\"wpcf-app-icon\":\"" + ICON + "\",\"wpcf-app-info\":\"About " + title
                + "\",\"wpcf-app-link-type\":\"" + type + "\"}}";
    }

    @Before
    public void setUp() throws Exception {
        // Marks the threads already running, so settle waits only for threads started by the code
        // under test.
        seen.addAll(Thread.getAllStackTraces().keySet());
        // Port 0 takes a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // A query holding hot-type]=featured-app yields featured-app; a query without hot-type
            // stays whole, and a request with no query is keyed by its path, such as /icon.png.
            String name = query == null ? exchange.getRequestURI().getPath()
                    : query.replaceAll(".*hot-type\\]=([a-z-]+).*", "$1");
            hits.merge(name, 1, Integer::sum);
            byte[] body = served.get(name);
            // A length of -1 tells the JDK server that the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // HttpURLConnection reads these system properties, so requests for any http host reach the
        // local server with an absolute URI.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 4 PNG, so icon downloads decode to a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        served.put("/icon.png", png.toByteArray());
        // The app list is static, so it is emptied and the mode is reset to apps before each test.
        FeaturedApps.apps.clear();
        FeaturedApps.setAppMode(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the proxy keeps later tests from connecting to the stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(String name, String body) {
        served.put(name, body.getBytes());
    }

    /** Runs the main looper until the worker threads started since the last call have ended. */
    private void settle() throws InterruptedException {
        boolean waited;
        // Each pass joins new threads named like Thread-1, the default name of an unnamed Thread,
        // waiting up to 5 s for each, then runs the main looper. It repeats because tasks run
        // there may start more downloads.
        do {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // seen.add also marks other new threads as handled, without waiting for them.
                if (seen.add(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(5000);
                    waited = true;
                }
            }
            shadowOf(getMainLooper()).idle();
        } while (waited);
    }

    private BadgeButton newBadgeButton() throws Exception {
        BadgeButton button = new BadgeButton(host);
        button.setText("More apps");
        // Attaching the button and settling lets whatever it starts in the background finish
        // before the checks.
        host.setContentView(button);
        settle();
        return button;
    }

    /**
     * Reads a field of the button's badge object by reflection; both field names must match
     * BadgeButton's.
     */
    private static Object badge(BadgeButton button, String name) throws Exception {
        Field field = BadgeButton.class.getDeclaredField("badge");
        field.setAccessible(true);
        Object badge = field.get(button);
        field = badge.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(badge);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void badgeButtonLoadsTheFeedShowsTheCountAndOpensTheScreen() throws Exception {
        // The served version is 2, and the grid feed holds three apps.
        serve("/featuredapp/app", "2");
        serve("featured-app", FEATURED);

        BadgeButton button = newBadgeButton();

        assertEquals(3, FeaturedApps.apps.size());
        assertEquals(FEATURED, preferences().getString("sp_last_featured_app_json_data", null));
        // The version is stored under the feed URL as its key.
        assertEquals(2, preferences().getInt(FeaturedApps.getFeedUrl(), 0));
        assertEquals(true, badge(button, "visible"));
        String text = (String) badge(button, "text");
        // The badge text may be the count or N; both are accepted.
        assertTrue(text, text.equals("3") || text.equals("N"));

        button.performClick();
        assertEquals(FeaturedAppActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // A long click is expected to toast the button's text.
        button.performLongClick();
        assertEquals("More apps", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badgeButtonUsesTheCacheUntilTheServedVersionIsHigher() throws Exception {
        String cached = "[" + app("Cached", "com.example.cached", "pkg") + "]";
        // Cached JSON with stored version 3, against a served version of 3.
        preferences().edit().putString("sp_last_featured_app_json_data", cached)
                .putInt(FeaturedApps.getFeedUrl(), 3).commit();
        serve("/featuredapp/app", "3");
        serve("featured-app", FEATURED);

        newBadgeButton();
        // Equal versions mean the feed is never requested and the cached app is used.
        assertNull(hits.get("featured-app"));
        assertEquals("Cached", FeaturedApps.apps.get(0).title);

        FeaturedApps.apps.clear();
        // A served version of 4 beats the stored 3, so the feed is fetched once and 4 is stored.
        serve("/featuredapp/app", "4");
        newBadgeButton();
        assertEquals(1, (int) hits.get("featured-app"));
        assertEquals(3, FeaturedApps.apps.size());
        assertEquals(4, preferences().getInt(FeaturedApps.getFeedUrl(), 0));
    }

    @Test
    public void badgeHidesWhenEveryAppIsClickedOrTheFeedIsNotJson() throws Exception {
        serve("/featuredapp/app", "1");
        serve("featured-app", FEATURED);
        // A web link app is marked by its URL, and a package app by its package name.
        for (String id : new String[]{"com.example.alpha", "http://beta.example/", "com.example.gamma"}) {
            AppLauncher.markClicked(host, id);
        }
        // With every app clicked there is nothing new, so the badge stays hidden.
        assertEquals(false, badge(newBadgeButton(), "visible"));

        FeaturedApps.apps.clear();
        // Clears the default preferences, including the cached JSON and version, so the feed is
        // fetched again.
        preferences().edit().clear().commit();
        // HTML instead of JSON is expected to leave the list empty and the badge hidden.
        serve("featured-app", "<html>not json</html>");
        BadgeButton button = newBadgeButton();
        assertTrue(FeaturedApps.apps.isEmpty());
        assertEquals(false, badge(button, "visible"));
    }

    @Test
    public void badgeIconTimerRunsOnlyWhileTheButtonIsAttached() throws Exception {
        BadgeButton button = newBadgeButton();
        // While the button is attached, a delayed task is expected on the main looper.
        assertTrue(shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);

        host.setContentView(new View(host));
        // After detaching, 10 s of idling must leave nothing queued, which Duration.ZERO reports,
        // so the timer has stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());

        // Reattaching the same button restarts the timer.
        host.setContentView(button);
        assertTrue(shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    private FeaturedAppActivity openScreen() throws Exception {
        // setup runs the activity from create through resume; settle then waits for the feed and
        // icon downloads.
        ActivityController<FeaturedAppActivity> controller = Robolectric.buildActivity(FeaturedAppActivity.class).setup();
        settle();
        return controller.get();
    }

    private static RecyclerView.s gridItem(FeaturedAppActivity screen, int position) {
        HorizontalGridView grid = (HorizontalGridView) screen.findViewById(R.id.hgv);
        // A measure and layout at 1000 by 1000 creates the view holders; before layout, the lookup
        // would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        return (RecyclerView.s) grid.findViewHolderForAdapterPosition(position);
    }

    private static String title(RecyclerView.s item) {
        return ((TextView) item.ʿ.findViewById(R.id.featured_app_gird_title)).getText().toString();
    }

    private static int newLabel(RecyclerView.s item) {
        return item.ʿ.findViewById(R.id.topapps_gird_item_new).getVisibility();
    }

    @Test
    public void featuredScreenShowsTheGridAndTheListAndOpensApps() throws Exception {
        serve("featured-app", FEATURED);
        // In app mode the grid feed is featured-app and the list feed is app.
        serve("app", MORE);

        FeaturedAppActivity screen = openScreen();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.featured_app_content_layout).getVisibility());
        assertEquals(3, ((HorizontalGridView) screen.findViewById(R.id.hgv)).getAdapter().getItemCount());
        RecyclerView.s first = gridItem(screen, 0);
        assertEquals("Alpha", title(first));
        assertEquals(View.VISIBLE, newLabel(first));
        assertNotNull(((ImageView) first.ʿ.findViewById(R.id.featured_app_gird_image)).getDrawable());

        // The list holds Delta and Epsilon from the app feed.
        assertEquals(2, screen.listAdapter.getCount());
        View row = screen.listAdapter.getView(0, null, screen.appList);
        assertEquals("Delta", ((TextView) row.findViewById(R.id.featured_app_name)).getText().toString());
        assertEquals("About Delta", ((TextView) row.findViewById(R.id.featured_app_description)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.featured_app_icon)).getDrawable());
        // All five apps share ICON, so exactly one cached icon file is expected.
        assertEquals(1, new File(screen.getCacheDir(), ".apps_cache").list().length);

        // List position 1 is expected to open Delta, the first list entry.
        screen.appList.performItemClick(row, 1, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.delta"), opened.getData());

        screen.findViewById(R.id.featured_app_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gridOpensPackagesInThePlayStoreAndWeblinksInABrowserThenPutsThemBehind() throws Exception {
        // No feed is served in this test, so the grid is expected to show the apps set here
        // directly.
        FeaturedApps.setAppsFromJson(FEATURED);
        AppLauncher.markClicked(host, "com.example.alpha");
        FeaturedAppActivity screen = openScreen();
        // Alpha was clicked, so the order Alpha, Beta, Gamma becomes Beta, Gamma, Alpha, and Alpha
        // loses its new label.
        assertEquals("Beta", title(gridItem(screen, 0)));
        assertEquals("Alpha", title(gridItem(screen, 2)));
        assertEquals(View.GONE, newLabel(gridItem(screen, 2)));

        gridItem(screen, 0).ʿ.performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://beta.example/"), web.getData());
        // A web link opens in any browser, as a view intent with no package.
        assertNull(web.getPackage());
        assertEquals(View.GONE, newLabel(gridItem(screen, 0)));

        // Reopened after Beta's click, unclicked Gamma leads and Beta moves to second.
        screen = openScreen();
        assertEquals("Gamma", title(gridItem(screen, 0)));
        assertEquals(View.VISIBLE, newLabel(gridItem(screen, 0)));
        assertEquals("Beta", title(gridItem(screen, 1)));
        gridItem(screen, 0).ʿ.performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        // A package app opens its details page in the Play Store app.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.gamma"), store.getData());
    }

    @Test
    public void gameModeListsGamesAndAFailedFeedLeavesTheGridEmpty() throws Exception {
        // Game mode asks for featured-game for the grid and game for the list; only the list feed
        // is served.
        FeaturedApps.setAppMode(false);
        serve("game", MORE);

        FeaturedAppActivity screen = openScreen();

        assertEquals(2, screen.listAdapter.getCount());
        assertEquals(1, (int) hits.get("featured-game"));
        // The 404 grid feed is expected to leave an empty grid and app list without closing the
        // screen.
        assertEquals(0, ((HorizontalGridView) screen.findViewById(R.id.hgv)).getAdapter().getItemCount());
        assertTrue(FeaturedApps.apps.isEmpty());
        assertFalse(screen.isFinishing());
    }
}
