/*
 * Manages one personal background image stored in the app's files directory, plus the theme color
 * kept in preferences. savePersonalImage decodes a chosen content URI, rotates it by the
 * orientation the media store reports and writes it as JPEG. loadPersonalImage later decodes that
 * file subsampled to near the requested size, rescales it to the requested width when both sides
 * are off by more than a small tolerance, then center-crops it onto a white canvas of exactly the
 * requested size. The remaining public methods check for, delete or load the file unscaled, and
 * read or write the theme name.
 */
package app.shoplist.text;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.prefs.AppPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

public abstract class BackgroundImageUtils {

    public static String PERSONAL_IMAGE_FILE_NAME = "MainBackgroundPersonalImage.jpg";
    /**
     * Pixel tolerance used by loadPersonalImage: the bitmap is rescaled only when both its width
     * and its height differ from the target by more than this.
     */
    private static int MAX_SIZE_DIFFERENCE = 10;
    private static String TAG = "BackgroundImageUtils";

    /**
     * Picks the subsampling factor from the shorter source side: for a 4000x3000 image and a
     * 1080x1920 request, height is shorter, so the factor is round(3000 / 1920) = 2. When neither
     * side exceeds its requested size the factor stays 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            // Sample by the ratio of the shorter side to its requested size.
            if(width > height)
                inSampleSize = Math.round((float)height / reqHeight);
            else
                inSampleSize = Math.round((float)width / reqWidth);
        }
        return inSampleSize;
    }

    /**
     * Centers the bitmap on a white canvas of exactly the requested size. Where the source is
     * larger, dx or dy is positive and insets the source rectangle to trim equal margins; where it
     * is smaller, the negative value insets the target instead, leaving white borders. For a
     * 1200x800 source and a 1080x1920 target, dx = 60 trims the source to 1080 wide, and dy = -560
     * narrows the target to rows 560 to 1360.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        Log.i(TAG, "Croping image");
        Bitmap cropedBitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropedBitmap);
        canvas.drawColor(Color.WHITE);

        Rect targetRect = new Rect(0, 0, reqWidth, reqHeight);
        Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int w1 = bitmapRect.width();
        int w2 = targetRect.width();
        int h1 = bitmapRect.height();
        int h2 = targetRect.height();
        int dx = (w1 - w2) / 2;
        int dy = (h1 - h2) / 2;
        bitmapRect.inset(Math.max(0, dx), Math.max(0, dy));
        targetRect.inset(Math.max(0, -dx), Math.max(0, -dy));

        canvas.drawBitmap(bitmap, bitmapRect, targetRect, null);
        return cropedBitmap;
    }

    /**
     * Decodes the file twice: the bounds-only pass fills outWidth and outHeight without allocating
     * pixels, and the second pass decodes the pixels at the chosen sample size.
     */
    private static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        Log.i(TAG, "Initial size: width " + options.outWidth + ", height: " + options.outHeight);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        Log.d(TAG, "inSampleSize: " + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static boolean hasPersonalImage(Context context){
        return getPersonalImageFile(context).exists();
    }

    public static Drawable loadPersonalImage(Context context, int width, int height){
        Log.i(TAG, "Loading ajusted personal background image w:" + width + ", h:" + height);
        File file =  getPersonalImageFile(context);

        // Gives null when no personal image has been saved, and falls back to the unscaled image
        // when either requested dimension is not positive.
        if(file.exists()) {
            if(width > 0 && height > 0) {
                Bitmap bitmap = decodeSampledBitmap(file, width, height);
                Log.i(TAG, "Size sampled image: width " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

                // If size only 'MaxSizeDifference' pixel more than nwe can not see differnece between zoom and resize
                int widthDifference = Math.abs(width - bitmap.getWidth());
                int heightDifference = Math.abs(height - bitmap.getHeight());

                // Both sides must be off by more than the tolerance; if either one is already
                // close, the bitmap goes straight to cropping, which pads or trims the other side.
                if (widthDifference > MAX_SIZE_DIFFERENCE && heightDifference > MAX_SIZE_DIFFERENCE) {
                    Log.i(TAG, "La diferencia es mayor de " + MAX_SIZE_DIFFERENCE + ". Se reescala.");
                    Bitmap scaledBitmap = scaleToWidth(bitmap, width, height);
                    // The sampled bitmap is recycled once its scaled copy exists, freeing its
                    // pixel memory before cropping allocates another full-size bitmap.
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }

                Bitmap finalBitmap = cropBitmap(bitmap, width, height);
                bitmap.recycle();

                BitmapDrawable d = new BitmapDrawable(finalBitmap);
                Log.i(TAG, "Final size: w: " + d.getIntrinsicWidth() + ", h: " + d.getIntrinsicHeight());
                return d;
            } else {
                Log.w(TAG, "Bad dimensions. Loading original personal background image");
                return loadOriginalImage(context);
            }
        } else
            return  null;
    }

    /**
     * Saving and loading both resolve to this path under getFilesDir, which is the directory
     * openFileOutput writes PERSONAL_IMAGE_FILE_NAME into.
     */
    private static File getPersonalImageFile(Context context){
        String folder = context.getFilesDir().getAbsolutePath();
        String pathPersonalImage = folder + File.separator + PERSONAL_IMAGE_FILE_NAME;
        return new File(pathPersonalImage);
    }

    public static BitmapDrawable loadOriginalImage(Context context){
        File imageFile = getPersonalImageFile(context);
        if(imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            return new BitmapDrawable(context.getResources(), bitmap);
        } else
            return null;
    }

    /**
     * Falls back to GREEN when there are no preferences or no stored theme; a stored name must
     * match a constant exactly, since valueOf throws IllegalArgumentException otherwise.
     */
    public static ThemeColor getBackgroundColor(AppPreferences appPreferences) {
        ThemeColor c = ThemeColor.GREEN;

        if(appPreferences != null ) {
            String s = appPreferences.getTheme();
            if(s != null)
                c = ThemeColor.valueOf(s);
        }
        return c;
    }

    public static void deletePersonalImage(Context context){
        File imageFile =  getPersonalImageFile(context);
        if(imageFile.exists())
            //noinspection ResultOfMethodCallIgnored
            imageFile.delete();
    }

    /**
     * Only content URIs are queried, through the media store ORIENTATION column; any other scheme,
     * or a query with no rows, gives 0 so the caller applies no rotation.
     */
    private static int getExifOrientation(Context context, Uri selectedImage) {
        String uriScheme = selectedImage.getScheme();

        if (uriScheme.equals(ContentResolver.SCHEME_CONTENT)) {
            Log.d(TAG, "File scheme: " + uriScheme);

            // Find Rotation manually.
            final String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(selectedImage, orientationColumn, null, null, null);
            try {
                if (cur.moveToFirst()) {
                    return cur.getInt(0);
                }
            } finally {
                cur.close();
            }
        }
        return 0;
    }

    public static void setBackgroundColor(AppPreferences appPreferences, ThemeColor color) {
        // Stores the constant's name, which getBackgroundColor turns back into a ThemeColor with
        // valueOf.
        appPreferences.setTheme(color.toString());
    }

    /**
     * Process image, check for orientation and save to system files dir.
     *
     * @param context Current context.
     * @param selectedImageUri Image URI.
     * @return Return the absolute path to personal background image.
     */
    public static String savePersonalImage(Context context, Uri selectedImageUri) {
        // Overwrites the single personal image file. Returns its absolute path, or null when
        // decoding, compression or file access fails; those failures also show a toast.
        try {
            // Stays null unless compression succeeds, so a failed compress also makes the method
            // return null.
            String destinationFile = null;
            Log.i(TAG, "Processing background selected");

            InputStream imageStream = context.getContentResolver().openInputStream(selectedImageUri);

            try {
                //Decoding the URI to bitmap
                Bitmap selectedImage;
                selectedImage = BitmapFactory.decodeStream(imageStream);
                // decodeStream returns null for content it cannot decode; raising IOException
                // sends that case to the same toast-and-null handler as a read error.
                if (selectedImage == null)
                    throw new IOException("Not a decodable image");
                Log.i(TAG, "Saving personal image with " + selectedImage.getWidth() + " height " + selectedImage.getHeight());

                //Check for EXIF orientation. Rotate the bitmap
                int ORIENTATION_DEGREE = getExifOrientation(context, selectedImageUri);

                Log.i(TAG, "Orientation degree: " + ORIENTATION_DEGREE);

                // Only a positive angle rebuilds the bitmap; rotating by 90 or 270 degrees
                // produces a copy with width and height swapped.
                if (ORIENTATION_DEGREE > 0) {

                    Log.i(TAG, "Rotating image angle: " + ORIENTATION_DEGREE);

                    Matrix mat = new Matrix();
                    mat.postRotate(ORIENTATION_DEGREE);
                    Bitmap toSave = Bitmap.createBitmap(selectedImage,
                            0,
                            0,
                            selectedImage.getWidth(),
                            selectedImage.getHeight(),
                            mat,
                            true);
                    selectedImage.recycle();
                    selectedImage = toSave;
                }

                // MODE_PRIVATE overwrites any earlier file with this name, so at most one personal
                // image exists at a time.
                FileOutputStream stream = context.openFileOutput(PERSONAL_IMAGE_FILE_NAME, Context.MODE_PRIVATE);
                try {
                    //Storing the rotated image to File
                    if (selectedImage.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                        // ok now prepare return value
                        destinationFile = context.getFilesDir().getAbsolutePath() + File.separator + PERSONAL_IMAGE_FILE_NAME;
                    } else {
                        Toast.makeText(context, "Saving compressed image fail", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Can not save compressed image");
                    }
                } finally {
                    stream.close();
                }

                selectedImage.recycle();
                return destinationFile;
            } finally {
                imageStream.close();
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of the IOException handler because it is a subclass of it; both
            // handlers show a toast, print the stack trace and lead to the null return.
            Toast.makeText(context, "Fail while saving image", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(context, "Fail while sving image", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {

        Log.i(TAG, "Scaling to width: " + newWidth + ", height: " + newHeight);

        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
    }

    /**
     * Rescale bitmaps to a specified width,
     * keeping aspect ratio
     */
    private static Bitmap scaleToWidth(Bitmap bitmap, int reqWidth, int reqHeight) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The result always has exactly the requested width, and the height follows the same ratio
        // rounded half up; reqHeight is ignored. For 540x960 scaled to width 1080 the ratio is 2.0
        // and the height becomes 1920.
        int newWidth = reqWidth;
        float percentChange = (float)newWidth / width;
        int newHeight = new BigDecimal(height * percentChange).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        return scaleBitmap(bitmap, newWidth, newHeight);
    }

    /**
     * Names persisted as strings by setBackgroundColor; renaming a constant makes valueOf fail for
     * themes already stored.
     */
    public enum ThemeColor { GREEN, BLUE, PINK, TURQUIOSE, CARBON }
}
