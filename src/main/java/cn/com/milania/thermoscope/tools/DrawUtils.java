/*
 * Renders a one-page infrared inspection report onto an Android Canvas from a saved capture file
 * plus report settings kept in the "report_setting" SharedPreferences. drawPDF picks the layout,
 * and drawDefault draws sections top to bottom in a 415-unit-wide space, moving a running y
 * position (tableStartY) down after each block. Tables are described by PdfTable and drawn by
 * drawTable, which rules the grid and hands each cell to drawCell for roughly centred text. The
 * image, colour bar, statistics and ROI helpers each re-read and re-parse the capture file on
 * their own; the DDT-based ones load data into ParseUtils, query it, then unload it. A false
 * return means the image or colour bar could not be produced, and the sections drawn before that
 * stay on the canvas.
 */
package cn.com.milania.thermoscope.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.StatisticInfo;
import cn.com.milania.thermoscope.types.Label;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.PdfTable;
import cn.com.milania.thermoscope.types.ROI;
import cn.com.milania.thermoscope.types.RoiType;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

/**
 * All members are static, so the class is used without an instance.
 */
public class DrawUtils {
    /**
     * drawTable and drawCell replace these with a new Paint on each call, so no setting carries
     * over from one table or cell to the next.
     */
    private static Paint tablePaint, textPaint;

