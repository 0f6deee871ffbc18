// Stand-in for the ads SDK's AdListener: the ad service is not to be had here, so no ad ever
// opens or closes and no callback is made.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
