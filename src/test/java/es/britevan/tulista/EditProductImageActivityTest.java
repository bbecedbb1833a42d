/*
 * Exercises the product picture screen with real PNG files: the source dialog that appears when
 * both permissions are granted, the gallery and camera Intents it starts for result, the crop
 * screen, and the Accept, Remove picture and Cancel buttons. The screen works on temporary IMG_
 * files under MainApplication.cachePath, and tempFiles counts them to check that a pick makes one
 * and that Accept and Cancel delete it. Outcomes are read back from the product table, from the
 * folder ImageStorage manages, and from the main-list row's image view after s.finish returns to
 * the list. Request codes 1, 2 and 3 are the camera, the gallery and the crop.
 */
package es.britevan.tulista;

import static es.britevan.tulista.EditorScreens.button;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import com.mikelau.croperino.CropImage;
import com.mikelau.croperino.CroperinoConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import storage.ImageStorage;

// Real bitmaps: ImageView.setImageURI decodes the file through ImageDecoder
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProductImageActivityTest extends AppTest {

    /**
     * Writes a solid red 40 by 20 PNG to the given file and returns it; the non-square size lets
     * the tests see cropping turn it into 20 by 20.
     */
    private static File picture(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Names in the cache folder that start with IMG_, the prefix of the screen's temporary copies;
     * File.list returns null when the folder does not exist.
     */
    private static String[] tempFiles() {
        return new File(MainApplication.cachePath).list((dir, name) -> name.startsWith("IMG_"));
    }

    /** Opens the picture screen with both permissions granted: it shows the source dialog at once. */
    private static Activity openWithSourceDialog(EditorScreens s, long id) {
        // Granting READ_MEDIA_IMAGES and CAMERA before the long press means the screen opens
        // straight onto the "Product picture" source dialog, checked here as the latest alert
        // dialog.
        shadowOf(s.main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA);
        Activity screen = s.longPress(R.id.IMAGE, id, EditProductImageActivity.class);
        assertEquals("Product picture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return screen;
    }

    /** Gallery in the source dialog, then the gallery answers with the picture's Uri. */
    private static void pickFromGallery(Activity screen, File png) {
        // The neutral button is Gallery: it starts ACTION_PICK with request 2, and the test
        // answers RESULT_OK with the PNG's file Uri as the picked image.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(2, pick.requestCode);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    public void galleryPickIsCroppedAndStoredOnAccept() throws IOException {
        EditorScreens s = new EditorScreens();
        long apples = s.id("Apples");
        Activity screen = openWithSourceDialog(s, apples);
        // With no picture stored yet, the remove button starts out invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.remove_image_button).getVisibility());
        pickFromGallery(screen, picture(new File(s.main.getFilesDir(), "gallery.png")));

        // the copy goes to the crop screen (request 3), which squares it in place
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(3, crop.requestCode);
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        // Running CropImage on the request Intent finishes it with RESULT_OK at once; that result
        // reaches the picture screen with null data, and the remove button then becomes visible.
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.remove_image_button).getVisibility());
        // One temp file remains, and decoding only its bounds gives 20 by 20: the 40 by 20 source
        // cut down to a square of its shorter side.
        assertEquals(1, tempFiles().length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(MainApplication.cachePath, tempFiles()[0]).getPath(), size);
        assertEquals(20, size.outWidth);
        assertEquals(20, size.outHeight);

        // Accept returns RESULT_OK, removes the temp file and stores the picture in ImageStorage's
        // folder under the name now held by the product; the main-list row then shows an image
        // view tagged with that same name.
        button(screen, "Accept").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, tempFiles().length);
        String image = s.db.getProductById(apples).getImage();
        assertTrue(ImageStorage.getImageFile(image).isFile());

        s.finish(screen);
        View photo = s.rowView(apples, R.id.product_image);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(image, photo.getTag());
    }

    @Test
    public void showsAndRemovesCurrentPicture() throws IOException {
        EditorScreens s = new EditorScreens();
        long bread = s.id("Bread");
        // The image folder is created so old.jpg can be written into it; with the product pointing
        // at old.jpg, the screen opens showing it and the remove button is visible.
        ImageStorage.createImageFolder();
        File old = picture(ImageStorage.getImageFile("old.jpg"));
        s.db.updateImage(bread, "old.jpg");
        Activity screen = s.longPress(R.id.IMAGE, bread, EditProductImageActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.remove_image_button).getVisibility());

        // Remove picture hides its own button; Accept then clears the product's image, deletes
        // old.jpg and leaves the row's image view GONE.
        button(screen, "Remove picture").performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.remove_image_button).getVisibility());
        button(screen, "Accept").performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(s.db.getProductById(bread).getImage());
        assertFalse(old.exists());
        s.finish(screen);
        assertEquals(View.GONE, s.rowView(bread, R.id.product_image).getVisibility());
    }

    @Test
    public void failedCopyKeepsTheOldPictureAndTheScreen() throws IOException {
        EditorScreens s = new EditorScreens();
        long bread = s.id("Bread");
        File old = picture(ImageStorage.getImageFile("old.jpg"));
        s.db.updateImage(bread, "old.jpg");
        Activity screen = openWithSourceDialog(s, bread);
        pickFromGallery(screen, picture(new File(s.main.getFilesDir(), "gallery.png")));
        // The crop request is answered with RESULT_OK without starting CropImage, so no crop runs
        // on the picked copy.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // the new picture's name is taken by a folder, so the copy fails
        assertTrue(new File(CroperinoConfig.getsDirectory(), CroperinoConfig.getsImageName() + ".jpg").mkdir());

        // With the copy blocked, Accept leaves old.jpg in place and does not finish the screen.
        button(screen, "Accept").performClick();
        assertTrue(old.exists());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aSecondPickWhoseCropIsCancelledKeepsTheFirstCrop() throws IOException {
        EditorScreens s = new EditorScreens();
        long apples = s.id("Apples");
        Activity screen = openWithSourceDialog(s, apples);
        File png = picture(new File(s.main.getFilesDir(), "gallery.png"));
        pickFromGallery(screen, png);
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        // The first pick is cropped to 20 by 20; Choose picture then starts a second pick, whose
        // crop comes back RESULT_CANCELED.
        Robolectric.buildActivity(CropImage.class, crop.intent).setup();
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        button(screen, "Choose picture").performClick();
        pickFromGallery(screen, png);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Accept must store the first crop: the saved file is 20 wide, not the uncropped 40.
        button(screen, "Accept").performClick();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ImageStorage.getImageFile(s.db.getProductById(apples).getImage()).getPath(), size);
        assertEquals(20, size.outWidth);
    }

    @Test
    public void cameraPhotoGoesToCrop() throws IOException {
        EditorScreens s = new EditorScreens();
        Activity screen = openWithSourceDialog(s, s.id("Milk"));
        // The positive button is Camera: it starts ACTION_IMAGE_CAPTURE with request 1 and an
        // EXTRA_OUTPUT Uri under the app's provider authority.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("es.britevan.tulista.provider", output.getAuthority());
        // the camera writes its photo to the temp file behind that Uri
        File photo = picture(new File(MainApplication.cachePath, tempFiles()[0]));
        // The camera answers with no data, and the screen sends the crop (request 3) the path of
        // that same temp file as its image-path extra.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(3, crop.requestCode);
        assertEquals(photo.getPath(), crop.intent.getStringExtra("image-path"));
    }

    @Test
    public void cancelDeletesTempFiles() throws IOException {
        EditorScreens s = new EditorScreens();
        long milk = s.id("Milk");
        Activity screen = openWithSourceDialog(s, milk);
        // One temp file exists after the pick; Cancel deletes it, returns RESULT_CANCELED and
        // leaves Milk without an image.
        pickFromGallery(screen, picture(new File(s.main.getFilesDir(), "gallery.png")));
        assertEquals(1, tempFiles().length);

        button(screen, "Cancel").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0, tempFiles().length);
        assertNull(s.db.getProductById(milk).getImage());
    }
}
