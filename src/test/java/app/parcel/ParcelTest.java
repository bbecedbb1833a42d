/*
 * Checks that two Parcelable types come back unchanged after being written to a Parcel and read
 * through their CREATOR. Robolectric runs the tests so that a working Parcel is available. The
 * boolean case and the binder cases all share the roundTrip helper.
 */
package app.parcel;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import app.remote.RemoteCallbackStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParcelTest {

    /**
     * Writes with flags 0 and rewinds to position 0 so the creator reads from the start rather
     * than from the end of the written data. The parcel is recycled only after the object is
     * built.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void booleanParcelReadsBack() {
        assertTrue(roundTrip(new BooleanParcel(true), BooleanParcel.CREATOR).getValue());
        assertFalse(roundTrip(new BooleanParcel(false), BooleanParcel.CREATOR).getValue());
    }

    @Test
    public void binderParcelReadsBack() {
        RemoteCallbackStub callback = new RemoteCallbackStub();
        Binder extra = new Binder();
        BinderParcel read = roundTrip(new BinderParcel(false, callback, extra), BinderParcel.CREATOR);
        assertFalse(read.getFlag());
        // assertSame shows the same callback object comes back, not an equal copy.
        assertSame(callback, read.getBinder());
        // Here the plain Binder fills the first binder slot and the extra slot is null; asBinder
        // gives back that same Binder.
        assertSame(extra, roundTrip(new BinderParcel(false, extra, null), BinderParcel.CREATOR).getBinder().asBinder());
        BinderParcel empty = roundTrip(new BinderParcel(true, null, null), BinderParcel.CREATOR);
        assertTrue(empty.getFlag());
        assertNull(empty.getBinder());
    }
}
