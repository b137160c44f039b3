/*
 * Wraps a black TextView whose size is fixed at construction from PDF_TEXT_SIZE. setText writes to
 * that TextView and returns this, so the text can be set in the same chain as the constructor.
 */
package com.lanrivio.pdfcreator.views.basic;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import cn.com.milania.thermoscope.R;

public class PDFTextView extends PDFView {

    /**
     * Text sizes in pixels of the PDF page.
     */
    public enum PDF_TEXT_SIZE {
        HEADER(20),
        H3(14),
        P(10),
        SMALL(8);

        private final int mSize;

        PDF_TEXT_SIZE(int size) {
            mSize = size;
        }

        public int getSize() {
            return mSize;
        }
    }

    public PDFTextView(Context context, PDF_TEXT_SIZE textSize) {
        super(context);

        TextView textView = new TextView(context);
        // The size is in raw pixels, so screen density doesn't scale it; since PDFUtil draws one
        // pixel a point, HEADER is 20 points on the page.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.getSize());
        textView.setTextColor(context.getResources().getColor(R.color.black));

        super.setView(textView);
    }

    public PDFTextView setText(String text) {
        getView().setText(text);
        return this;
    }

    /**
     * Narrows the return type to TextView, which lets setText call it without a cast.
     */
    @Override
    public TextView getView() {
        return (TextView) super.getView();
    }
}
