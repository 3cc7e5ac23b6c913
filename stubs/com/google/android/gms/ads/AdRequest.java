// Stand-in for the ads SDK's AdRequest: the ad service isn't rebuilt, so a request holds nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
