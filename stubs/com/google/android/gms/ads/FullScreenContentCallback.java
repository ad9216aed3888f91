/* Stand-in for Google Mobile Ads, which is not rebuilt here: just the members ReadPostActivity calls; an ad never loads (no fill). */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
