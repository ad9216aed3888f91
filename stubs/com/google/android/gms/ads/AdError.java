/* Stand-in for Google Mobile Ads, which is not rebuilt here: just the members ReadPostActivity calls; an ad never loads (no fill). */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
