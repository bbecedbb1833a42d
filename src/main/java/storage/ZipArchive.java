/*
 * Packs a folder tree into a zip file by walking it depth first, and unpacks an archive by
 * recreating each entry under a destination folder. Every entry path starts with the source
 * folder's name: zipping photos holding a.jpg gives photos/ and photos/a.jpg, and unzipping that
 * into dest rebuilds dest/photos/a.jpg.
 */
package storage;

import streams.StreamUtils;
import util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder under its own name, and unzips an archive into a folder.
 */
public abstract class ZipArchive {

    /**
     * Writes zipFile (overwritten) with the folder as top entry "name/", an entry "path/" for
     * every folder, empty ones included, and one for every file.
     */
    public static void zip(File sourceDir, File zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            addEntries(zos, sourceDir, sourceDir.getName() + "/");
        } finally {
            // Closing in finally writes the archive's central directory even when a copy fails
            // midway.
            zos.close();
        }
    }

    private static void addEntries(ZipOutputStream zos, File dir, String path) throws IOException {
        // An empty directory entry comes before the children, so empty folders survive the round
        // trip.
        zos.putNextEntry(new ZipEntry(path));
        zos.closeEntry();
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error or for a non-folder; throwing keeps a folder from
        // being silently left out.
        if (children == null) {
            throw new IOException("Cannot list folder " + dir);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addEntries(zos, child, path + child.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(path + child.getName()));
                InputStream in = new FileInputStream(child);
                try {
                    // StreamUtils.copy does not close zos, so the next putNextEntry can still use
                    // it.
                    StreamUtils.copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Extracts every entry under destDir.
     */
    public static void unzip(File zipFile, File destDir) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved relative to destDir.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created here because a file entry may come before its
                    // folder's entry, or without one.
                    target.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    try {
                        FileUtils.copy(in, target);
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }
}
