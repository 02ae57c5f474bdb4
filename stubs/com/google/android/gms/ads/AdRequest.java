package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdRequest (play-services-ads): a request that the stand-in
 * AdView never sends.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
