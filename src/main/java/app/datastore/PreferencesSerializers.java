/*
 * Parses a protobuf PreferenceMap from a stream through one shared serializer instance. Malformed
 * input becomes a CorruptionException. Every other failure passes through unchanged, even checked
 * ones, without being declared.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.preferences.PreferencesProto;
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;

public abstract class PreferencesSerializers {
    /**
     * The constructor is private, so this field is the only instance.
     */
    public static final PreferencesSerializer Companion = new PreferencesSerializer();

    public static final class PreferencesSerializer {
        private PreferencesSerializer() {
        }

        public PreferencesProto.PreferenceMap readFrom(InputStream input) {
            try {
                try {
                    return PreferencesProto.PreferenceMap.parseFrom(input);
                } catch (InvalidProtocolBufferException exception) {
                    throw new CorruptionException("Unable to parse preferences proto.", exception);
                }
            } catch (Throwable thrown) {
                // The outer catch also sees the CorruptionException thrown by the inner one, and
                // rethrow passes it on as the same object, so callers get it unwrapped.
                throw rethrow(thrown);
            }
        }

        // Rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the original Throwable is thrown as it is;
            // the return type only lets callers write throw.
            throw (T) thrown;
        }
    }
}
