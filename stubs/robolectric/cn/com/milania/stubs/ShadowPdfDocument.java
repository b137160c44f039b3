/*
 * Stand-in for the native PDF writer behind android.graphics.pdf.PdfDocument (under Robolectric
 * startPage throws "document is closed!"), done with Apache PDFBox: each page is drawn on a
 * bitmap of the page's size, one pixel a point, and writeTo writes every finished page as an
 * image page of a real PDF.
 */
package cn.com.milania.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws each page on a bitmap one pixel per point, and writeTo turns the finished pages into image
 * pages of a PDFBox document.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> finishedPages = new ArrayList<>();
    private Bitmap pageBitmap;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        pageBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(pageBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // This ignores its argument and adds the last started page, even if none is open, unlike
        // Android, which throws IllegalStateException.
        finishedPages.add(pageBitmap);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        PDDocument document = new PDDocument();
        for (Bitmap bitmap : finishedPages) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            PDPage page = new PDPage(new PDRectangle(width, height));
            document.addPage(page);
            PDPageContentStream contents = new PDPageContentStream(document, page);
            contents.drawImage(LosslessFactory.createFromImage(document, image), 0, 0);
            contents.close();
        }
        document.save(out);
        document.close();
    }
}
