/*
 * Robolectric tests of AdPrompt on a plain host activity. Each test builds a prompt with a
 * preference key and a show interval, then advances the main looper with idle so loading, dialogs
 * and delayed steps can run. Results are read from the stored launch count, the interstitial field
 * read by reflection, the latest dialog and the list of actions run.
 */
package dorbera.library.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dorbera.library.R;
import dorbera.library.license.LicenseChecker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: the licence check, and the ad prompt through the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdPromptTest {

    private Activity host;
    /**
     * Names of the Action callbacks in the order they ran, compared as a list string.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AdPrompt.Builder builder(int interval) {
        return new AdPrompt.Builder(host).withPrefKey("unit").withShowInterval(interval);
    }

    private Action action(final String name) {
        return new Action() {
            @Override
            public void doAction() {
                actions.add(name);
            }
        };
    }

    /**
     * Reads the count the prompt keeps under its key plus the interval, for example "unit2" for an
     * interval of 2.
     */
    private int launchCount(int interval) {
        return PreferenceManager.getDefaultSharedPreferences(host).getInt("unit" + interval, 0);
    }

    /**
     * Reads the interstitial field by reflection, so renaming that field in AdPrompt breaks this
     * helper.
     */
    private static boolean adLoaded(AdPrompt prompt) throws Exception {
        Field field = AdPrompt.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        return ((InterstitialHolder) field.get(prompt)).isLoaded();
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due; idle(0) runs
     * only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String message(Dialog dialog) {
        return shadowOf((ProgressDialog) dialog).getMessage().toString();
    }

    @Test
    public void withoutAKeyPackageTheLicenceCheckKeepsTheAds() throws Exception {
        LicenseChecker.checkLicense(host);
        assertFalse(LicenseChecker.isFullVersion());

        // With an interval of 1, every show reaches the interval, so the ad is expected to
        // preload.
        AdPrompt prompt = builder(1).show(false);
        idle(0);
        assertTrue(adLoaded(prompt));
    }

    @Test
    public void showPreloadsAtTheIntervalShowsLoadingAndThenTheAd() throws Exception {
        builder(2).show(true);
        idle(0);
        // One show below the interval is expected to leave the count at 2.
        assertEquals(2, launchCount(2));

        AdPrompt prompt = builder(2).withShowLoading(true).withDialogStyle(AlertDialog.THEME_HOLO_LIGHT).show(true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(host.getString(R.string.app_library_dialog_loading), message(loading));
        idle(0);
        assertTrue(adLoaded(prompt));

        // By 3.5 s the loading dialog is gone and the ad has been shown, so it no longer reports
        // loaded, and the count is expected back at 2.
        idle(3500);
        assertFalse(loading.isShowing());
        assertFalse(adLoaded(prompt));
        assertEquals(2, launchCount(2));
    }

    @Test
    public void launchesBelowTheIntervalLoadNoAdAndShowPromptRunsTheActionAfterALoadedAd() throws Exception {
        AdPrompt first = builder(3).show(false);
        builder(3).show(false);
        // Two shows leave the count at 3, equal to the interval, so only the third prompt is
        // expected to load an ad.
        assertEquals(3, launchCount(3));
        AdPrompt third = builder(3).withShowLoading(true).show(false);
        idle(5000);
        assertFalse(adLoaded(first));
        assertTrue(adLoaded(third));

        third.showPrompt(action("after ad"));
        // The action waits for the ad to be shown, so it runs only once the looper idles.
        assertEquals("[]", actions.toString());
        idle(0);
        assertEquals("[after ad]", actions.toString());
        assertEquals(2, launchCount(3));

        // The first prompt never loaded an ad, so its action runs at once.
        first.showPrompt(action("no ad"));
        assertEquals("[after ad, no ad]", actions.toString());
    }

    @Test
    public void exitFlowShowsTheAdThenTheExitingDialogThenTheAction() {
        AdPrompt prompt = builder(1).show(false);
        idle(0);

        prompt.showPrompt(false, action("exit"));
        idle(0);
        Dialog exiting = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.app_library_dialog_exiting), message(exiting));
        assertEquals("[]", actions.toString());
        // The exiting dialog stays for 2 s, then closes and runs the action; when an action is
        // given, the host is not finished.
        idle(2000);
        assertFalse(exiting.isShowing());
        assertEquals("[exit]", actions.toString());
        assertFalse(host.isFinishing());
    }

    @Test
    public void exitFlowAsksForARatingFirstUntilTheUserHasRated() {
        AdPrompt prompt = builder(1).show(false);
        idle(0);

        prompt.showPrompt(true, action("exit"));
        assertEquals("[]", actions.toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_app_cancel).performClick();
        idle(0);
        Dialog exiting = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.app_library_dialog_exiting), message(exiting));
        idle(2000);
        assertEquals("[exit]", actions.toString());

        // A 5-star rating in the rate dialog runs this action at once, with no exiting dialog.
        prompt.showPrompt(true, action("rated"));
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rate_app_ratingBar)).setRating(5);
        assertEquals("[exit, rated]", actions.toString());

        Dialog rate = ShadowDialog.getLatestDialog();
        // After a rating, no new rate dialog is expected, and without an action the host finishes.
        prompt.showPrompt(true);
        assertEquals(rate, ShadowDialog.getLatestDialog());
        assertTrue(host.isFinishing());
    }

    @Test
    public void exitFlowWithoutALoadedAdRunsTheActionOrFinishesAtOnce() {
        AdPrompt prompt = builder(2).show(false);
        idle(0);

        // With interval 2 the first show loads no ad, so the action runs at once; without an
        // action the host finishes instead.
        prompt.showPrompt(false, action("exit"));
        assertEquals("[exit]", actions.toString());
        assertFalse(host.isFinishing());
        prompt.showPrompt(false);
        assertTrue(host.isFinishing());
    }
}
