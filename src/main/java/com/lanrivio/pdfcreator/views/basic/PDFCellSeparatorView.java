/*
 * Wraps a plain View drawn as a black vertical line, one pixel wide and as tall as its parent, as
 * the content of a PDFView, and refuses subviews.
 */
package com.lanrivio.pdfcreator.views.basic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.milania.thermoscope.R;

public class PDFCellSeparatorView extends PDFView {
    public PDFCellSeparatorView(Context context) {
        super(context);

        View separatorLine = new View(context);
        // LayoutParams width is in pixels, so the line stays one pixel wide whatever the screen
        // density.
        LinearLayout.LayoutParams separatorLayoutParam = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        separatorLine.setLayoutParams(separatorLayoutParam);
        separatorLine.setBackgroundColor(context.getResources().getColor(R.color.black));

        super.setView(separatorLine);
    }

    @Override
    protected PDFCellSeparatorView addView(PDFView viewToAdd) throws IllegalStateException {
        throw new IllegalStateException("Cannot add subview to Line Separator");
    }

    /**
     * These overrides only narrow the return type to this class so calls can be chained without
     * casts.
     */
    @Override
    public PDFCellSeparatorView setLayout(LinearLayout.LayoutParams layoutParams) {
        super.setLayout(layoutParams);
        return this;
    }

    @Override
    public PDFCellSeparatorView setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        return this;
    }
}
