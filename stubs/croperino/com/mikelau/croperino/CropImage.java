// Stand-in for Croperino's crop screen (com.mikelau.croperino.CropImage, not obtainable here): with
// no UI, it crops the image file to the centred region of the requested aspect ratio, writes it back
// over the same file as JPEG and finishes with RESULT_OK (RESULT_CANCELED on failure).
package com.mikelau.croperino;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {
    static final String IMAGE_PATH = "image-path";
    static final String ASPECT_X = "aspectX";
    static final String ASPECT_Y = "aspectY";

    /** Longest side decoded; bigger pictures are subsampled to keep the bitmap in memory. */
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(IMAGE_PATH);
        int aspectX = getIntent().getIntExtra(ASPECT_X, 1);
        int aspectY = getIntent().getIntExtra(ASPECT_Y, 1);
        try {
            crop(path, aspectX, aspectY);
            setResult(RESULT_OK);
        } catch (IOException | RuntimeException e) {
            Log.e("CropImage", "Cannot crop " + path, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static void crop(String path, int aspectX, int aspectY) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null)
            throw new IOException("Not an image");

        // Largest region of ratio aspectX:aspectY that fits, centred
        int width = source.getWidth();
        int height = source.getHeight();
        if ((long) width * aspectY > (long) height * aspectX)
            width = (int) ((long) height * aspectX / aspectY);
        else
            height = (int) ((long) width * aspectY / aspectX);
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);

        try (OutputStream out = new FileOutputStream(path)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("Cannot write " + path);
        }
    }
}
