/*
 * Stand-in for the native page renderer behind android.graphics.pdf.PdfRenderer.Page, done with
 * Apache PDFBox on the document ShadowPdfRenderer read: the page's size in points, and the page
 * rendered into the bitmap given, scaled to fill it.
 */
package cn.com.milania.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer shadowRenderer = Shadow.extract(renderer);
        document = shadowRenderer.document;
        this.index = index;
    }

    @Implementation
    protected int getWidth() {
        return (int) document.getPage(index).getMediaBox().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) document.getPage(index).getMediaBox().getHeight();
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
            throws IOException {
        int width = destination.getWidth();
        int height = destination.getHeight();
        PDRectangle box = document.getPage(index).getMediaBox();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox first clears the page with this colour: the page's empty parts stay transparent,
        // as Android's renderer leaves them
        graphics.setBackground(new Color(0, 0, 0, 0));
        new PDFRenderer(document).renderPageToGraphics(index, graphics,
                width / box.getWidth(), height / box.getHeight());
        graphics.dispose();
        destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0,
                width, height);
    }

    // the PDFBox page holds nothing to release
    @Implementation
    protected void close() {
    }
}
