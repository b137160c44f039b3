package cn.com.milania.thermoscope.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.ParseUtils;
import cn.com.milania.thermoscope.tools.PdfCreator;

import com.lanrivio.pdfcreator.utils.PDFUtil;
import com.lanrivio.pdfcreator.views.PDFBody;
import com.lanrivio.pdfcreator.views.PDFHeaderView;
import com.lanrivio.pdfcreator.views.basic.PDFTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportDialogTest {

    // A10: "More" opens the report settings; "Create" writes the report under the name given in
    // DCIM/Milania/reports, a page that is not blank, and opens it through the scopepdf link
    @Test
    public void createMakesTheNamedPdfAndOpensItsPreview() throws Exception {
        String path = DialogHost.capture();
        SingleMediaActivity activity = DialogHost.open(path);
        activity.findViewById(R.id.reportButton).performClick();
        DialogHost.idle();
        DialogHost.settle(); // the capture is written again on a thread of its own
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reportDialog")).getView();
        ((EditText) view.findViewById(R.id.dialog_file_name)).setText("Substation 3");
        ((EditText) view.findViewById(R.id.dialog_distance_edit)).setText("5");
        ((EditText) view.findViewById(R.id.dialog_load_current)).setText("120");
        ((EditText) view.findViewById(R.id.dialog_result_edit)).setText("Hot joint");
        ((EditText) view.findViewById(R.id.dialog_suggestion_edit)).setText("Tighten it");

        view.findViewById(R.id.more_text).performClick();
        assertEquals(ReportSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.create_text).performClick();
        DialogHost.idle();

        File pdf = new File(AppStart.prepareHost(), "reports/Substation 3.pdf");
        Bitmap page = DialogHost.page(pdf, 0);
        assertTrue(DialogHost.inked(page) > page.getWidth() * page.getHeight() / 20);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("scopepdf://" + pdf.getAbsolutePath(), link.getDataString());
        assertEquals(PdfPreviewActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        assertEquals(pdf.getAbsolutePath(), link.getStringExtra("filePath"));
    }

    // Naming: no name puts the report beside the capture under the capture's name, in a folder
    // with a dot in its name too; "/" is dropped; a name holding ".pdf" in any case gets no second
    // suffix
    @Test
    public void reportNamingRules() throws Exception {
        File folder = new File(AppStart.prepareHost(), "Bay.2");
        folder.mkdirs();
        String path = Files.copy(Paths.get(DialogHost.capture()), folder.toPath().resolve("IR_1.jpg")).toString();
        SingleMediaActivity activity = DialogHost.open(path);
        File reports = new File(AppStart.prepareHost(), "reports");
        String[][] cases = {{"", path.replace(".jpg", ".pdf")}, {"Bay/4", reports + "/Bay4.pdf"},
                {"Feeder.PDF", reports + "/Feeder.PDF"}};
        for (String[] c : cases) {
            activity.findViewById(R.id.reportButton).performClick();
            DialogHost.idle();
            DialogHost.settle();
            View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reportDialog")).getView();
            ((EditText) view.findViewById(R.id.dialog_file_name)).setText(c[0]);
            view.findViewById(R.id.create_text).performClick();
            DialogHost.idle();
            assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getStringExtra("filePath"));
            assertTrue(c[1], new File(c[1]).length() > 0);
        }
    }

    // Views taller than a page go on to a second page, which the header opens as it opens the first
    @Test
    public void bodyTallerThanAPageGoesOnToASecondPageUnderTheHeader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PDFHeaderView header = new PDFHeaderView(context)
                .addView(new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.HEADER).setText("Line 7"));
        header.getView().layout(0, 0, 555, 40);
        PDFBody body = new PDFBody();
        for (int i = 0; i < 2; i++) {
            PDFTextView part = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P).setText("Part " + i);
            part.getView().layout(0, 0, 555, 500);
            body.addView(part);
        }
        File[] saved = new File[1];
        new PdfCreator(context).createPDF(header, body, "tall", new PDFUtil.PDFUtilListener() {
            public void pdfGenerationSuccess(File file) {
                saved[0] = file;
            }

            public void pdfGenerationFailure(Exception exception) {
            }
        });
        Bitmap second = DialogHost.page(saved[0], 1);
        assertTrue(DialogHost.inked(Bitmap.createBitmap(second, 0, 0, second.getWidth(), 60)) > 0);
    }

    // The report's data from a capture no longer there: a failure, not a report of empty cells
    @Test
    public void reportDataFromAMissingCaptureIsAFailure() {
        assertFalse(ParseUtils.parseReportInfo(RuntimeEnvironment.getApplication(), "/gone.jpg", new Bitmap[2],
                new String[15], new ArrayList<>()));
    }
}
