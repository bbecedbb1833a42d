package json.encoding;

import com.google.firebase.encoders.EncodingException;

import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderBuilder implements EncoderConfig {
    private static final ValueEncoder stringEncoder;
    private static final ValueEncoder booleanEncoder;
    private static final ObjectEncoder defaultFallbackEncoder;
    private static final DateEncoder dateEncoder;
    private final Map objectEncoders;
    private final Map valueEncoders;
    private ObjectEncoder fallbackEncoder;
    private boolean ignoreNullValues;

    /**
     * Builds an encoder that writes objects as JSON using the registered encoders.
     *
     * @return the encoder
     */
    public DataEncoder build() {
        return new DataEncoder() {
            @Override
            public String encode(final Object object) {
                final StringWriter writer = new StringWriter();

                try {
                    this.encode(object, writer);
                } catch (IOException ex) {
                }
                return writer.toString();
            }

            @Override
            public void encode(final Object object, final Writer writer) throws IOException {
                final JsonEncoderContext context = new JsonEncoderContext(writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
                context.add(object, false);
                context.close();
            }
        };
    }

    /**
     * Register a configurator (sort of a plugin) to initialize the builder with several encoders in one go
     *
     * @param configurator The configurator
     * @return The builder
     */
    public JsonEncoderBuilder configure(final Configurator configurator) {
        configurator.configure(this);
        return this;
    }

    /**
     * Sets the ignore-null-values flag handed to each encoding context.
     *
     * @param ignoreNullValues the flag value
     * @return The builder
     */
    public JsonEncoderBuilder setIgnoreNullValues(final boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    /**
     * Register an object encoder for a type, replacing any encoder registered for it
     *
     * @param type          The type to encode
     * @param objectEncoder encoder for the type
     * @return The builder
     */
    @Override
    public JsonEncoderBuilder registerEncoder(final Class type, final ObjectEncoder objectEncoder) {
        this.objectEncoders.put(type, objectEncoder);
        this.valueEncoders.remove(type);
        return this;
    }

    /**
     * Register a value encoder for a type, replacing any encoder registered for it
     *
     * @param type         Type to encode
     * @param valueEncoder encoder for the type
     * @return The builder
     */
    public JsonEncoderBuilder registerValueEncoder(final Class type, final ValueEncoder valueEncoder) {
        this.valueEncoders.put(type, valueEncoder);
        this.objectEncoders.remove(type);
        return this;
    }

    @Override
    public JsonEncoderBuilder registerEncoder(final Class type, final ValueEncoder valueEncoder) {
        return registerValueEncoder(type, valueEncoder);
    }

    public JsonEncoderBuilder() {
        this.objectEncoders = new HashMap();
        this.valueEncoders = new HashMap();
        this.fallbackEncoder = null;
        this.ignoreNullValues = false;
        this.registerValueEncoder(String.class, JsonEncoderBuilder.stringEncoder);
        this.registerValueEncoder(Boolean.class, JsonEncoderBuilder.booleanEncoder);
        this.registerValueEncoder(Date.class, JsonEncoderBuilder.dateEncoder);
        this.fallbackEncoder = JsonEncoderBuilder.defaultFallbackEncoder;
    }

    static {
        defaultFallbackEncoder = (o, c) -> {
            throw new EncodingException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
        };
        stringEncoder = (o, c) -> ((ValueEncoderContext) c).add((String) o);
        booleanEncoder = (o, c) -> ((ValueEncoderContext) c).add((Boolean) o);
        dateEncoder = new DateEncoder();
    }

    /**
     * Encodes dates as ISO-8601 timestamps in UTC.
     */
    private static final class DateEncoder implements ValueEncoder {
        private static final DateFormat formatter;

        static {
            (formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)).setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(final Object object, final Object context) throws IOException {
            encode((Date) object, (ValueEncoderContext) context);
        }

        public void encode(final Date date, final ValueEncoderContext context) throws IOException {
            context.add(DateEncoder.formatter.format(date));
        }
    }
}
