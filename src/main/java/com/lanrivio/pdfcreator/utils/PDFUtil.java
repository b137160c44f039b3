package com.lanrivio.pdfcreator.utils;

import android.content.res.Resources;
import android.graphics.pdf.PdfDocument;
import android.view.View;

import cn.com.milania.thermoscope.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Writes page views into a PDF file, one view a page.
 */
public class PDFUtil {
    private static PDFUtil sInstance;

    public static PDFUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PDFUtil();
        }
        return sInstance;
    }

    /**
     * Lays each page view out at the page size (pdf_width by pdf_height pixels, one pixel a
     * point), draws it on its own PDF page and writes the document to filePath. The listener is
     * called before this returns: pdfGenerationSuccess with the file, or pdfGenerationFailure
     * with whatever went wrong.
     */
    public void generatePDF(List<View> pdfPageViews, String filePath, PDFUtilListener pdfUtilListener) {
        File pdfFile;
        try {
            Resources resources = pdfPageViews.get(0).getResources();
            int pageWidth = resources.getDimensionPixelSize(R.dimen.pdf_width);
            int pageHeight = resources.getDimensionPixelSize(R.dimen.pdf_height);

            PdfDocument pdfDocument = new PdfDocument();
            for (int i = 0; i < pdfPageViews.size(); i++) {
                View pageView = pdfPageViews.get(i);
                pageView.measure(
                        View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY));
                pageView.layout(0, 0, pageWidth, pageHeight);

                PdfDocument.PageInfo pageInfo =
                        new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                pageView.draw(page.getCanvas());
                pdfDocument.finishPage(page);
            }

            pdfFile = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(pdfFile);
            pdfDocument.writeTo(outputStream);
            outputStream.close();
            pdfDocument.close();
        } catch (Exception e) {
            pdfUtilListener.pdfGenerationFailure(e);
            return;
        }
        pdfUtilListener.pdfGenerationSuccess(pdfFile);
    }

    public interface PDFUtilListener {
        void pdfGenerationSuccess(File savedPDFFile);

        void pdfGenerationFailure(Exception exception);
    }
}
