/*
 * Robolectric tests of helper classes the app carries, each called directly with its output or
 * exact error checked: JSON encoding, OAuth scope ordering, DataStore corruption handling and file
 * layout, and the analytics connector. Because messages and orderings are compared literally, a
 * change in any of them shows up here.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import androidx.datastore.core.CorruptionException;

import app.analytics.AnalyticsConnector;
import app.analytics.AnalyticsConnectorImpl;
import app.datastore.DataStoreFilesKt;
import app.datastore.PreferencesSerializers;
import auth.scopes.ScopeComparator;
import datastore.corruption.ProduceDataCorruptionHandler;
import datastore.corruption.RethrowingCorruptionHandler;
import json.encoding.JsonEncoderBuilder;

import com.google.android.gms.common.api.Scope;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Subscriber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryCopiesTest {
    /**
     * Date(0) as the encoder writes dates: a quoted ISO-8601 UTC timestamp with milliseconds.
     */
    private static final String EPOCH = "\"1970-01-01T00:00:00.000Z\"";

    @Test
    public void jsonEncoderWritesListsMapsAndRegisteredTypes() {
        // Lists become JSON arrays, with strings quoted, numbers and booleans bare and dates as
        // above.
        assertEquals("[\"a\",1,true," + EPOCH + "]", new JsonEncoderBuilder().build().encode(Arrays.asList("a", 1, true, new Date(0))));
        // A LinkedHashMap keeps insertion order, so the expected JSON text is fixed.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("k", "v");
        map.put("n", null);
        map.put("d", new Date(0));
        assertEquals("{\"k\":\"v\",\"n\":null,\"d\":" + EPOCH + "}", new JsonEncoderBuilder().build().encode(map));
        // With setIgnoreNullValues the null entry is dropped instead of written as null.
        assertEquals("{\"k\":\"v\",\"d\":" + EPOCH + "}", new JsonEncoderBuilder().setIgnoreNullValues(true).build().encode(map));
        // A registered ObjectEncoder decides the fields of its type; here a thread is written as
        // an object holding just its name.
        ObjectEncoder<Thread> threadEncoder = (t, c) -> c.add("name", t.getName());
        DataEncoder encoder = new JsonEncoderBuilder().registerEncoder(Thread.class, threadEncoder).build();
        assertEquals("{\"name\":\"w1\"}", encoder.encode(new Thread("w1")));
    }

    @Test
    public void jsonEncoderRefusesUnknownTypesAndBareValues() {
        DataEncoder encoder = new JsonEncoderBuilder().build();
        // A type with no encoder fails with EncodingException naming the class, and a bare string
        // at the top level is refused with IllegalStateException rather than written as a JSON
        // value.
        EncodingException e = assertThrows(EncodingException.class, () -> encoder.encode(Arrays.asList(new Object())));
        assertEquals("Couldn't find encoder for type java.lang.Object", e.getMessage());
        assertThrows(IllegalStateException.class, () -> encoder.encode("hi"));
    }

    @Test
    public void scopeComparatorOrdersByUri() {
        // The results match String comparison of the scope URIs: 'e' (101) minus 'p' (112) gives
        // -11, 'h' (104) minus 'e' (101) gives 3, and equal scopes give 0.
        assertEquals(-11, ScopeComparator.INSTANCE.compare(new Scope("email"), new Scope("profile")));
        assertEquals(3, ScopeComparator.INSTANCE.compare(new Scope("https://www.googleapis.com/auth/drive.file"), new Scope("email")));
        assertEquals(0, ScopeComparator.INSTANCE.compare(new Scope("email"), new Scope("email")));
    }

    @Test
    public void corruptionHandlersReplaceOrRethrow() {
        CorruptionException ex = new CorruptionException("bad", null);
        // The produce handler answers corruption with whatever its function returns, here fresh.
        assertEquals("fresh", new ProduceDataCorruptionHandler(e -> "fresh").handleCorruption(ex, null));
        // A null function is rejected in the constructor with Kotlin's parameter null-check
        // message.
        NullPointerException npe = assertThrows(NullPointerException.class, () -> new ProduceDataCorruptionHandler(null));
        assertTrue(npe.getMessage().endsWith("ProduceDataCorruptionHandler.<init>, parameter produceNewData"));
        // The rethrowing handler throws the very exception it was given.
        assertSame(ex, assertThrows(CorruptionException.class, () -> new RethrowingCorruptionHandler().handleCorruption(ex, null)));
    }

    @Test
    public void dataStoreFileAndPreferencesReader() {
        Context context = RuntimeEnvironment.getApplication();
        // A DataStore named settings lives at datastore/settings.preferences_pb under the files
        // directory.
        assertEquals(new File(context.getFilesDir(), "datastore/settings.preferences_pb"), DataStoreFilesKt.dataStoreFile(context, "settings"));
        // Empty input reads as empty preferences, while bytes that do not parse as the preferences
        // proto raise CorruptionException.
        assertEquals(0, PreferencesSerializers.Companion.readFrom(new ByteArrayInputStream(new byte[0])).getPreferencesCount());
        CorruptionException e = assertThrows(CorruptionException.class, () -> PreferencesSerializers.Companion.readFrom(new ByteArrayInputStream(new byte[]{(byte) 0xFF})));
        assertEquals("Unable to parse preferences proto.", e.getMessage());
    }

    @Test
    public void analyticsConnectorLogsAndRegistersListeners() {
        Context context = RuntimeEnvironment.getApplication();
        // A FirebaseApp is initialized with minimal options so the connector has an app to bind
        // to.
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build());
        List<Object> subscribed = new ArrayList<>();
        List<EventHandler<DataCollectionDefaultChange>> handlers = new ArrayList<>();
        // The Subscriber is a dynamic proxy that records, for any call, its first argument as the
        // event type and its third as the handler, matching how the connector subscribes; both
        // adds return true, so the call answers true.
        Subscriber subscriber = (Subscriber) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Subscriber.class},
                (proxy, method, args) -> handlers.add((EventHandler<DataCollectionDefaultChange>) args[2]) && subscribed.add(args[0]));
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(app, context, subscriber);
        // A second getInstance call returns the same connector, which subscribed once, to
        // DataCollectionDefaultChange.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(app, context, subscriber));
        assertEquals(Arrays.asList(DataCollectionDefaultChange.class), subscribed);
        // The captured handler is fed a change to false to run the connector's reaction; the test
        // only requires that this does not throw.
        handlers.get(0).handle(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));

        AnalyticsConnector.EventListener listener = (type, message) -> { };
        // The fiam and clx origins may each register one listener; a second fiam registration and
        // the foo and app origins get null.
        assertNotNull(connector.registerListener("fiam", listener));
        assertNull(connector.registerListener("fiam", listener));
        assertNotNull(connector.registerListener("clx", listener));
        assertNull(connector.registerListener("foo", listener));
        assertNull(connector.registerListener("app", listener));

        Bundle params = new Bundle();
        // Logging _ae from clx adds _r = 1 to the parameters, while the same event from app leaves
        // its bundle untouched, and a fiam event with no bundle must not throw.
        connector.logEvent("clx", "_ae", params);
        assertEquals(1L, params.getLong("_r"));
        Bundle refused = new Bundle();
        connector.logEvent("app", "_ae", refused);
        assertFalse(refused.containsKey("_r"));
        connector.logEvent("fiam", "shown", null);
    }
}
