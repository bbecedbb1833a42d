package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields written by BinderParcel.writeToParcel; the ids 1 to 3 must stay in step with
 * it.
 */
public final class BinderParcelCreator
        implements Parcelable.Creator {
    public BinderParcelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields keep these defaults: null binders and a false flag.
        IBinder binder = null;
        boolean z = false;
        IBinder extraBinder = null;
        while (parcel.dataPosition() < i) {
            int j = SafeParcelReader.readHeader(parcel);
            int k = SafeParcelReader.getFieldId(j);
            if (k != 1) {
                if (k != 2) {
                    if (k != 3) {
                        // Unknown field ids are skipped, so parcels with extra fields still read.
                        SafeParcelReader.skipUnknownField(parcel, j);
                    } else {
                        extraBinder = SafeParcelReader.readIBinder(parcel, j);
                    }
                } else {
                    binder = SafeParcelReader.readIBinder(parcel, j);
                }
            } else {
                z = SafeParcelReader.readBoolean(parcel, j);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        // The constructor takes flag, binder, extra binder in that order, which differs from the
        // declaration order here.
        return new BinderParcel(z, binder, extraBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BinderParcel[size];
    }
}
