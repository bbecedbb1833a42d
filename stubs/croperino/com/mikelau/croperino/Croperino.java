// Stand-in for Croperino's Croperino (com.mikelau.croperino, not obtainable here): opens the gallery
// picker (request 2) and starts the crop activity (request 3).
package com.mikelau.croperino;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public class Croperino {
    public static void prepareGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Crops the image file in place to aspectX:aspectY; the result comes back as request 3.
     * scalable, color and bgColor belong to the library's crop screen and are unused here.
     */
    public static void runCropImage(File file, Activity activity, boolean scalable, int aspectX, int aspectY,
                                    int color, int bgColor) {
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, file.getPath());
        intent.putExtra(CropImage.ASPECT_X, aspectX);
        intent.putExtra(CropImage.ASPECT_Y, aspectY);
        activity.startActivityForResult(intent, 3);
    }
}
