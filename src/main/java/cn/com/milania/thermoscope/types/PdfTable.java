package cn.com.milania.thermoscope.types;

import android.graphics.RectF;

/**
 * A table of row × column cells drawn on a PDF page. The contents are read row-major, and each
 * column's width is its share of the column ratios.
 */
public class PdfTable {
    private float startX;
    private float startY;
    private float width;
    private float textSize;
    private int row;
    private int column;
    private float[] columnRatio;
    private String[] content;

    public PdfTable(float startX, float startY, float width, float textSize, int row, int column,
                    float[] columnRatio, String[] content) {
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.textSize = textSize;
        this.row = row;
        this.column = column;
        this.columnRatio = columnRatio;
        this.content = content;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getWidth() {
        return width;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public float[] getColumnRatio() {
        return columnRatio;
    }

    public String[] getContent() {
        return content;
    }

    /**
     * One cell: its frame on the page and its text.
     */
    public static class cell {
        private RectF rectF;
        private String text;

        public cell(RectF rectF, String text) {
            this.rectF = rectF;
            this.text = text;
        }

        public RectF getRectF() {
            return rectF;
        }

        public String getText() {
            return text;
        }
    }
}