    /**
     * Only template 1 is drawn, and it is the default when nothing is stored. Any other stored
     * index makes this return false without drawing. It is also false when the capture's image or
     * colour bar can't be read from the file.
     */
    public static boolean drawPDF(Context context, Canvas canvas, String path) {
        // drawDefault reads the same preference store for the report title and all field values.
        SharedPreferences mSharedPreference = context.getSharedPreferences("report_setting", context.MODE_PRIVATE);
        int templateIndex = mSharedPreference.getInt("templateIndex", 1);
        switch (templateIndex) {
            // A missing "templateIndex" key falls back to 1, so a fresh install uses this layout.
            case 1:
                //默认模板
                if (!drawDefault(context, canvas, path))
                    return false;
                break;
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when drawReportBitmap fails, which happens when the capture's image or
     * colour bar can't be obtained. With the constants below, the title sits in 0..26, the
     * condition table starts at y=36, the image block at y=175, the results table at y=398 and the
     * tester line has its baseline at 451.
     */
    public static boolean drawDefault(Context context, Canvas canvas, String path) {
        SharedPreferences mSharedPreference = context.getSharedPreferences("report_setting", context.MODE_PRIVATE);
        // canvas画笔
        float leftMargin = 0, tableStartY = 0;
        // Size 22 applies to the title only; section headings later reuse canvasPaint at size 12.
        float titleTextSize = 22;
        Paint canvasPaint = new Paint();
        canvasPaint.setAntiAlias(true);
        canvasPaint.setTextSize(titleTextSize);
        Typeface defaultTypeface = canvasPaint.getTypeface();
        // The bold typeface is derived from the paint's default one and is used for the title and
        // both section headings; the tester line uses the plain paint.
        Typeface boldTypeface = Typeface.create(defaultTypeface, Typeface.BOLD);
        canvasPaint.setTypeface(boldTypeface);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        float tableTextSize = 11;
        float tableWidth = 415;
        // The title's band height, which also advances the layout before the first table.
        float tableRowHeight = 26;
        // 表格每一行的高度
        float tableLineHeight = tableTextSize + 4;

        // 1、绘制标题
        RectF titleRect = new RectF(leftMargin, tableStartY, leftMargin + tableWidth, tableStartY + tableRowHeight);
        String titleStr = mSharedPreference.getString("reportFileName", "红外分析报告");
        // For the default title of 6 CJK characters at size 22, the estimated width is 132, so x =
        // (0 + 415 - 132) / 2 = 141.5 and the baseline is (0 + 26 + 22) / 2 = 24.
        canvas.drawText(titleStr, getTextStartX(titleRect, titleStr, titleTextSize), getTextStartY(titleRect, titleTextSize), canvasPaint);

        // 2、绘制工况环境表格
        leftMargin = 0;
        // 0 + 26 + 10 = 36, leaving a 10-unit gap under the title band.
        tableStartY = tableStartY + tableRowHeight + 10;

        //获取表格数据
        String companyName = mSharedPreference.getString("companyName", "");  //公司名称
        String deviceName = mSharedPreference.getString("deviceName", "");    //设备名称
        String deviceLocation = mSharedPreference.getString("deviceLocation", "");    //安装地点
        String deviceType = mSharedPreference.getString("deviceType", "");    //设备型号
        String loadCurrent = "";                  //负载电流
        // A unit suffix is added only when a value is stored, so blank fields stay blank instead
        // of showing a bare " A"; the same rule applies to temperature, humidity and distance
        // below.
        if (!mSharedPreference.getString("loadCurrent", "").equals(""))
            loadCurrent = mSharedPreference.getString("loadCurrent", "") + " A";
        else loadCurrent = mSharedPreference.getString("loadCurrent", "");
        String phaseSequence = mSharedPreference.getString("phaseSequence", "");  //相序
        String envTemp = "";           //环境温度
        if (!mSharedPreference.getString("envTemp", "").equals(""))
            envTemp = mSharedPreference.getString("envTemp", "") + " C";
        else envTemp = mSharedPreference.getString("envTemp", "");
        String envHum = "";            //环境湿度
        if (!mSharedPreference.getString("envHum", "").equals(""))
            envHum = mSharedPreference.getString("envHum", "") + "%";
        else envHum = mSharedPreference.getString("envHum", "");
        String detectDistance = "";   //探测距离
        if (!mSharedPreference.getString("detectDistance", "").equals(""))
            detectDistance = mSharedPreference.getString("detectDistance", "") + " m";
        else detectDistance = mSharedPreference.getString("detectDistance", "");
        String weather = mSharedPreference.getString("weather", "");          //天气
        String detectorType = mSharedPreference.getString("detectorType", "");    //仪器型号
        String  detectorSerialNumber = mSharedPreference.getString("detectorSerialNumber", "");    //序列号
        String detectDate = mSharedPreference.getString("detectDate", "");    //探测日期
        String detectTime = mSharedPreference.getString("detectTime", "");    //探测时间
        // 28 strings fill 7 rows of 4 columns in row-major order, each row holding two label/value
        // pairs.
        String[] content = new String[]{"公司名称", companyName, "设备名称", deviceName, "安装地点", deviceLocation, "设备型号", deviceType, "负载电流", loadCurrent,
                "相序", phaseSequence, "环境温度", envTemp, "环境湿度", envHum, "探测距离", detectDistance, "天气", weather, "仪器型号", detectorType,
                "序列号", detectorSerialNumber, "探测日期", detectDate, "探测时间", detectTime};

        // The ratio 1:2:1:2 over 415 gives columns of about 69.2, 138.3, 69.2 and 138.3 units.
        PdfTable pdfTable2 = new PdfTable(leftMargin, tableStartY, tableWidth, tableTextSize, 7, 4, new float[]{1, 2, 1, 2}, content);
        drawTable(canvas, pdfTable2);

        // 3、绘制图像及分析表格等
        leftMargin = 0;
        int leftColumnWidth = 305;
        // The image area is 300 x 192: the photo takes its left 256 units (4:3 of the height) and
        // the colour bar the right 10.
        int virtualBitmapHeight = 192;
        int virtualBitmapWidth = 300;
        // 36 + 15 * 7 + 10 = 151, just below the 7-row condition table.
        tableStartY = tableStartY + tableLineHeight * 7 + 10;
        titleTextSize = 12;
        canvasPaint.setTextSize(titleTextSize);
        String title3Text = "图像及分析：";
        // The heading baseline is at 151 + 12 + 2 = 165.
        canvas.drawText(title3Text, leftMargin, tableStartY + titleTextSize + 2, canvasPaint);
        // 151 + 12 + 12 = 175, the top of both the image and the right-hand tables.
        tableStartY = tableStartY + titleTextSize + 12;
        // On failure the title and condition table have already been drawn.
        if (!drawReportBitmap(canvas, path,
                virtualBitmapWidth, virtualBitmapHeight,
                leftMargin, tableStartY))
            return false;

        // 4、绘制右侧的分析表格
        float rightMargin = leftMargin + leftColumnWidth;
        // The right column starts at x = 305 and is 415 - 305 = 110 wide.
        tableWidth = tableWidth - leftColumnWidth;
        PdfTable pdfTable31 = new PdfTable(rightMargin, tableStartY, tableWidth, tableTextSize, 1, 1, new float[]{1}, new String[]{"整体分析"});
        drawTable(canvas, pdfTable31);
        // Temperatures in StatisticInfo are integers in thousandths of a degree, hence the
        // division by 1000.
        StatisticInfo statisticInfo = getStatisticInfo(path);
        DecimalFormat df = new DecimalFormat("0.0");
        // For example 36512 gives 36.512, formatted with one decimal as "36.5 C".
        String maxTemp = df.format(statisticInfo.intMaxTemperature / 1000.0) + " C";
        String minTemp = df.format(statisticInfo.intMinTemperature / 1000.0) + " C";
        String aveTemp = df.format(statisticInfo.intAveTemperature / 1000.0) + " C";
        // Starts one row below the "整体分析" header (175 + 15 = 190), and its 3 rows end at 235.
        PdfTable pdfTable33 = new PdfTable(rightMargin, tableStartY + tableLineHeight, tableWidth, tableTextSize,
                3, 2, new float[]{1, 1}, new String[]{"最高温", maxTemp, "最低温", minTemp,
                "平均温", aveTemp});
        drawTable(canvas, pdfTable33);
        // At 175 + 60 = 235, directly after the 1 + 3 rows above.
        PdfTable pdfTable34 = new PdfTable(rightMargin, tableStartY + tableLineHeight * 4, tableWidth, tableTextSize, 1, 1, new float[]{1}, new String[]{"区域分析"});
        drawTable(canvas, pdfTable34);

        // The five slots start as "" so unused rows become empty cells; drawTable calls trim() on
        // every cell string.
        String[] labelName = new String[5];
        labelName[0] = "";
        labelName[1] = "";
        labelName[2] = "";
        labelName[3] = "";
        labelName[4] = "";

        String[] labelValue = new String[5];
        labelValue[0] = "";
        labelValue[1] = "";
        labelValue[2] = "";
        labelValue[3] = "";
        labelValue[4] = "";

        // Null when the file can't be read or parsed or has no label block; the table then shows
        // only its header row.
        ROI[] rois = getRois(path);
        if(rois != null){
            int roiNums = rois.length;
            // The region table has exactly five data rows, so at most five ROIs are listed.
            if (roiNums > 5)
                roiNums = 5;
            for (int index = 0; index < roiNums; index++) {
                // Other ROI types leave their slot blank and rows are not compacted, so a skipped
                // ROI at index 1 leaves the second data row empty.
                if (rois[index].getRoiType() == RoiType.RoiPoint || rois[index].getRoiType() == RoiType.RoiRect) {
                    labelName[index] = new String(rois[index].getName()).trim();
                    // getMaxTemp uses the same thousandths scale as the statistics.
                    labelValue[index] = df.format(rois[index].getMaxTemp() / 1000.0f) + " C";
                }
            }
        }
        // At 175 + 75 = 250; the 6 rows end at 340, above the image bottom at 367.
        PdfTable pdfTable36 = new PdfTable(rightMargin, tableStartY + tableLineHeight * 5, tableWidth, tableTextSize, 6, 2, new float[]{1, 1}, new String[]{"名称", "最高温", labelName[0], labelValue[0],
                labelName[1], labelValue[1], labelName[2], labelValue[2], labelName[3], labelValue[3],
                labelName[4], labelValue[4]});
        drawTable(canvas, pdfTable36);

        //6.绘制结果与测评意见
        leftMargin = 0;
        // 175 + 192 + 10 = 377, so this section follows the image block, which is taller than the
        // right-hand tables.
        tableStartY = tableStartY + virtualBitmapHeight + 10;
        String title5Text = "结果及意见：";
        canvas.drawText(title5Text, leftMargin, tableStartY + titleTextSize + 2, canvasPaint);
        // 377 + 12 + 2 + 7 = 398, placing the table just under the heading baseline at 391.
        tableStartY = tableStartY + titleTextSize + 2 + 7;

        String result = mSharedPreference.getString("result","");  //检测结果
        String suggestion = mSharedPreference.getString("suggestion","");//处理意见

        // Spans the full 415 width with a 1:5 ratio, about 69.2 for the label column and 345.8 for
        // the text.
        PdfTable pdfTable4 = new PdfTable(leftMargin, tableStartY, 415, tableTextSize, 2, 2, new float[]{1, 5}, new String[]{"检测结果", result, "处理意见", suggestion});
        drawTable(canvas, pdfTable4);

        //7.绘制测试员
        tableStartY = tableStartY + tableLineHeight * 2 + 10;
        String tester = mSharedPreference.getString("tester","");
        String title6Text = "测试员：" + tester;
        // Baseline at 438 + 11 + 2 = 451.
        canvas.drawText(title6Text, leftMargin, tableStartY + tableTextSize + 2, paint);
        return true;
    }

    /**
     * Draws row + 1 horizontal and column + 1 vertical rules, then centres each cell's text.
     * Content is read row-major and must hold at least row * column non-null strings, and
     * columnRatio must have at least column entries.
     */
    private static void drawTable(Canvas canvas, PdfTable pdfTable) {
        int row = pdfTable.getRow();                 //表格行数
        int column = pdfTable.getColumn();           //表格列数
        float[] columnRatio = pdfTable.getColumnRatio();       //每一列的宽度比例
        float textSize = pdfTable.getTextSize();     //文字大小
        float startX = pdfTable.getStartX();         //表格左上角的x坐标
        float startY = pdfTable.getStartY();         //表格左上角的y坐标
        float width = pdfTable.getWidth();           //表格宽度
        String[] text = pdfTable.getContent();     //存放表格内的字符串
        // Keeps the table inside the 415-unit page width: a table at x = 305 asking for 200 is cut
        // to 110.
        if (startX + width > 415)                  //表格横坐标宽度不可超标
            width = 415 - startX;

        float[] columnWidth = new float[columnRatio.length];    //存放每一列的宽度

        float total = 0;    //总比例
        for (float e : columnRatio) {
            total += e;     //计算总比例
        }
        // Each ratio gets its share of the width: for {1, 2, 1, 2} at 415 the total is 6, so the
        // columns are 415/6 and 830/6.
        for (int i = 0; i < columnWidth.length; i++) {      //计算columnWidth（将每一列的比例折算为具体数字）
            columnWidth[i] = columnRatio[i] * width / total;
        }

        // Running sums of column widths, so column j spans columnLinePos[j] to columnLinePos[j +
        // 1]; for the 110-wide 1:1 tables this is {305, 360, 415}.
        float[] columnLinePos = new float[column + 1];          //存放每一列左边界的坐标
        columnLinePos[0] = startX;
        for (int i = 1; i < columnLinePos.length; i++)
            columnLinePos[i] = columnLinePos[i - 1] + columnWidth[i - 1];

        //开始绘制表格
        float line_height = textSize + 4;
        tablePaint = new Paint();   //画笔

        tablePaint.setAntiAlias(true);
        tablePaint.setStrokeWidth(1);

        for (int i = 0; i < row + 1; i++)       //画横线
            canvas.drawLine(startX, startY + i * line_height, startX + width, startY + i * line_height, tablePaint);
        for (int i = 0; i < column + 1; i++)    //画竖线
            canvas.drawLine(columnLinePos[i], startY, columnLinePos[i], startY + row * line_height, tablePaint);

        for (int i = 0; i < row; i++) {
            for (int j = 0; j < column; j++) {
                RectF rectF = new RectF(columnLinePos[j], i * line_height + startY, columnLinePos[j + 1], (i + 1) * line_height + startY);
                // Cell (i, j) takes content[i * column + j]; surrounding spaces are trimmed before
                // centring.
                PdfTable.cell cell = new PdfTable.cell(rectF, text[i * column + j].trim());
                drawCell(canvas, cell, textSize);
            }
        }
    }

    /**
     * Each cell gets a new paint in the default typeface, so table text is never bold.
     */
    private static void drawCell(Canvas canvas, PdfTable.cell cell, float textSize) {
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1);
        String text = cell.getText();   //文本内容
        RectF rectF = cell.getRectF();  //单元格框线位置
        float x = getTextStartX(rectF, text, textSize);  //x为文本居中起始点横坐标
        float y = getTextStartY(rectF, textSize);  //y为文本居中起始点的纵坐标
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * Centres on the estimated width from getTotalLength, not the paint's measured width: "36.5 C"
     * at size 11 counts 6 * 5.5 = 33, so in a 360..415 cell it starts at (775 - 33) / 2 = 371.
     */
    private static float getTextStartX(RectF rectF, String str, float textSize) {	//返回值为文本起始点横坐标
        float left = rectF.left;
        float right = rectF.right;
        float textWidth = getTotalLength(str, textSize);
        return (left + right - textWidth) / 2;
    }
    /**
     * Places the baseline half the text size below the cell's middle: a 250..265 row at size 11
     * gives (515 + 11) / 2 = 263.
     */
    private static float getTextStartY(RectF rectF, float textSize) {				//返回值为文本起始点纵坐标
        float top = rectF.top;
        float bottom = rectF.bottom;
        return (top + bottom + textSize) / 2;
    }
    /**
     * Estimates width from character count alone: full text size for each CJK ideograph, half for
     * every other character; an empty string gives 0.
     */
    private static float getTotalLength(String text, float textSize) {			//返回值为文本总长度
        float total = 0;
        if (!text.equals("")) {
            char[] cha = text.toCharArray();
            for (char ch : cha) {
                // The range U+4E00..U+9FA5 is the Unicode CJK Unified Ideographs block.
                if (ch >= 0x4e00 && ch <= 0x9fa5) {         //中文
                    total += textSize;
                } else {
                    total += textSize / 2;
                }
            }
        }
        return total;
    }

    /**
     * Draws the photo scaled to the virtual box at (startX, startY), then a colour bar with nine
     * labelled ticks at its right edge. Returns false if the image or colour bar can't be
     * produced.
     */
    private static boolean drawReportBitmap(Canvas canvas, String path,
                                 int virtualBitmapWidth, int virtualBitmapHeight,
                                 float startX, float startY) {

        Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // 192 / 20 = 9.6 units for the colour bar labels.
        float textSize = virtualBitmapHeight / 20.0f;
        Paint paint = new Paint();
        paint.setStrokeWidth(textSize / 10);
        paint.setAntiAlias(true);    //取消锯齿
        paint.setTextSize(textSize);
        DecimalFormat df = new DecimalFormat("0.0");
        Bitmap overlayBitmap = null;
        Bitmap colorBarBitmap = null;
        int actFpaWidth, actFpaHeight;
        float ratioPxPt;

        // draw overlay image
        overlayBitmap = getInfraredBitmap(path);
        if (overlayBitmap == null)
            return false;
        actFpaWidth = overlayBitmap.getWidth();
        actFpaHeight = overlayBitmap.getHeight();
        // Source pixels per page unit: a 288-pixel-high capture gives 288 / 192 = 1.5.
        ratioPxPt = (float) actFpaHeight / virtualBitmapHeight;
        // Scaled to 256 x 192 whatever the source aspect ratio; a 384 x 288 source scales by 2/3
        // on both axes.
        overlayBitmap = scaleBitmap(overlayBitmap, virtualBitmapHeight * 4 / 3,
                virtualBitmapHeight);
        canvas.drawBitmap(overlayBitmap, startX, startY, mPaint);

        //画标记
        ROI[] rois = null;
        if (rois != null) {
            int roiNums = rois.length;
            if (roiNums > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.RED);
                for (int index = 0; index < roiNums; index++) {
                    if (rois[index].getRoiType() == RoiType.RoiPoint) {
                        int x0 = rois[index].getX0();
                        int y0 = actFpaHeight - rois[index].getY0();
                        canvas.drawLine(startX + x0 / ratioPxPt - 4, startY + y0 / ratioPxPt,
                                startX + x0 / ratioPxPt + 4, startY + y0 / ratioPxPt, paint);
                        canvas.drawLine(startX + x0 / ratioPxPt, startY + y0 / ratioPxPt - 4,
                                startX + x0 / ratioPxPt, startY + y0 / ratioPxPt + 4, paint);

                        String temp = df.format(rois[index].getMaxTemp() / 1000.0f) + "C";
                        String str = new String(rois[index].getName()).trim() + ":" + temp;
                        Rect textbounds = new Rect(x0 - 6, y0 - 6, x0 + 6, y0 + 6);
                        textbounds = getRectTextPos(textbounds, str, paint, (int) textSize, actFpaWidth, actFpaHeight);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(textSize / ratioPxPt);
                        canvas.drawText(str, startX + textbounds.left / ratioPxPt, startY + textbounds.bottom / ratioPxPt, paint);
                        paint.setTextSize(textSize);
                        paint.setStyle(Paint.Style.STROKE);
                    } else if (rois[index].getRoiType() == RoiType.RoiRect) {
                        int x0 = rois[index].getX0();
                        int y0 = actFpaHeight - rois[index].getY0();
                        int x1 = rois[index].getX1();
                        int y1 = actFpaHeight - rois[index].getY1();
                        Rect textbounds = new Rect(x0, y1, x1, y0);
                        canvas.drawRect(startX + x0 / ratioPxPt, startY + y1 / ratioPxPt,
                                startX + x1 / ratioPxPt, startY + y0 / ratioPxPt, paint);

                        String temp = df.format(rois[index].getMaxTemp() / 1000.0f) + "C";
                        String str = new String(rois[index].getName()).trim() + ":" + temp;
                        textbounds = getRectTextPos(textbounds, str, paint, (int) textSize, actFpaWidth, actFpaHeight);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(textSize / ratioPxPt);
                        canvas.drawText(str, startX + textbounds.left / ratioPxPt, startY + textbounds.bottom / ratioPxPt, paint);
                        paint.setTextSize(textSize);
                        paint.setStyle(Paint.Style.STROKE);
                        //mark max temp of roi
                        int maxPos = rois[index].getMaxPos();
                        x0 = getPosX(maxPos, actFpaWidth);
                        y0 = actFpaHeight - getPosY(maxPos, actFpaWidth);
                        canvas.drawLine(startX + x0 / ratioPxPt - 4, startY + y0 / ratioPxPt,
                                startX + x0 / ratioPxPt + 4, startY + y0 / ratioPxPt, paint);
                        canvas.drawLine(startX + x0 / ratioPxPt, startY + y0 / ratioPxPt - 4,
                                startX + x0 / ratioPxPt, startY + y0 / ratioPxPt + 4, paint);
                    }
                }
            }
        }

        //draw temp bar
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        colorBarBitmap = getOutputColorBarImage(path);
        // The photo has already been drawn when this returns false.
        if (colorBarBitmap == null)
            return false;
        // 300 / 30 = 10 wide and 192 high.
        colorBarBitmap = scaleBitmap(colorBarBitmap, virtualBitmapWidth / 30,
                virtualBitmapHeight);
        // x = 300 - 10 = 290, taken from the virtual width alone, with the same top as the photo.
        canvas.drawBitmap(colorBarBitmap, virtualBitmapWidth - virtualBitmapWidth / 30,
                startY, mPaint);

        // The file is read again here, independently of drawDefault's own call.
        StatisticInfo sinfo = getStatisticInfo(path);
        float maxTemp = sinfo.intMaxTemperature / 1000.0f;
        float minTemp = sinfo.intMinTemperature / 1000.0f;
        // Splits the range into nine bands, each tick marking a band's centre: with max 40 and min
        // 22 each band is 2 degrees.
        float labelInc = (maxTemp - minTemp) / 9.0f;
        float linesInc = virtualBitmapHeight / 9.0f;
        paint.setTextSize(textSize);
        for (int i = 0; i < 9; ++i) {
            // The tick runs from x = 290 to 300 - 300/40 = 293 (integer division gives 7), at
            // startY + (i + 0.5) * 21.33.
            canvas.drawLine(virtualBitmapWidth - virtualBitmapWidth / 30, startY
                            + (0.5f + i) * linesInc,
                    virtualBitmapWidth - virtualBitmapWidth / 40, startY
                            + (0.5f + i) * linesInc, paint);
            // With max 40 and min 22, the first label reads 40 - 2 * 0.5 = 39.0C and the ninth 40
            // - 2 * 8.5 = 23.0C.
            String str = df.format(maxTemp - labelInc * (i + 0.5)) + "C";
            // Labels start at x = 300 - 600/15 = 260, with the baseline 4.8 units below each tick.
            canvas.drawText(str,
                    virtualBitmapWidth - virtualBitmapWidth * 2 / 15,
                    textSize / 2.0f + (startY + (0.5f + i) * linesInc), paint);
        }
        return true;
    }

    //计算一个矩形区内用于显示文字的区域
    private static Rect getRectTextPos(Rect textbounds, String str, Paint paint, int textSize,
                                       int actFpaWidth, int actFpaHeight) {
        paint.setTextSize(textSize);
        float textLen = paint.measureText(str);
        Rect textPos = new Rect();
        // This branch applies when the text fits within the box width, so horizontal centring over
        // the box can't run past it.
        if (textbounds.right - textbounds.left >= textLen) {
            //区域宽度大于文本宽度
            if (textbounds.top >= textSize + 5) {
                //上方有空间，将文字放在矩形的上方
                textPos.left = (int) ((textbounds.left + textbounds.right - textLen) / 2);
                // For a 40..100 box with text 45 wide, top 30 and size 9, left = (140 - 45) / 2 =
                // 47 and the baseline is 27, 3 pixels above the box.
                textPos.bottom = textbounds.top - 3;
                return textPos;
            } else if (textbounds.bottom <= actFpaHeight - (textSize + 5)) {
                //下方有空间，将文字放在矩形的下方
                textPos.left = (int) ((textbounds.left + textbounds.right - textLen) / 2);
                // Below the box: the baseline sits textSize + 2 under its bottom edge.
                textPos.bottom = textbounds.bottom + textSize + 2;
                return textPos;
            } else {
                //上下都没有空间
                if (textbounds.left >= textLen) {
                    //左边有空间
                    textPos.left = (int) (textbounds.left - textLen - 2);
                    // Beside the box, the baseline is half the text size below the box's vertical
                    // centre.
                    textPos.bottom = (textbounds.top + textbounds.bottom + textSize) / 2;
                    return textPos;
                } else if ((textbounds.right + textLen + 2) < actFpaWidth) {
                    //右边有空间
                    textPos.left = textbounds.right + 2;
                    textPos.bottom = (textbounds.top + textbounds.bottom + textSize) / 2;
                    return textPos;
                } else {
                    //左右都没有空间，则将文字放在区域的中间
                    textPos.left = (int) ((textbounds.left + textbounds.right - textLen) / 2);
                    // Inside the box, one line below its top edge.
                    textPos.bottom = textbounds.top + textSize + 2;
                    return textPos;
                }
            }
        } else {
            // The text is wider than the box, so centring may push it past either image edge and
            // is clamped.
            if (textbounds.right - textbounds.left < textLen) {
                //区域实在是太小了
                if (textbounds.top >= textSize + 5) {
                    //上方有空间
                    if (((textbounds.left + textbounds.right - textLen) / 2 >= 0) && ((textbounds.left + textbounds.right + textLen) / 2 <= actFpaWidth)) {
                        //区域左右有空间
                        textPos.left = (int) ((textbounds.left + textbounds.right - textLen) / 2);
                        textPos.bottom = textbounds.top - 3;
                        return textPos;
                    } else if ((textbounds.left + textbounds.right - textLen) / 2 < 0) {
                        //区域左边没有空间
                        textPos.left = 1;
                        textPos.bottom = textbounds.top - 3;
                        return textPos;
                    } else if (((textbounds.left + textbounds.right + textLen) / 2) > actFpaWidth) {
                        //区域右边没有空间
                        textPos.left = (int) (actFpaWidth - textLen);
                        textPos.bottom = textbounds.top - 3;
                        return textPos;
                    }
                } else {
                    //上方没有空间
                    if ((textbounds.bottom + textSize + 5) <= actFpaHeight) {
                        //下方有空间
                        if (((textbounds.left + textbounds.right - textLen) / 2 >= 0) && ((textbounds.left + textbounds.right + textLen) / 2 <= actFpaWidth)) {
                            //区域左右有空间
                            textPos.left = (int) ((textbounds.left + textbounds.right - textLen) / 2);
                            textPos.bottom = textbounds.bottom + textSize + 2;
                            return textPos;
                        } else if ((textbounds.left + textbounds.right - textLen) / 2 < 0) {
                            //区域左边没有空间
                            textPos.left = 1;
                            textPos.bottom = textbounds.bottom + textSize + 2;
                            return textPos;
                        } else if (((textbounds.left + textbounds.right + textLen) / 2) > actFpaWidth) {
                            //区域右边没有空间
                            textPos.left = (int) (actFpaWidth - textLen);
                            textPos.bottom = textbounds.bottom + textSize + 2;
                            return textPos;
                        }
                    } else {
                        //上下都没空间，看左右有没有空间
                        if (textbounds.left >= textLen) {
                            //左面有空间
                            textPos.left = (int) (textbounds.left - textLen);
                            textPos.bottom = (textbounds.top + textbounds.bottom + textSize) / 2;
                            return textPos;
                        } else if ((textbounds.right + textLen) <= actFpaWidth) {
                            //右面有空间
                            textPos.left = textbounds.right;
                            textPos.bottom = (textbounds.top + textbounds.bottom + textSize) / 2;
                            return textPos;
                        }
                    }
                }
            }
        }

        // Reached when no placement fits, and then returns an empty Rect with left and bottom at
        // 0.
        return textPos;
    }

    /**
     * Converts a row-major pixel index to its row: index 1000 in a 384-wide image is row 2.
     */
    private static int getPosY(int pos, int fpaWidth) {
        return pos / fpaWidth;
    }

    /**
     * Column is what remains after whole rows: 1000 - 2 * 384 = 232.
     */
    private static int getPosX(int pos, int fpaWidth) {
        return pos - getPosY(pos, fpaWidth) * fpaWidth;
    }

    /**
     * Draws the source into a new ARGB_8888 bitmap of the requested size through a scale matrix,
     * so width and height are scaled independently.
     */
    private static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newbm);
        Matrix m = new Matrix();
        m.setScale((float) newWidth / width, (float) newHeight / height);
        cv.drawBitmap(origin, m, new Paint());
        return newbm;
    }

    /**
     * Returns null if the file can't be read or parsed (the exception is printed) or when the
     * capture has no label block.
     */
    private static ROI[] getRois(String path) {
        ROI[] mRois = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            // The buffer is sized by available() and filled by a single read.
            byte[] roiDatas = new byte[fileInputStream.available()];
            fileInputStream.read(roiDatas);
            fileInputStream.close();
            MDT mMDT = new MDT(roiDatas);
            Label mLabel = mMDT.getmLabel();
            if (mLabel != null) {
                mRois = mLabel.getLabel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mRois;
    }

    /**
     * Always returns a StatisticInfo; when the file can't be parsed or has no DDT data, its fields
     * stay as constructed.
     */
    private static StatisticInfo getStatisticInfo(String path) {
        StatisticInfo sinfo = new StatisticInfo();
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            byte[] mdtDatas = new byte[fileInputStream.available()];
            fileInputStream.read(mdtDatas);
            fileInputStream.close();
            MDT mMDT = new MDT(mdtDatas);
            byte[] ddtdata = mMDT.getmDDT().getDdt();
            if (ddtdata != null) {

                // Load, query, unload must run in that order, since getFrameStatisticInfo reads
                // whatever ParseUtils currently has loaded; the frame callback is empty because no
                // frames are consumed here.
                ParseUtils.loadBufferedDDT(20, 120, ddtdata, new MagDevice.IFrameCallBack() {
                    @Override
                    public void newFrame(int channel, int frame, int frameIndex, int userIndex) {

                    }
                }, new DDTPara());
                ParseUtils.getFrameStatisticInfo(sinfo);
                ParseUtils.unLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sinfo;
    }

    /**
     * Returns null when the file can't be parsed or holds neither a JPEG nor DDT data.
     */
    private static Bitmap getInfraredBitmap(String path) {
        Bitmap bitmap = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            byte[] mdtData = new byte[fileInputStream.available()];
            fileInputStream.read(mdtData);
            fileInputStream.close();
            MDT mMDT = new MDT(mdtData);
            // An embedded JPEG is preferred and decoded directly, without involving ParseUtils.
            byte[] jpg = mMDT.getmJPG();
            if (jpg != null) {
                bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            } else {
                byte[] ddtdata = mMDT.getmDDT().getDdt();
                if (ddtdata != null) {

                    ParseUtils.loadBufferedDDT(20, 120,
                            ddtdata, new MagDevice.IFrameCallBack() {
                                @Override
                                public void newFrame(int channel, int frame, int frameIndex, int userIndex) {

                                }
                            }, new DDTPara());
                    // Without a JPEG, the image is rendered from the DDT thermal data through
                    // ParseUtils.
                    bitmap = ParseUtils.getOutputTempImage();
                    ParseUtils.unLoad();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Loads the capture's DDT data into ParseUtils, takes the colour bar image it produces, then
     * unloads; any exception is printed and gives null.
     */
    private static Bitmap getOutputColorBarImage(String path) {
        Bitmap bitmap = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            byte[] mdtData = new byte[fileInputStream.available()];
            fileInputStream.read(mdtData);
            fileInputStream.close();
            MDT mMDT = new MDT(mdtData);
            byte[] ddtdata = mMDT.getmDDT().getDdt();
            if (ddtdata != null) {

                ParseUtils.loadBufferedDDT(20, 120,
                        ddtdata, new MagDevice.IFrameCallBack() {
                            @Override
                            public void newFrame(int channel, int frame, int frameIndex, int userIndex) {

                            }
                        }, new DDTPara());
            }
            // The colour bar is requested after the load step and before unLoad.
            bitmap = ParseUtils.getOutputColorBarImage();
            ParseUtils.unLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
