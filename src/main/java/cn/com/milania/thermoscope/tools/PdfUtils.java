package cn.com.milania.thermoscope.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.thermoscope.types.MDT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PdfUtils {

    /**
     * Writes a one-page PDF for the capture file into a "reports" folder next to it. The report
     * name comes from "report_setting", and the PDF's full path is stored there under "reportPath".
     * Nothing is written, and false returned, when the capture can't be drawn; false also when
     * writing the file fails.
     */
    public static boolean createPdfReport(Context context, String fileName) {
        File file = new File(fileName);
        String reportFolderPath = file.getParent() + "/reports/";
        File folder = new File(reportFolderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Runs first, so the detector fields it commits to "report_setting" are in place before the page
        // is drawn.
        saveDetectorInfo(context, fileName);
        PdfDocument document = new PdfDocument();

        // 左上角和右下角，不是宽和高
        Rect rect = new Rect(0,0, 595, 842);
        // Page is A4 in PDF points. The 90/72 inset gives rect = (90,72)-(505,770).
        rect.inset(90, 72);

        // 设置存储内部数据
        SharedPreferences mSharedPreference = context.getSharedPreferences("report_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreference.edit();
        mEditor.apply();

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();
        // Shifts the origin to the inset corner, so drawing coordinates start at the margin, and
        // clips to the 415 x 698 box inside the margins.
        canvas.translate(90, 72);
        canvas.clipRect(0, 0, rect.width(), rect.height());

        if (!DrawUtils.drawPDF(context, canvas, fileName)) {
            document.close();
            return false;
        }

        document.finishPage(page);

        // The report file name falls back to the default title when no name has been stored.
        String reportFileName = mSharedPreference.getString("reportFileName", "红外分析报告");
        String targetPdf = reportFolderPath +  reportFileName + ".pdf";
        mEditor.putString("reportPath",  targetPdf);
        mEditor.apply();

        try {
            FileOutputStream outputStream = new FileOutputStream(new File(targetPdf));
            document.writeTo(outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            document.close();
            return false;
        }
        document.close();
        return true;
    }


    /**
     * Reads the DDT block from the capture file and commits its camera type, serial number, and
     * split date and time to "report_setting". Nothing is written if parsing fails.
     */
    private static void saveDetectorInfo(Context context, String fileName){
        SharedPreferences mSharedPreference = context.getSharedPreferences("report_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.apply();

        DDTPara mDDTPara = new DDTPara();

        try {
            FileInputStream inputStream = new FileInputStream(new File(fileName));
            byte[] resource = new byte[inputStream.available()];
            inputStream.read(resource);
            inputStream.close();
            MDT mMDT = new MDT(resource);
            byte[] ddtBytes =  mMDT.getmDDT().getDdt();

            if ( ddtBytes != null){
                // Frames are not needed here, so the callback ignores them.
                boolean result = ParseUtils.loadBufferedDDT( 20, 120, ddtBytes, new MagDevice.IFrameCallBack() {
                    @Override
                    public void newFrame(int channel, int frame, int frameIndex, int userIndex) {

                    }
                }, mDDTPara);

                if (result) {
                    String detectorType = mDDTPara.cameraType;
                    String detectorSerialNumber = String.valueOf(mDDTPara.serialNumber);
                    // fileTime is in seconds. The long literal keeps the multiply from overflowing
                    // int; for example, 1,600,000,000 s becomes 1,600,000,000,000 ms.
                    Date date = new Date(mDDTPara.fileTime * 1000L);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    // The first 10 characters are "yyyy/MM/dd". The time "HH:mm:ss" starts after
                    // the space at index 10.
                    String detectDate = sdf.format(date).substring(0,10);
                    String detectTime = sdf.format(date).substring(11);
                    editor.putString("detectorType", detectorType);
                    editor.putString("detectorSerialNumber", detectorSerialNumber);
                    editor.putString("detectDate", detectDate);
                    editor.putString("detectTime", detectTime);
                    editor.commit();
                }
            }
            ParseUtils.unLoad();

        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
