package storage;

import android.net.Uri;

import app.shoppinglist.SharedDefaults;

import es.britevan.tulista.MainApplication;

import util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The product images: files named by Producto.image in the Pictures folder of
 * MainApplication.filesPath.
 */
public abstract class ImageStorage {

    public static File getImagesDir() {
        return new File(MainApplication.filesPath, SharedDefaults.picturesFolder);
    }

    /**
     * Creates the images folder; true when it exists afterwards.
     */
    public static boolean createImageFolder() {
        File dir = getImagesDir();
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * The image's file, or null for no name.
     */
    public static File getImageFile(String name) {
        return name == null ? null : new File(getImagesDir(), name);
    }

    /**
     * The image's file when it exists, otherwise null.
     */
    public static File findImage(String name) {
        File file = getImageFile(name);
        return file != null && file.isFile() ? file : null;
    }

    public static String getImagePath(String name) {
        return getImageFile(name).getAbsolutePath();
    }

    /**
     * A file Uri for ImageView.setImageURI, or null when there is no such image.
     */
    public static Uri getUri(String name) {
        File file = findImage(name);
        return file == null ? null : Uri.fromFile(file);
    }

    public static void deleteImage(String name) {
        File file = findImage(name);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Deletes every file of the images folder.
     */
    public static void clearImages() {
        File[] files = getImagesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Creates dest and copies every image into it.
     */
    public static void createImagesDir(File dest) throws IOException {
        dest.mkdirs();
        copyFiles(getImagesDir(), dest);
    }

    /**
     * Copies every file of src into the images folder, which is created when missing.
     */
    public static void copyImages(File src) throws IOException {
        createImageFolder();
        copyFiles(src, getImagesDir());
    }

    private static void copyFiles(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    FileUtils.copy(file, new File(to, file.getName()));
                }
            }
        }
    }
}
