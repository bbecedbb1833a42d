/*
 * Adds a callback-taking connect call and a disconnect call to the Play services client contract.
 */
package gms.client;

public interface ClientConnection extends com.google.android.gms.common.api.Api.Client {
    void connectWith(com.google.android.gms.signin.internal.zae clientCallbacks);

    void disconnect();
}
