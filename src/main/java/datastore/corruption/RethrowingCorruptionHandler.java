package datastore.corruption;

import B.c_2;

import Q2.d_2;

import androidx.datastore.core.CorruptionException;

public final class RethrowingCorruptionHandler implements c_2 {

    @Override
    public Object a(CorruptionException ex, d_2 continuation) {
        // Rethrows the corruption exception unchanged, so the read fails instead of recovering.
        throw sneakyThrow(ex);
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
