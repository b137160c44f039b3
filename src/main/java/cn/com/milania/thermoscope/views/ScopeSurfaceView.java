/*
 * Shows one stored MDT on a SurfaceView and lets the user inspect and annotate its temperatures.
 * setmMdt loads the MDT: the raw DDT bytes are handed to ParseUtils, which renders the IR bitmap,
 * reports the FPA size and answers temperature queries, while an embedded visible photo is decoded
 * separately; each ParseUtils query is bracketed by loadBufferedDDT and unLoad. Touch input drives
 * a pinch zoom and pan that move the currentBitmap rectangle relative to the fitted validView
 * rectangle, a vertical swipe that switches between IR and visible, and, in label mode, a drag
 * that adds a rectangle or point ROI or a tap that removes one. After ROI, palette or correction
 * changes the view redraws through drawCanvas, writes the change back into the MDT, and saveJPG
 * renders a fixed-size snapshot that reaches the host through
 * ScopeSurfaceViewListener.OnMdtChanged. setmMdt has to run before the surface is created, because
 * the surface callbacks read the MDT at once.
 */
package cn.com.milania.thermoscope.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.StatisticInfo;
import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.MathUtils;
import cn.com.milania.thermoscope.tools.ParseUtils;
import cn.com.milania.thermoscope.tools.ToastUtils;
import cn.com.milania.thermoscope.types.AudioNote;
import cn.com.milania.thermoscope.types.DDT;
import cn.com.milania.thermoscope.types.Label;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.ROI;
import cn.com.milania.thermoscope.types.RoiType;
import cn.com.milania.thermoscope.types.TextNote;
import cn.com.milania.thermoscope.types.Visible;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Positions live in three spaces: view pixels (touches and the currentBitmap and validView
 * rectangles), FPA pixels where row 0 is the bottom of the drawn image, and flat positions y *
 * fpaWidth + x as returned by ParseUtils; the fpa2Bitmap, bitmap2Fpa and getPos helpers convert
 * between them.
 */
