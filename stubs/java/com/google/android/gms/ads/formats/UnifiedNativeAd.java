/* Stand-in for the ad SDK (not served): every load delivers a blank placeholder ad. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** The placeholder ad has a headline and no other asset. */
public class UnifiedNativeAd {
    public String getHeadline() {
        return "Ad";
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public interface Image {
        Drawable getDrawable();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd);
    }
}
