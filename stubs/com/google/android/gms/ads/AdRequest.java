// Stand-in for AdMob's ad request (Google Mobile Ads SDK), which no server here can answer.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
