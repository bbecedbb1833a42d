package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the parcel that BooleanParcel.writeToParcel writes.
 */
public final class BooleanParcelCreator
        implements Parcelable.Creator {
    public BooleanParcelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        // If field 1 is absent, the value defaults to false.
        boolean z = false;
        while (parcel.dataPosition() < i) {
            int j = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(j) != 1) {
                // Unknown field ids are skipped, so parcels carrying extra fields still read.
                SafeParcelReader.skipUnknownField(parcel, j);
            } else {
                z = SafeParcelReader.readBoolean(parcel, j);
            }
        }
        // Throws if reading did not end exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new BooleanParcel(z);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BooleanParcel[size];
    }
}
