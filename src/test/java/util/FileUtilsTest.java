/*
 * Tests that FileUtils.copy copies a whole tree, including a nested file, a top-level file and an
 * empty folder. It also tests that deleteRecursive then removes the source tree and reports
 * success.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesAndDeletesWholeTree() throws IOException {
        File src = tmp.newFolder("TuLista");
        new File(src, "Pictures/old").mkdirs();
        new File(src, "empty").mkdirs();
        Files.write(new File(src, "Pictures/old/a.jpg").toPath(), "img".getBytes());
        Files.write(new File(src, "b.tl").toPath(), "db".getBytes());
        // The destination does not exist beforehand; copy creates it.
        File dest = new File(tmp.getRoot(), "TuListaPro");

        FileUtils.copy(src, dest);

        assertEquals("img", new String(Files.readAllBytes(new File(dest, "Pictures/old/a.jpg").toPath())));
        assertEquals("db", new String(Files.readAllBytes(new File(dest, "b.tl").toPath())));
        // An empty folder is copied as a folder too.
        assertTrue(new File(dest, "empty").isDirectory());

        assertTrue(FileUtils.deleteRecursive(src));
        assertFalse(src.exists());
    }
}
