package com.lanrivio.pdfcreator.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.lanrivio.pdfcreator.views.basic.PDFView;

/**
 * The page header. Its view is a vertical LinearLayout, which PdfCreator puts at the top of the
 * pages.
 */
public class PDFHeaderView extends PDFView {
    public PDFHeaderView(Context context) {
        super(context);

        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        super.setView(headerLayout);
    }

    @Override
    public PDFHeaderView addView(PDFView viewToAdd) {
        super.addView(viewToAdd);
        return this;
    }
}
