/*
 * Wraps a native camera library behind one integer channel handle, and optionally wraps the
 * FaceEngine face detector. Every connect overload, the USB path (connectUsb, then usbResult when
 * permission is pending), loadDDT and loadBufferedDDT store the handle in mChannel. Most other
 * methods forward it to a matching native call, or return a fixed fallback value when no channel
 * is linked. A typical order is connect, then play with a frame callback, then stop and
 * disconnect. Face detection needs faceInit, then enableFaceDetect, before faceDetect reports
 * faces. The native library is loaded when the class initialises, so it is in place before any
 * native method runs.
 */
package cn.com.milania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.milania.sdk.types.CameraInfo;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.FilterPara;
import cn.com.milania.sdk.types.ImageEnhancement;
import cn.com.milania.sdk.types.JRect;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.sdk.types.ObjectInfo;
import cn.com.milania.sdk.types.RectROI;
import cn.com.milania.sdk.types.RectROIReport;
import cn.com.milania.sdk.types.RemoteInfo;
import cn.com.milania.sdk.types.SingleObjectInfo;
import cn.com.milania.sdk.types.StatisticInfo;

import com.arcsoft.face.ActiveFileInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds at most one linked channel at a time: every connect variant returns CONN_FAIL while
 * mChannel is non-negative, so a caller must disconnect (or unloadDDT) before linking another
 * camera with the same instance.
 */
public class MagDevice implements MagUsb.IUSBCallback {
    /**
     * These codes are returned by the connect methods and passed to
     * IUsbConnCallback.connectResult. CONN_PENDING only comes from connectUsb while the permission
     * request is outstanding, and CONN_DETACHED is only delivered through usbResult.
     */
    public static final int CONN_FAIL = -1;
    public static final int CONN_PENDING = 0;
    public static final int CONN_SUCC = 1;
    public static final int CONN_DETACHED = -2;
    /**
     * Used by every overload that takes no timeout, by queryPTZState(cmd), and by both USB
     * LinkCamera calls.
     */
    private static final int MAG_DEFAULT_TIMEOUT = 2000;
    /**
     * Passed together with the caller's activation key to FaceEngine.activeOnline in
     * onlineActivate.
     */
    private static final String ARCSOFT_APP_ID = "YOUR_ARCSOFT_APP_ID";
    private static final String ARCSOFT_SDK_KEY = "YOUR_ARCSOFT_SDK_KEY";
    /**
     * -1 means nothing is linked, and any value of 0 or more is a live handle. It is set by
     * LinkCamera, LoadDDT or LoadBufferedDDT and put back to -1 only by disconnect and unloadDDT;
     * isConnected and nearly every guard test just this field.
     */
    private int mChannel = -1;  // work channel
    /**
     * Null until faceInit creates it; switchFaceDetectStatus and faceExit return 5 while it is
     * still null.
     */
    private FaceEngine mFaceEngine;
    /**
     * Non-null only from connectUsb until disconnect; a second connectUsb is refused while it is
     * set.
     */
    private MagUsb mUsb;
    /**
     * Shared by the USB and face paths. connectUsb stores the application context, and faceInit
     * stores the context it is given. disconnect (during a USB session) and faceExit set it to
     * null, after which isActive returns false and onlineActivate gets a null context.
     */
    private Context mContext;
    /**
     * Reused for every detection: the private faceDetect clears it and FaceEngine.detectFaces
     * refills it.
     */
    private List<FaceInfo> faceInfoList = new CopyOnWriteArrayList<>();
    /**
     * Read by the public faceDetect. Only switchFaceDetectStatus changes it, and only once an
     * engine exists.
     */
    private boolean mIsFaceDetectEnabled = false;

    public MagDevice() {
    }

    /**
     * Static, so it applies without any channel; the value goes straight to the native SetFilter.
     */
    public static void setFilter(int filter) {
        SetFilter(filter);
    }

    /**
     * Works on the two bitmaps alone and needs no linked channel; the boolean is the native
     * result.
     */
    public static boolean copyBitmap(Bitmap dst, Bitmap src) {
        return nativeCopyBitmap(dst, src);
    }

    /**
     * Like copyBitmap, a channel-free static helper; alpha is handed to native unchanged.
     */
    public static boolean blendBitmap(Bitmap dst, Bitmap src, int alpha) {
        return nativeBlendBitmap(dst, src, alpha);
    }

    private static native void SetFilter(int filter);

    private static native boolean nativeCopyBitmap(Bitmap dst, Bitmap src);

    private static native boolean nativeBlendBitmap(Bitmap dst, Bitmap src, int alpha);
    private static native String GetLastError();

    /**
     * Static, so it can be read after a failed connect, when mChannel is still -1.
     */
    public static String getLastError(){
        return GetLastError();
    }

    /**
     * Delegates to connect(String, int) with MAG_DEFAULT_TIMEOUT.
     */
    public int connect(String ipaddr) {
        return connect(ipaddr, MAG_DEFAULT_TIMEOUT);
    }

    public int connect(int ipaddr) {
        return connect(ipaddr, MAG_DEFAULT_TIMEOUT);
    }

    /**
     * The integer address goes to native as is, with mode 0. The cloud overloads that take an int
     * instead turn it into dotted text first.
     */
    public int connect(int ipaddr, int timeout) {
        if (mChannel >= 0) {
            return CONN_FAIL;
        }
        // mode 0: network camera addressed by its integer ip
        mChannel = LinkCamera(0, ipaddr, timeout);
        return mChannel < 0 ? CONN_FAIL : CONN_SUCC;
    }

