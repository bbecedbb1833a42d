/*
 * Robolectric tests of the sign-in classes. They check that every NoSignInOptions equals DEFAULT
 * and has the same fixed hash, whatever its arguments. They also check that SignInClientBuilder
 * builds a SignInClientImpl and throws when the options are of the wrong type.
 * UnsupportedClientBuilder throws NullPointerException when given null arguments.
 */
package gms.client;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInClientTest {

    @Test
    public void noSignInOptionsAreAllEqual() {
        // Arbitrary values are used for every argument; equality and the hash ignore them.
        NoSignInOptions other = new NoSignInOptions(true, true, "a", true, "t", "i", true, 1L, 2L, null);
        assertEquals(NoSignInOptions.DEFAULT, other);
        assertNotEquals(NoSignInOptions.DEFAULT, "x");
        // The hash is the constant -654971617 for any instance.
        assertEquals(-654971617, other.hashCode());
        assertEquals(NoSignInOptions.DEFAULT.hashCode(), other.hashCode());
    }

    @Test
    public void builderBuildsSignInClient() {
        Context context = RuntimeEnvironment.getApplication();
        ClientSettings settings = ClientSettings.createDefault(context);
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override public void onConnected(Bundle hint) { }
            @Override public void onConnectionSuspended(int cause) { }
        };
        // No-op connection callbacks and failure listener are enough to build the client.
        Object client = new SignInClientBuilder().buildClient(context, Looper.getMainLooper(), settings, NoSignInOptions.DEFAULT, callbacks, result -> { });
        assertTrue(client instanceof SignInClientImpl);
        // The options argument must be NoSignInOptions: a String makes buildClient throw
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> new SignInClientBuilder().buildClient(context, Looper.getMainLooper(), settings, "x", null, null));
        assertThrows(NullPointerException.class, () -> new UnsupportedClientBuilder().buildClient(context, Looper.getMainLooper(), settings, null, null, null));
    }
}
