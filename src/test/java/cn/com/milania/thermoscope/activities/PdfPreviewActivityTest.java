/*
 * Writes a real two-page PDF, with a red first page and a blue second page, and drives
 * PdfPreviewActivity over it from open to back. Each page is one flat colour, so the pixel that
 * centre() samples tells which page the preview shows. The test checks stepping between pages and
 * the toast at each end. It then checks that the share intent's FileProvider URI reads back the
 * same number of bytes as the file. Last, it checks that back returns RESULT_OK with the path
 * under "fileName".
 */
package cn.com.milania.thermoscope.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.widget.ImageView;

import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfPreviewActivityTest {

    // A12: pages one by one with previous and next, toasts at either end, shared through the
    // FileProvider, the path handed back on leaving
    @Test
    public void stepsThroughTheSharesAndHandsBackThePdf() throws Exception {
        // The name has a space in it, and the raw path, space included, goes into both the
        // scopepdf URI and the filePath extra below.
        File pdf = new File(AppStart.prepareHost(), "reports/two pages.pdf");
        // FileOutputStream throws FileNotFoundException if the reports folder is missing, so it is
        // made first.
        pdf.getParentFile().mkdirs();
        PdfDocument document = new PdfDocument();
        // One page per colour, in order, so page index 0 is red and index 1 is blue.
        for (int colour : new int[]{Color.RED, Color.BLUE}) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(200, 300, 1).create());
            page.getCanvas().drawColor(colour);
            document.finishPage(page);
        }
        // The stream is closed before the activity opens the file, so the whole PDF is on disk
        // when it is read.
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            document.writeTo(out);
        }
        document.close();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("scopepdf://" + pdf.getAbsolutePath()))
                .putExtra("filePath", pdf.getAbsolutePath());
        // setup() runs create, start and resume, so the layout exists and the first page is
        // already rendered.
        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
        ImageView preview = activity.findViewById(R.id.pdf_preview);
        assertEquals(Color.RED, centre(preview));
        // On the first page, previous stays put and only shows the toast.
        activity.findViewById(R.id.previous_button).performClick();
        assertEquals(activity.getString(R.string.no_previous_toast), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(Color.BLUE, centre(preview));
        // Already on the last page, so next only shows the end toast.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(activity.getString(R.string.no_next_toast), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.previous_button).performClick();
        assertEquals(Color.RED, centre(preview));

        // The started intent is a chooser, and the real send intent sits inside it under
        // EXTRA_INTENT.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cn.com.milania.thermoscope.fileprovider", shared.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(shared)) {
            // Matching lengths show that the provider maps the URI back to this same file.
            assertEquals(pdf.length(), in.readAllBytes().length);
        }

        // The path came in as "filePath" and is handed back under "fileName".
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(pdf.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("fileName"));
    }

    /**
     * Reads the pixel in the middle of the preview bitmap, away from the edges, to identify the
     * page's flat colour.
     */
    private static int centre(ImageView view) {
        Bitmap page = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
    }
}
