/* Stand-in for Google Mobile Ads, which is not rebuilt here: just the members ReadPostActivity calls; an ad never loads (no fill). */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
