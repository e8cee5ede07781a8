/*
 * Shows a custom rating dialog and reports the outcome through RateCallback, remembering in
 * default shared preferences once a rating of four or more has sent the user to the rating page.
 * The dialog can't be dismissed by back or outside touch, so it ends only through Later, a rating,
 * or a missing window, each of which calls the callback and dismisses the dialog.
 */
package dorbera.library.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;

import dorbera.library.R;
import dorbera.util.AppUtils;

public class RateDialog {

    private static void setNeedToShowRate(Activity activity, boolean isNeedToShow) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isNeedToShowRate", isNeedToShow).commit();
    }

    /**
     * Defaults to false, and only setNeedToShowRate writes it, after a rating of four or more.
     */
    public static boolean isNeedToShowRate(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isNeedToShowRate", false);
    }

    public static void show(final Activity activity, final RateCallback callback) {
        show(activity, true, callback);
    }

    /**
     * needToShow is always true through the public show, so a high rating always records the flag.
     */
    private static void show(final Activity activity, final boolean needToShow, final RateCallback callback) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.rate_app_layout);

            ImageView icon = (ImageView) window.findViewById(R.id.rate_app_icon);
            Bitmap bitmap = AppUtils.getAppIcon(activity);
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

            window.findViewById(R.id.rate_app_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onLater();
                    }
                    dialog.dismiss();
                }
            });

            RatingBar ratingBar = (RatingBar) window.findViewById(R.id.rate_app_ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Reads the bar's current rating: 4 or more opens the rating page and reports
                    // onRated, anything lower reports onLater; either way the dialog closes, so
                    // only the first change counts.
                    if (ratingBar.getRating() >= 4) {
                        AppUtils.openRatingPage(activity);
                        if (needToShow) {
                            setNeedToShowRate(activity, true);
                        }
                        if (callback != null) {
                            callback.onRated();
                        }
                    } else {
                        if (callback != null) {
                            callback.onLater();
                        }
                    }
                    dialog.dismiss();
                }
            });
            int color = AppUtils.getColor(activity, R.color.app_library_theme_color);
            // Above KitKat the three layers of the star drawable are tinted separately: layers 2
            // and 1 (filled and partly filled stars) get the theme color and layer 0 (empty stars)
            // a separate color; older versions tint the whole drawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(ContextCompat.getColor(activity, R.color.featured_app_item_pressed), PorterDuff.Mode.SRC_ATOP);
            } else {
                DrawableCompat.setTint(ratingBar.getProgressDrawable(), color);
            }

        } else {
            // Without a window the dialog can't show the layout, so the caller is sent on through
            // onLater.
            if (callback != null) {
                callback.onLater();
            }
            dialog.dismiss();
        }
    }
}
