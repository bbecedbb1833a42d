// Stand-in for Google Mobile Ads' AdView (play-services-ads, an ad service not used here): an empty
// view that inflates from a layout, logs the requests it is given and never loads an ad, so its
// listener's onAdLoaded is never called and the banner stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd: no ad service, nothing loaded");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
