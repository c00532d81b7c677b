/* Stand-in for the ad SDK (not served): every load delivers a blank placeholder ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
