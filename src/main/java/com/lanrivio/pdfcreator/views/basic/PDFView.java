package com.lanrivio.pdfcreator.views.basic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Wraps the one Android View that stands for this part of a PDF page.
 */
public class PDFView {
    private View mView;

    public PDFView(Context context) {
    }

    public View getView() {
        return mView;
    }

    protected void setView(View view) {
        mView = view;
    }

    /**
     * Adds the child's view to this view, which must then be a ViewGroup.
     */
    protected PDFView addView(PDFView viewToAdd) {
        ((ViewGroup) mView).addView(viewToAdd.getView());
        return this;
    }

    public PDFView setLayout(LinearLayout.LayoutParams layoutParams) {
        mView.setLayoutParams(layoutParams);
        return this;
    }

    public PDFView setBackgroundColor(int color) {
        mView.setBackgroundColor(color);
        return this;
    }
}
