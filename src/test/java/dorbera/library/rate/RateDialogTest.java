/*
 * Robolectric tests of RateDialog on a plain host activity. show opens the dialog with a callback
 * that records onRated and onLater. Each test then drives the rating bar or the cancel button and
 * checks the callback, the dialog's dismissal, any started store intent and isNeedToShowRate.
 */
package dorbera.library.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import dorbera.library.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private Activity host;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Dialog show() {
        RateDialog.show(host, new RateCallback() {
            @Override
            public void onRated() {
                calls.add("rated");
            }

            @Override
            public void onLater() {
                calls.add("later");
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fourStarsOpenTheStorePageAndCountAsRated() {
        Dialog dialog = show();
        RatingBar bar = (RatingBar) dialog.findViewById(R.id.rate_app_ratingBar);
        int color = host.getResources().getColor(R.color.app_library_theme_color);
        // Layer 2 of a RatingBar's progress drawable is the filled-star layer, expected to be
        // tinted with the library theme color.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP),
                ((LayerDrawable) bar.getProgressDrawable()).getDrawable(2).getColorFilter());
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_app_icon).getVisibility());
        // isNeedToShowRate is expected false before any rating and true after a rating of 4.
        assertFalse(RateDialog.isNeedToShowRate(host));

        // Setting the rating fires the dialog's rating change listener.
        bar.setRating(4);

        Intent store = shadowOf(host).getNextStartedActivity();
        // The store intent targets the Play Store app and the host's details page.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + host.getPackageName()), store.getData());
        assertTrue(RateDialog.isNeedToShowRate(host));
        assertEquals("[rated]", calls.toString());
        // The dialog closes itself after a rating.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void threeStarsOrCancelAreForLater() {
        Dialog dialog = show();
        ((RatingBar) dialog.findViewById(R.id.rate_app_ratingBar)).setRating(3);
        // Three stars close the dialog as later, and no store page is opened.
        assertFalse(dialog.isShowing());

        dialog = show();
        dialog.findViewById(R.id.rate_app_cancel).performClick();
        assertFalse(dialog.isShowing());

        assertEquals("[later, later]", calls.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
        // Neither answer changes isNeedToShowRate.
        assertFalse(RateDialog.isNeedToShowRate(host));
    }
}
