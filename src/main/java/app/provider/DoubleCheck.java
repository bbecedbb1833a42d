/*
 * Memoizes a wrapped provider: the first get() calls it under a lock and stores the result in a
 * volatile field, and later calls return that field without locking.
 */
package app.provider;

import com.google.firebase.inject.Provider;

public class DoubleCheck implements Provider {

    /**
     * A private sentinel that no provider result can equal, so a null result from the provider
     * still counts as cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider provider;

    private volatile Object value = UNINITIALIZED;

    public DoubleCheck(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Object get() {
        Object result = this.value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Rechecked under the lock so that two threads that both saw the sentinel call the
                // provider only once.
                Object lockedResult = this.value;
                if (lockedResult == UNINITIALIZED) {
                    this.value = lockedResult = this.provider.get();
                    this.provider = null;
                }
                // Return the instance we came here to get from value.
                return lockedResult;
            }
        } else
            return result;
    }
}
