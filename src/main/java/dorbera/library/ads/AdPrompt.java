/*
 * Decides whether an interstitial ad, a rate dialog or both come before a follow-up action. The
 * Builder's show call creates the interstitial holder (skipped in the full version), counts a
 * launch in default shared preferences and may auto-show the ad after a loading dialog. Later
 * showPrompt calls reuse that holder: with an ad loaded, the ad is shown and the action runs when
 * it closes; otherwise the action runs at once. With no action, the exit path finishes the
 * activity.
 */
package dorbera.library.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import dorbera.library.R;
import dorbera.library.license.LicenseChecker;
import dorbera.library.rate.RateCallback;
import dorbera.library.rate.RateDialog;
import dorbera.widget.Dialogs;

public class AdPrompt {

    /**
     * Stays null when Builder.show was never called or the full version is active, and isAdSkipped
     * then bypasses every ad path.
     */
    private InterstitialHolder interstitial;
    private Activity activity;
    private boolean showLoading = false;
    private int dialogStyle = 2;
    /**
     * Counted launches needed before an ad load is requested; also part of the preference key, so
     * each interval keeps its own count.
     */
    private int showInterval = 1;
    /**
     * Used both as the ad unit id for the interstitial and as the prefix of the launch-count
     * preference key.
     */
    private String prefKey = "";
    /**
     * Set from checkForward in showInterstitial; the loading dialog only auto-shows the ad while
     * this is true.
     */
    private boolean pending = false;
    private Action action = null;


    private AdPrompt(Activity activity) {
        this.activity = activity;
    }

    private void setPrefKey(String prefKey) {
        this.prefKey = prefKey;
    }

    private void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    private void setDialogStyle(int dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    private void setShowInterval(int showInterval) {
        this.showInterval = showInterval;
    }

    /**
     * The listener set here counts one more launch when the ad closes, then clears the holder's
     * callback so later closes forward nothing until another listener is set.
     */
    private void showInterstitial(boolean checkForward) {
        this.pending = checkForward;
        if (!LicenseChecker.isFullVersion()) {
            interstitial = new InterstitialHolder(activity, prefKey);

            interstitial.setListener(new InterstitialHolder.Callback() {
                @Override
                public void onLoaded() {
                }

                @Override
                public void onClosed() {
                    interstitial.setListener(null);
                    incrementLaunchCount();
                }
            });

            incrementLaunchCount();
            if (showLoading) {
                showLoadingDialog();
            }
        }
    }

    public void showPrompt(final boolean showRate) {
        showPrompt(showRate, null);
    }

    public void showPrompt(final boolean showRate, Action action) {
        this.action = action;
        // The stored flag only becomes true after a rating of four or more, so the rate dialog is
        // offered until then.
        boolean needToShowRate = showRate && !RateDialog.isNeedToShowRate(activity);

        if (isAdSkipped()) {
            if (needToShowRate) {
                RateDialog.show(activity, new RateCallback() {
                    @Override
                    public void onRated() {
                        runAction();
                    }

                    @Override
                    public void onLater() {
                        runAction();
                    }
                });
            } else {
                runAction();
            }

        } else {
            // Here a positive rating skips the ad and runs the action directly, while Later goes
            // on to the ad.
            if (needToShowRate) {
                RateDialog.show(activity, new RateCallback() {
                    @Override
                    public void onRated() {
                        runAction();
                    }

                    @Override
                    public void onLater() {
                        showAdOrAction();
                    }
                });
            } else {
                showAdOrAction();
            }
        }
    }

    private void runAction() {
        if (action == null) {
            activity.finish();
        } else {
            action.doAction();
        }
    }

    /**
     * Unlike the two-argument form, this path needs a non-null action and still counts the launch
     * when no ad is ready.
     */
    public void showPrompt(@NonNull Action action) {
        showAdThenAction(action, true);
    }

    private boolean isAdSkipped() {
        return LicenseChecker.isFullVersion() || interstitial == null;
    }

    private void showAdThenAction(@NonNull final Action action, final boolean checkForward) {
        if (isAdSkipped()) {
            action.doAction();
        } else {
            // Showing resets the count to 1 before the ad appears; on close the listener runs the
            // action and, with checkForward, counts again.
            if (interstitial.isLoaded()) {
                interstitial.setListener(new InterstitialHolder.Callback() {
                    @Override
                    public void onLoaded() {
                    }

                    @Override
                    public void onClosed() {
                        action.doAction();
                        if (checkForward) {
                            incrementLaunchCount();
                        }
                    }
                });
                resetLaunchCount();
                interstitial.show();
            } else {
                action.doAction();
                if (checkForward) {
                    incrementLaunchCount();
                }
            }
        }
    }

    // Counts launches up to the interval; once reached, the ad is preloaded until it is shown and the count reset.
    private void incrementLaunchCount() {
        // Example with prefKey "k" and showInterval 3: the key is "k3"; with nothing stored the
        // read gives 1 and 2 is written, the next call writes 3, and every later call finds 3,
        // keeps it and asks the holder to load. With showInterval 1 the first call already loads.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = prefKey + showInterval;
        int launchCount = preferences.getInt(key, 1);
        if (launchCount == showInterval) {
            if (interstitial != null) {
                interstitial.loadIfNotLoading();
            }
        } else {
            launchCount++;
        }
        preferences.edit().putInt(key, launchCount).commit();
    }

    /**
     * Back to 1, so with showInterval 3 the load is requested again on the third counted launch
     * after the ad was shown.
     */
    private void resetLaunchCount() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(prefKey + showInterval, 1).commit();
    }

