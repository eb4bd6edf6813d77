/*
 * Stand-in for an ad request of the mobile ads service, which is not rebuilt here: the builder
 * makes an empty request for AdView.loadAd.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
