/*
 * Exercises IOUtils against a small zip that is written as plugin.apk before each test. The zip's
 * assets are loaded through Utils.loadPluginResources and exposed by a ContextWrapper, so asset
 * names are relative to the zip's assets/ folder. Hashing, extraction and saving are checked both
 * for a present name and for a missing one, and stream copying and directory deletion are checked
 * too.
 */
package com.calderex.sandbox.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.briletia.dualapp.testing.Phone;
import com.briletia.dualapp.ui.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {

    /** MD5 of "hello". */
    private static final String HELLO_MD5 = "5d41402abc4b2a76b9719d911017c592";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File apk;
    private Context withAssets;

    @Before
    public void makeApk() throws Exception {
        apk = folder.newFile("plugin.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // A directory entry for assets/ comes first. The same bytes are then stored under
            // assets/ for the asset calls and under data/ for the zip-entry calls.
            zip.putNextEntry(new ZipEntry("assets/"));
            for (String name : new String[]{"assets/hello.txt", "data/hello.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("hello".getBytes(StandardCharsets.UTF_8));
            }
        }
        // Only getAssets is overridden, so every other context call still goes to the phone
        // context.
        final AssetManager assets = Utils.loadPluginResources(Phone.context(), apk.getPath()).getAssets();
        withAssets = new ContextWrapper(Phone.context()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void md5OfAFileAStreamAnAssetAndAZipEntry() throws Exception {
        File file = folder.newFile("hello.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(HELLO_MD5, IOUtils.getFileContentMD5(file.getPath()));
        assertEquals(HELLO_MD5, IOUtils.getMD5(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        assertEquals(HELLO_MD5, IOUtils.getMD5FromAsset(withAssets, "hello.txt"));
        assertEquals(HELLO_MD5, IOUtils.getMD5FromZipFile(apk.getPath(), "data/hello.txt"));

        // Failures answer null rather than throwing: a directory path, an unknown asset and a
        // missing zip entry.
        assertNull(IOUtils.getFileContentMD5(folder.getRoot().getPath()));
        assertNull(IOUtils.getMD5FromAsset(withAssets, "missing.txt"));
        assertNull(IOUtils.getMD5FromZipFile(apk.getPath(), "data/missing.txt"));
    }

    @Test
    public void extractsAZipEntryAndSavesAnAsset() throws Exception {
        File extracted = new File(folder.getRoot(), "extracted.txt");
        assertTrue(IOUtils.extractFileFromZipFile(apk.getPath(), "data/hello.txt", extracted.getPath()));
        assertEquals("hello", read(extracted));
        // A missing entry answers false yet leaves the earlier output truncated to empty, while a
        // missing asset below leaves the old file content untouched.
        assertFalse(IOUtils.extractFileFromZipFile(apk.getPath(), "data/missing.txt", extracted.getPath()));
        assertEquals("", read(extracted));

        File saved = folder.newFile("saved.txt");
        Files.write(saved.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        assertFalse(IOUtils.saveFileFromAssets(withAssets, saved.getPath(), "missing.txt"));
        assertEquals("old", read(saved));
        assertTrue(IOUtils.saveFileFromAssets(withAssets, saved.getPath(), "hello.txt"));
        assertEquals("hello", read(saved));
    }

    @Test
    public void copiesAStreamAndDeletesAFolderTree() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All 3000 bytes of the input must arrive in the output.
        assertTrue(IOUtils.copyFile(new ByteArrayInputStream(new byte[3000]), out));
        assertEquals(3000, out.size());

        // newFolder builds tree/sub, and deletion starts from its parent tree, so deleteDir must
        // remove a non-empty nested folder along with the file inside it.
        File tree = folder.newFolder("tree", "sub");
        Files.write(new File(tree, "leaf.txt").toPath(), new byte[1]);
        assertTrue(IOUtils.deleteDir(tree.getParentFile()));
        assertFalse(tree.getParentFile().exists());
    }
}
