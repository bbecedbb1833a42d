package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipKeepsTopAndEmptyFoldersAndUnzipRestoresThem() throws IOException {
        File src = tmp.newFolder("TuListaBackupTmp");
        new File(src, "database").mkdirs();
        Files.write(new File(src, "database/lcdb").toPath(), "db".getBytes());
        new File(src, "images").mkdirs();
        File zipFile = new File(tmp.getRoot(), "b.tlz");

        ZipArchive.zip(src, zipFile);

        // The backup check looks these entries up by name.
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertNotNull(zip.getEntry("TuListaBackupTmp"));
            assertNotNull(zip.getEntry("TuListaBackupTmp/images"));
            assertNotNull(zip.getEntry("TuListaBackupTmp/database/lcdb"));
        }
        File dest = tmp.newFolder("out");
        ZipArchive.unzip(zipFile, dest);
        assertEquals("db", new String(Files.readAllBytes(new File(dest, "TuListaBackupTmp/database/lcdb").toPath())));
        assertTrue(new File(dest, "TuListaBackupTmp/images").isDirectory());
    }

    @Test
    public void unzipRefusesEntryOutsideTarget() throws IOException {
        File zipFile = new File(tmp.getRoot(), "evil.tlz");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(1);
            zos.closeEntry();
        }
        File dest = tmp.newFolder("in-temp");
        try {
            ZipArchive.unzip(zipFile, dest);
            fail("entry outside the target folder was extracted");
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