    @Override
    public void usbResult(Context ctx, int status, int fd, IUsbConnCallback cb) {
        switch (status) {
            case -4:
                disconnect();
                if (cb != null) {
                    cb.connectResult(CONN_DETACHED);
                }
                break;
            case -2:
                disconnect();
                if (cb != null) {
                    cb.connectResult(CONN_FAIL);
                }
                break;
            case -1:
                // mode 1: usb camera addressed by its file descriptor
                mChannel = LinkCamera(1, fd, MAG_DEFAULT_TIMEOUT);
                // Any non-negative channel counts as linked, as in connectUsb. Anything else tears
                // down the USB session and reports CONN_FAIL.
                if (mChannel >= 0) {
                    if (cb != null) {
                        cb.connectResult(CONN_SUCC);
                    }
                    break;
                }
                disconnect();
                if (cb != null) {
                    cb.connectResult(CONN_FAIL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns CONN_FAIL at once for a null context, an existing USB session or a linked channel.
     * Otherwise it starts a USB session and either links straight away (CONN_SUCC or CONN_FAIL) or
     * returns CONN_PENDING, in which case cb later gets the result through usbResult.
     */
    public int connectUsb(Context ctx, int id, IUsbConnCallback cb) {
        if (ctx == null || mUsb != null || mChannel >= 0) {
            return CONN_FAIL;
        }
        // MagUsb.init and, later, MagUsb.exit in disconnect both receive this stored application
        // context.
        mContext = ctx.getApplicationContext();
        mUsb = new MagUsb();
        mUsb.init(mContext);
        // The result is either a descriptor or a negative status. Passing this as the callback is
        // what routes a deferred answer to usbResult.
        int fd = mUsb.requestPermission(mContext, id, this, cb);
        // disconnect is called here so the MagUsb just created is exited and mUsb is cleared,
        // letting a later connectUsb start again.
        if (fd == -2) {
            disconnect();
            return CONN_FAIL;
        }
        if (fd == -3) {
            // permission request pending, the result arrives in usbResult
            return CONN_PENDING;
        }
        // Any other value is taken as the file descriptor and linked with mode 1, the same as the
        // -1 branch of usbResult.
        mChannel = LinkCamera(1, fd, MAG_DEFAULT_TIMEOUT);
        if (mChannel < 0) {
            disconnect();
            return CONN_FAIL;
        }
        return CONN_SUCC;
    }

    /**
     * Links by address text and returns CONN_SUCC only when native hands back a non-negative
     * channel.
     */
    public int connect(String ipaddr, int timeout) {
        if (mChannel >= 0) {
            return CONN_FAIL;
        }
        mChannel = LinkCamera(ipaddr, timeout);
        return mChannel < 0 ? CONN_FAIL : CONN_SUCC;
    }


    /**
     * Cloud connection with MAG_DEFAULT_TIMEOUT, delegating to the string overload that takes a
     * timeout.
     */
    public int connect(String cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd, String camUser, String camPwd, int serialNo) {
        return connect(cloudIpAddr, cloudPort, cloudUser, cloudPwd, camUser, camPwd, serialNo, MAG_DEFAULT_TIMEOUT);
    }

    public int connect(int cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd, String camUser, String camPwd, int serialNo, int timeout) {
        // Reads the int as four bytes with the lowest byte first. For example 0x0100A8C0 gives
        // 192.168.0.1. The & 0xFF keeps each part in 0..255 even for negative ints, where >>
        // copies the sign bit.
        String sIpAddr =
                (cloudIpAddr & 0xFF) + "." +
                        ((cloudIpAddr >> 8) & 0xFF) + "." +
                        ((cloudIpAddr >> 16) & 0xFF) + "." +
                        ((cloudIpAddr >> 24) & 0xFF);
        return connect(sIpAddr, cloudPort, cloudUser, cloudPwd, camUser, camPwd, serialNo, timeout);
    }

    public int connect(int cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd, String camUser, String camPwd, int serialNo) {
        return connect(cloudIpAddr, cloudPort, cloudUser, cloudPwd, camUser, camPwd, serialNo, MAG_DEFAULT_TIMEOUT);
    }

    /**
     * Note the argument order: serialNo moves ahead of camUser and camPwd in the native call.
     */
    public int connect(String cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd, String camUser, String camPwd, int serialNo, int timeout) {
        if (mChannel >= 0) {
            return CONN_FAIL;
        }
        mChannel = LinkCamera(cloudIpAddr, cloudPort, cloudUser, cloudPwd, serialNo, camUser, camPwd, timeout);
        return mChannel < 0 ? CONN_FAIL : CONN_SUCC;
    }

    public int connect(int ipAddr, int cmdPort, int imgPort, String cloudUser, String cloudPwd, String camUser, String camPwd, int serialNo, int timeout) {
        // Same lowest-byte-first conversion as the cloud overload, so 0x0100A8C0 becomes
        // 192.168.0.1.
        String sIpAddr =
                (ipAddr & 0xFF) + "." +
                        ((ipAddr >> 8) & 0xFF) + "." +
                        ((ipAddr >> 16) & 0xFF) + "." +
                        ((ipAddr >> 24) & 0xFF);
        return connect(sIpAddr, cmdPort, imgPort, cloudUser, cloudPwd, camUser, camPwd, serialNo, timeout);
    }

    /**
     * Like the cloud overload, but with separate command and image ports. serialNo is again moved
     * ahead of the camera credentials for native.
     */
    public int connect(String ipAddr, int cmdPort, int imgPort, String cloudUser, String cloudPwd, String camUser, String camPwd, int serialNo, int timeout) {
        if (mChannel >= 0) {
            return CONN_FAIL;
        }
        mChannel = LinkCamera(ipAddr, cmdPort, imgPort, cloudUser, cloudPwd, serialNo, camUser, camPwd, timeout);
        return mChannel < 0 ? CONN_FAIL : CONN_SUCC;
    }

    /**
     * Safe to call in any state, and it is used as the common teardown by the USB error paths. It
     * stops image processing while mChannel is still the linked handle, unlinks, and sets mChannel
     * to -1 so every guarded wrapper falls back. It then exits any USB session and clears mUsb and
     * mContext.
     */
    public void disconnect() {
        if (mChannel >= 0) {
            // Processing is stopped first, while the handle is still the one passed to
            // DislinkCamera.
            if (IsProcessingImage(mChannel)) {
                StopProcessImage(mChannel);
            }
            DislinkCamera(mChannel);
            mChannel = -1;
        }

        // Runs even when no channel was linked, which covers a USB session that never reached
        // LinkCamera, such as a pending or refused permission.
        if (mUsb != null) {
            mUsb.exit(mContext);
            mUsb = null;
            mContext = null;
        }
    }

    /**
     * Also true for a channel opened by loadDDT or loadBufferedDDT, because those store their
     * handle in the same field.
     */
    public boolean isConnected() {
        return mChannel >= 0;
    }

    /**
     * Starts frame delivery to cb. streamType takes StreamType values, and the result is false
     * without a channel.
     */
    public boolean play(IFrameCallBack cb, final int colorbarWidth, final int colorbarHeight, final int streamType) {
        return mChannel < 0 ? false : StartProcessImage(mChannel, cb, colorbarWidth, colorbarHeight, streamType);
    }

    /**
     * The pulse variant of play. Each transferPulseImage call then asks native for a frame on the
     * same channel.
     */
    public boolean playPulse(IFrameCallBack cb, final int colorbarWidth, final int colorbarHeight, final int streamType) {
        return mChannel < 0 ? false : StartProcessPulseImage(mChannel, cb, colorbarWidth, colorbarHeight, streamType);
    }

    public boolean transferPulseImage() {
        return mChannel < 0 ? false : TransferPulseImage(mChannel);
    }

    /**
     * Only stops processing; the channel stays linked until disconnect.
     */
    public void stop() {
        if (mChannel >= 0) {
            StopProcessImage(mChannel);
        }
    }

    public void pause() {
        if (mChannel >= 0) {
            Pause(mChannel);
        }
    }

    public void resume() {
        if (mChannel >= 0) {
            Resume(mChannel);
        }
    }

    public boolean isPaused() {
        return mChannel < 0 ? false : IsPause(mChannel);
    }

    public boolean isPlaying() {
        return mChannel < 0 ? false : IsProcessingImage(mChannel);
    }

    public boolean getCameraInfo(CameraInfo cameraInfo) {
        return mChannel < 0 ? false : GetCameraInfo(mChannel, cameraInfo);
    }

    public boolean getRemoteInfo(RemoteInfo info) {
        return mChannel < 0 ? false : GetRemoteInfo(mChannel, info);
    }

    /**
     * -1 without a channel.
     */
    public int getRecentHeartBeat() {
        return mChannel < 0 ? -1 : GetRecentHeartBeat(mChannel);
    }

    public boolean setReConnectCallBack(IReconnectCallBack cb) {
        return mChannel < 0 ? false : SetReConnectCallBack(mChannel, cb);
    }

    public boolean resetCamera() {
        return mChannel < 0 ? false : ResetCamera(mChannel);
    }

    public boolean setIoAlarmState(boolean isAlarm) {
        return mChannel < 0 ? false : SetIoAlarmState(mChannel, isAlarm);
    }

    public boolean triggerFFC() {
        return mChannel < 0 ? false : TriggerFFC(mChannel);
    }

    public boolean autoFocus() {
        return mChannel < 0 ? false : AutoFocus(mChannel);
    }

    public boolean setPTZCmd(int cmd, int val) {
        return mChannel < 0 ? false : SetPTZCmd(mChannel, cmd, val);
    }

    /**
     * Integer.MIN_VALUE is the result when nothing is linked, so callers can tell it apart from
     * any state native returns.
     */
    public int queryPTZState(int cmd, int timeout) {
        return mChannel < 0 ? Integer.MIN_VALUE : QueryPTZState(mChannel, cmd, timeout);
    }

    /**
     * Fills in MAG_DEFAULT_TIMEOUT; the guard is repeated so the no-channel result is the same
     * Integer.MIN_VALUE.
     */
    public int queryPTZState(int cmd) {
        return mChannel < 0 ? Integer.MIN_VALUE : queryPTZState(cmd, MAG_DEFAULT_TIMEOUT);
    }

    /**
     * size is passed alongside cmd unchanged; no check ties it to cmd.length here.
     */
    public boolean setSerialCmd(byte[] cmd, int size) {
        return mChannel < 0 ? false : SetSerialCmd(mChannel, cmd, size);
    }

    public boolean setRemoteInfo(RemoteInfo info) {
        return mChannel < 0 ? false : SetRemoteInfo(mChannel, info);
    }

    public boolean setRemoteROI(RectROI[] rois) {
        return mChannel < 0 ? false : SetRemoteROI(mChannel, rois);
    }

    public boolean setRemoteROICallBack(IRectROICallBack cb) {
        return mChannel < 0 ? false : SetRemoteROICallBack(mChannel, cb);
    }

    public void setColorPalette(int palette) {
        if (mChannel >= 0) {
            SetColorPalette(mChannel, palette);
        }
    }

    public boolean setEnhancementMethod(ImageEnhancement para) {
        return mChannel < 0 ? false : SetEnhancementMethod(mChannel, para);
    }

    public boolean setImageTransform(int flip, int rotate) {
        return mChannel < 0 ? false : SetImageTransform(mChannel, flip, rotate);
    }

    public void setElectronicZoom(int value, int centerX, int centerY) {
        if (mChannel >= 0) {
            SetElectronicZoom(mChannel, value, centerX, centerY);
        }
    }

    /**
     * Returns 0 when nothing is linked, which equals ElectronicZoom.E1X.
     */
    public int getElectronicZoom() {
        return mChannel < 0 ? 0 : GetElectronicZoom(mChannel);
    }

    public boolean setVideoContrast(int contrast) {
        return mChannel < 0 ? false : SetVideoContrast(mChannel, contrast);
    }

    public boolean setVideoBrightness(int brightness) {
        return mChannel < 0 ? false : SetVideoBrightness(mChannel, brightness);
    }

    public boolean getCorrectionPara(CorrectionPara para) {
        return mChannel < 0 ? false : GetCorrectionPara(mChannel, para);
    }

    /**
     * The float comes from native; 0 is returned without a channel.
     */
    public float setCorrectionPara(CorrectionPara param, boolean bEnableCameraCorrect) {
        return mChannel < 0 ? 0 : SetCorrectionPara(mChannel, param, bEnableCameraCorrect);
    }

    /**
     * Null without a channel; the array overloads below return false instead.
     */
    public Bitmap getOutputTempImage() {
        return mChannel < 0 ? null : GetOutputImage(mChannel);
    }

    public boolean getOutputTempImage(int[] data) {
        return mChannel < 0 ? false : GetOutputImageData(mChannel, data);
    }

    public boolean getOutputTempImage(byte[] data) {
        return mChannel < 0 ? false : GetOutputImageData(mChannel, data);
    }

    public Bitmap getOutputColorBarImage() {
        return mChannel < 0 ? null : GetOutputColorBarImage(mChannel);
    }

    public boolean getOutputColorBarImage(int[] data) {
        return mChannel < 0 ? false : GetOutputColorBarData(mChannel, data);
    }

    public Bitmap getOutputVideoImage() {
        return mChannel < 0 ? null : GetOutputVideoImage(mChannel);
    }

    public boolean getOutputVideoImage(int[] data) {
        return mChannel < 0 ? false : GetOutputVideoData(mChannel, data);
    }

    public boolean getFrameStatisticInfo(StatisticInfo info) {
        return mChannel < 0 ? false : GetFrameStatisticalData(mChannel, info);
    }

    /**
     * Without a channel the input temperature t is returned unchanged rather than a failure value.
     */
    public int fixTemperature(int t, float emissivity, int x, int y) {
        return mChannel >= 0 ? FixTemperature(mChannel, t, emissivity, x, y) : t;
    }

    public int fixTemperature(int t, float emissivity, int pos) {
        return mChannel >= 0 ? FixTemperature(mChannel, t, emissivity, pos) : t;
    }

    /**
     * Always asks native with unFused set to true.
     */
    public boolean getTemperatureData(int temp[]) {
        return mChannel < 0 ? false : GetTemperatureData(mChannel, temp, true);
    }

    /**
     * Integer.MIN_VALUE is the no-channel result, for both the x/y and the pos overloads.
     */
    public int getTemperatureProbe(int x, int y, int r) {
        return mChannel < 0 ? Integer.MIN_VALUE : GetTemperatureProbe(mChannel, x, y, r);
    }

    public int getTemperatureProbe(int pos, int r) {
        return mChannel < 0 ? Integer.MIN_VALUE : GetTemperatureProbe(mChannel, pos, r);
    }

    public boolean getLineTemperatureInfo(int x0, int y0, int x1, int y1, int info[]) {
        return mChannel < 0 ? false : GetLineTemperatureInfo(mChannel, x0, y0, x1, y1, info);
    }

    public boolean getRectTemperatureInfo(int x0, int y0, int x1, int y1, int info[]) {
        return mChannel < 0 ? false : GetRectTemperatureInfo(mChannel, x0, y0, x1, y1, info);
    }

    public boolean getEllipseTemperatureInfo(int x0, int y0, int x1, int y1, int info[]) {
        return mChannel < 0 ? false : GetEllipseTemperatureInfo(mChannel, x0, y0, x1, y1, info);
    }

    public boolean getRgnTemperatureInfo(int[] pos, int info[]) {
        return mChannel < 0 ? false : GetRgnTemperatureInfo(mChannel, pos, info);
    }

    public boolean saveDDT(String fileName) {
        return mChannel < 0 ? false : SaveDDT(mChannel, fileName);
    }

    /**
     * Needs no channel and goes to a static native. An empty name returns false; a null name
     * throws NullPointerException from isEmpty.
     */
    public boolean saveMDT(MDT mdt, String fileName) {
        return fileName.isEmpty() ? false : nativeSaveMDT(mdt, fileName);
    }

    public boolean loadMDT(String fileName, MDT mdt) {
        return fileName.isEmpty() ? false : nativeLoadMDT(fileName, mdt);
    }

    /**
     * Only opens a file while nothing is linked. The returned handle becomes mChannel, so
     * isConnected and the guarded wrappers then treat the loaded file like a camera.
     */
    public boolean loadDDT(String fileName, final int colorbarWidth, final int colorbarHeight, IFrameCallBack cb, DDTPara para) {
        if (!isConnected()) {
            mChannel = LoadDDT(fileName, colorbarWidth, colorbarHeight, cb, para);
            return mChannel >= 0;
        }

        return false;
    }

    /**
     * -1 without a channel; otherwise the int native returns for the buffer it filled.
     */
    public int saveDDT2Buffer(byte[] buffer) {
        return mChannel < 0 ? -1 : SaveDDT2Buffer(mChannel, buffer);
    }

    /**
     * The in-memory counterpart of loadDDT, with the same rule that it only runs while no channel
     * is linked.
     */
    public boolean loadBufferedDDT(final int colorbarWidth, final int colorbarHeight, byte[] buffer, IFrameCallBack cb, DDTPara para) {
        if (!isConnected()) {
            mChannel = LoadBufferedDDT(colorbarWidth, colorbarHeight, buffer, cb, para);
            return mChannel >= 0;
        }

        return false;
    }

    /**
     * Closes the handle with UnloadDDT, whereas disconnect closes any handle with DislinkCamera.
     * After this mChannel is -1 again.
     */
    public void unloadDDT() {
        if (isConnected()) {
            if (mChannel >= 0) {
                UnloadDDT(mChannel);
                mChannel = -1;
            }
        }
    }

    public boolean saveBMP(int index, String fileName) {
        return mChannel < 0 ? false : SaveBMP(mChannel, index, fileName);
    }

    /**
     * Saves with options index 0 through saveBMP(int, String).
     */
    public boolean saveBMP(String fileName) {
        return mChannel >= 0 ? saveBMP(0, fileName) : false;
    }

    /**
     * These SD storage calls share the same guard and return false when nothing is linked.
     */
    public boolean SDStorageMGT() {
        return mChannel < 0 ? false : SDStorageMGT(mChannel);
    }

    public boolean SDStorageBMP() {
        return mChannel < 0 ? false : SDStorageBMP(mChannel);
    }

    public boolean SDStorageMGSStart() {
        return mChannel < 0 ? false : SDStorageMGSStart(mChannel);
    }

    public boolean SDStorageMGSStop() {
        return mChannel < 0 ? false : SDStorageMGSStop(mChannel);
    }

    public boolean SDStorageAviStart() {
        return mChannel < 0 ? false : SDStorageAviStart(mChannel);
    }

    public boolean SDStorageAviStop() {
        return mChannel < 0 ? false : SDStorageAviStop(mChannel);
    }

    /**
     * The local MGS record and play wrappers pass mChannel unchecked, so -1 reaches native when
     * nothing is linked.
     */
    public boolean localStorageMgsRecord(String fileName, int samplePeriod) {
        return LocalStorageMgsRecord(mChannel, fileName, samplePeriod);
    }

    public int localStorageMgsPlay(String fileName) {
        return LocalStorageMgsPlay(mChannel, fileName);
    }

    public boolean localStorageMgsPopFrame() {
        return LocalStorageMgsPopFrame(mChannel);
    }

    public boolean localStorageMgsSeekFrame(int frameIndex) {
        return LocalStorageMgsSeekFrame(mChannel, frameIndex);
    }

    public void localStorageMgsStop() {
        LocalStorageMgsStop(mChannel);
    }

    public boolean isLocalMgsRecording() {
        return IsLocalMgsRecording(mChannel);
    }

    public boolean isLocalMgsPlaying() {
        return IsLocalMgsPlaying(mChannel);
    }

    /**
     * Only forwards when linked; with no channel, both lock and unlock do nothing.
     */
    public void lock() {
        if (mChannel >= 0) {
            Lock(mChannel);
        }
    }

    public void unlock() {
        if (mChannel >= 0) {
            Unlock(mChannel);
        }
    }

    /**
     * The visible-stream wrappers pass mChannel unchecked to mostly static natives, so they run
     * with -1 when no thermal channel is linked. pixelFormat takes VideoPixFormat values.
     */
    public int visPlay(final String rtspURL, int pixelFormat, IVisibleFrameCallBack frameCallback, int protocol, int timeout) {
        return VisPlay(mChannel, rtspURL, pixelFormat, frameCallback, protocol, timeout);
    }

    public int visGetWidth() {
        return VisGetWidth(mChannel);
    }

    public int visGetHeight() {
        return VisGetHeight(mChannel);
    }

    public void visStop() {
        VisStop(mChannel);
    }

    public boolean visIsPlaying() {
        return VisIsPlaying(mChannel);
    }

    public int visSaveBMP(String fileName) {
        return VisSaveBMP(mChannel, fileName);
    }

    public void visSetReconnectCallback(IVisibleReconnectCallBack reconnectCallback) {
        VisSetReconnectCallback(mChannel, reconnectCallback);
    }

    public void visLock() {
        VisLock(mChannel);
    }

    public void visUnlock() {
        VisUnlock(mChannel);
    }

    public int visGetData(int[] data) {
        return VisGetData(mChannel, data);
    }

    public Bitmap visGetImage() {
        return VisGetImage(mChannel);
    }

    public boolean setDetectParameter(FilterPara filterPara) {
        return mChannel < 0 ? false : SetDetectParameter(mChannel, filterPara);
    }

    public boolean getDetectSuggestedParameter(FilterPara filterPara) {
        return mChannel < 0 ? false : GetDetectSuggestedParameter(mChannel, filterPara);
    }

    public boolean setDetectMaskPoints(int[] maskPoints) {
        return mChannel < 0 ? false : SetDetectMaskPoints(mChannel, maskPoints);
    }

    /**
     * -1 without a channel; otherwise native's int, with rects as the output array.
     */
    public int findDetectTarget(byte[] fusionImageData, int fusionImageWidth, int fusionImageHeight, JRect[] rects) {
        return mChannel < 0 ? -1 : FindDetectTarget(mChannel, fusionImageData, fusionImageWidth, fusionImageHeight, rects);
    }

    /**
     * 0 without a channel.
     */
    public int estimateUnderArmTempFromForeheadRect(int x0, int y0, int x1, int y1) {
        return mChannel < 0 ? 0 : EstimateUnderArmTempFromForeheadRect(mChannel, x0, y0, x1, y1);
    }

    private void convertARGB2RGB24(byte[] argb, byte[] rgb24) {
        int argbSize = argb.length;
        int pixCnt = argbSize / 4;
        for (int i = 0; i < pixCnt; i++) {
            System.arraycopy(argb, i * 4, rgb24, i * 3 + 2, 1);
            System.arraycopy(argb, i * 4 + 1, rgb24, i * 3 + 1, 1);
            System.arraycopy(argb, i * 4 + 2, rgb24, i * 3, 1);
        }
    }

    // detection runs on a half-size image, so face rects are scaled back by 2
    private int faceDetect(byte[] bgr24, ObjectInfo objectInfo) {
        // Both arguments must be non-null, otherwise 2 is returned. objectInfo must already hold
        // the full-size width and height, because they are halved here to match the half-size
        // bgr24 buffer.
        if (bgr24 != null && objectInfo != null) {
            faceInfoList.clear();
            int code = mFaceEngine.detectFaces(bgr24, objectInfo.getWidth() / 2, objectInfo.getHeight() / 2, FaceEngine.CP_PAF_BGR24, faceInfoList);
            // objectInfo's objects and count are replaced only on code 0; on any other code they
            // keep their previous values and the code is returned.
            if (code == 0) {
                SingleObjectInfo[] singleObjectInfoArray = new SingleObjectInfo[faceInfoList.size()];
                for (int i = 0; i < faceInfoList.size(); i++) {
                    FaceInfo f = faceInfoList.get(i);
                    // Each coordinate is doubled back to full size. For example, a rect of left 50
                    // and right 90 on a 320-wide buffer becomes 100 to 180 on the 640-wide source.
                    singleObjectInfoArray[i] = new SingleObjectInfo(f.getFaceId(), f.getRect().left * 2, f.getRect().top * 2, f.getRect().right * 2, f.getRect().bottom * 2);
                }
                objectInfo.setObjects(singleObjectInfoArray);
                objectInfo.setCount(singleObjectInfoArray.length);
            }
            return code;
        }

        return 2;
    }

    /**
     * Returns 5 without changing the flag while no engine exists, and 0 once the flag is set.
     */
    private int switchFaceDetectStatus(boolean status) {
        if (mFaceEngine == null) {
            return 5;
        } else {
            mIsFaceDetectEnabled = status;
            return 0;
        }
    }

    /**
     * Returns 2 for a null context or more than 10 faces, without creating an engine. Otherwise it
     * creates a new engine in video mode, facing 0 only, and returns FaceEngine.init's code.
     */
    public int faceInit(Context context, int maxFaceNum) {
        if (context == null || maxFaceNum > 10) {
            return 2;
        }

        // This replaces any context stored by connectUsb, and is the context onlineActivate and
        // isActive use.
        mContext = context;
        mFaceEngine = new FaceEngine();
        return mFaceEngine.init(mContext, DetectMode.ASF_DETECT_MODE_VIDEO,
                DetectFaceOrientPriority.ASF_OP_0_ONLY, maxFaceNum, 4097);
    }

    /**
     * Clears mContext before unInit, so isActive returns false afterwards. Returns 5 if faceInit
     * never ran.
     */
    public int faceExit() {
        mContext = null;
        return mFaceEngine == null ? 5 : mFaceEngine.unInit();
    }

    /**
     * Uses whatever context is in mContext at call time, so faceInit (or connectUsb) must have set
     * one.
     */
    public int onlineActivate(String activeKey) {
        int code = FaceEngine.activeOnline(mContext, activeKey, ARCSOFT_APP_ID, ARCSOFT_SDK_KEY);
        return code;
    }

    /**
     * Accepts only a non-null ARGB_8888 bitmap and a non-null objectInfo; anything else returns 2.
     */
    public int faceDetect(Bitmap src, ObjectInfo objectInfo) {
        if (src == null || !src.getConfig().equals(Bitmap.Config.ARGB_8888) || objectInfo == null) {
            return 2;
        }
        int code = 0;
        // While detection is disabled, objectInfo is cleared and its count set to 0 so no faces
        // from an earlier frame remain, and 900001 is returned.
        if (!mIsFaceDetectEnabled) {
            objectInfo.clearSingleObjectInfo();
            code = 900001;
            objectInfo.setCount(0);
        } else {
            // Integer halving: a 641x481 bitmap is detected at 320x240. A side under 2 pixels
            // becomes 0, which createScaledBitmap rejects with IllegalArgumentException.
            Bitmap resized = Bitmap.createScaledBitmap(src,
                    src.getWidth() / 2,
                    src.getHeight() / 2,
                    true);
            byte[] bgr24 = ImageUtils.bitmapToBgr24(resized);
            // Full-size dimensions are stored before the call; the private faceDetect reads them
            // to get the half size and scales the rects back up.
            objectInfo.setWidth(src.getWidth());
            objectInfo.setHeight(src.getHeight());
            code = faceDetect(bgr24, objectInfo);
        }

        return code;
    }

    /**
     * Returns true only when there is a context, the activation file is read with code 0, and it
     * has both a key and an end time later than now.
     */
    public boolean isActive() {
        if (mContext != null) {
            ActiveFileInfo activeFileInfo = new ActiveFileInfo();
            int code = FaceEngine.getActiveFileInfo(mContext, activeFileInfo);
            if (code == 0 && activeFileInfo.getActiveKey() != null && activeFileInfo.getEndTime() != null) {
                // The end time is read as seconds and multiplied by 1000 to match Date.getTime's
                // milliseconds; for example 1000 becomes 1000000.
                long end_timestamp = Long.parseLong(activeFileInfo.getEndTime()) * 1000;
                long now_timestamp = new Date().getTime();
                return now_timestamp < end_timestamp;
            }
        }

        return false;
    }

    public int enableFaceDetect() {
        return switchFaceDetectStatus(true);
    }

    public int disableFaceDetect() {
        return switchFaceDetectStatus(false);
    }

    /**
     * Reports false whenever isActive is false, whatever the flag holds.
     */
    public boolean isFaceDetectEnabled() {
        return !isActive() ? false : mIsFaceDetectEnabled;
    }

    /**
     * Returns false without a channel. The estimated distance is 434 divided by the object's
     * diagonal: a 60x80 object has diagonal 100, giving 4.34. Both sizes 0 give Infinity rather
     * than an exception, as the division is done in double.
     */
    public boolean convertVisCorr2IrCorr(int x, int y, int objWidth, int objHeight, int visHeight, int[] xy) {
        if (mChannel < 0) {
            return false;
        }
        // distance estimated from the object's size in the visible image
        float visDistance = (float)(434.0 / Math.sqrt(objWidth * objWidth + objHeight * objHeight));
        // The y value is flipped against visHeight before native sees it: with visHeight 480, y 0
        // becomes 479 and y 479 becomes 0.
        return ConvertVisCorr2IrCorr(mChannel, x, visHeight - y - 1, visDistance, xy);
    }

    public boolean convertIrCorr2VisCorr(int x, int y, int objWidth, int objHeight, int visHeight, int[] xy) {
        if (mChannel < 0) {
            return false;
        }
        // Same distance estimate as convertVisCorr2IrCorr, so the two directions stay consistent
        // for one object.
        float visDistance = (float)(434.0 / Math.sqrt(objWidth * objWidth + objHeight * objHeight));
        boolean ret = ConvertIrCorr2VisCorr(mChannel, x, y, visDistance, xy);
        // The same flip as convertVisCorr2IrCorr, back: a returned 0 becomes visHeight - 1.
        if (ret) {
            xy[1] = visHeight - xy[1] - 1;
        }
        return ret;
    }

    // native methods
    private native void DislinkCamera(int channel);

    private native boolean IsLinked(int channel);

    private native boolean IsProcessingImage(int channel);

    /**
     * Called by play with the caller's frame callback and sizes.
     */
    private native boolean StartProcessImage(int channel, IFrameCallBack cb, final int colorbarWidth, final int colorbarHeight, final int streamType);

    private native boolean StartProcessPulseImage(int channel, IFrameCallBack cb, final int colorbarWidth, final int colorbarHeight, final int streamType);

    private native boolean TransferPulseImage(int channel);

    private native void StopProcessImage(int channel);

    private native void Pause(int channel);

    private native void Resume(int channel);

    private native boolean IsPause(int channel);

    private native boolean GetCameraInfo(int channel, CameraInfo cameraInfo);

    private native boolean GetRemoteInfo(int channel, RemoteInfo info);

    private native int GetRecentHeartBeat(int channel);

    private native boolean SetReConnectCallBack(int channel, IReconnectCallBack cb);

    private native boolean ResetCamera(int channel);

    private native boolean SetIoAlarmState(int channel, boolean isAlarm);

    private native boolean TriggerFFC(int channel);

    private native boolean AutoFocus(int channel);

    private native boolean SetPTZCmd(int channel, int cmd, int val);

    private native int QueryPTZState(int channel, int cmd, int timeout);

    private native boolean SetSerialCmd(int channel, byte[] cmd, int size);

    private native int LocalStorageMgsPlay(int channel, String fileName);

    private native boolean LocalStorageMgsPopFrame(int channel);

    private native boolean LocalStorageMgsRecord(int channel, String fileName, int interval);

    private native boolean LocalStorageMgsSeekFrame(int channel, int frameIdx);

    private native void LocalStorageMgsStop(int channel);

    private native boolean IsLocalMgsPlaying(int channel);

    private native boolean IsLocalMgsRecording(int channel);

    private native boolean SDStorageBMP(int channel);

    private native boolean SDStorageMGT(int channel);

    private native boolean SDStorageMGSStart(int channel);

    private native boolean SDStorageMGSStop(int channel);

    private native boolean SDStorageAviStart(int channel);

    private native boolean SDStorageAviStop(int channel);

    private native void Lock(int channel);

    private native void Unlock(int channel);

    private native int LinkCamera(String ipaddr, int timeout);

    private native int LinkCamera(int mode, int ipaddr, int timeout);

    /**
     * Here serialNo comes before camUser and camPwd, unlike the public connect signatures that
     * feed it.
     */
    private native int LinkCamera(String cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd, int serialNo, String camUser, String camPwd, int timeout);

    private native int LinkCamera(String ipAddr, int cmdPort, int imgPort, String cloudUser, String cloudPwd, int serialNo, String camUser, String camPwd, int timeout);

    /**
     * Returns a channel handle or a negative value, like LinkCamera; loadDDT stores it in
     * mChannel.
     */
    private native int LoadDDT(String fileName, final int colorbarWidth, final int colorbarHeight, IFrameCallBack cb, DDTPara para);

    private native int SaveDDT2Buffer(int channel, byte[] buffer);

    private native int LoadBufferedDDT(final int colorbarWidth, final int colorbarHeight, byte[] buffer, IFrameCallBack cb, DDTPara para);

    private native void UnloadDDT(int channel);

    private native boolean GetCorrectionPara(int channel, CorrectionPara para);

    private native float SetCorrectionPara(int channel, CorrectionPara param, boolean bEnableCameraCorrect);

    private native Bitmap GetOutputImage(int channel);

    private native boolean GetOutputImageData(int channel, int[] data);

    private native boolean GetOutputImageData(int channel, byte[] data);

    private native Bitmap GetOutputColorBarImage(int channel);

    private native boolean GetOutputColorBarData(int channel, int[] data);

    private native Bitmap GetOutputVideoImage(int channel);

    private native boolean GetOutputVideoData(int channel, int[] data);

    private native boolean GetFrameStatisticalData(int channel, StatisticInfo info);

    private native void SetIsothermalPara(int channel, int low, int high);

    private native boolean SetEnhancementMethod(int channel, ImageEnhancement para);

    private native boolean SetImageTransform(int channel, int flipType, int rotateAngle);

    private native void SetColorPalette(int channel, int palette);

    private native void SetElectronicZoom(int channel, int zoom, int centerX, int centerY);

    private native int GetElectronicZoom(int channel);

    private native boolean SetVideoContrast(int channel, int contrast);

    private native boolean SetVideoBrightness(int channel, int brightness);

    private native void SetAutoEnlargePara(int channel, int pixCnt, int tempOffset, int areaCnt);

    private native boolean SetSubsectionEnlargePara(int channel, int x, int y, int width, int height);

    private native void SetDetailEnhancement(int channel, int mod, boolean flag);

    private native int FixTemperature(int channel, int t, float emissivity, int x, int y);

    private native int FixTemperature(int channel, int t, float emissivity, int pos);

    /**
     * getTemperatureData always passes true for unFused.
     */
    private native boolean GetTemperatureData(int channel, int[] temp, boolean unFused);

    private native boolean GetTemperatureData_Raw(int channel, int[] temp, boolean unFused);

    private native int GetTemperatureProbe(int channel, int x, int y, int r);

    private native int GetTemperatureProbe(int channel, int pos, int r);

    private native boolean GetLineTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int info[]);

    private native boolean GetRectTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int info[]);

    private native boolean GetEllipseTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int info[]);

    private native boolean GetRgnTemperatureInfo(int channel, int[] pos, int info[]);

    private native boolean SaveDDT(int channel, String fileName);

    private native boolean SaveMGT(int channel, String fileName);

    private native boolean SaveBMP(int channel, int options, String fileName);

    private native boolean SetRemoteInfo(int channel, RemoteInfo info);

    private native boolean SetRemoteROI(int channel, RectROI[] roi);

    private native boolean SetRemoteROICallBack(int channel, IRectROICallBack cb);

    private native boolean SetDetectParameter(int channel, FilterPara filterPara);

    private native boolean GetDetectSuggestedParameter(int channel, FilterPara filterPara);

    private native boolean SetDetectMaskPoints(int channel, int[] maskPoints);

    private native int FindDetectTarget(int channel, byte[] fusionImageData, int fusionImageWidth, int fusionImageHeight, JRect[] rects);

    // estimate underarm temp from forehead rect
    private native int EstimateUnderArmTempFromForeheadRect(int channel, int x0, int y0, int x1, int y1);

    private native boolean ConvertVisCorr2IrCorr(int channel, int visX, int visY, float visDistance, int[] irCorr);

    private native boolean ConvertIrCorr2VisCorr(int channel, int irX, int irY, float visDistance, int[] visCorr);

    // visible light stream
    private static native void VisStop(int channel);

    private static native int VisGetData(int channel, int[] data);

    private static native int VisPlay(int channel, String rtspURL, int pixelFormat, IVisibleFrameCallBack frameCallback, int protocol, int timeout);

    private static native int VisGetWidth(int channel);

    private static native int VisGetHeight(int channel);

    private static native boolean VisIsPlaying(int channel);

    private static native int VisSaveBMP(int channel, String fileName);

    private static native void VisSetReconnectCallback(int channel, IVisibleReconnectCallBack reconnectCallback);

    private native Bitmap VisGetImage(int channel);

    private static native void VisLock(int channel);

    private static native void VisUnlock(int channel);

    // local mdt
    private static native boolean nativeSaveMDT(MDT mdt, String filename);

    private static native boolean nativeLoadMDT(String filename, MDT mdt);

    /**
     * Frame notification given to play, playPulse, loadDDT and loadBufferedDDT.
     */
    public interface IFrameCallBack {
        void newFrame(int channel, int frame, int frameIndex, int userIndex);
    }

    public interface IReconnectCallBack {
        void reconnect(int channel, int status);
    }

    public interface IRectROICallBack {
        void rectRoiReport(final RectROIReport[] reports, final int size);
    }


    /**
     * Receives CONN_SUCC, CONN_FAIL or CONN_DETACHED from usbResult after connectUsb returned
     * CONN_PENDING. In the paths shown here, a connectUsb that succeeds or fails at once does not
     * call it.
     */
    public interface IUsbConnCallback {
        void connectResult(int result);
    }

    /**
     * Frame notification for visPlay, reporting the visible frame size.
     */
    public interface IVisibleFrameCallBack {
        void newFrame(int channel, int width, int height);
    }

    public interface IVisibleReconnectCallBack {
        void reconnect(int channel);
    }

    /**
     * Values for visPlay's pixelFormat argument.
     */
    public static class VideoPixFormat {
        public static final int pixfmtUnknown = -1;
        public static final int pixFmtYUV420P = 0;
        public static final int pixFmtRGB24 = 2;
        public static final int pixFmtYUV422P = 4;
        public static final int pixFmtARGB = 25;
        public static final int pixFmtRGBA = 26;
        public static final int pixFmtABGR = 27;
        public static final int pixFmtBGRA = 28;
    }

    public static class PTZProtocol {
        public static final int ProtocolPelcoD = 0;
        public static final int ProtocolPelcoP = 1;
    }

    /**
     * cmd values for queryPTZState.
     */
    public static class PTZQueryCmd {
        public static final int PTZQueryPan = 0;
        public static final int PTZQueryTilt = 1;
        public static final int PTZQueryZoomPosition = 2;
        public static final int PTZQueryZoomState = 3;
        public static final int PTZQueryFocusPosition = 4;
        public static final int PTZQueryFocusState = 5;
    }

    /**
     * cmd values for setPTZCmd, with val as the accompanying argument.
     */
    public static class PTZCmd {
        public static final int PTZStop = 0;
        public static final int PTZRight = 1;
        public static final int PTZLeft = 2;
        public static final int PTZUp = 3;
        public static final int PTZDown = 4;
        public static final int PTZUpRight = 5;
        public static final int PTZUpLeft = 6;
        public static final int PTZDownRight = 7;
        public static final int PTZDownLeft = 8;
        public static final int PTZSetPreset = 9;
        public static final int PTZCallPreset = 10;
        public static final int PTZClearPreset = 11;
        public static final int PTZSetAuxiliary = 12;
        public static final int PTZClearAuxiliary = 13;
        public static final int PTZZoomStop = 14;
        public static final int PTZZoomIn = 15;
        public static final int PTZZoomOut = 16;
        public static final int PTZFocusStop = 17;
        public static final int PTZFocusAuto = 18;
        public static final int PTZFocusFar = 19;
        public static final int PTZFocusNear = 20;
        public static final int PTZFocusGoto = 21;
        public static final int PTZZoomGoto = 22;
        public static final int PTZPanGoto = 23;
        public static final int PTZTiltGoto = 24;
        public static final int PTZPanGotoRelative = 25;
        public static final int PTZTiltGotoRelative = 26;
    }

    /**
     * getElectronicZoom's not-linked result of 0 equals E1X.
     */
    public static class ElectronicZoom {
        public static final int E1X = 0;
        public static final int E2X = 1;
        public static final int E4X = 2;
        public static final int E8X = 3;
        public static final int E16X = 4;
    }

    public static class AnalogPlot {
        public static final int AnalogPlotNone = 0;
        public static final int AnalogPlotCenterCross = 1;
        public static final int AnalogPlotMaxTemperature = 2;
        public static final int AnalogPlotROI = 3;
    }

    /**
     * Values for setColorPalette.
     */
    public static class ColorPalette {
        public static final int PaletteGray0to255 = 0;
        public static final int PaletteGray255to0 = 1;
        public static final int PaletteIronBow = 2;
        public static final int PaletteRainBow = 3;
        public static final int PaletteGlowBow = 4;
        public static final int PaletteAutumn = 5;
        public static final int PaletteWinter = 6;
        public static final int PaletteHotMetal = 7;
        public static final int PaletteJet = 8;
        public static final int PaletteRedSaturation = 9;
        public static final int PaletteHighContrast = 10;
        public static final int PaletteIronBow2 = 11;
        public static final int PaletteBlue2Red = 12;
    }

    /**
     * Values for the streamType argument of play and playPulse.
     */
    public static class StreamType {
        public static final int StreamTemperature = 2;
        public static final int StreamVideo = 4;
        public static final int StreamHybrid = 6; // StreamTemperature | StreamVideo
    }

    static {
        // Runs once when the class initialises, before any native method, static or instance, can
        // be called. If the library cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("thermogroupsdk");
    }
}
