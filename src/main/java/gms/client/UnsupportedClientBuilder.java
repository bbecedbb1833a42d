/*
 * A client builder whose buildClient never returns a client.
 */
package gms.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.zac;

final class UnsupportedClientBuilder extends Api.AbstractClientBuilder {

    /**
     * Always fails; this builder cannot create a client.
     */
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        zac signInOptions = (zac) options;
        // "throw null" raises a NullPointerException. Options of a type other than zac fail
        // earlier, at the cast above, with ClassCastException.
        throw null;
    }
}
