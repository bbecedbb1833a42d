package app.provider;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * {@link Provider} implementation which delegates to another {@link Provider}.
 *
 */
class DelegateFactory implements Provider, Deferred {

    /**
     * NO_OP_PROVIDER marks an unset delegate; only instances from empty() start in that state.
     */
    private static final Deferred.DeferredHandler NO_OP_CONSUMER = injected -> {};
    private static final Provider NO_OP_PROVIDER = () -> null;


    private Deferred.DeferredHandler listener;
    private volatile Provider delegate;

    private DelegateFactory(Deferred.DeferredHandler listener, Provider delegate) {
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
    public void whenAvailable(Deferred.DeferredHandler consumer) {
        // If already set, notify immediately.
        Provider current = delegate;
        // Fast path without the lock: once a delegate is set, the consumer is notified at once.
        if (current != NO_OP_PROVIDER) {
            consumer.handle(current);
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
                final Deferred.DeferredHandler existing = this.listener;
                // Listeners are chained, so those added before setDelegate are notified in the
                // order they were added.
                this.listener = injected -> {
                    existing.handle(injected);
                    consumer.handle(injected);
                };
                // Do not execute on handle here so we keep outside the synch{} section.
                toNotify = null;
            }
        }

        // Notify outside the lock.
        if (toNotify != null)
            consumer.handle(current);
    }

    void setDelegate(Provider delegate){
        if (this.delegate != NO_OP_PROVIDER)
            throw new IllegalStateException("provide() can be called only once.");

        Deferred.DeferredHandler waiting;
        synchronized (this)
        {
            waiting = this.listener;
            this.listener = null;
            this.delegate = delegate;
        }
        // Listeners run after the lock is released, so their code never executes while this
        // monitor is held.
        waiting.handle(delegate);
    }

    @Override
    public Object get() {
        return delegate.get();
    }
}
