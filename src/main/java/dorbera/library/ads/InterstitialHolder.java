/*
 * Wraps a Google Mobile Ads interstitial so AdPrompt can load, check and show it without handling
 * failures. If creating the ad throws any Exception or Error, ad stays null and every method
 * becomes a no-op or returns false, so callers see an ad that never loads.
 */
package dorbera.library.ads;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class InterstitialHolder {

    private InterstitialAd ad;
    private Callback listener;

    InterstitialHolder(@NonNull Activity activity, @NonNull String adUnitId) {
        try {
            ad = new InterstitialAd(activity);
            ad.setAdUnitId(adUnitId);
        } catch (Exception | Error er) {
            ad = null;
        }
    }

    private boolean isAvailable() {
        return ad != null;
    }

    private void load() {
        // Load requests go through AdTestDevices so test devices can be registered first.
        if (isAvailable() && !ad.isLoading()) {
            AdRequest.Builder builder = new AdRequest.Builder();
            AdTestDevices.addTestDevices(builder);
            ad.loadAd(builder.build());
        }
    }

    void show() {
        if (isAvailable() && ad.isLoaded()) {
            ad.show();
        }
    }

    boolean isLoaded() {
        return isAvailable() && ad.isLoaded();
    }

    boolean isLoading() {
        return isAvailable() && ad.isLoading();
    }

    void loadIfNotLoading() {
        if (!isLoading()) {
            load();
        }
    }

    /**
     * Each call installs a fresh AdListener that forwards to whatever callback is current; passing
     * null keeps the listener but silences forwarding. Load failures are not forwarded, so
     * isLoaded just stays false.
     */
    void setListener(Callback callback) {
        this.listener = callback;
        if (isAvailable()) {
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (listener != null) {
                        listener.onClosed();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }
            });
        }
    }

    interface Callback {
        void onLoaded();

        void onClosed();
    }

}
