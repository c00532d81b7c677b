/* Stand-in for the ad SDK (not served): every load delivers a blank placeholder ad. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener;

    /**
     * Calls the listener at once with a blank ad, unlike the SDK's asynchronous load.
     */
    public void loadAd(AdRequest adRequest) {
        if (listener != null) listener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
    }

    public static class Builder {
        private final AdLoader adLoader = new AdLoader();

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            adLoader.listener = listener;
            return this;
        }

        public AdLoader build() {
            return adLoader;
        }
    }
}
