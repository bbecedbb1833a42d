package app.remote;

import android.os.IInterface;

/**
 * The callback a BinderParcel carries across processes; callers use only its binder.
 */
public interface RemoteCallback extends IInterface {
}
