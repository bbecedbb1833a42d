/*
 * Single-method callback invoked with one lh value through onComplete.
 */
package app.parcel;

import com.google.android.gms.internal.ads.lh;

public interface SimpleCallback {

    void onComplete(lh parcel);
}
