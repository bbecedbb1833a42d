package util;

import streams.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and deletes files and whole folder trees.
 */
public abstract class FileUtils {

    /**
     * Copies a file to dest, or the content of a folder into the folder dest (created when
     * missing), with all its subfolders. Existing files are overwritten.
     */
    public static void copy(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Cannot create folder " + dest);
            }
            File[] children = src.listFiles();
            if (children == null) {
                throw new IOException("Cannot list folder " + src);
            }
            for (File child : children) {
                copy(child, new File(dest, child.getName()));
            }
        } else {
            InputStream in = new FileInputStream(src);
            try {
                copy(in, dest);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Writes every byte left in the input to the file dest, which is overwritten. The input is
     * not closed.
     */
    public static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            StreamUtils.copy(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. Returns true when nothing is left.
     */
    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
