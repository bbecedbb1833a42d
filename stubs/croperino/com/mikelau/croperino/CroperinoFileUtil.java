// Stand-in for Croperino's CroperinoFileUtil (com.mikelau.croperino, not obtainable here): the temp
// image file, the raw folder, the camera permission check and the copy of a picked gallery image.
package com.mikelau.croperino;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CroperinoFileUtil {
    /** The image being worked on: taken photo or picked picture, then cropped in place. */
    public static File mFileTemp;

    public static File getTempFile() {
        return mFileTemp;
    }

    /** Creates the raw (temp) folder. */
    public static void setupDirectory(Context context) {
        new File(CroperinoConfig.getsRawDirectory()).mkdirs();
    }

    /** True when the camera may be used; otherwise asks for it with request code 2 and returns false. */
    public static boolean verifyCameraPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2);
        return false;
    }

    /** Copies the picture picked in the gallery (data.getData()) to the raw folder and makes it the temp file. */
    public static File newGalleryFile(Intent data, Activity activity) throws IOException {
        mFileTemp = new File(CroperinoConfig.getsRawDirectory(), CroperinoConfig.getsImageName() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(mFileTemp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        return mFileTemp;
    }
}
