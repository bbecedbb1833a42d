/*
 * Single-method callback receiving one lh value together with a String action.
 */
package app.parcel;

import com.google.android.gms.internal.ads.lh;

public interface ResultCallback {

    void onResult(lh parcel, String action);
}
