/*
 * Wraps a horizontal LinearLayout, so each added PDFView's view goes to the right of the one
 * before. addView returns this type, so adds can be chained without a cast.
 */
package com.lanrivio.pdfcreator.views.basic;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row that places its views side by side.
 */
public class PDFHorizontalView extends PDFView {
    public PDFHorizontalView(Context context) {
        super(context);

        LinearLayout horizontalLayout = new LinearLayout(context);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

        super.setView(horizontalLayout);
    }

    @Override
    public PDFHorizontalView addView(PDFView viewToAdd) {
        super.addView(viewToAdd);
        return this;
    }
}
