/*
 * Rebuilds a BinderParcel from a parcel written by BinderParcel.writeToParcel, reading SafeParcel
 * fields by id until the end position recorded in the object header.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BinderParcelCreator
        implements Parcelable.Creator {
    public BinderParcelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        IBinder binder = null;
        boolean flag = false;
        IBinder extraBinder = null;
        // Fields may arrive in any order. Ids other than 1, 2 and 3 are skipped, and fields that
        // never appear keep their defaults of false or null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        extraBinder = SafeParcelReader.readIBinder(parcel, header);
                    }
                } else {
                    binder = SafeParcelReader.readIBinder(parcel, header);
                }
            } else {
                flag = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // Checks that the read position matches the end recorded in the header before the object
        // is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new BinderParcel(flag, binder, extraBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BinderParcel[size];
    }
}
