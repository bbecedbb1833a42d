package app.datastore;

import app.storage.StoreFiles;

import android.content.Context;

import java.io.File;

public abstract class DataStoreFilesKt {
    public static final File dataStoreFile(Context context, String name) {
        return StoreFiles.fileFor(context, name + ".preferences_pb");
    }
}
