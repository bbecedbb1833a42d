/*
 * Resolves the on-disk file for a named preferences store by appending the preferences_pb
 * extension and delegating to DataStoreFile.
 */
package app.datastore;

import android.content.Context;

import androidx.datastore.DataStoreFile;

import java.io.File;

public abstract class DataStoreFilesKt {
    public static final File dataStoreFile(Context context, String name) {
        return DataStoreFile.dataStoreFile(context, name + ".preferences_pb");
    }
}
