/*
 * Pins the rules FileUtils uses to list captures. sortFileList orders paths by the time stamp in
 * their names, newest first. It breaks ties by name length and keeps input order otherwise, and it
 * passes empty and null lists straight through. getFolderFiles keeps only .jpg files that parse as
 * an MDT. getSameDirFiles keeps those too and adds the opened file. The second test also counts
 * open descriptors to show that listing does not leave files open, and shows that unmounted
 * storage lists nothing.
 */
package cn.com.milania.thermoscope.tools;

import android.os.Environment;

import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.types.DDT;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.Tail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the library and the viewer list captures by: which files count, and their order.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListRulesTest {

    @Test
    public void sortsByTheTimeInTheNameNewestFirst() {
        // The two March names share 20240301120000000, so IR_ goes ahead of the longer VIS_. The
        // January name comes last.
        ArrayList<String> names = new ArrayList<>(Arrays.asList("/d/IR_20240101120000000.jpg",
                "/d/VIS_20240301120000000.jpg", "/d/a.jpg", "/d/IR_20240301120000000.jpg"));
        // the 17 characters before the extension; equal times: shorter name first; short names whole
        assertEquals(Arrays.asList("/d/a.jpg", "/d/IR_20240301120000000.jpg", "/d/VIS_20240301120000000.jpg",
                "/d/IR_20240101120000000.jpg"), FileUtils.sortFileList(names));
        // IR_ and TV_ have the same length and time, so the result must be a stable sort.
        ArrayList<String> same = new ArrayList<>(Arrays.asList("/d/IR_20240301120000000.jpg",
                "/d/TV_20240301120000000.jpg"));   // equal times and name lengths keep their order
        assertEquals(same, FileUtils.sortFileList(same));
        ArrayList<String> empty = new ArrayList<>();
        // An empty list comes back as the same instance, and null gives null.
        assertSame(empty, FileUtils.sortFileList(empty));
        assertNull(FileUtils.sortFileList(null));
    }

    @Test
    public void listsOnlyJpgFilesHoldingAnMdtAndTheFileOpened() throws Exception {
        File folder = AppStart.prepareHost();
        // A minimal MDT holding a 3-byte image part, a 4-byte DDT and a tail. Its content does not
        // matter, only that it parses.
        byte[] mdt = new MDT(new byte[]{1, 2, 3}, new DDT(4, new byte[4]), null, null, null, null,
                new Tail(0, 0, 0, 0, 0)).toBytesWithPadding();
        File older = new File(folder, "IR_20240101120000000.jpg");
        File newer = new File(folder, "IR_20240301120000000.jpg");
        File opened = new File(folder, "IR_20240201120000000.mdt");
        Files.write(older.toPath(), mdt);
        Files.write(newer.toPath(), mdt);
        Files.write(opened.toPath(), mdt);
        // An extra .mdt, a 400-byte .jpg that is not an MDT, and a folder named like a .jpg are
        // all distractors that must not be listed.
        Files.write(new File(folder, "IR_20240401120000000.mdt").toPath(), mdt);
        Files.write(new File(folder, "IR_20240501120000000.jpg").toPath(), new byte[400]);
        new File(folder, "IR_20240601120000000.jpg").mkdir();

        // Only the two .jpg files holding an MDT are listed, newest first.
        assertEquals(Arrays.asList(newer.getAbsolutePath(), older.getAbsolutePath()),
                FileUtils.getFolderFiles(RuntimeEnvironment.getApplication(), folder));
        // The opened .mdt is added and sorted by its February time between the others. The April
        // .mdt stays out.
        assertEquals(Arrays.asList(newer.getAbsolutePath(), opened.getAbsolutePath(), older.getAbsolutePath()),
                FileUtils.getSameDirFiles(opened.getAbsolutePath()));
        // A missing file gives an empty list rather than an exception.
        assertTrue(FileUtils.getSameDirFiles(new File(folder, "gone.jpg").getAbsolutePath()).isEmpty());
        // /proc/self/fd lists the process's open descriptors.
        int open = new File("/proc/self/fd").list().length;   // each check closes the file it reads
        for (int i = 0; i < 20; i++) {
            FileUtils.getFolderFiles(RuntimeEnvironment.getApplication(), folder);
        }
        // Twenty listings that each leaked what they read would add at least 20 descriptors.
        assertTrue(new File("/proc/self/fd").list().length < open + 20);

        // With storage unmounted, nothing is listed even though the files exist.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(FileUtils.getFolderFiles(RuntimeEnvironment.getApplication(), folder).isEmpty());
    }
}
