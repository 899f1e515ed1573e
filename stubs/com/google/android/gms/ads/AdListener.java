// Stand-in for the ads SDK, which no registry here serves: the one callback the screen uses.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
