package com.lanrivio.pdfcreator.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanrivio.pdfcreator.views.basic.PDFCellSeparatorView;
import com.lanrivio.pdfcreator.views.basic.PDFView;

/**
 * A table: rows stacked from top to bottom.
 */
public class PDFTableView extends PDFView {
    public PDFTableView(Context context) {
        super(context);

        LinearLayout tableLayout = new LinearLayout(context);
        tableLayout.setOrientation(LinearLayout.VERTICAL);

        super.setView(tableLayout);
    }

    public PDFTableView addRow(PDFTableRowView rowToAdd) {
        super.addView(rowToAdd);
        return this;
    }

    /**
     * One table row: cells side by side; the row is as high as its highest cell.
     */
    public static class PDFTableRowView extends PDFView {
        public PDFTableRowView(Context context) {
            super(context);

            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            super.setView(rowLayout);
        }

        /**
         * Adds a cell of weight 1, so such cells share the row's width evenly.
         */
        public PDFTableRowView addToRow(PDFView viewToAdd) {
            return addToRow(viewToAdd, 1);
        }

        /**
         * Adds a cell that takes the given weight of the row's free width. A separator keeps its
         * own one pixel line.
         */
        public PDFTableRowView addToRow(PDFView viewToAdd, int weight) {
            if (!(viewToAdd instanceof PDFCellSeparatorView)) {
                viewToAdd.setLayout(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
            }
            super.addView(viewToAdd);
            return this;
        }
    }
}
