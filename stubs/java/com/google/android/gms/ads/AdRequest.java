/* Stand-in for the ad SDK (not served): every load delivers a blank placeholder ad. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