public class ScopeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String  TAG                 = "ScopeSurfaceView:";
    /**
     * Diagonal in view pixels that separates the two ROI kinds: a label-mode drag whose clamped
     * diagonal reaches it becomes a rectangle, a shorter one becomes a point at the release
     * position.
     */
    private static final float   MIN_DIAGONAL        = 50;
    /**
     * Bounds for the accumulated pinch ratio; 1 means the image exactly fills the fitted validView
     * rectangle, 4 means it is four times that size.
     */
    private static final float   MIN_ZOOM_TIMES      = 1;
    private static final float   MAX_ZOOM_TIMES      = 4;
    /**
     * Minimum vertical travel in view pixels, between the down and up positions, for a one-finger
     * gesture to count as an image-switching swipe.
     */
    private static final float   MIN_SLIDE_DIS       = 50;
    private static final int     TEXT_COLOR          = Color.WHITE;
    private Context              mContext;
    // 表面视图
    private SurfaceHolder        mSurfaceHolder;
    /**
     * Selects which bitmap is drawn; ROIs and the max/min markers are only drawn when this is
     * true.
     */
    private boolean              mDisplayIr          = true;
    /**
     * When true, one-finger gestures create or remove ROIs instead of swiping, and no pinch zoom
     * is started.
     */
    private boolean              labelSwitch         = false;
    /**
     * Filled in by every loadBufferedDDT call; the code reads the FPA size, emissivity and alarm
     * limits from it.
     */
    private DDTPara              mDDTPara            = new DDTPara();
    /**
     * Empty frame callback handed to every loadBufferedDDT call; anything it receives is ignored.
     */
    private MagDevice.IFrameCallBack mIFrameCallBack = new MagDevice.IFrameCallBack() {
        @Override
        public void newFrame(int channel, int frame, int frameIndex, int userIndex) {

        }
    };
    // Line Width
    private Paint                mPaint              = createPaint(TEXT_COLOR,
            getResources().getDimensionPixelSize(R.dimen.capture_text_size), 1.5f, 3.f,
            ContextCompat.getColor(getContext(), R.color.colorPointTextShadowColor));

    private int                  mNoNamePointNum     = 0;
    private int                  mNoNameRectNum      = 0;
    /**
     * The MDT being shown and edited; the public setters return it after changing its sections.
     */
    private MDT                  mMdt;
    private Bitmap               mIrBitmap;
    private Bitmap               mVisibleBitmap;
    /**
     * Raw DDT bytes; palette and correction changes are written back into this same array and then
     * stored into the MDT's DDT section.
     */
    private byte[]               ddt;
    /**
     * Passed unchanged to OnMdtChanged so the host knows which file the MDT belongs to.
     */
    private String               mFileName;
    /**
     * Editable ROI list, null when the MDT had no label section; rectangles added here keep FPA
     * coordinates with X0 <= X1 and Y0 >= Y1.
     */
    private ArrayList<ROI>       mRoiList;
    // 是否在缩放或滑动
    private boolean              zoomSwitch          = false;
    /**
     * Set on the first finger down and cleared as soon as a second finger or a label drag appears,
     * so only plain one-finger gestures are tested as swipes on release.
     */
    private boolean              slideSwitch         = false;
    // if isPortrait is false landscape,else isPortrait is true portrait
    private boolean              isPortrait;
    // 缩放手势的初始状态
    private float                lastScaleRatio      = 1;
    /**
     * Ratio of the current finger distance to the distance when the second finger went down; reset
     * to 1 whenever a pinch is committed.
     */
    private float                tempScaleRatio      = 1;
    /**
     * Total zoom shown now: tempScaleRatio times lastScaleRatio, clamped to
     * MIN_ZOOM_TIMES..MAX_ZOOM_TIMES.
     */
    private float                currentScaleRatio   = 1;
    /**
     * Set when the second finger lands and used as the divisor for tempScaleRatio.
     */
    private float                startFingerDis;
    private float                startFingerCenterX;
    private float                startFingerCenterY;
    /**
     * Snapshot of the drawn rectangle taken when a pinch starts; onZoom maps the pinch centre
     * through it. The initializers read the currentBitmap fields before anything assigns them, so
     * these hold 0 until the first pinch.
     */
    private float                startBitmapStartX   = this.currentBitmapStartX;
    private float                startBitmapStartY   = this.currentBitmapStartY;
    private float                startBitmapEndX     = this.currentBitmapEndX;
    private float                startBitmapEndY     = this.currentBitmapEndY;
    private float                startBitmapWidth    = this.currentBitmapWidth;
    private float                startBitmapHeight   = this.currentBitmapHeight;
    // 缩放过程中变化
    private float                lastDifX            = 0;
    private float                lastDifY            = 0;
    /**
     * Rectangle, in view pixels, where the image is drawn now; it equals the validView rectangle
     * at zoom 1 and may extend past the view when zoomed.
     */
    private float                currentBitmapStartX;
    private float                currentBitmapStartY;
    private float                currentBitmapEndX;
    private float                currentBitmapEndY;
    private float                currentBitmapWidth;
    private float                currentBitmapHeight;
    // 触碰初始位置及坐标变化
    private float                startX;
    private float                startY;
    private float                startX1;
    private float                startY1;
    /**
     * Set when a pan has pushed the image against a horizontal border; the next move step is then
     * not applied.
     */
    private boolean              getToBorders        = false;
    // 可视区域范围
    private float                viewRatio;
    private float                viewWidthHeightRatio;
    private float                viewHeightWidthRatio;
    private float                viewWidth;
    private float                viewHeight;

    /**
     * Letterboxed rectangle that fits the active image's aspect ratio inside the view, centred on
     * the axis it doesn't fill.
     */
    private float                validViewWidth;
    private float                validViewHeight;
    private float                validViewStartX;
    private float                validViewEndX;
    private float                validViewStartY;
    private float                validViewEndY;
    private float                visibleWidth;
    private float                visibleHeight;
    /**
     * Visible-photo size divided by FPA size along the filled axis; set by measureValidView only
     * when both images have sizes.
     */
    private float                visibleIrRatio;

    // 听众
    private ScopeSurfaceViewListener
                                 scopeSurfaceViewListener;
    /**
     * FPA width and height taken from mDDTPara after a DDT load; 0 until measureBitmapSize has
     * loaded one.
     */
    private int                  fpaWidth;
    private int                  fpaHeight;
    /**
     * Flat positions (y * fpaWidth + x) of the hottest and coldest pixels of the whole frame, set
     * by getMaxMinInfo.
     */
    private int                  maxPos;
    private int                  minPos;

    /**
     * Canvas currently locked from the surface holder; each lockCanvas here is paired with
     * unlockCanvasAndPost in the same method.
     */
    private Canvas               mCanvas;
    private int                  mBackgroundColor;
    /**
     * Marker captions of the form "Max " or "Min " plus the formatted temperature, built by
     * getMaxMinInfo.
     */
    private String               maxText;
    private String               minText;

    /**
     * Each constructor registers the view as its own surface callback, so the surface methods
     * below are called for it.
     */
    public ScopeSurfaceView(Context context) {
        super(context);
        mContext = context;
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    public ScopeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    public ScopeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The host context must implement ScopeSurfaceViewListener; otherwise the cast fails and a
        // ClassCastException with this view's own message is thrown.
        try {
            scopeSurfaceViewListener = (ScopeSurfaceViewListener) mContext;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException(mContext.toString()
                    + " must implement OnMoveChanged() and OnMdtChanged()!");
        }
        // Sizes and statistics are computed here but nothing is drawn; Android calls
        // surfaceChanged at least once after surfaceCreated, and that call paints the first frame.
        measureAll();
        getMaxMinInfo();
        saveJPG();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // measureAll also resets the drawn rectangle to the fitted one, so a size or orientation
        // change drops any zoom or pan.
        measureAll();
        getMaxMinInfo();
        mCanvas = mSurfaceHolder.lockCanvas();
        if (mDisplayIr) {
            drawCanvas(mCanvas, validViewStartX, validViewStartY, validViewWidth, validViewHeight, mIrBitmap, true,
                    mRoiList, fpaWidth, fpaHeight, false, 0, true, maxPos, maxText, minPos, minText);
        } else {
            // In visible mode the ROI list is not passed, since FPA coordinates only apply to the
            // IR image.
            drawCanvas(mCanvas, validViewStartX, validViewStartY, validViewWidth, validViewHeight, mVisibleBitmap,
                    false, null, fpaWidth, fpaHeight, false, 0, false, maxPos, maxText, minPos, minText);
        }
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        // The snapshot is rebuilt so the stored image matches the newly measured view state.
        saveJPG();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Loads the DDT, asks ParseUtils for whole-frame statistics and turns the hottest and coldest
     * pixels into positions and captions; if loading fails the old values stay, and unLoad runs
     * either way.
     */
    private void getMaxMinInfo() {
        if (ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara)) {
            StatisticInfo statisticInfo = new StatisticInfo();
            ParseUtils.getFrameStatisticInfo(statisticInfo);
            this.maxPos = statisticInfo.intMaxPos;
            this.minPos = statisticInfo.intMinPos;
            // Raw statistics are integers; fixTemperature corrects each with the MDT's emissivity
            // at that pixel, and dividing by 1000 gives the displayed value, so a corrected 36512
            // becomes 36.512 before formatting.
            float maxTemp = ParseUtils.fixTemperature(statisticInfo.intMaxTemperature, mDDTPara.emissivity, maxPos)
                    / 1000f;
            float minTemp = ParseUtils.fixTemperature(statisticInfo.intMinTemperature, mDDTPara.emissivity, minPos)
                    / 1000f;
            this.maxText = "Max " + String.valueOf(MathUtils.fixDot(maxTemp, 1, true));
            this.minText = "Min " + String.valueOf(MathUtils.fixDot(minTemp, 1, true));
        }
        ParseUtils.unLoad();
    }

    /**
     * Gesture state machine. DOWN records the first finger; POINTER_DOWN with two fingers starts a
     * pinch; MOVE zooms or pans once a pinch has started and previews a rectangle in label mode;
     * UP adds an ROI in label mode, otherwise either commits the pinch or, if no pinch happened,
     * tests the gesture as a vertical swipe. Because zoomSwitch stays true after a pinch that ends
     * above zoom 1, later one-finger drags pan instead of swiping until the zoom returns to 1.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 标记存在单触动作
                slideSwitch = true;
                // 记录初始X,Y坐标
                startX = currentX;
                startY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                // 如果开启了保存标注的模式
                if (labelSwitch) {
                    // The release position becomes the ROI's second corner; onRoiAdd decides
                    // between rectangle, point and removal.
                    onRoiAdd(startX, startY, currentX, currentY);
                } else {
                    // 如果没有缩放动作
                    if (!zoomSwitch) {
                        // 如果存在单触动作
                        if (slideSwitch) {
                            onSlide(startX, startY, currentX, currentY);
                        }
                        // 有缩放动作
                    } else {
                        // 如果缩放比例为1，直接结束缩放手势；否则更新缩放初始比例
                        if (currentScaleRatio == 1) {
                            zoomSwitch = false;
                        } else {
                            // Zoom stays on, so the ratio reached is kept as the base that the
                            // next pinch multiplies.
                            lastScaleRatio = currentScaleRatio;
                            tempScaleRatio = 1;
                        }
                        onZoomPointerUp();
                    }
                }
                break;
            // Pinch example: fingers start 200 px apart and move to 300 px, so tempScaleRatio is
            // 1.5; with lastScaleRatio 2 the total is 3, inside the 1..4 bounds, while a total of
            // 6 would be cut to 4.
            case MotionEvent.ACTION_MOVE:
                // 如果开启了保存标注的模式
                if (labelSwitch) {
                    // Redraws the image with a rubber-band rectangle; clearing slideSwitch stops
                    // this drag from also being read as a swipe.
                    onRoiDraw(startX, startY, currentX, currentY);
                    slideSwitch = false;
                } else {
                    // 如果存在缩放动作
                    if (zoomSwitch) {
                        // 双点触屏动作
                        if (event.getPointerCount() >= 2) {
                            // 当前手指间距
                            float currentFingerDis = calcFingerDis(event);
                            // 计算这一次的缩放比例
                            tempScaleRatio = currentFingerDis / startFingerDis;
                            // 总缩放比例
                            currentScaleRatio = tempScaleRatio * lastScaleRatio;
                            // 当前两手指中心点坐标
                            float currentFingerCenterX = calcFingerCenterX(event);
                            float currentFingerCenterY = calcFingerCenterY(event);
                            // 限制缩放比例
                            if (currentScaleRatio < MIN_ZOOM_TIMES)
                                currentScaleRatio = MIN_ZOOM_TIMES;
                            else if (currentScaleRatio > MAX_ZOOM_TIMES)
                                currentScaleRatio = MAX_ZOOM_TIMES;
                            // 缩放画面
                            onZoom(currentScaleRatio, currentFingerCenterX, currentFingerCenterY);
                            // 单点触屏动作
                        } else {
                            // With a pinch active but only one finger down, the finger's travel
                            // since ACTION_DOWN pans the zoomed image.
                            if (event.getPointerCount() == 1) {
                                // 单点触屏：滑动画面
                                onZoomMove(currentX - startX, currentY - startY);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger rules out a swipe for the rest of this gesture.
                slideSwitch = false;
                // 如果未开启保存标注的模式
                if (!labelSwitch) {
                    // 双触屏
                    if (event.getPointerCount() == 2) {
                        // 置缩放标志位
                        zoomSwitch = true;
                        // 记录第二只手指的初始x,y坐标
                        startX1 = event.getX(1);
                        // The starting distance computed next uses the first finger's ACTION_DOWN
                        // position in startX, startY, not its position in this event.
                        startY1 = event.getY(1);
                        // 记录双手指的初始距离
                        startFingerDis = twoPointDistance(startX, startY, startX1, startY1);
                        // 记录双手指的初始中心点坐标
                        startFingerCenterX = calcFingerCenterX(event);
                        startFingerCenterY = calcFingerCenterY(event);
                        // 记录当前的图片状态
                        startBitmapStartX = currentBitmapStartX;
                        startBitmapStartY = currentBitmapStartY;
                        startBitmapEndX = currentBitmapEndX;
                        startBitmapEndY = currentBitmapEndY;
                        startBitmapWidth = currentBitmapWidth;
                        startBitmapHeight = currentBitmapHeight;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 如果未开启保存标注的模式
                if (!labelSwitch) {
                    // Lifting one of two fingers commits the ratio reached, so the next pinch
                    // continues from it; at exactly 1 the pinch mode ends and swipes work again.
                    if (zoomSwitch) {
                        // 如果缩放比例为1，直接结束缩放手势；否则更新缩放初始比例
                        if (currentScaleRatio == 1) {
                            zoomSwitch = false;
                        }
                        lastScaleRatio = currentScaleRatio;
                        tempScaleRatio = 1;
                        break;
                    }
                }
                break;
        }
        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    /**
     * Draws a live preview of a label-mode rectangle during a drag. The image is redrawn first,
     * which clears the previous preview; the outline is only added when the drag began on the
     * drawn image and its diagonal, after the end point is clamped to the image edges, reaches
     * MIN_DIAGONAL. In visible mode nothing happens.
     */
    private void onRoiDraw(float startX, float startY, float currentX, float currentY) {
        if (mDisplayIr) {
            mCanvas = mSurfaceHolder.lockCanvas();
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth, currentBitmapHeight,
                    mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0, true, maxPos, maxText, minPos, minText);
            // A start point outside the drawn image gives no preview.
            if (startX >= currentBitmapStartX && startY >= currentBitmapStartY && startX <= currentBitmapEndX
                    && startY <= currentBitmapEndY) {
                float x = currentX;
                float y = currentY;
                if (x < currentBitmapStartX)
                    x = currentBitmapStartX;
                else if (x > currentBitmapEndX)
                    x = currentBitmapEndX;
                if (y < currentBitmapStartY)
                    y = currentBitmapStartY;
                else if (y > currentBitmapEndY)
                    y = currentBitmapEndY;
                // Example: start (100,100) with the finger at (130,140) gives a diagonal of 50, so
                // the preview appears; at (120,120) the diagonal is about 28 and only the plain
                // image is shown.
                float dis = twoPointDistance(startX, startY, x, y);
                if (dis >= MIN_DIAGONAL) {
                    mCanvas.drawRect(startX, startY, x, y, mPaint);
                }
            }
            mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    /**
     * Turns a label-mode release into an ROI edit. A drag whose clamped diagonal reaches
     * MIN_DIAGONAL adds a rectangle with min, max and average temperatures read from the DDT; a
     * shorter one either removes the ROI under the release point or adds a point ROI there.
     * Afterwards the MDT label section is rebuilt from the list, the canvas is redrawn and a new
     * snapshot is saved. Needs mMdt set; does nothing in visible mode.
     */
    private void onRoiAdd(float startX, float startY, float currentX, float currentY) {
        if (mDisplayIr) {
            // The canvas is locked before the edit and released after the final redraw, so the
            // screen only shows the finished result.
            mCanvas = mSurfaceHolder.lockCanvas();
            // A gesture that starts outside the drawn image edits nothing but still rebuilds the
            // label section and redraws.
            if (startX >= currentBitmapStartX && startY >= currentBitmapStartY && startX <= currentBitmapEndX
                    && startY <= currentBitmapEndY) {
                float x = currentX;
                float y = currentY;
                if (x < currentBitmapStartX)
                    x = currentBitmapStartX;
                else if (x > currentBitmapEndX)
                    x = currentBitmapEndX;
                if (y < currentBitmapStartY)
                    y = currentBitmapStartY;
                else if (y > currentBitmapEndY)
                    y = currentBitmapEndY;
                // x and y are now clamped into the image, and the start lies inside it, so the
                // distance and every FPA conversion below stay within the FPA.
                float dis = twoPointDistance(startX, startY, x, y);
                ROI roi = new ROI();
                if (dis >= MIN_DIAGONAL) {
                    roi.setRoiType(RoiType.RoiRect);
                    // Temperature queries work on the DDT loaded here until the unLoad at the end
                    // of this branch.
                    ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara);
                    int[] rectTemp = new int[5];
                    // The four branches order the corners so the call always receives the left
                    // column, the smaller FPA row, the right column and the larger FPA row,
                    // whichever way the finger was dragged; screen y grows downward while FPA rows
                    // grow upward. For a drag down and right, the release y gives the smaller row
                    // and the start y the larger.
                    if (x >= startX && y >= startY) {
                        ParseUtils.getRectTemperatureInfo(bitmap2FpaX(currentBitmapStartX, startX, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, y, fpaHeight, currentBitmapHeight),
                                bitmap2FpaX(currentBitmapStartX, x, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, startY, fpaHeight, currentBitmapHeight), rectTemp);
                    } else if (x > startX && y < startY) {
                        ParseUtils.getRectTemperatureInfo(bitmap2FpaX(currentBitmapStartX, startX, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, startY, fpaHeight, currentBitmapHeight),
                                bitmap2FpaX(currentBitmapStartX, x, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, y, fpaHeight, currentBitmapHeight), rectTemp);
                    } else if (x <= startX && y <= startY) {
                        ParseUtils.getRectTemperatureInfo(bitmap2FpaX(currentBitmapStartX, x, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, startY, fpaHeight, currentBitmapHeight),
                                bitmap2FpaX(currentBitmapStartX, startX, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, y, fpaHeight, currentBitmapHeight), rectTemp);
                    } else {
                        ParseUtils.getRectTemperatureInfo(bitmap2FpaX(currentBitmapStartX, x, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, y, fpaHeight, currentBitmapHeight),
                                bitmap2FpaX(currentBitmapStartX, startX, fpaWidth, currentBitmapWidth),
                                bitmap2FpaY(currentBitmapStartY, startY, fpaHeight, currentBitmapHeight), rectTemp);
                    }
                    // rectTemp holds minimum, maximum and average temperature in slots 0 to 2 and
                    // the minimum and maximum flat positions in slots 3 and 4; min and max are
                    // each corrected at their own pixel.
                    roi.setMinTemp(ParseUtils.fixTemperature(rectTemp[0], mDDTPara.emissivity, rectTemp[3]));
                    roi.setMaxTemp(ParseUtils.fixTemperature(rectTemp[1], mDDTPara.emissivity, rectTemp[4]));
                    // The average has no single pixel, so it is corrected at the FPA centre.
                    roi.setAveTemp(ParseUtils.fixTemperature(rectTemp[2], mDDTPara.emissivity, fpaWidth / 2, fpaHeight / 2));
                    roi.setMinPos(rectTemp[3]);
                    roi.setMaxPos(rectTemp[4]);
                    // Stored X0 is the smaller column and, through the flip, Y0 the larger row;
                    // fixAllRoiTemp, removeRoiCheck and drawRoi rely on this order. Example:
                    // dragging from screen y 100 down to 300 puts startYFPA above yFPA, so Y0 =
                    // startYFPA.
                    int startXFPA = bitmap2FpaX(currentBitmapStartX, startX, fpaWidth, currentBitmapWidth);
                    int xFPA = bitmap2FpaX(currentBitmapStartX, x, fpaWidth, currentBitmapWidth);
                    if (startX <= x) {
                        roi.setX0(startXFPA);
                        roi.setX1(xFPA);
                    } else {
                        roi.setX0(xFPA);
                        roi.setX1(startXFPA);
                    }
                    int startYFPA = bitmap2FpaY(currentBitmapStartY, startY, fpaHeight, currentBitmapHeight);
                    int yFPA = bitmap2FpaY(currentBitmapStartY, y, fpaHeight, currentBitmapHeight);
                    if (startY <= y) {
                        roi.setY0(startYFPA);
                        roi.setY1(yFPA);
                    } else {
                        roi.setY0(yFPA);
                        roi.setY1(startYFPA);
                    }
                    roi.setEmissivity(mDDTPara.emissivity);
                    roi.setLowerAlarmTemp(mDDTPara.lowerLimitTemp);
                    roi.setUpperAlarmTemp(mDDTPara.upperLimitTemp);
                    // allocName first renumbers existing auto names, so the new name continues the
                    // cleaned sequence.
                    roi.setName(allocName(RoiType.RoiRect).getBytes());
                    if (mRoiList == null)
                        mRoiList = new ArrayList<>();
                    mRoiList.add(roi);
                    ParseUtils.unLoad();
                } else {
                    // A short drag or a tap becomes a point at the clamped release position, not
                    // at the start position.
                    roi.setRoiType(RoiType.RoiPoint);
                    ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara);
                    int xFPA = bitmap2FpaX(currentBitmapStartX, x, fpaWidth, currentBitmapWidth);
                    int yFPA = bitmap2FpaY(currentBitmapStartY, y, fpaHeight, currentBitmapHeight);
                    // The probe reads one pixel, and its value is corrected at that same pixel.
                    int pointTemp = ParseUtils.getTemperatureProbe(xFPA, yFPA, 1);
                    pointTemp = ParseUtils.fixTemperature(pointTemp, mDDTPara.emissivity, xFPA, yFPA);
                    ParseUtils.unLoad();
                    roi.setMinTemp(pointTemp);
                    roi.setMaxTemp(pointTemp);
                    roi.setAveTemp(pointTemp);
                    int pos = getPos(xFPA, yFPA, fpaWidth);
                    roi.setMinPos(pos);
                    roi.setMaxPos(pos);
                    roi.setX0(xFPA);
                    roi.setX1(xFPA);
                    roi.setY0(yFPA);
                    roi.setY1(yFPA);
                    roi.setEmissivity(mDDTPara.emissivity);
                    roi.setLowerAlarmTemp(mDDTPara.lowerLimitTemp);
                    roi.setUpperAlarmTemp(mDDTPara.upperLimitTemp);
                    roi.setName(allocName(RoiType.RoiPoint).getBytes());
                    // If the tap lands on an existing ROI, that ROI is removed and the new point
                    // is dropped, so tapping a marker again deletes it.
                    if (!removeRoiCheck(xFPA, yFPA)) {
                        if (mRoiList == null) {
                            mRoiList = new ArrayList<>();
                        }
                        mRoiList.add(roi);
                    }
                }
            }
            // The label section mirrors the list: it gets the full array when any ROI remains and
            // becomes null once the list is empty.
            Label labelSection = mMdt.getmLabel();
            if (labelSection != null) {
                if (mRoiList != null && mRoiList.size() != 0)
                    labelSection.setLabel(mRoiList.toArray(new ROI[0]));
                else
                    labelSection = null;
            } else {
                if (mRoiList != null && mRoiList.size() != 0) {
                    labelSection = new Label();
                    labelSection.setLabel(mRoiList.toArray(new ROI[0]));
                }
            }
            mMdt.setmLabel(labelSection);
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth, currentBitmapHeight,
                    mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0, true,
                    maxPos, maxText, minPos, minText);
            mSurfaceHolder.unlockCanvasAndPost(mCanvas);
            // A snapshot is saved after every release, including ones that changed nothing.
            saveJPG();
        }
    }

    /**
     * Re-reads each ROI's temperatures from the current DDT; used after loading an MDT and after
     * correction parameters change. Points are probed at X0, Y0; rectangles are measured over
     * their stored box, with min and max corrected at the positions stored in the ROI, and those
     * positions are not updated. A null or empty list skips the DDT load.
     */
    private void fixAllRoiTemp(ArrayList<ROI> mRoiList) {
        if (mRoiList != null && mRoiList.size() != 0) {
            ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara);
            for (ROI mRoi : mRoiList) {
                int maxTemp, minTemp, aveTemp;
                if (mRoi.getRoiType() == RoiType.RoiPoint) {
                    maxTemp = ParseUtils.getTemperatureProbe(mRoi.getX0(), mRoi.getY0(), 1);
                    maxTemp = ParseUtils.fixTemperature(maxTemp, mDDTPara.emissivity, mRoi.getMaxPos());
                    minTemp = maxTemp;
                    aveTemp = maxTemp;
                } else {
                    int[] info = new int[5];
                    // Argument order matches onRoiAdd: left column, smaller row (Y1), right
                    // column, larger row (Y0).
                    ParseUtils.getRectTemperatureInfo(mRoi.getX0(), mRoi.getY1(), mRoi.getX1(), mRoi.getY0(), info);
                    minTemp = ParseUtils.fixTemperature(info[0], mDDTPara.emissivity, mRoi.getMinPos());
                    maxTemp = ParseUtils.fixTemperature(info[1], mDDTPara.emissivity, mRoi.getMaxPos());
                    aveTemp = ParseUtils.fixTemperature(info[2], mDDTPara.emissivity, fpaWidth / 2, fpaHeight / 2);
                }
                mRoi.setMaxTemp(maxTemp);
                mRoi.setMinTemp(minTemp);
                mRoi.setAveTemp(aveTemp);
            }
            ParseUtils.unLoad();
        }
    }

    /**
     * Applies a pinch ratio. At ratio 1 it snaps back to the fitted rectangle and tells the
     * listener with false. Otherwise it grows the fitted rectangle about its centre, shifts it so
     * the image point that was under the pinch centre when the pinch began is under it again,
     * clamps it horizontally and redraws.
     */
    private void onZoom(float currentScaleRatio, float currentCenterX, float currentCenterY) {
        if (currentScaleRatio == 1) {
            scopeSurfaceViewListener.OnMoveContinued(false);
            currentBitmapStartX = validViewStartX;
            currentBitmapStartY = validViewStartY;
            currentBitmapWidth = validViewWidth;
            currentBitmapHeight = validViewHeight;
            currentBitmapEndX = validViewEndX;
            currentBitmapEndY = validViewEndY;
            mCanvas = mSurfaceHolder.lockCanvas();
            if (mDisplayIr) {

                drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                        currentBitmapHeight, mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0, true,
                        maxPos, maxText, minPos, minText);
            } else
                drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                        currentBitmapHeight, mVisibleBitmap, false, mRoiList, fpaWidth, fpaHeight,
                        false, 0, false, maxPos, maxText, minPos, minText);
            mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        } else {
            scopeSurfaceViewListener.OnMoveContinued(true);
            // Example: a fitted rectangle 0..1000 wide and ratio 2 give a width of 2000 starting
            // at -500.
            currentBitmapWidth = validViewWidth * currentScaleRatio;
            currentBitmapHeight = validViewHeight * currentScaleRatio;
            currentBitmapStartX = validViewStartX - (currentBitmapWidth - validViewWidth) / 2;
            currentBitmapStartY = validViewStartY - (currentBitmapHeight - validViewHeight) / 2;
            currentBitmapEndX = validViewEndX + (currentBitmapWidth - validViewWidth) / 2;
            currentBitmapEndY = validViewEndY + (currentBitmapHeight - validViewHeight) / 2;
            // If the pinch began outside the enlarged rectangle this frame is skipped and nothing
            // is redrawn.
            if (startFingerCenterX < currentBitmapStartX ||
                    startFingerCenterX > currentBitmapEndX ||
                    startFingerCenterY < currentBitmapStartY ||
                    startFingerCenterY > currentBitmapEndY) {
                return;
            }
            // newCenter is where the pinch-start point lands in the new rectangle: with a start
            // rectangle 0..1000, finger centre 300 and the new rectangle -500..1500 it lands at
            // 2000*300/1000-500 = 100, so the rectangle moves right by 200 to -300..1700 and the
            // point is back at 300.
            float newCenterX = currentBitmapWidth * (startFingerCenterX - startBitmapStartX) / startBitmapWidth + currentBitmapStartX;
            float newCenterY = currentBitmapHeight * (startFingerCenterY - startBitmapStartY) / startBitmapHeight + currentBitmapStartY;
            currentBitmapStartX = currentBitmapStartX - (newCenterX - startFingerCenterX);
            currentBitmapStartY = currentBitmapStartY - (newCenterY - startFingerCenterY);
            currentBitmapEndX = currentBitmapStartX + currentBitmapWidth;
            currentBitmapEndY = currentBitmapStartY + currentBitmapHeight;
            // Only horizontal edges are limited; the vertical position keeps whatever the zoom
            // produced.
            adjustBorders();
            mCanvas = mSurfaceHolder.lockCanvas();
            if (mDisplayIr) {
                drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                        currentBitmapHeight, mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0, true,
                        maxPos, maxText, minPos, minText);
            } else
                drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                        currentBitmapHeight, mVisibleBitmap, false, mRoiList, fpaWidth, fpaHeight,
                        false, 0, false, maxPos, maxText, minPos, minText);
            mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    /**
     * Pans a zoomed image by the finger's travel since ACTION_DOWN, adding only the part not yet
     * applied: with lastDifX 30 and a total travel of 50 the image moves 20. When the image
     * reaches a horizontal border the listener is told false and the applied offset restarts from
     * 0.
     */
    private void onZoomMove(float difX, float difY) {
        scopeSurfaceViewListener.OnMoveContinued(true);
        // While pinned at a border the pending step is dropped; adjustBorders still runs.
        if (!getToBorders) {
            currentBitmapStartX = currentBitmapStartX + difX - lastDifX;
            currentBitmapStartY = currentBitmapStartY + difY - lastDifY;
            currentBitmapEndX = currentBitmapStartX + currentBitmapWidth;
            currentBitmapEndY = currentBitmapStartY + currentBitmapHeight;
        }
        adjustBorders();
        mCanvas = mSurfaceHolder.lockCanvas();
        if (mDisplayIr) {
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                    currentBitmapHeight, mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0,
                    true, maxPos, maxText, minPos, minText);
        } else
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                    currentBitmapHeight, mVisibleBitmap, false, mRoiList, fpaWidth, fpaHeight,
                    false, 0, false, maxPos, maxText, minPos, minText);
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        // Border test: dragging left with the right edge pinned at validViewEndX, or dragging
        // right with the left edge pinned at 0; exact float equality works because adjustBorders
        // assigns these exact values.
        if (difX < 0 && currentBitmapEndX == validViewEndX ||
                currentBitmapStartX == 0 && difX > 0) {
            getToBorders = true;
            scopeSurfaceViewListener.OnMoveContinued(false);
            lastDifX = 0;
            lastDifY = 0;
        } else {
            // Away from the borders the total travel is remembered so the next move applies only
            // the difference.
            getToBorders = false;
            lastDifX = difX;
            lastDifY = difY;
        }
    }

    /**
     * Keeps a zoomed image covering the view horizontally: the left edge may not move right of x 0
     * and the right edge may not move left of validViewEndX; each snap keeps the width.
     */
    private void adjustBorders() {
        if (currentBitmapStartX >= 0) {
            currentBitmapStartX = 0;
            currentBitmapEndX = currentBitmapStartX + currentBitmapWidth;
        }
        if (currentBitmapEndX <= validViewEndX) {
            currentBitmapEndX = validViewEndX;
            currentBitmapStartX = currentBitmapEndX - currentBitmapWidth;
        }
    }

    /**
     * Called at the end of a pinch so the next pan starts with no applied offset.
     */
    private void onZoomPointerUp() {
        lastDifX = 0;
        lastDifY = 0;
    }

    /**
     * Only vertical travel counts: a drag of 70 px down switches to the visible image, 70 px up
     * switches to IR, and anything under 50 px either way does nothing.
     */
    private void onSlide(float startX, float startY, float currentX, float currentY) {
        float difY = currentY - startY;
        if (difY >= MIN_SLIDE_DIS) {
            onSlideDown();
        } else if (difY <= -MIN_SLIDE_DIS) {
            onSlideUp();
        }
    }

    /**
     * Switches to the visible photo if the MDT has one. measureAll refits the rectangle to the
     * photo's aspect and resets any zoom before drawing; neither ROIs nor max/min markers are
     * drawn on it. Without a photo a message is shown and IR stays active.
     */
    private void onSlideDown() {
        if (mDisplayIr) {
            if (mVisibleBitmap != null) {
                ToastUtils.showToast(mContext, mContext.getString(R.string.visible_img));
                mDisplayIr = false;
                measureAll();
                mCanvas = mSurfaceHolder.lockCanvas();
                drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                        currentBitmapHeight, mVisibleBitmap, false, mRoiList, fpaWidth, fpaHeight,
                        false, 0, false, maxPos, maxText, minPos, minText);
                mSurfaceHolder.unlockCanvasAndPost(mCanvas);
            } else {
                ToastUtils.showToast(mContext, mContext.getString(R.string.no_visible_img));
                mDisplayIr = true;
            }
        } else {
            ToastUtils.showToast(mContext, mContext.getString(R.string.already_visible_img));
        }
    }

    /**
     * Mirror of onSlideDown for returning to the IR image, drawn with ROIs and markers.
     */
    private void onSlideUp() {
        if (!mDisplayIr) {
            if (mIrBitmap != null) {
                ToastUtils.showToast(mContext, mContext.getString(R.string.ir_img));
                mDisplayIr = true;
                measureAll();
                mCanvas = mSurfaceHolder.lockCanvas();
                drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth,
                        currentBitmapHeight, mIrBitmap, true, mRoiList, fpaWidth, fpaHeight,
                        false, 0, true, maxPos, maxText, minPos, minText);
                mSurfaceHolder.unlockCanvasAndPost(mCanvas);
            } else {
                ToastUtils.showToast(mContext, mContext.getString(R.string.no_ir_img));
                mDisplayIr = false;
            }
        } else {
            ToastUtils.showToast(mContext, mContext.getString(R.string.already_ir_img));
        }
    }

    /**
     * Plain Euclidean distance, used both for finger spacing and for ROI diagonals.
     */
    private float twoPointDistance(float startX, float startY, float currentX, float currentY) {
        float y_dif = currentY - startY;
        float x_dif = currentX - startX;
        return (float) Math.sqrt(Math.pow(y_dif, 2) + Math.pow(x_dif, 2));
    }

    /**
     * Uses pointers 0 and 1 only; a third finger does not change the distance.
     */
    private float calcFingerDis(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        return twoPointDistance(x, y, x1, y1);
    }

    /**
     * Midpoint of pointers 0 and 1, the fixed point of a pinch.
     */
    private float calcFingerCenterX(MotionEvent event) {
        float x = event.getX(0);
        float x1 = event.getX(1);
        return (x + x1) / 2;
    }

    private float calcFingerCenterY(MotionEvent event) {
        float y = event.getY(0);
        float y1 = event.getY(1);
        return (y + y1) / 2;
    }

    /**
     * Returns the next free auto name for the given kind, "Pt" or "Rt" followed by one more than
     * the highest number after renumbering; any other kind gives an empty string.
     */
    private String allocName(RoiType roiType) {
        allocAllName();
        String name = "";
        if (roiType == RoiType.RoiPoint) {
            name = "Pt" + ++mNoNamePointNum;
        } else if (roiType == RoiType.RoiRect) {
            name = "Rt" + ++mNoNameRectNum;
        }
        return name;
    }

    /**
     * Renumbers auto-named ROIs from 1 in list order, separately for points and rectangles, and
     * leaves both counters at the last number used. A name counts as automatic when it is blank
     * after trimming or is Pt or Rt followed only by digits. Example: Pt1, Door, Pt3, Rt2 become
     * Pt1, Door, Pt2, Rt1, leaving the point counter at 2 and the rectangle counter at 1.
     */
    private void allocAllName() {
        mNoNameRectNum = 0;
        mNoNamePointNum = 0;
        if (mRoiList != null) {
            for (ROI roi : mRoiList) {
                // Null or zero-length names are skipped and take no number.
                if (roi.getName() != null && roi.getName().length != 0) {
                    // trim drops the padding a stored name carries.
                    String roiName = new String(roi.getName()).trim();
                    if (roiName.equals("") || roiName.matches("^Rt[0-9]+$") || roiName.matches("^Pt[0-9]+$")) {
                        if (roi.getRoiType() == RoiType.RoiPoint) {
                            String name = "Pt" + ++mNoNamePointNum;
                            roi.setName(name.getBytes());
                        } else if (roi.getRoiType() == RoiType.RoiRect) {
                            String name = "Rt" + ++mNoNameRectNum;
                            roi.setName(name.getBytes());
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the newest ROI hit by an FPA point and reports whether one was removed. Points are
     * hit inside a square of half-width 2 * strokeWidth * 10 / viewRatio FPA pixels, which with
     * the 1.5 stroke and a viewRatio of 3.375 is about 9 pixels; rectangles are hit inside their
     * box grown by the stroke width. After a removal the label section and snapshot are refreshed.
     */
    private boolean removeRoiCheck(int xFPA, int yFPA) {
        float lineWidth = mPaint.getStrokeWidth();
        if (mRoiList != null) {
            ROI mRoi;
            int size = mRoiList.size();
            // Scanning from the end makes the newest ROI win when several overlap, and only one is
            // removed per tap.
            for (int i = size - 1; i >= 0; i--) {
                mRoi = mRoiList.get(i);
                if (mRoi.getRoiType() == RoiType.RoiPoint) {
                    if (xFPA >= mRoi.getX0() - (2 * lineWidth) * 10 / viewRatio &&
                            xFPA <= mRoi.getX0() + (2 * lineWidth) * 10 / viewRatio &&
                            yFPA >= mRoi.getY0() - (2 * lineWidth) * 10 / viewRatio &&
                            yFPA <= mRoi.getY0() + (2 * lineWidth) * 10 / viewRatio) {
                        mRoiList.remove(i);
                        roiListCheck();
                        saveJPG();
                        String removeName = new String(mRoi.getName());
                        // Lowers the counter for removed auto names made of Pt and digits 1 to 9;
                        // allocAllName recomputes it anyway before the next name is issued.
                        if (removeName.matches("^Pt[1-9]+$"))
                            mNoNamePointNum--;
                        return true;
                    }
                } else if (mRoi.getRoiType() == RoiType.RoiRect) {
                    // X0..X1 and Y1..Y0 are the rectangle's column and row ranges as stored by
                    // onRoiAdd.
                    if (xFPA >= mRoi.getX0() - lineWidth &&
                            xFPA <= mRoi.getX1() + lineWidth &&
                            yFPA >= mRoi.getY1() - lineWidth &&
                            yFPA <= mRoi.getY0() + lineWidth) {
                        mRoiList.remove(i);
                        roiListCheck();
                        saveJPG();
                        String removeName = new String(mRoi.getName());
                        if (removeName.matches("^Rt[1-9]+$"))
                            mNoNameRectNum--;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the MDT label section from the list, or clears it when no ROI is left.
     */
    private void roiListCheck() {
        Label labelSection = null;
        if (mRoiList != null && mRoiList.size() != 0) {
            labelSection = new Label();
            labelSection.setLabel(mRoiList.toArray(new ROI[0]));
        }
        mMdt.setmLabel(labelSection);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return onTouchEvent(ev);
    }

    public MDT getmMdt() {
        return mMdt;
    }

    /**
     * Loads an MDT; must be called before the surface exists, since surfaceCreated measures it and
     * saves a snapshot straight away.
     */
    public void setmMdt(MDT mMdt, String fileName) {
        this.mMdt = mMdt;
        mFileName = fileName;
        initMdtVariable();
    }

    /**
     * Only stores the flag; no refit or redraw happens until the next measure or gesture.
     */
    public void setmDisplayIr(boolean mDisplayIr) {
        this.mDisplayIr = mDisplayIr;
    }

    public void setLabelSwitch(boolean labelSwitch) {
        this.labelSwitch = labelSwitch;
    }

    /**
     * An orientation other than landscape or portrait keeps the previous value.
     */
    private void getSetting() {
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            isPortrait = false;
        else if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;
    }

    /**
     * Prepares drawing state from the MDT sections: decodes the visible photo if present, keeps
     * the DDT bytes, copies the labels into an editable list with renumbered names and fresh
     * temperatures, and renders the IR bitmap through ParseUtils. Without a label section the list
     * and both name counters are cleared.
     */
    private void initMdtVariable() {
        Visible visibleSection = mMdt.getmVisible();
        if (visibleSection != null) {
            byte[] visible = mMdt.getmVisible().getVisible();
            if (visible != null)
                mVisibleBitmap = BitmapFactory.decodeByteArray(visible, 0, visible.length);
            else
                mVisibleBitmap = null;
        } else {
            mVisibleBitmap = null;
        }
        DDT ddtSection = mMdt.getmDDT();
        if (ddtSection != null) {
            ddt = ddtSection.getDdt();
        }
        Label labelSection = mMdt.getmLabel();
        if (labelSection != null) {
            // Arrays.asList is fixed-size, so wrapping it in an ArrayList is what lets ROIs be
            // added and removed later.
            mRoiList = new ArrayList<>(Arrays.asList(labelSection.getLabel()));
            allocAllName();
            fixAllRoiTemp(mRoiList);
        } else {
            mRoiList = null;
            mNoNamePointNum = 0;
            mNoNameRectNum = 0;
        }
        // The IR bitmap is only rendered from a non-empty DDT.
        if (ddt != null && ddt.length != 0) {
            ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara);
            mIrBitmap = ParseUtils.getOutputTempImage();
            ParseUtils.unLoad();
        }
        mBackgroundColor = mContext.getResources().getColor(R.color.backgroundColor);
    }

    /**
     * Order matters: orientation feeds the fit, and the fit needs the view size first.
     */
    private void measureAll() {
        getSetting();
        measureView();
        measureValidView();
    }

    /**
     * Uses the view's position in its parent, so the size is only meaningful after layout; a zero
     * width or height makes the float ratios infinite or NaN.
     */
    private void measureView() {
        int viewStartX = getLeft();
        int viewStartY = getTop();
        int viewEndX = getRight();
        int viewEndY = getBottom();
        viewWidth = viewEndX - viewStartX;
        viewHeight = viewEndY - viewStartY;
        viewWidthHeightRatio = viewWidth / viewHeight;
        viewHeightWidthRatio = viewHeight / viewWidth;
    }

    /**
     * Fits the active image into the view and resets the drawn rectangle to that fit. The aspect
     * comes from the FPA size for IR or the photo size for visible, with 4:3 fallbacks when
     * unknown. Portrait compares width ratios and landscape compares height ratios, but both pick
     * the axis the image fills and centre it on the other; viewRatio becomes view pixels per image
     * pixel along the filled axis.
     */
    private void measureValidView() {
        measureBitmapSize();
        // Fallbacks used when no image size is known; 1.33 and 3/4 describe a 4:3 image.
        float deviceRatio = 1.33f;
        float devicePortraitRatio = 3 / 4f;
        // Kept as viewRatio when no matching size is available.
        float viewRatio = 4 * 45 / 64f;
        if (mDisplayIr) {
            if (fpaWidth != 0 && fpaHeight != 0) {
                deviceRatio = fpaWidth / (float) fpaHeight;
                devicePortraitRatio = fpaHeight / (float) fpaWidth;
            }
        } else {
            if (mVisibleBitmap != null && mVisibleBitmap.getWidth() != 0 && mVisibleBitmap.getHeight() != 0) {
                deviceRatio = mVisibleBitmap.getWidth() / (float) mVisibleBitmap.getHeight();
                devicePortraitRatio = mVisibleBitmap.getHeight() / (float) mVisibleBitmap.getWidth();
            }
        }
        // portrait
        if (isPortrait) {
            // Example: a 1080x1920 view has a width/height ratio of 0.5625; a 320x256 FPA (1.25)
            // is wider, so the image fills 1080 px, is 864 px high, starts at y 528, and viewRatio
            // is 1080/320 = 3.375.
            if (deviceRatio >= viewWidthHeightRatio) {
                validViewWidth = viewWidth;
                validViewHeight = (int) (validViewWidth / deviceRatio);
                validViewStartX = 0;
                validViewEndX = validViewWidth;
                validViewStartY = (viewHeight - validViewHeight) / 2f;
                validViewEndY = validViewStartY + validViewHeight;
                if (mDisplayIr) {
                    if (fpaWidth != 0 && fpaHeight != 0)
                        viewRatio = viewWidth / fpaWidth;
                } else {
                    if (mVisibleBitmap != null && visibleWidth != 0 && visibleHeight != 0)
                        viewRatio = viewWidth / visibleWidth;
                }
                if (mVisibleBitmap != null && visibleWidth != 0 && visibleHeight != 0
                        && fpaWidth != 0 && fpaHeight != 0)
                    visibleIrRatio = visibleWidth / fpaWidth;

            } else if (deviceRatio < viewWidthHeightRatio) {
                // The image is relatively narrower than the view: it fills the height and is
                // centred horizontally.
                validViewHeight = viewHeight;
                validViewWidth = (int) (validViewHeight * deviceRatio);
                validViewStartY = 0;
                validViewEndY = validViewHeight;
                validViewStartX = (viewWidth - validViewWidth) / 2f;
                validViewEndX = validViewStartX + validViewWidth;
                if (mDisplayIr) {
                    if (fpaWidth != 0 && fpaHeight != 0)
                        viewRatio = viewHeight / fpaHeight;
                } else {
                    if (mVisibleBitmap != null && visibleWidth != 0 && visibleHeight != 0)
                        viewRatio = viewHeight / mVisibleBitmap.getHeight();
                }
                if (mVisibleBitmap != null && visibleWidth != 0 && visibleHeight != 0
                        && fpaWidth != 0 && fpaHeight != 0)
                    visibleIrRatio = visibleHeight / fpaHeight;
            }
        } else {
            // Landscape example: a 1920x1080 view has a height/width ratio of 0.5625 and a 320x256
            // FPA has 0.8, so the image fills 1080 px of height, is 1350 px wide, starts at x 285,
            // and viewRatio is 1080/256, about 4.22.
            if (devicePortraitRatio >= viewHeightWidthRatio) {
                validViewHeight = viewHeight;
                validViewWidth = (int) (validViewHeight / devicePortraitRatio);
                validViewStartY = 0;
                validViewEndY = validViewHeight;
                validViewStartX = (viewWidth - validViewWidth) / 2f;
                validViewEndX = validViewStartX + validViewWidth;
                if (mDisplayIr) {
                    if (fpaWidth != 0 && fpaHeight != 0)
                        viewRatio = viewHeight / fpaHeight;
                } else {
                    if (mVisibleBitmap != null && visibleWidth != 0 && visibleHeight != 0)
                        viewRatio = viewHeight / mVisibleBitmap.getHeight();
                }
                if (mVisibleBitmap != null && visibleWidth != 0 && visibleHeight != 0
                        && fpaWidth != 0 && fpaHeight != 0)
                    visibleIrRatio = visibleHeight / fpaHeight;
            } else if (devicePortraitRatio < viewHeightWidthRatio) {
                // The image is relatively wider than the view: it fills the width and is centred
                // vertically.
                validViewWidth = viewWidth;
                validViewHeight = (int) (validViewWidth * devicePortraitRatio);
                validViewStartX = 0;
                validViewEndX = validViewWidth;
                validViewStartY = (viewHeight - validViewHeight) / 2f;
                validViewEndY = validViewStartY + validViewHeight;
                if (mDisplayIr) {
                    if (fpaWidth != 0 && fpaHeight != 0)
                        viewRatio = viewWidth / fpaWidth;
                } else {
                    if (mVisibleBitmap != null && mVisibleBitmap.getWidth() != 0 && mVisibleBitmap.getHeight() != 0) {
                        viewRatio = viewWidth / mVisibleBitmap.getWidth();
                    }
                }
                if (mVisibleBitmap != null && visibleWidth != 0 && visibleHeight != 0
                        && fpaWidth != 0 && fpaHeight != 0)
                    visibleIrRatio = visibleWidth / fpaWidth;
            }
        }
        // The local viewRatio shadows the field until here.
        this.viewRatio = viewRatio;
        // Any zoom or pan is discarded here.
        currentBitmapHeight = validViewHeight;
        currentBitmapWidth = validViewWidth;
        currentBitmapStartX = validViewStartX;
        currentBitmapStartY = validViewStartY;
        currentBitmapEndX = validViewEndX;
        currentBitmapEndY = validViewEndY;
    }

    /**
     * Reads the FPA size from mDDTPara after loading the DDT and the photo size from the decoded
     * bitmap; each value is left as it was when its source is missing.
     */
    private void measureBitmapSize() {
        if (ddt != null) {
            ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara);
            fpaHeight = mDDTPara.fpaHeight;
            fpaWidth = mDDTPara.fpaWidth;
            ParseUtils.unLoad();
        }
        if (mVisibleBitmap != null) {
            visibleHeight = mVisibleBitmap.getHeight();
            visibleWidth = mVisibleBitmap.getWidth();
        }
    }

    /**
     * Re-renders the IR image with another palette, stores the change into the DDT bytes and the
     * MDT, redraws if IR is shown and saves a new snapshot. Needs a loaded DDT and a DDT section
     * in the MDT.
     */
    public MDT setColorPaletteIndex(int index) {
        ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara);
        ParseUtils.setColorPalette(index);
        mIrBitmap = ParseUtils.getOutputTempImage();
        // Writes the changed settings back into the same ddt array before unLoad, so later loads
        // see the new palette.
        ParseUtils.saveDDT2Buffer(ddt);
        ParseUtils.unLoad();
        mMdt.getmDDT().setDdt(ddt);
        if (mDisplayIr) {
            mCanvas = mSurfaceHolder.lockCanvas();
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth, currentBitmapHeight,
                    mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0, true,
                    maxPos, maxText, minPos, minText);
            mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        }
        saveJPG();
        return mMdt;
    }

    private void saveJPG() {
        // The image is drawn here, on the caller's thread, so the ROI list and the bitmaps are
        // not read while a touch or releaseResources changes them. Each call then compresses and
        // saves on a new thread; results can arrive out of order when calls come close together.
        final Bitmap captureBitmap;
        // Snapshot size follows the FPA shape: a 4:3 FPA such as 320x240 (240*4 == 320*3) gives a
        // 640x480 image, any other shape 480x640.
        if (fpaHeight * 4 == fpaWidth * 3)
            captureBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        else
            captureBitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas mJpgCanvas = new Canvas(captureBitmap);
        // The snapshot always shows the IR image with ROIs, max/min markers and the watermark,
        // filling the whole bitmap, whichever mode the screen is in.
        if (fpaHeight * 4 == fpaWidth * 3) {
            drawCanvas(mJpgCanvas, 0, 0, 640, 480, mIrBitmap, true, mRoiList, fpaWidth,
                    fpaHeight, true, R.drawable.water_mark, true,
                    maxPos, maxText, minPos, minText);
        } else {
            drawCanvas(mJpgCanvas, 0, 0, 480, 640,
                    mIrBitmap, true, mRoiList, fpaWidth,
                    fpaHeight, true, R.drawable.water_mark, true,
                    maxPos, maxText, minPos, minText);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compressed as PNG; the bytes go into the MDT's JPG section before the listener
                // is told.
                captureBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                mMdt.setmJPG(baos.toByteArray());
                // OnMdtChanged runs on this background thread, not the UI thread.
                scopeSurfaceViewListener.OnMdtChanged(mMdt, mFileName);
                captureBitmap.recycle();
            }
        }).start();
    }

    /**
     * Stores envTemp, emissivity and transmittance as fTemp, fEmissivity and fTaoFilter in the DDT
     * bytes and the MDT, then recomputes each ROI and the whole-frame max/min with them, redraws
     * if IR is shown and saves a snapshot.
     */
    public MDT setTuneParameter(int envTemp, float emissivity, float transmittance) {
        ParseUtils.loadBufferedDDT(20, 120, ddt, mIFrameCallBack, mDDTPara);
        CorrectionPara correctionPara = new CorrectionPara();
        correctionPara.fTemp = envTemp;
        correctionPara.fEmissivity = emissivity;
        correctionPara.fTaoFilter = transmittance;
        ParseUtils.setCorrectionPara(correctionPara);
        ParseUtils.saveDDT2Buffer(ddt);
        ParseUtils.unLoad();
        mMdt.getmDDT().setDdt(ddt);
        // Must follow saveDDT2Buffer, since fixAllRoiTemp and getMaxMinInfo reload the ddt array
        // and read the stored parameters through mDDTPara.
        fixAllRoiTemp(mRoiList);
        getMaxMinInfo();
        if (mDisplayIr) {
            mCanvas = mSurfaceHolder.lockCanvas();
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth, currentBitmapHeight,
                    mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0, true, maxPos, maxText, minPos, minText);
            mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        }
        saveJPG();
        return mMdt;
    }

    /**
     * Replaces, creates or deletes the text and audio note sections: null content deletes a
     * section, non-null content updates it or creates one sized to the content. The coding value
     * is only applied to the text note. With no MDT loaded nothing changes and null is returned.
     */
    public MDT setNote(int coding, byte[] textContent, byte[] audioContent) {
        if (mMdt != null) {
            if (mMdt.getmTextNote() != null) {
                if (textContent == null)
                    mMdt.setmTextNote(null);
                else {
                    mMdt.getmTextNote().setCoding(coding);
                    mMdt.getmTextNote().setTextNote(textContent);
                }
            } else {
                if (textContent != null) {
                    TextNote textNote = new TextNote(textContent.length, textContent);
                    textNote.setCoding(coding);
                    mMdt.setmTextNote(textNote);
                }
            }
            if (mMdt.getmAudioNote() != null) {
                if (audioContent == null)
                    mMdt.setmAudioNote(null);
                else
                    mMdt.getmAudioNote().setAudioNote(audioContent);
            } else {
                if (audioContent != null) {
                    AudioNote audioNote = new AudioNote(audioContent.length, audioContent);
                    mMdt.setmAudioNote(audioNote);
                }
            }
        }
        return mMdt;
    }

    /**
     * Paints one full frame: background, the image scaled into the given rectangle, then, as
     * flagged, ROIs, watermark and max/min markers in that order, so later layers sit on top. Used
     * both for the screen and for the snapshot canvas.
     */
    private void drawCanvas(Canvas canvas, float canvasValidStartX, float canvasValidStartY, float canvasValidWidth,
                            float canvasValidHeight, Bitmap activeIrOrVisibleBitmap,
                            boolean displayIr, @Nullable ArrayList<ROI> mRoiList,
                            int fpaWidth, int fpaHeight, boolean displayWatermark,
                            int waterMarkResId, boolean displayMaxMin,
                            int maxPos, String maxText, int minPos, String minText) {
        canvas.drawColor(mBackgroundColor);
        // A scaled copy is made for each frame and recycled once drawn; the source bitmap is left
        // as it is.
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(activeIrOrVisibleBitmap, (int) canvasValidWidth,
                (int) canvasValidHeight, true);
        canvas.drawBitmap(scaleBitmap, canvasValidStartX, canvasValidStartY, null);
        scaleBitmap.recycle();
        // ROIs are in FPA coordinates, so they are only drawn over the IR image.
        if (displayIr) {
            drawRoi(canvas, mRoiList, fpaWidth, fpaHeight, canvasValidStartX, canvasValidStartY, canvasValidWidth, canvasValidHeight);
        }
        if (displayWatermark) {
            drawWaterMark(canvas, waterMarkResId, canvasValidWidth, canvasValidStartY);
        }
        if (displayMaxMin) {
            drawMaxMinPoint(canvas, canvasValidStartX, canvasValidStartY, fpaHeight, fpaWidth, canvasValidHeight,
                    canvasValidWidth, maxPos, maxText, minPos, minText);
        }
    }

    /**
     * Draws the frame's hottest and coldest pixels with their captions. The max marker is skipped
     * when an ROI already has its maximum at the same position, because drawRoi puts the same
     * max_trace marker there; the min marker is always drawn.
     */
    private void drawMaxMinPoint(Canvas canvas, float canvasValidStartX, float canvasValidStartY, int fpaHeight, int fpaWidth, float canvasValidHeight, float canvasValidWidth, int maxPos, String maxText, int minPos, String minText) {
        Paint paint = createPaint(TEXT_COLOR,
                getResources().getDimensionPixelSize(R.dimen.capture_text_size), 1.5f, 3.f,
                ContextCompat.getColor(getContext(), R.color.colorPointTextShadowColor));
        boolean drawMax = true;
        if(mRoiList != null) {
            for (ROI roi : mRoiList) {
                if (roi.getMaxPos() == maxPos) {
                    drawMax = false;
                    break;
                }
            }
        }
        // The flat position is split into column and row, then mapped to the centre of that pixel
        // on the canvas.
        int maxXFPA = getPosX(maxPos, fpaWidth);
        int maxYFPA = getPosY(maxPos, fpaWidth);
        if (drawMax) {
            float maxX = fpa2BitmapX(canvasValidStartX, maxXFPA, fpaWidth, canvasValidWidth);
            float maxY = fpa2BitmapY(canvasValidStartY, maxYFPA, fpaHeight, canvasValidHeight);
            Bitmap maxTraceBitmap = loadBitmap(R.drawable.max_trace);
            drawPoint(canvas, canvasValidWidth, canvasValidHeight, canvasValidStartX, canvasValidStartY,
                    maxX, maxY, maxText, maxTraceBitmap, paint);
        }

        int minXFPA = getPosX(minPos, fpaWidth);
        int minYFPA = getPosY(minPos, fpaWidth);
        float minX = fpa2BitmapX(canvasValidStartX, minXFPA, fpaWidth, canvasValidWidth);
        float minY = fpa2BitmapY(canvasValidStartY, minYFPA, fpaHeight, canvasValidHeight);
        Bitmap minTraceBitmap = loadBitmap(R.drawable.min_trace);
        drawPoint(canvas, canvasValidWidth, canvasValidHeight, canvasValidStartX, canvasValidStartY,
                minX, minY, minText, minTraceBitmap, paint);
    }

    /**
     * Places the watermark 8 px in from the right end of the given width and 8 px below the top of
     * the image.
     */
    private void drawWaterMark(Canvas canvas, int waterMarkResId, float canvasValidWidth, float canvasValidStartY) {
        Bitmap waterMarkBitmap = loadBitmap(waterMarkResId);
        canvas.drawBitmap(waterMarkBitmap, canvasValidWidth - waterMarkBitmap.getWidth() - 8,
                canvasValidStartY + 8, null);
        waterMarkBitmap.recycle();
    }

    /**
     * Draws each ROI with a max marker and a "name temperature" caption: a point at its own pixel,
     * a rectangle as an outline plus a marker at its hottest pixel. Stored temperatures are
     * divided by 1000 for the caption.
     */
    private void drawRoi(Canvas canvas, ArrayList<ROI> mRoiList, int fpaWidth, int fpaHeight, float canvasValidStartX, float canvasValidStartY, float canvasValidWidth, float canvasValidHeight) {
        Paint paint = createPaint(TEXT_COLOR,
                getResources().getDimensionPixelSize(R.dimen.capture_text_size), 1.5f, 3.f,
                ContextCompat.getColor(getContext(), R.color.colorPointTextShadowColor));
        // One marker bitmap is decoded per call and shared by every ROI.
        Bitmap maxTraceBitmap = loadBitmap(R.drawable.max_trace);
        if (mRoiList != null && mRoiList.size() != 0) {
            for (ROI mRoi : mRoiList) {
                // From Fpa to Bitmap, calculate the start and end X, Y coordinate.
                float x0InBitmap = fpa2BitmapX(canvasValidStartX, mRoi.getX0(), fpaWidth, canvasValidWidth);
                float y0InBitmap = fpa2BitmapY(canvasValidStartY, mRoi.getY0(), fpaHeight, canvasValidHeight);
                float x1InBitmap = fpa2BitmapX(canvasValidStartX, mRoi.getX1(), fpaWidth, canvasValidWidth);
                float y1InBitmap = fpa2BitmapY(canvasValidStartY, mRoi.getY1(), fpaHeight, canvasValidHeight);
                if (mRoi.getRoiType() == RoiType.RoiPoint) {
                    String pointName = new String(mRoi.getName()).trim();
                    String maxTemp = String.valueOf(MathUtils.fixDot(mRoi.getMaxTemp() / 1000f, 1, true));
                    String drawingText = pointName + " " + maxTemp;
                    drawPoint(canvas, canvasValidWidth, canvasValidHeight, canvasValidStartX, canvasValidStartY,
                            x0InBitmap, y0InBitmap, drawingText, maxTraceBitmap, paint);
                } else if (mRoi.getRoiType() == RoiType.RoiRect) {
                    canvas.drawRect(x0InBitmap, y0InBitmap, x1InBitmap, y1InBitmap, paint);
                    // From Fpa to Bitmap

                    int maxPos = mRoi.getMaxPos();
                    // The rectangle's caption sits next to its hottest pixel, not next to a
                    // corner.
                    int xFPA = getPosX(maxPos, fpaWidth);
                    int yFPA = getPosY(maxPos, fpaWidth);
                    float maxTempXInBitmap = fpa2BitmapX(canvasValidStartX, xFPA, fpaWidth, canvasValidWidth);
                    float maxTempYInBitmap = fpa2BitmapY(canvasValidStartY, yFPA, fpaHeight, canvasValidHeight);

                    String roiName = new String(mRoi.getName()).trim();
                    String maxTemp = String.valueOf(MathUtils.fixDot(mRoi.getMaxTemp() / 1000f, 1, true));

                    String drawingText = roiName + " " + maxTemp;
                    drawPoint(canvas, canvasValidWidth, canvasValidHeight, canvasValidStartX, canvasValidStartY,
                            maxTempXInBitmap, maxTempYInBitmap, drawingText, maxTraceBitmap, paint);
                }
            }
        }
    }

    /**
     * Convert the pixel location in FPA to Bitmap.
     *
     * @return X-axis value in Bitmap.
     */
    private float fpa2BitmapX(float viewStartX, int x, int fpaWidth, float scaledBitmapWidth) {
        // Maps to the centre of the FPA pixel: column 0 of a 320-wide FPA drawn 1080 px wide from
        // x 0 lands at 0.5/320*1080 = 1.6875.
        return ((float) (x + 0.5) / fpaWidth) * scaledBitmapWidth + viewStartX;
    }

    /**
     * Convert the pixel location in FPA to Bitmap.
     * The y-axis needs to be flipped.
     *
     * @return Y-axis value in Bitmap.
     */
    private float fpa2BitmapY(float viewStartY, int y, int fpaHeight, float scaledBitmapHeight) {
        // Row 0 is drawn at the bottom: with 256 rows over 864 px from y 0, row 0 lands at
        // 255.5/256*864, about 862.3, and row 255 at about 1.7.
        return ((float) ((fpaHeight - 1 - y) + 0.5) / fpaHeight) * scaledBitmapHeight + viewStartY;
    }

    /**
     * Convert the pixel location in Bitmap to FPA.
     *
     * @return X-axis value in FPA.
     */
    private int bitmap2FpaX(float viewStartX, float x, int fpaWidth, float scaledBitmapWidth) {
        // Inverse of fpa2BitmapX, truncating to a column: 540 px into a 1080 px image of a
        // 320-wide FPA gives column 160. The right edge itself maps to the last column; positions
        // left of the image are not clamped here, so callers clamp first.
        float xRatioInBitmap = (x - viewStartX) / scaledBitmapWidth;
        if (xRatioInBitmap < 1)
            return (int) (fpaWidth * xRatioInBitmap);
        else
            return fpaWidth - 1;
    }

    /**
     * Convert the pixel location in Bitmap to FPA.
     * The y-axis needs to be flipped.
     *
     * @return Y-axis value in FPA.
     */
    private int bitmap2FpaY(float viewStartY, float y, int fpaHeight, float scaledBitmapHeight) {
        // The ratio counts from the bottom edge: the top edge gives 1 and maps to the last row,
        // the bottom edge gives 0 and row 0, and 432 px down an 864 px image of 256 rows gives row
        // 128.
        float yRatioInBitmap = (scaledBitmapHeight - (y - viewStartY)) / scaledBitmapHeight;
        if (yRatioInBitmap < 1)
            return (int) (fpaHeight * yRatioInBitmap);
        else
            return fpaHeight - 1;
    }

    private int getPosX(int pos, int fpaWidth) {
        // Remainder through integer division: position 1000 on a 320-wide FPA is column 1000 -
        // 3*320 = 40.
        return pos - pos / fpaWidth * fpaWidth;
    }

    private int getPosY(int pos, int fpaWidth) {
        // Row of the same position: 1000 / 320 = 3.
        return pos / fpaWidth;
    }

    private int getPos(int x, int y, int fpaWidth) {
        // Inverse of getPosX and getPosY: row 3, column 40 on a 320-wide FPA gives 1000.
        return y * fpaWidth + x;
    }

    /**
     * Draws a marker centred on a canvas point with a caption beside it. The marker is scaled to a
     * twentieth of the image width, the text height to 80% of the marker height, and the caption
     * is offset by a fifth of the marker width to the lower right, flipping left or above when it
     * would leave the image. The paint's text size is restored afterwards because callers reuse
     * the paint.
     */
    private void drawPoint(Canvas canvas,
                           float validWidth, float validHeight,
                           float validViewStartX, float validViewStartY,
                           float pointXInBitmap, float pointYInBitmap,
                           String drawingText, Bitmap bitmap, Paint paint) {
        float oldSize = paint.getTextSize();
        // Square Width / Width of Bitmap
        float widthRatio = validWidth / (20 * bitmap.getWidth());
        Matrix matrix = new Matrix();
        // Example: an image drawn 1080 px wide makes a square marker 54x54 whatever its resource
        // size, giving 43.2 px text and a 10.8 px offset.
        matrix.postScale(widthRatio, widthRatio);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        float pointX = pointXInBitmap - scaledBitmap.getWidth() / 2f;
        float pointY = pointYInBitmap - scaledBitmap.getHeight() / 2f;
        canvas.drawBitmap(scaledBitmap, pointX, pointY, null);
        // Text size is 0.8 Times height.
        paint.setTextSize(scaledBitmap.getHeight() * 0.8f);

        // Offset, text X-axis, and Y-axis.
        float offset = scaledBitmap.getWidth() / 5f;
        Rect rect = new Rect();
        paint.getTextBounds(drawingText, 0, drawingText.length(), rect);
        int textWidth = rect.width();
        int textHeight = rect.height();
        float textX = pointXInBitmap + offset;
        float textY = pointYInBitmap + offset + textHeight;

        // If the text overflows the Bitmap bound.
        if (pointXInBitmap + offset + textWidth > validViewStartX + validWidth) {
            // The caption would pass the right edge, so it goes to the left of the point instead.
            textX = pointXInBitmap - offset - textWidth;
        }
        // The caption would pass the bottom edge, so its baseline is set just above the point.
        if (pointYInBitmap + offset + textHeight > validViewStartY + validHeight) {
            textY = pointYInBitmap - offset;
        }
        canvas.drawText(drawingText, textX, textY, paint);
        paint.setTextSize(oldSize);
    }

    /**
     * Recycles both bitmaps and nulls the fields; the swipe handlers then treat the images as
     * absent.
     */
    public void releaseResources() {
        // 释放mIrBitmap的内存空间
        if (mIrBitmap != null) {
            mIrBitmap.recycle();
            mIrBitmap = null;
        }
        // 释放mVisibleBitmap的内存空间
        if (mVisibleBitmap != null) {
            mVisibleBitmap.recycle();
            mVisibleBitmap = null;
        }
    }

    /**
     * Undoes zoom and pan by restoring the fitted rectangle and redrawing the current mode; the
     * ROI list is passed in both modes, but drawCanvas only draws it over IR.
     */
    public void restore() {
        currentBitmapStartX = validViewStartX;
        currentBitmapStartY = validViewStartY;
        currentBitmapWidth = validViewWidth;
        currentBitmapHeight = validViewHeight;
        currentBitmapEndX = validViewEndX;
        currentBitmapEndY = validViewEndY;
        mCanvas = mSurfaceHolder.lockCanvas();
        if (mDisplayIr) {
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth, currentBitmapHeight,
                    mIrBitmap, true, mRoiList, fpaWidth, fpaHeight, false, 0, true, maxPos, maxText, minPos, minText);
        } else {
            drawCanvas(mCanvas, currentBitmapStartX, currentBitmapStartY, currentBitmapWidth, currentBitmapHeight,
                    mVisibleBitmap, false, mRoiList, fpaWidth, fpaHeight, false, 0, false, maxPos, maxText, minPos, minText);
        }
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }

    /**
     * Decodes the drawable resource afresh on each call.
     */
    private Bitmap loadBitmap(int resId) {
        return BitmapFactory.decodeResource(getResources(), resId);
    }


    /**
     * Create a paint for drawing text.
     *
     * @return Instance of drawing paint.
     */
    private Paint createPaint(int color, float textSize, float strokeWidth, float
            shadowRadius, int shadowColor) {
        // STROKE style makes both the text and the rectangles outlines of the given width; the
        // shadow is centred under the strokes.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        return paint;
    }

    /**
     * Host callbacks; the host context itself must implement this interface.
     */
    public interface ScopeSurfaceViewListener {
        /**
         * Called with true while a zoom or pan is under way and with false when the zoom returns
         * to 1 or a pan hits a border.
         */
        void OnMoveContinued(boolean deny);

        /**
         * Receives the MDT after each snapshot, on a background thread.
         */
        void OnMdtChanged(MDT mdt, @NonNull String fileName);
    }
}
