package datastore.corruption;

import B.c_2;

import Q2.d_2;

import Z2.l_2;

import androidx.datastore.core.CorruptionException;

public final class ProduceDataCorruptionHandler implements c_2 {

    private final l_2 produceNewData;

    public ProduceDataCorruptionHandler(l_2 produceNewData) {
        a3.l_2.e(produceNewData, "produceNewData");
        this.produceNewData = produceNewData;
    }

    @Override
    public Object a(CorruptionException ex, d_2 continuation) {
        // The exception is handed to produceNewData, and its result becomes the replacement data.
        return produceNewData.k(ex);
    }
}
