package es.britevan.tulista;

import app.database.Product;
import app.database.ProductDbAdapter;
import app.shoplist.text.ActivityUtils;
import app.shoppinglist.SharedDefaults;
import storage.ImageStorage;
import app.shoppinglist.Colors;
import app.shoppinglist.Drawables;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;
import filters.PrefixFilter;
import util.FileUtils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mikelau.croperino.AlertInterface;
import com.mikelau.croperino.CameraDialog;
import com.mikelau.croperino.Croperino;
import com.mikelau.croperino.CroperinoConfig;
import com.mikelau.croperino.CroperinoFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Picks, crops and stores a product image. Nothing reaches the product or the database until
 * Accept is pressed.
 */
public class EditProductImageActivity  extends Activity {

    private ImageView productImage;                 // Product image view

    private ProductDbAdapter database;              // The database
    private Product product;                       // Current Product

    /**
     * The cropped temp file waiting to be copied to the pictures folder on Accept. It is null when
     * nothing new was chosen.
     */
    private File pendingImage = null;                  // Stores the refrence to the image being viewed

    // Preferences and permissions
    private boolean storageAllowed = false;            // Stores whether external storage has been allowed
    private boolean cameraAllowed = false;             // Stores whether access to the camera has been allowed
    private Button removeButton = null;             // Reference to button REMOVE
    /**
     * Set by Remove. On Accept with no pending image, it clears the product's image only when one
     * was set.
     */
    private boolean imageRemoved = false;           // Image removal
    private boolean permissionRequested = false;    // Set when the camera permission is checked after storage was granted

