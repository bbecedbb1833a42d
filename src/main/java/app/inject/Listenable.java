package app.inject;

import com.google.firebase.inject.Provider;

/**
 * Something whose value arrives later; listeners are told once its provider is set.
 */
public interface Listenable {

    void addListener(Listener listener);

    interface Listener {
        void onProvided(Provider provider);
    }
}