    /**
     * Shows a progress dialog for 3.5 seconds while the ad loads, then shows the ad if still
     * pending and loaded, checking once more 1.5 seconds later; back cancels the dialog but not
     * the timers.
     */
    private void showLoadingDialog() {
        final Dialog dialog = Dialogs.createProgressDialog(activity, R.string.app_library_dialog_loading, dialogStyle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (pending && interstitial != null && interstitial.isLoaded()) {
                    resetLaunchCount();
                    interstitial.show();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pending && interstitial != null && interstitial.isLoaded()) {
                                resetLaunchCount();
                                interstitial.show();
                            }
                        }
                    }, 1500);
                }
            }
        }, 3500);
    }

    /**
     * Shown after an exit-path ad closes; after two seconds it dismisses itself and runs the
     * action, which for a null action finishes the activity.
     */
    private void showExitDialog() {
        final Dialog dialog = Dialogs.createProgressDialog(activity, R.string.app_library_dialog_exiting, dialogStyle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.dismiss();
                    runAction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    /**
     * Used only by the rate-aware showPrompt; closing the ad leads to the exit dialog, and no
     * launch is counted on this path.
     */
    private void showAdOrAction() {
        if (interstitial != null && interstitial.isLoaded()) {

            interstitial.setListener(new InterstitialHolder.Callback() {
                @Override
                public void onLoaded() {
                }

                @Override
                public void onClosed() {
                    showExitDialog();
                }
            });

            interstitial.show();

        } else {
            runAction();
        }
    }


    /**
     * Options must be set before show, because show at once creates the holder and counts the
     * launch with the current prefKey and showInterval.
     */
    public static class Builder {

        private AdPrompt prompt;

        public Builder(Activity activity) {
            prompt = new AdPrompt(activity);
        }

        public Builder withPrefKey(@NonNull String prefKey) {
            prompt.setPrefKey(prefKey);
            return this;
        }

        public Builder withShowLoading(boolean showLoading) {
            prompt.setShowLoading(showLoading);
            return this;
        }

        public Builder withDialogStyle(int dialogStyle) {
            prompt.setDialogStyle(dialogStyle);
            return this;
        }

        public Builder withShowInterval(int showInterval) {
            prompt.setShowInterval(showInterval);
            return this;
        }

        public AdPrompt show(boolean checkForward) {
            prompt.showInterstitial(checkForward);
            return prompt;
        }

    }
}
