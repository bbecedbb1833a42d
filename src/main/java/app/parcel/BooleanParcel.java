/*
 * SafeParcelable wrapping a single boolean, written as field 1; BooleanParcelCreator reads it back
 * and must use the same field id.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BooleanParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<BooleanParcel> CREATOR = new BooleanParcelCreator();

    private final boolean value;

    BooleanParcel(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, getValue());
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
