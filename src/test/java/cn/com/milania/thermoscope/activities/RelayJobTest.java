package cn.com.milania.thermoscope.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.types.MDT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A2: RelayActivity opens a file given by another app and hands the result back.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayJobTest {

    private static RelayActivity relay(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return Robolectric.buildActivity(RelayActivity.class, intent).setup().get();
    }

    @Test
    public void capturesOpenInViewerOtherFilesInPdfPreviewAndResultIsHandedBack() throws Exception {
        File folder = AppStart.prepareHost();
        List<String> captures = AppStart.takeCaptures(folder, 2);
        // the bare thermal data of a capture
        String ddt = new File(folder, "thermal data.ddt").getAbsolutePath();
        byte[] data = new MDT(Files.readAllBytes(Paths.get(captures.get(0)))).getmDDT().getDdt();
        Files.write(Paths.get(ddt), data);

        RelayActivity jpg = relay("file://" + captures.get(1));
        Intent viewer = shadowOf(jpg).getNextStartedActivityForResult().intent;
        assertEquals(SingleMediaActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(captures.get(1), viewer.getStringExtra("mediaName"));
        assertEquals(RelayActivity.FILE_EXPLORER, viewer.getStringExtra("from"));

        RelayActivity pdf = relay("content://com.example.files/root" + folder + "/report.pdf");
        Intent preview = shadowOf(pdf).getNextStartedActivityForResult().intent;
        assertEquals(PdfPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(folder + "/report.pdf", preview.getStringExtra("filePath"));
        // the preview hands back the path it showed, as PdfPreviewActivityTest sees it do
        shadowOf(pdf).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("fileName", folder + "/report.pdf"));
        assertTrue(pdf.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pdf).getResultCode());
        assertEquals(folder + "/report.pdf", shadowOf(pdf).getResultIntent().getStringExtra("fileName"));

        // no file at all: the preview opens on nothing and still hands back its result
        RelayActivity none = Robolectric.buildActivity(RelayActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        preview = shadowOf(none).getNextStartedActivityForResult().intent;
        PdfPreviewActivity empty = Robolectric.buildActivity(PdfPreviewActivity.class, preview).setup().get();
        empty.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());

        // a .ddt from the app's own link: the viewer shows that file, and its name comes back
        RelayActivity link = relay("thermoscope://" + Uri.encode(ddt, "/"));
        viewer = shadowOf(link).getNextStartedActivityForResult().intent;
        assertEquals(RelayActivity.OTHER_APP, viewer.getStringExtra("from"));
        SingleMediaActivity shown = Robolectric.buildActivity(SingleMediaActivity.class, viewer).setup().get();
        DialogHost.settle();
        assertEquals(ddt, ViewerJobTest.shownFile(shown));
        shown.onBackPressed();
        DialogHost.settle();
        shadowOf(link).receiveResult(viewer, Activity.RESULT_OK, shadowOf(shown).getResultIntent());
        assertTrue(link.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        assertEquals(ddt, shadowOf(link).getResultIntent().getStringExtra("mediaName"));
        // left as it was saved, the file still opens with its thermal data
        assertArrayEquals(data, new MDT(Files.readAllBytes(Paths.get(ddt))).getmDDT().getDdt());
    }
}
