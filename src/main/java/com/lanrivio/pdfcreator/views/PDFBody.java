package com.lanrivio.pdfcreator.views;

import com.lanrivio.pdfcreator.views.basic.PDFView;

import java.util.ArrayList;
import java.util.List;

/**
 * The body views in page order. PdfCreator lays them out on the pages.
 */
public class PDFBody {
    private final List<PDFView> mChildViewList = new ArrayList<>();

    public PDFBody addView(PDFView viewToAdd) {
        mChildViewList.add(viewToAdd);
        return this;
    }

    public List<PDFView> getChildViewList() {
        return mChildViewList;
    }
}
