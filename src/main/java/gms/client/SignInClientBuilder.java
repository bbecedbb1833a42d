/*
 * Builds a SignInClientImpl for Google Play services from the context, looper, client settings and
 * callbacks, passing true and a bundle derived from those settings. The options are cast to
 * NoSignInOptions first, so options of any other type throw ClassCastException.
 */
package gms.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class SignInClientBuilder extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        NoSignInOptions noSignInOptions = (NoSignInOptions) options;
        return new SignInClientImpl(context, looper, true, settings, SignInClientImpl.createBundleFromClientSettings(settings), callbacks, failedListener);
    }
}
