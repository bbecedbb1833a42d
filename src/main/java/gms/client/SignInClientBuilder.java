package gms.client;

import android.content.Context;
import android.os.Looper;

final class SignInClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, k1.d_2 settings, Object options,
            com.google.android.gms.common.api.c_2.a_2 callbacks, com.google.android.gms.common.api.c_2.b_2 failedListener) {
        // The cast throws ClassCastException unless options is null or a NoSignInOptions, so other
        // option types fail here.
        NoSignInOptions noSignInOptions = (NoSignInOptions) options;
        return new D1.a_2(context, looper, true, settings, D1.a_2.m0(settings), callbacks, failedListener);
    }
}
