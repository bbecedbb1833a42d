/*
 * Adapts DataStore corruption handling so that the CorruptionException is thrown back to the
 * caller unchanged.
 */
package datastore.corruption;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;

public final class RethrowingCorruptionHandler implements CorruptionHandler {

    @Override
    public Object handleCorruption(CorruptionException ex, Continuation continuation) {
        throw sneakyThrow(ex);
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes
        // through without being declared.
        throw (T) thrown;
    }
}
