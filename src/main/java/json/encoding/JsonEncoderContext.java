/*
 * Writes JSON for firebase-encoders by dispatching each value on its runtime type: null, numbers,
 * byte arrays as Base64, arrays, collections and maps are written directly, then registered object
 * encoders, then value encoders, then the fallback encoder. Object encoders call back into the
 * named add overloads and nested(); nested opens an object on the shared JsonWriter and remembers
 * it as child, and every later write first calls closeChild, which ends that object, so encoders
 * never close nested objects themselves. close() must be the last call: it ends any child still
 * open and flushes the writer.
 */
package json.encoding;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * The context the encoders of JsonEncoderBuilder write to: turns values, collections, maps and
 * encoded objects into JSON through an android.util.JsonWriter.
 */
final class JsonEncoderContext implements ObjectEncoderContext, ValueEncoderContext {
    /**
     * Shared with every child context, so all nesting levels write into one token stream.
     */
    private final JsonWriter jsonWriter;
    /**
     * Raw maps keyed by class and looked up with the exact runtime class, so a subclass with no
     * entry of its own falls through to the next branch.
     */
    private final Map objectEncoders;
    private final Map valueEncoders;
    private final ObjectEncoder fallbackEncoder;
    /**
     * When true, add(String, Object) drops a null field, its name included; primitive overloads
     * are never affected.
     */
    private final boolean ignoreNullValues;
    /** The context handed out by nested(); its object is closed before this one writes again. */
    private JsonEncoderContext child;

    JsonEncoderContext(Writer writer, Map objectEncoders, Map valueEncoders, ObjectEncoder fallbackEncoder, boolean ignoreNullValues) {
        this(new JsonWriter(writer), objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
    }

    /**
     * Used by nested() to build a child sharing this context's writer and encoder maps.
     */
    private JsonEncoderContext(JsonWriter jsonWriter, Map objectEncoders, Map valueEncoders, ObjectEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = jsonWriter;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Writes o as a JSON value; inline writes an encoded object's fields into the current object. */
    JsonEncoderContext add(Object o, boolean inline) throws IOException {
        // A null arriving here, for example an array element, is always written as JSON null,
        // whatever ignoreNullValues says.
        if (o == null) {
            jsonWriter.nullValue();
        } else if (o instanceof Number) {
            jsonWriter.value((Number) o);
        } else if (o instanceof byte[]) {
            // byte[] is tested before the generic array branch, so it becomes one Base64 string
            // instead of an array of numbers.
            add((byte[]) o);
        } else if (o.getClass().isArray()) {
            // Reflection also covers primitive arrays: int[]{1, 2} boxes each element, which takes
            // the Number branch and gives [1,2].
            jsonWriter.beginArray();
            for (int i = 0; i < Array.getLength(o); i++) {
                add(Array.get(o, i), false);
            }
            jsonWriter.endArray();
        } else if (o instanceof Collection) {
            jsonWriter.beginArray();
            for (Object element : (Collection) o) {
                add(element, false);
            }
            jsonWriter.endArray();
        } else if (o instanceof Map) {
            jsonWriter.beginObject();
            // Keys are cast to String, so a map with other key types throws ClassCastException;
            // values go through add(String, Object), so null values are dropped when
            // ignoreNullValues is set.
            for (Object entry : ((Map) o).entrySet()) {
                add((String) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
            }
            jsonWriter.endObject();
        } else if (objectEncoders.get(o.getClass()) != null) {
            encodeObject((ObjectEncoder) objectEncoders.get(o.getClass()), o, inline);
        } else if (valueEncoders.get(o.getClass()) != null) {
            ((ValueEncoder) valueEncoders.get(o.getClass())).encode(o, this);
        } else {
            encodeObject(fallbackEncoder, o, inline);
        }
        return this;
    }

    /**
     * inline=false wraps the encoder's fields in braces; inline=true writes them into the object
     * already open, as inline() requests.
     */
    private void encodeObject(ObjectEncoder encoder, Object o, boolean inline) throws IOException {
        if (!inline) {
            jsonWriter.beginObject();
        }
        encoder.encode(o, this);
        // Runs before endObject so a nested object the encoder opened last is ended inside this
        // one: fields a=1 then nested("b") holding x=2 give {"a":1,"b":{"x":2}}.
        closeChild();
        if (!inline) {
            jsonWriter.endObject();
        }
    }

    /**
     * Recursing first ends grandchildren, then this level's child, so braces close innermost
     * first; clearing child stops a second call from ending the same object twice.
     */
    private void closeChild() throws IOException {
        if (child != null) {
            child.closeChild();
            child = null;
            jsonWriter.endObject();
        }
    }

    void close() throws IOException {
        closeChild();
        jsonWriter.flush();
    }

    @Override
    public ObjectEncoderContext add(String name, Object o) throws IOException {
        if (o == null && ignoreNullValues) {
            return this;
        }
        // Ending any open child before writing the name puts the field in this object, not inside
        // the nested one.
        closeChild();
        jsonWriter.name(name);
        return add(o, false);
    }

    @Override
    public ObjectEncoderContext add(String name, double value) throws IOException {
        closeChild();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, int value) throws IOException {
        // Ints are widened to long and written by the long overload.
        return add(name, (long) value);
    }

    @Override
    public ObjectEncoderContext add(String name, long value) throws IOException {
        closeChild();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, boolean value) throws IOException {
        closeChild();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object o) throws IOException {
        return add(field.getName(), o);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
        // Floats are widened to double, so 0.1f is written as 0.10000000149011612.
        return add(field.getName(), (double) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext inline(Object o) throws IOException {
        return add(o, true);
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        // Ends the previous child first, so two nested calls produce sibling objects.
        closeChild();
        jsonWriter.name(name).beginObject();
        // The child's own open objects are ended through this context's closeChild recursion.
        child = new JsonEncoderContext(jsonWriter, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
        return child;
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) throws IOException {
        return nested(field.getName());
    }

    @Override
    public ValueEncoderContext add(String value) throws IOException {
        closeChild();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(float value) throws IOException {
        return add((double) value);
    }

    @Override
    public ValueEncoderContext add(double value) throws IOException {
        closeChild();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(int value) throws IOException {
        return add((long) value);
    }

    @Override
    public ValueEncoderContext add(long value) throws IOException {
        closeChild();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean value) throws IOException {
        closeChild();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(byte[] bytes) throws IOException {
        closeChild();
        if (bytes == null) {
            jsonWriter.nullValue();
        } else {
            // NO_WRAP keeps the Base64 text free of the line breaks the default flags insert.
            jsonWriter.value(Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        return this;
    }
}
