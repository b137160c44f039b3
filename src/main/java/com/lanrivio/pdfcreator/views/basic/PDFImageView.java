/*
 * Wraps an ImageView for a PDF page. Each setter casts the wrapped view back to ImageView and
 * returns this, so the scale type and the bitmap can be set in one chained call.
 */
package com.lanrivio.pdfcreator.views.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class PDFImageView extends PDFView {
    public PDFImageView(Context context) {
        super(context);

        super.setView(new ImageView(context));
    }

    public PDFImageView setImageScale(ImageView.ScaleType scaleType) {
        ((ImageView) getView()).setScaleType(scaleType);
        return this;
    }

    public PDFImageView setImageBitmap(Bitmap bitmap) {
        ((ImageView) getView()).setImageBitmap(bitmap);
        return this;
    }
}
