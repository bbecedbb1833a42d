package gms.client;

/**
 * Adds connect and disconnect operations to the API client type.
 */
public interface ClientConnection extends com.google.android.gms.common.api.a_2.f_2 {
    void connectWith(D1.f_2 clientCallbacks);

    void disconnect();
}
