/*
 * Adapts a Kotlin function into a DataStore CorruptionHandler: the constructor rejects a null
 * function, and handleCorruption hands the exception to it and returns its result.
 */
package datastore.corruption;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ProduceDataCorruptionHandler implements CorruptionHandler {

    private final Function1 produceNewData;

    public ProduceDataCorruptionHandler(Function1 produceNewData) {
        Intrinsics.checkNotNullParameter(produceNewData, "produceNewData");
        this.produceNewData = produceNewData;
    }

    @Override
    public Object handleCorruption(CorruptionException ex, Continuation continuation) {
        // The function runs at once on the calling thread, and the continuation is never used.
        return produceNewData.invoke(ex);
    }
}
