/*
 * Unit tests for four provider helpers. DoubleCheck calls its provider once and keeps the result.
 * DelegateFactory queues whenAvailable callbacks until its single delegate is set. SetFactory
 * exposes a live, read-only set of its contributors' values. The Preconditions checks throw their
 * exception types with the given messages. Nothing here needs an Android runtime.
 */
package app.provider;

import static org.junit.Assert.*;

import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class ProvidersTest {

    @Test
    public void doubleCheckCallsItsProviderOnce() {
        int[] calls = {0};
        // The one-element array lets the lambda count its calls. Even a null result is kept, so
        // the second get does not call the provider again.
        DoubleCheck check = new DoubleCheck(() -> { calls[0]++; return null; });
        assertNull(check.get());
        assertNull(check.get());
        assertEquals(1, calls[0]);
    }

    @Test
    public void delegateFactoryNotifiesInOrderAndRefusesSecondDelegate() {
        List<String> seen = new ArrayList<>();
        DelegateFactory factory = DelegateFactory.empty();
        // Before any delegate is set, get returns null rather than throwing.
        assertNull(factory.get());
        factory.whenAvailable(p -> seen.add("1:" + p.get()));
        factory.whenAvailable(p -> seen.add("2:" + p.get()));
        // Setting the delegate runs the two queued callbacks in the order they were registered. A
        // callback added afterwards runs at once, which gives 1:x, 2:x, 3:x.
        factory.setDelegate(() -> "x");
        factory.whenAvailable(p -> seen.add("3:" + p.get()));
        assertEquals(Arrays.asList("1:x", "2:x", "3:x"), seen);
        assertEquals("x", factory.get());
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> factory.setDelegate(() -> "y"));
        assertEquals("provide() can be called only once.", e.getMessage());
        // A factory built with forDelegate already holds its delegate, so even its first
        // setDelegate call throws.
        assertThrows(IllegalStateException.class, () -> DelegateFactory.forDelegate(() -> "z").setDelegate(() -> "q"));
    }

    @Test
    public void setFactoryGivesReadOnlyLiveView() {
        SetFactory factory = SetFactory.of(new HashSet<Provider>(Arrays.asList(() -> 1, () -> 2)));
        Set values = factory.get();
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), values);
        // The set fetched earlier now holds 3 as well, so get returns a live view over the
        // contributors rather than a snapshot.
        factory.addContributor(() -> 3);
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), values);
        assertThrows(UnsupportedOperationException.class, () -> values.add(4));
        // A List of providers is rejected with ClassCastException, so of must be given a Set.
        assertThrows(ClassCastException.class, () -> SetFactory.of(Arrays.<Provider>asList(() -> 1)));
    }

    @Test
    public void preconditionsThrowTheirExceptions() {
        assertEquals("bad arg", assertThrows(IllegalArgumentException.class, () -> Preconditions.checkArgument(false, "bad arg")).getMessage());
        assertEquals("msg", assertThrows(NullPointerException.class, () -> Preconditions.checkNotNull(null, "msg")).getMessage());
        assertEquals("st", assertThrows(IllegalStateException.class, () -> Preconditions.checkState(false, "st")).getMessage());
        // requireNotNull returns a non-null argument unchanged.
        assertEquals("a", Preconditions.requireNotNull("a"));
        assertThrows(NullPointerException.class, () -> Preconditions.requireNotNull(null));
    }
}