    private Long rowId = null;                      // Internal ID passed along on intents

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }


    /**
     * Only regular files whose names start with "IMG_" in the cache folder are deleted; subfolders
     * are left alone.
     */
    private void deleteTempImages()
    {
        File dir = new File(MainApplication.cachePath);    // Temp path of the applications pictures
        String[] children = dir.list(new PrefixFilter("IMG_" ));    // List it's content looking for the prefix

        for(String child : children) {
            File file = new File(dir,child);  // Computes the full path
            if(file.isFile())
                file.delete();      // Deletes the file
        }
    }

    /**
     * Retrieves the selected image.
     */
    private void copyGalleryImage(Intent p_data) throws IOException {
        Log.d("EdProductImage", "copySelectedImageSdk29");
        ParcelFileDescriptor _parcelFileDescriptor =
                getContentResolver().openFileDescriptor(p_data.getData(), "r");
        FileInputStream fis = new FileInputStream(_parcelFileDescriptor.getFileDescriptor());
        try {
            // The temp file must be set before getTempFile is opened below, because the crop step
            // reads the same file. Each pick gets a new one, as each photo does, so a pick whose
            // crop is cancelled leaves an earlier pending crop as it was.
            CroperinoFileUtil.mFileTemp  = File.createTempFile(CroperinoConfig.getsImageName(), ".jpg",
                        new File(CroperinoConfig.getsRawDirectory()));

            FileUtils.copy(fis, CroperinoFileUtil.getTempFile());
        } finally {
            fis.close();
            _parcelFileDescriptor.close();
        }
    }

    private void showCurrentImage() {
        // Loads the current image if any
        String p_imageFile = null;

        // Cargamos la imagen del producto actual...
        if(product.getImage()!=null) {
            Log.d("EdProductImage","Current product image "+product.getImage());
            p_imageFile = ImageStorage.getImagePath(product.getImage());
        }

        showImagePath(p_imageFile);
    }


    private void loadProduct(Bundle savedInstanceState)
    {
        // An "_id" in the intent extras overrides the saved one. If extras exist without "_id",
        // getLong yields 0.
        rowId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        if(rowId!=null)
            Log.i("activity","El RowId estaba serializado: "+rowId);

        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            rowId = extras.getLong("_id");
            Log.i("activity","El RowId recibido en el bundle: "+rowId);
        }

        if(rowId!=null)
            product = database.getProductById(rowId);

        showCurrentImage();

    }

    private void startSelectorIfReady () {
        // Ready to roll
        if (verifyImageFolder()) {
            openSelector();
        }
    }

    private void showImageSourceDialog() {
        int color = ContextCompat.getColor(this, android.R.color.background_dark);
        showConfirmDialog(this, color);
    }

    private void showConfirmDialog (final Activity context, int color) {
        CameraDialog.getConfirmDialog(context,
                getApplicationContext().getResources().getString(StringRes.image_source_title),
                getApplicationContext().getResources().getString(StringRes.image_source_message),
                getApplicationContext().getResources().getString(StringRes.image_source_camera),
                getApplicationContext().getResources().getString(StringRes.image_source_gallery),
                getApplicationContext().getResources().getString(StringRes.image_source_close),
                color, true, new AlertInterface.WithNeutral() {

                    @Override
                    public void PositiveMethod(DialogInterface dialog, int which) {
                        if (CroperinoFileUtil.verifyCameraPermissions(context)) {
                            takePhoto(context);
                        }
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int which) {

                    }

                    @Override
                    public void NeutralMethod(DialogInterface dialog, int which) {
                        // Open gallery
                        Croperino.prepareGallery(context);
                    }
                });

    }

    private void openGallery() {
        Croperino.prepareGallery(this);
    }

    /**
     * With both permissions it offers camera or gallery, and with storage only it opens the
     * gallery directly. It returns false when storage is not granted, so the caller asks for
     * permissions again.
     */
    private boolean openSelector() {
        Log.d("EdProductImage","prepareSelector()");

        if (storageAllowed && cameraAllowed) {
            this.showImageSourceDialog();
            return true;
        } else if (storageAllowed) {
            this.openGallery();
            return true;
        }

        return false;
    }


    /**
     * Change image shown on the view.
     */

    private void showImage (Uri uriImage) {
        // ImageView ignores setImageURI when given the URI it already shows, and the cropped temp
        // file keeps the same path between crops, so clearing first forces the new picture to be
        // redrawn.
        productImage.setImageURI(null);

        if (uriImage != null) {
            productImage.setImageURI(uriImage);
            removeButton.setVisibility(View.VISIBLE);
        }

        // Default image
        else {
            productImage.setImageDrawable(getResources().getDrawable(Drawables.product_placeholder));
            removeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showImagePath(String p_fileName) {
        File _f = null;
        Uri uri = null;

        // A null name or a file that no longer exists shows the placeholder and hides the remove
        // button.
        if (p_fileName != null) {
            _f = new File(p_fileName);

            if (_f.exists())
                uri = Uri.fromFile(_f);
        }

        showImage(uri);
    }

    /**
     * IMAGES: Prepare folder to receive images.
     * Verifies that our output images folder exists, if not, try creating it.
     */
    private boolean verifyImageFolder () {
        Log.d("EdProductImage","verifyImageFolder()");

        if (storageAllowed) {
            if (!ImageStorage.getImagesDir().exists()) {
                if (!ImageStorage.createImageFolder()) { // Returns true if success
                    ActivityUtils.showShortToast("Folder for TuLista's images not readable ;(", this);
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * PERMISSIONS verification.
     * <p>
     * Checks the permission for reading external storage (or media images).
     * It sets the boolean flag <code>storageAllowed</code> to <code>true</code>
     * if the app is allowed to use it.
     * <p>
     * If it's not, it triggers a permission request dialog.
     */
    private void verifyPermissions () {
        int raw_sdk_version = Build.VERSION.SDK_INT;          // Current API_LEVEL of the device running this app
        String arg_permission = Manifest.permission.READ_EXTERNAL_STORAGE;         // Permission to be tested

        Log.d("EdProductImage","verifyPermsionsV2() for SDK " + raw_sdk_version);

        // PERMISSION_GRANTED = 0
        // PERMISSION_DENIED = -1
        if (raw_sdk_version >= Build.VERSION_CODES.TIRAMISU) {
            arg_permission = Manifest.permission.READ_MEDIA_IMAGES;
        }

        Log.d("EdProductImage","verifyPermsionsV2() Calling checkSelfPermission for permission: " + arg_permission);
        int permissionCheck = ContextCompat.checkSelfPermission(this, arg_permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            storageAllowed = true;
            Log.d("EdProductImage","Storage is actually allowed. Checking camera.");

            // Camera access is checked only once storage is granted. The selector opens
            // automatically only when both are granted.
            cameraAllowed = CroperinoFileUtil.verifyCameraPermissions(this);
            Log.d("EdProductImage","Camera is actually allowed? " + cameraAllowed);

            if (cameraAllowed) {
                startSelectorIfReady();
            }
        } else {
            Log.d("EdProductImage","verifyPermsionsV2() Calling requestPermissions...");
            String[] permissions = new String[1];
            permissions[0] = arg_permission;
            // Request code 1 is handled as the storage result in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * PICK and CROP images methods.
     * <p>
     * Launches & activity to crop the image and retrieves the cropped image.
     * <p>
     * Final logic:
     * - Take photo:
     * (1) onSelectImageClick ---> TAKE_PHOTO
     * (2) onActivityResult (TAKE_PHOTO) ---> Crop
     * (3) onActivityResult (Crop) ---> show image
     * <p>
     * - From gallery
     * (1) onSelectImageClick ---> TAKE_PICTURE
     * (2)  onActivityResult (TAKE_PICTURE) ---> Crop
     * (3)  onActivityResult (Crop) ---> show image
     */


    /**
     * Begins the image CAPTURE Process.
     */
    public void takePhoto(Activity act) {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File dir = new File(MainApplication.cachePath);    // Temp path of the applications pictures

            // The photo goes to a new temp file in the cache folder with a ".jpg" suffix.
            // mFileTemp is pointed at it so the crop step in onActivityResult finds it.
            File f = File.createTempFile(CroperinoConfig.getsImageName(), ".jpg", dir);

            CroperinoFileUtil.mFileTemp = f;

            Uri imageUri = Uri.fromFile(f);  // Stores the pointer of the image

            // Create correct output directory in Croperino
            if (imageUri != null)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(act, act.getApplicationContext().getPackageName() + ".provider", f));
            else
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(act, act.getApplicationContext().getPackageName() + ".provider", f));

            // Starts activity retrieving result
            cameraIntent.putExtra("return-data", true);
            // Request code 1 is the one onActivityResult treats as a camera capture.
            act.startActivityForResult(cameraIntent, 1);
        } catch (Exception e) {
            ActivityUtils.showShortToast("Error starting camera", this);
            Log.e("EdProductImage","Error starting camera",e);
        }
    }


    /****************
     * EVENT
     * RELATED
     *
     *******************/
    public void onAcceptClick(View view)
    {
        // The old image name is read before setImage replaces it, so that file can be deleted once
        // the new one is in place.
        String oldImage = product.getImage();   // Old value may have changed

        if(pendingImage!=null || (imageRemoved && oldImage!=null)) {
            // If the image has been changed/remove, renames it
            if(pendingImage!=null) {
                // We have a pending image to update
                try {
                    File newImage = new File(CroperinoConfig.getsDirectory(), CroperinoConfig.getsImageName() + ".jpg");

                    // Copy file
                    FileUtils.copy(pendingImage, newImage);

                    // Update product
                    product.setImage(CroperinoConfig.getsImageName() + ".jpg");
                    // The temp copy is only queued for removal at VM exit. deleteTempImages below
                    // also clears "IMG_" files in the cache folder.
                    pendingImage.deleteOnExit();
                } catch (Exception e) {
                    // Nothing is changed: the old image and the pending one stay, and the screen
                    // stays open
                    Log.w("EdProductImage","Error coping file to final destination.", e);
                    ActivityUtils.showShortToast("Unexpected error.", this);
                    return;
                }
            } else {
                product.setImage(null);
            }

            // Deletes the leftover image files
            ImageStorage.deleteImage(oldImage);
            database.updateImage(product.getId(),product.getImage());   // Updates the product in the database

            setResult(RESULT_OK);   // Signals update needed
        } else {
            setResult(RESULT_CANCELED); // Signals update NOT needed
        }

        deleteTempImages();

        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent p_data) {
        super.onActivityResult(requestCode, resultCode, p_data);
        Log.d("EdProductImage", "onActivityResult");

        // Request codes: 1 is the camera capture started in takePhoto, 2 is the gallery pick, and
        // 3 is the crop result. Both 1 and 2 end in a crop, which comes back as 3.
        switch (requestCode) {
            // Photo taken with the camera
            case 1:

                if (resultCode == RESULT_OK) {
                    Log.d("EdProductImage","Take Photo OK. Size: " + ((CroperinoFileUtil.getTempFile() != null) ? CroperinoFileUtil.getTempFile().length() : "0"));
                    Log.d("EdProductImage","Calling crop image over temp file: "
                            + (CroperinoFileUtil.getTempFile() != null ? CroperinoFileUtil.getTempFile().getAbsolutePath() : ""));
                    // Crops the image
                    Croperino.runCropImage(CroperinoFileUtil.getTempFile(), this, true, 1, 1, Colors.crop_frame, Colors.crop_background);
                } else {
                    Log.d("EdProductImage","Take Photo KO!");
                }


                break;

            // Image picked from the gallery
            case 2:

                if (resultCode == RESULT_OK) {
                    try {
                        // From API 29 the gallery is read through the content resolver's file
                        // descriptor. Older versions use the Croperino helper to build the temp
                        // file.
                        if(Build.VERSION.SDK_INT>=29) {
                            copyGalleryImage(p_data);
                        } else {
                            CroperinoFileUtil.newGalleryFile(p_data, this);
                        }
                        Log.d("EdProductImage","Picked a pictured from gallery. Size: " + ((CroperinoFileUtil.getTempFile() != null) ? CroperinoFileUtil.getTempFile().length() : "0"));

                        // Runs crop activity
                        Croperino.runCropImage(CroperinoFileUtil.getTempFile(), this, true, 1, 1, Colors.crop_frame, Colors.crop_background);
                    }
                    catch (IOException ex) {
                        Log.e("EdProductImage","Error using file.",ex);
                        ActivityUtils.showShortToast("Unexpected error.", this);
                    }
                }
                break;

            // Cropped image, managed by Croperino
            case 3:
                // Get output image
                Log.d("EdProductImage","Crop-Photo return. OK? " + (resultCode == RESULT_OK));
                Log.d("EdProductImage","Size after crop: " + ((CroperinoFileUtil.getTempFile() != null) ? CroperinoFileUtil.getTempFile().length() : "0"));
                // A cancelled crop leaves the shown and pending image as they were
                if (resultCode == RESULT_OK) {
                    showImage(Uri.fromFile(CroperinoFileUtil.getTempFile()));   // Shows de final file

                    // TEMP file pending to be moved to the final image path
                    pendingImage = CroperinoFileUtil.getTempFile();
                }
                break;
        }
    }

    /**
     * Discards the pending and temp files, leaving the product untouched.
     */
    public void onCancelClick(View view)
    {
        // Removes the file if extis
        if(pendingImage!=null)
            pendingImage.delete();

        if(CroperinoFileUtil.mFileTemp!=null && CroperinoFileUtil.mFileTemp.exists())
            CroperinoFileUtil.mFileTemp.delete();

        // ... and bounces

        setResult(RESULT_CANCELED);

        this.deleteTempImages();
        finish();
    }


    // ---------------------------------------------
    //   ACTIVITY LIFECYCLE
    // ---------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_edit_product_image);

        // Vistas
        productImage = (ImageView)findViewById(ResourceId.product_image);
        removeButton = (Button)findViewById(ResourceId.remove_image_button);

        // Prepare files and directories
        new CroperinoConfig("IMG_" + System.currentTimeMillis() + "_",
                MainApplication.filesPath +"/"+ SharedDefaults.picturesFolder+"/", MainApplication.cachePath + "/");
        // The temp folder is prepared before verifyPermissions, because when both permissions are
        // already granted it opens the image selector at once.
        CroperinoFileUtil.setupDirectory(this); // Prepares temp folder
        this.verifyPermissions();

        // Database
        database = ProductDbAdapter.getInstance(this);

        // loadProduct reads from the database, so it must run after the adapter is obtained.
        loadProduct(savedInstanceState);
    }

    /**
     * Only the pending temp file is deleted here. The stored image is removed on Accept.
     */
    public void onRemoveClick (View v) {
        // Removes pending image
        if (pendingImage != null) {
            pendingImage.delete();
            pendingImage = null;
        }

        imageRemoved = true;
        showImage(null);
    }

    /**
     * Handles the result of the storage and camera permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("EdProductImage","onRequestPermissionsResult(): Handling permissions result.");
        Log.d("EdProductImage","onRequestPermissionsResult(): Permissions length: " + permissions.length + "." );
        Log.d("EdProductImage","onRequestPermissionsResult(): Request Code: " + requestCode);

        // Camera permission
        if (requestCode == 2) {
            for (int i = 0; i < permissions.length; i++) {
                String _permission = permissions[i];
                int _grantResult = grantResults[i];

                if (_permission.equals(Manifest.permission.CAMERA)) {
                    if (_grantResult == PackageManager.PERMISSION_GRANTED) {
                        Log.d("EdProductImage", "Camera allowed.");

                        cameraAllowed = true;
                        break;
                    }
                }
            }
            startSelectorIfReady();
        } else if (requestCode == 1) {
            // Storage permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("EdProductImage","Storage permission granted.");
                Log.d("EdProductImage","External storage allowed.");

                storageAllowed = true;
                if (cameraAllowed) {
                    startSelectorIfReady();
                } else {
                    permissionRequested = true;
                    cameraAllowed = CroperinoFileUtil.verifyCameraPermissions(this);
                    if (cameraAllowed) {
                        startSelectorIfReady();
                    }
                }
            } else {
                Log.d("EdProductImage","Storage permission denied.");
                Log.d("EdProductImage","External storage denied.");
                ActivityUtils.showLongToast("Storage access permission is not granted. Please update the configuration.", this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Gives access to the content of a specific image on the phone's GALLERY
     *
     * @param view Button press.
     */
    public void onSelectImageClick(View view) {
        Log.d("EdProductImage","onSelectImage");
        // When storage is not yet granted, the permission check runs again and asks for it.
        if (!this.openSelector()) {
            this.verifyPermissions();
        }
    }
}
