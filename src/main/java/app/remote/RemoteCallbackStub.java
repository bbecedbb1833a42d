package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Local side of a RemoteCallback; asInterface turns a received binder back into a RemoteCallback.
 */
public class RemoteCallbackStub extends Binder implements RemoteCallback {
    private static final String DESCRIPTOR = "app.remote.RemoteCallback";

    public RemoteCallbackStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * The local object when the binder lives in this process, else a proxy holding the binder.
     */
    public static RemoteCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof RemoteCallback) {
            return (RemoteCallback) local;
        }
        return () -> binder;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
