/* Stand-in for Google Mobile Ads, which is not rebuilt here: just the members ReadPostActivity calls; an ad never loads (no fill). */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
