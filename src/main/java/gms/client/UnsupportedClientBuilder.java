package gms.client;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.v_2;

final class UnsupportedClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {

    /**
     * Always fails; this builder cannot create a client.
     */
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, k1.d_2 settings, Object options,
            com.google.android.gms.common.api.c_2.a_2 callbacks, com.google.android.gms.common.api.c_2.b_2 failedListener) {
        v_2.a(options);
        int SERVER_DEFAULT_SIGN_IN = D1.a_2.M;
        // Throwing null raises a NullPointerException, so every call ends here without returning a
        // client.
        throw null;
    }
}
