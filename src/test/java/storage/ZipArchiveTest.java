/*
 * Tests a ZipArchive round trip. zip must keep an entry for the top folder itself and for empty
 * subfolders, with each file stored under its folder path. unzip into another folder must recreate
 * the file's contents and the empty folder.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipKeepsTopAndEmptyFoldersAndUnzipRestoresThem() throws IOException {
        File src = tmp.newFolder("TuListaBackupTmp");
        // The database folder holds a file, while images stays empty to check that empty folders
        // survive.
        new File(src, "database").mkdirs();
        Files.write(new File(src, "database/lcdb").toPath(), "db".getBytes());
        new File(src, "images").mkdirs();
        // The zip is written beside the source folder, not inside it.
        File zipFile = new File(tmp.getRoot(), "b.tlz");

        ZipArchive.zip(src, zipFile);

        // The backup check looks these entries up by name.
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertNotNull(zip.getEntry("TuListaBackupTmp"));
            assertNotNull(zip.getEntry("TuListaBackupTmp/images"));
            assertNotNull(zip.getEntry("TuListaBackupTmp/database/lcdb"));
        }
        File dest = tmp.newFolder("out");
        // Unzipping into a fresh folder recreates the top folder inside it.
        ZipArchive.unzip(zipFile, dest);
        assertEquals("db", new String(Files.readAllBytes(new File(dest, "TuListaBackupTmp/database/lcdb").toPath())));
        assertTrue(new File(dest, "TuListaBackupTmp/images").isDirectory());
    }
}
