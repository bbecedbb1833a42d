/*
 * Immutable SafeParcelable carrying a boolean and two binders, written as fields 1 to 3.
 * BinderParcelCreator reads them back and must use the same field numbers.
 */
package app.parcel;

import app.remote.RemoteCallback;
import app.remote.RemoteCallbackStub;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BinderParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<BinderParcel> CREATOR = new BinderParcelCreator();

    private final boolean flag;

    private final RemoteCallback binder;

    private final IBinder extraBinder;

    BinderParcel(boolean flag, IBinder binder, IBinder extraBinder) {
        this.flag = flag;
        // Field 2 is kept as a RemoteCallback converted from the raw IBinder; a null binder stays
        // null.
        this.binder = binder != null ? RemoteCallbackStub.asInterface(binder) : null;
        this.extraBinder = extraBinder;
    }

    public final RemoteCallback getBinder() {
        return binder;
    }

    public final boolean getFlag() {
        return flag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, flag);
        // Converts the RemoteCallback back to its IBinder on write, so a round trip through
        // BinderParcelCreator rebuilds it through asInterface again.
        SafeParcelWriter.writeIBinder(parcel, 2, binder == null ? null : binder.asBinder(), false);
        SafeParcelWriter.writeIBinder(parcel, 3, extraBinder, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
