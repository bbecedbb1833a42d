// Stand-in for com.google.android.gms.internal.ads.lh, an internal class of Google Mobile Ads
// (play-services-ads, not served); the project uses it only as a parameter type.
package com.google.android.gms.internal.ads;

public interface lh {
}
