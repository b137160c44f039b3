package cn.com.milania.thermoscope.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.activities.SingleMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PdfUtilsTest {

    // A13: the one-page report is drawn into reports/<the name the user gave>.pdf beside the
    // capture, and its path is stored under "reportPath"
    @Test
    public void onePageReportIsWrittenUnderTheNameGiven() throws Exception {
        String path = DialogHost.capture();
        SingleMediaActivity activity = DialogHost.open(path);
        activity.findViewById(R.id.reportButton).performClick();
        DialogHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reportDialog");
        ((EditText) dialog.getView().findViewById(R.id.dialog_file_name)).setText("Line 7");
        dialog.getDialog().onBackPressed();
        DialogHost.idle();
        DialogHost.settle(); // the capture is written again on a thread of its own

        assertTrue(PdfUtils.createPdfReport(activity, path));
        File pdf = new File(new File(path).getParentFile(), "reports/Line 7.pdf");
        Bitmap page = DialogHost.page(pdf, 0);
        assertTrue(DialogHost.inked(page) > page.getWidth() * page.getHeight() / 10);
        assertEquals(pdf.getPath(), activity.getSharedPreferences("report_setting", Context.MODE_PRIVATE)
                .getString("reportPath", null));
    }

    // A bare DDT file has no JPG: the report's image is rendered from its thermal data
    @Test
    public void bareDdtGetsItsImageFromTheThermalData() throws Exception {
        String path = DialogHost.capture();
        File ddt = new File(path.replace(".jpg", ".ddt"));
        Files.write(ddt.toPath(), DialogHost.read(path).getmDDT().getDdt());

        assertTrue(PdfUtils.createPdfReport(RuntimeEnvironment.getApplication(), ddt.getPath()));
        Bitmap page = DialogHost.page(new File(ddt.getParentFile(), "reports/红外分析报告.pdf"), 0);
        assertTrue(DialogHost.inked(page) > page.getWidth() * page.getHeight() / 10);
    }

    // A capture no longer there: no report, and false instead of a crash
    @Test
    public void missingCaptureMakesNoReport() throws Exception {
        File gone = new File(AppStart.prepareHost(), "IR_gone.jpg");
        assertFalse(PdfUtils.createPdfReport(RuntimeEnvironment.getApplication(), gone.getPath()));
        assertFalse(new File(gone.getParentFile(), "reports/红外分析报告.pdf").exists());
    }
}
