package app.shoplist.text;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import es.britevan.tulista.MainApplication;

public abstract class PermissionUtils {
    /**
     * Checks if the app has permission to write to device storage.
     * @param context Context use to check. If {@code null} MainApplication context will be used.
     * @return If the app has permission to write to device storage.
     */
    public static boolean hasStoragePermission(Context context) {
        if(context == null)
            context = MainApplication.getAppContext();

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Any result other than PackageManager.PERMISSION_GRANTED, including a denial, returns
        // false.
        return permission == PackageManager.PERMISSION_GRANTED;
    }
}
