package app.provider;

import app.inject.Listenable;
import com.google.firebase.inject.Provider;

/**
 * {@link Provider} implementation which delegates to another {@link Provider}.
 *
 */
class DelegateFactory implements Provider, Listenable {

    /**
     * NO_OP_PROVIDER marks an unset delegate; only instances from empty() start in that state.
     */
    private static final Listenable.Listener NO_OP_CONSUMER = injected -> {};
    private static final Provider NO_OP_PROVIDER = () -> null;


    private Listenable.Listener listener;
    private volatile Provider delegate;

    private DelegateFactory(Listenable.Listener listener, Provider delegate) {
        this.listener = listener;
        this.delegate = delegate;
    }

    static DelegateFactory empty() {
        return new DelegateFactory(NO_OP_CONSUMER, NO_OP_PROVIDER);
    }

    static DelegateFactory forDelegate(Provider delegate) {
        return new DelegateFactory(null, delegate);
    }

    @Override
    public void addListener(Listenable.Listener consumer) {
        // If already set, notify immediately.
        Provider current = delegate;
        // Fast path without the lock: once a delegate is set, the consumer is notified at once.
        if (current != NO_OP_PROVIDER) {
            consumer.onProvided(current);
            return;
        }

        Provider toNotify;
        synchronized (this) {
            current = delegate;
            if (current != NO_OP_PROVIDER) {
                // Lost race, keep local reference, exit synchronized and notify outside (without lock).
                toNotify = current;
            } else {
                // Survived race, add it as a listener.
                final Listenable.Listener l = this.listener;
                // Listeners are chained, so those added before setDelegate are notified in the
                // order they were added.
                this.listener = injected -> {
                    l.onProvided(injected);
                    consumer.onProvided(injected);
                };
                // Do not execute on onProvided here so we keep outside the synch{} section.
                toNotify = null;
            }
        }

        // Notify outside the lock.
        if (toNotify != null)
            consumer.onProvided(current);
    }

    void setDelegate(Provider delegate){
        if (this.delegate != NO_OP_PROVIDER)
            throw new IllegalStateException("provide() can be called only once.");

        Listenable.Listener l;
        synchronized (this)
        {
            l = this.listener;
            this.listener = null;
            this.delegate = delegate;
        }
        // Listeners run after the lock is released, so their code never executes while this
        // monitor is held.
        l.onProvided(delegate);
    }

    @Override
    public Object get() {
        return delegate.get();
    }
}
