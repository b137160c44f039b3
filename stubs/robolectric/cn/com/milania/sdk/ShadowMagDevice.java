/*
 * Stand-in for the camera maker's native library libthermogroupsdk behind MagDevice: a Robolectric
 * shadow that implements MagDevice's native methods in Java. Thermal data are processed for real;
 * the camera is a plain stand-in device that sends a generated thermal scene.
 *
 * DDT format of this stand-in (all numbers little-endian; it never starts with 0x5BB5B55B, the tag
 * of an MDT's DDT section):
 * <pre>
 *   offset  size  field
 *        0     4  magic, the bytes 'S' 'D' 'D' 'T'
 *        4     4  int    FPA width
 *        8     4  int    FPA height
 *       12    32  camera name, UTF-8, NUL padded
 *       44    32  camera type, UTF-8, NUL padded
 *       76     4  int    serial number
 *       80     4  int    version (0x10203 reads "1.2.3")
 *       84     8  long   capture time, seconds since the epoch
 *       92     4  float  altitude
 *       96     8  double longitude
 *      104     8  double latitude
 *      112     4  float  emissivity
 *      116     4  float  ambient temperature, degrees
 *      120     4  float  window transmission
 *      124     4  int    palette index (MagDevice.ColorPalette)
 *      128     4  int    lower alarm limit, thousandths of a degree
 *      132     4  int    upper alarm limit, thousandths of a degree
 *      136  4*w*h int[]  temperatures in thousandths of a degree, row-major, row 0 at the bottom
 * </pre>
 * A buffer without the magic, with a width or height below 1, or shorter than 136 + 4*w*h bytes
 * does not load; bytes after the DDT are ignored. The temperatures are apparent (black body)
 * ones: statistics, shapes and images use them as stored, FixTemperature corrects one.
 *
 * Channels count from 0, one per loaded DDT or linked camera. Images are FPA-sized, their top row
 * is FPA row h-1, pixels ARGB (byte forms: R, G, B, A per pixel). Frames of StartProcessImage and
 * of the visible stream are delivered by a Handler on the main Looper, the first one posted at
 * once and the next every 40 ms (posted again after each), so a Robolectric test sees them when
 * it idles the main looper (ShadowLooper idle / idleFor). newFrame gets the channel, the frame's
 * pixel count, the frame index (from 1) and the stream type asked for.
 *
 * The stand-in camera links at any non-empty address (or USB fd of 0 or more): a 160x120 FPA
 * showing a warm spot circling over a room at about 22 degrees, a new scene with every frame
 * unless Lock holds it. A local MGS recording is its frames as DDTs one after the other. The
 * visible stream is a generated 640x480 picture. SetFilter(n) smooths every camera's live frames
 * from the next one on: each temperature becomes the mean of those within n pixels of it (0 is
 * off); a loaded DDT and a recording keep their stored temperatures. SetImageTransform flips the
 * camera's video picture (flip 0 none, 1 left-right, 2 up-down, 3 both), then turns it clockwise
 * by 0, 90, 180 or 270 degrees (90 and 270 swap its width and height); other values are refused
 * with a getLastError message.
 *
 * A visible stream belongs to the MagDevice object that started it, linked or not: its natives are
 * static and get only the channel, which is -1 before a link, so this shadow runs MagDevice's own
 * public vis calls with their object as the natives' caller (CALLER).
 *
 * Static state (channels, last error, filter) is cleared by reset(), the Resetter; Robolectric
 * calls it only for shadows its annotation processor registered, else a test calls it.
 */
package cn.com.milania.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.com.milania.sdk.types.CameraInfo;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.FilterPara;
import cn.com.milania.sdk.types.ImageEnhancement;
import cn.com.milania.sdk.types.JRect;
import cn.com.milania.sdk.types.RectROI;
import cn.com.milania.sdk.types.RectROIReport;
import cn.com.milania.sdk.types.RemoteInfo;
import cn.com.milania.sdk.types.StatisticInfo;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.Tail;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MagDevice.class)
public class ShadowMagDevice {
    private static final int MAGIC = 0x54444453;
    private static final int HEADER = 136;
    private static final long FRAME_MS = 40;
    // infrared pixels between where the visible and the infrared image show a point 1 m away
    private static final float PARALLAX = 3;
    private static final int[][] PALETTES = {
            {0x000000, 0xFFFFFF},                                                       // Gray0to255
            {0xFFFFFF, 0x000000},                                                       // Gray255to0
            {0x000000, 0x20008C, 0x8C0098, 0xE0301C, 0xFF9000, 0xFFE040, 0xFFFFFF},     // IronBow
            {0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF0000},                         // RainBow
            {0x000000, 0x800000, 0xFF4000, 0xFFC000, 0xFFFFFF},                         // GlowBow
            {0xFF0000, 0xFFFF00},                                                       // Autumn
            {0x0000FF, 0x00FF80},                                                       // Winter
            {0x000000, 0xFF0000, 0xFFFF00, 0xFFFFFF},                                   // HotMetal
            {0x000080, 0x0000FF, 0x00FFFF, 0xFFFF00, 0xFF0000, 0x800000},               // Jet
            {0x000000, 0xC0C0C0, 0xFF0000},                                             // RedSaturation
            {0x000000, 0xFF00FF, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF0000, 0xFFFFFF}, // HighContrast
            {0x000010, 0x400080, 0xA00060, 0xF04000, 0xFFA000, 0xFFF0A0},               // IronBow2
            {0x0000FF, 0xFFFFFF, 0xFF0000},                                             // Blue2Red
    };
    // pan and tilt steps of PTZRight .. PTZDownLeft
    private static final int[] PAN_STEP = {0, 1, -1, 0, 0, 1, -1, 1, -1};
    private static final int[] TILT_STEP = {0, 0, 0, 1, -1, 1, 1, -1, -1};
    // the PTZ state that PTZFocusGoto .. PTZTiltGoto set
    private static final int[] GOTO_SLOT = {MagDevice.PTZQueryCmd.PTZQueryFocusPosition,
            MagDevice.PTZQueryCmd.PTZQueryZoomPosition, MagDevice.PTZQueryCmd.PTZQueryPan, MagDevice.PTZQueryCmd.PTZQueryTilt};

    private static final Map<Integer, Channel> CHANNELS = new ConcurrentHashMap<>();
    // the device whose public vis call runs on this thread
    private static final ThreadLocal<ShadowMagDevice> CALLER = new ThreadLocal<>();
    private static int nextChannel = 0;
    private static String lastError = "";
    private static int filter;

    @RealObject
    private MagDevice real;
    // this device's visible stream, whatever its channel
    private VisStream vis;

    /** One DDT: its header and its temperatures. */
    private static class Ddt extends DDTPara {
        int[] t;
    }

    private static class Channel {
        Ddt d;
        int barW, barH;
        boolean camera;
        String address;
        long linkTime;
        Handler handler;
        MagDevice.IFrameCallBack cb;
        boolean processing, pulse, paused, locked;
        int streamType, frameIndex, scene;
        int zoom, zoomX, zoomY, contrast, brightness, flip, rotate;
        int[] ptz;
        Map<Integer, int[]> presets;
        RectROI[] rois;
        MagDevice.IRectROICallBack roiCb;
        FilterPara detect;
        int[] mask;
        FileOutputStream mgsOut;
        int mgsInterval;
        long mgsLast;
        List<Ddt> mgsFrames;
        int mgsPos;

        void defaults() {
            zoom = zoomX = zoomY = flip = rotate = 0;
            contrast = brightness = 50;
            ptz = new int[6];
            presets = new HashMap<>();
        }
    }

    private static class VisStream {
        int w = 640, h = 480, format, frame;
        boolean playing, locked;
        int[] px;
        Handler handler;
        MagDevice.IVisibleFrameCallBack cb;
    }

    /** Minimum, maximum and mean of a set of pixels with the positions of minimum and maximum. */
    private static class Stat {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, minPos, maxPos, n;
        long sum;

        void add(Ddt d, int x, int y) {
            if (x < 0 || y < 0 || x >= d.fpaWidth || y >= d.fpaHeight) {
                return;
            }
            int pos = y * d.fpaWidth + x;
            int t = d.t[pos];
            if (t < min) {
                min = t;
                minPos = pos;
            }
            if (t > max) {
                max = t;
                maxPos = pos;
            }
            sum += t;
            n++;
        }

        int ave() {
            return (int) (sum / n);
        }

        boolean put(int[] info) {
            if (n == 0) {
                return fail("the shape holds no pixel of the frame", false);
            }
            info[0] = min;
            info[1] = max;
            info[2] = ave();
            info[3] = minPos;
            info[4] = maxPos;
            return true;
        }
    }

    @Resetter
    public static void reset() {
        // frames still posted find their channel gone and stop
        for (Channel c : CHANNELS.values()) {
            closeRecording(c);
        }
        CHANNELS.clear();
        nextChannel = 0;
        lastError = "";
        filter = 0;
    }

    // ---- helpers ----

    private static <T> T fail(String error, T result) {
        lastError = error;
        return result;
    }

    /** f's result on the channel, or none when there is no such channel. */
    private static <T> T on(int channel, T none, Function<Channel, T> f) {
        Channel c = CHANNELS.get(channel);
        return c == null ? fail("unknown channel " + channel, none) : f.apply(c);
    }

    /** Runs f on the channel; false when there is no such channel. */
    private static boolean set(int channel, Consumer<Channel> f) {
        return on(channel, false, c -> {
            f.accept(c);
            return true;
        });
    }

    private static boolean has(int channel) {
        return on(channel, false, c -> true);
    }

    private static synchronized int add(Channel c) {
        c.defaults();
        CHANNELS.put(nextChannel, c);
        return nextChannel++;
    }

    private static byte[] encode(Ddt d) {
        ByteBuffer b = ByteBuffer.allocate(HEADER + 4 * d.fpaWidth * d.fpaHeight).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(MAGIC).putInt(d.fpaWidth).putInt(d.fpaHeight).put(text(d.cameraName)).put(text(d.cameraType));
        b.putInt(d.serialNumber).putInt(d.version).putLong(d.fileTime).putFloat(d.altitude)
                .putDouble(d.longitude).putDouble(d.latitude).putFloat(d.emissivity)
                .putFloat(d.airTemp).putFloat(d.taoFilter).putInt(d.paletteIndex).putInt(d.lowerLimitTemp).putInt(d.upperLimitTemp);
        b.asIntBuffer().put(d.t);
        return b.array();
    }

    private static byte[] text(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(in, 32);
    }

    private static String text(ByteBuffer b) {
        byte[] s = new byte[32];
        b.get(s);
        int n = 0;
        while (n < 32 && s[n] != 0) {
            n++;
        }
        return new String(s, 0, n, StandardCharsets.UTF_8);
    }

    /** Reads the header at offset off of buf into p; null, with lastError telling why, if no DDT is there. */
    private static ByteBuffer header(byte[] buf, int off, DDTPara p) {
        if (buf == null || buf.length - off < HEADER) {
            return fail("buffer too short for a DDT", null);
        }
        ByteBuffer b = ByteBuffer.wrap(buf, off, buf.length - off).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt() != MAGIC) {
            return fail("not a DDT", null);
        }
        int w = b.getInt(), h = b.getInt();
        if (w < 1 || h < 1 || (long) w * h * 4 > buf.length - off - HEADER) {
            return fail("DDT of " + w + "x" + h + " longer than its buffer", null);
        }
        p.fpaWidth = w;
        p.fpaHeight = h;
        p.cameraName = text(b);
        p.cameraType = text(b);
        p.serialNumber = b.getInt();
        p.version = b.getInt();
        p.fileTime = b.getLong();
        p.altitude = b.getFloat();
        p.longitude = b.getDouble();
        p.latitude = b.getDouble();
        p.emissivity = b.getFloat();
        p.airTemp = b.getFloat();
        p.taoFilter = b.getFloat();
        p.paletteIndex = b.getInt();
        p.lowerLimitTemp = b.getInt();
        p.upperLimitTemp = b.getInt();
        return b;
    }

    private static Ddt decode(byte[] buf, int off) {
        Ddt d = new Ddt();
        ByteBuffer b = header(buf, off, d);
        if (b == null) {
            return null;
        }
        d.t = new int[d.fpaWidth * d.fpaHeight];
        b.asIntBuffer().get(d.t);
        return d;
    }

    /** A new channel holding the DDT in buf, its header copied to para; -1 if buf holds none. */
    private static int load(byte[] buf, int barW, int barH, MagDevice.IFrameCallBack cb, DDTPara para) {
        Ddt d = decode(buf, 0);
        if (d == null) {
            return -1;
        }
        header(buf, 0, para);
        Channel c = new Channel();
        c.d = d;
        c.barW = barW;
        c.barH = barH;
        c.cb = cb;
        return add(c);
    }

    /** A stand-in camera at address: 160x120, a warm object circling in a cooler room. */
    private static int link(String address) {
        if (address == null || address.isEmpty()) {
            return fail("no camera address", -1);
        }
        Channel c = new Channel();
        c.camera = true;
        c.address = address;
        c.linkTime = SystemClock.uptimeMillis();
        c.d = new Ddt();
        c.d.cameraName = "Stand-in camera";
        c.d.cameraType = "SI160";
        c.d.serialNumber = address.hashCode() & 0x7FFFFFF;
        c.d.version = 0x10203;
        c.d.fpaWidth = 160;
        c.d.fpaHeight = 120;
        c.d.emissivity = 0.95f;
        c.d.taoFilter = 1;
        c.d.airTemp = 25;
        c.d.paletteIndex = MagDevice.ColorPalette.PaletteIronBow;
        c.d.upperLimitTemp = 60000;
        scene(c);
        return add(c);
    }

    private static void scene(Channel c) {
        Ddt d = c.d;
        int n = c.scene++;
        double hx = d.fpaWidth / 2.0 + d.fpaWidth / 4.0 * Math.cos(n * 0.1);
        double hy = d.fpaHeight / 2.0 + d.fpaHeight / 4.0 * Math.sin(n * 0.1);
        int[] t = new int[d.fpaWidth * d.fpaHeight];
        for (int y = 0; y < d.fpaHeight; y++) {
            for (int x = 0; x < d.fpaWidth; x++) {
                double r2 = (x - hx) * (x - hx) + (y - hy) * (y - hy);
                int noise = ((x * 73856093) ^ (y * 19349663) ^ (n * 83492791)) & 0xFF;
                t[y * d.fpaWidth + x] = 22000 + 30 * y + (int) (36000 * Math.exp(-r2 / 200)) + noise - 128;
            }
        }
        d.t = t;
        if (filter > 0) {
            int[] smooth = new int[t.length];
            for (int y = 0; y < d.fpaHeight; y++) {
                for (int x = 0; x < d.fpaWidth; x++) {
                    smooth[y * d.fpaWidth + x] = rectStat(d, x - filter, y - filter, x + filter, y + filter).ave();
                }
            }
            d.t = smooth;
        }
        d.fileTime = System.currentTimeMillis() / 1000;
    }

    private static Stat rectStat(Ddt d, int x0, int y0, int x1, int y1) {
        Stat s = new Stat();
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                s.add(d, x, y);
            }
        }
        return s;
    }

    private static Stat frameStat(Ddt d) {
        return rectStat(d, 0, 0, d.fpaWidth - 1, d.fpaHeight - 1);
    }

    /** Grey body: measured^4 = tao * (e * object^4 + (1 - e) * ambient^4) + (1 - tao) * ambient^4. */
    private static int fix(Ddt d, int t, float emissivity) {
        double te = d.taoFilter * emissivity;
        if (te <= 0) {
            return fail("emissivity and transmission must be above 0", t);
        }
        double ambient = Math.pow(d.airTemp + 273.15, 4);
        double object = (Math.pow(t / 1000.0 + 273.15, 4) - (1 - te) * ambient) / te;
        return (int) Math.round((Math.pow(Math.max(object, 0), 0.25) - 273.15) * 1000);
    }

    private static int[] lut(int palette) {
        int[] keys = PALETTES[palette];
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            double p = i * (keys.length - 1) / 255.0;
            int k = Math.min((int) p, keys.length - 2);
            int rgb = 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (keys[k] >> shift) & 0xFF;
                int b = (keys[k + 1] >> shift) & 0xFF;
                rgb |= (int) Math.round(a + (b - a) * (p - k)) << shift;
            }
            lut[i] = rgb;
        }
        return lut;
    }

    /** The frame in its palette, spread between its minimum and maximum; top row is FPA row h-1. */
    private static int[] render(Ddt d) {
        int[] lut = lut(d.paletteIndex);
        Stat s = frameStat(d);
        int[] px = new int[d.fpaWidth * d.fpaHeight];
        for (int y = 0; y < d.fpaHeight; y++) {
            for (int x = 0; x < d.fpaWidth; x++) {
                long t = d.t[y * d.fpaWidth + x] - (long) s.min;
                px[(d.fpaHeight - 1 - y) * d.fpaWidth + x] = lut[s.max == s.min ? 0 : (int) (t * 255 / (s.max - (long) s.min))];
            }
        }
        return px;
    }

    private static int[] colorBar(Channel c) {
        int[] lut = lut(c.d.paletteIndex);
        int[] px = new int[c.barW * c.barH];
        for (int y = 0; y < c.barH; y++) {
            Arrays.fill(px, y * c.barW, (y + 1) * c.barW, lut[c.barH == 1 ? 255 : (c.barH - 1 - y) * 255 / (c.barH - 1)]);
        }
        return px;
    }

    /**
     * The camera's video picture: the rendered frame under electronic zoom (2^zoom about zoomX,
     * zoomY, in picture pixels), contrast and brightness (0 to 100; 50 leaves the picture as it is),
     * then flipped and turned as SetImageTransform asks.
     */
    private static int[] video(Channel c) {
        Ddt d = c.d;
        int[] src = render(d);
        int cw = d.fpaWidth >> c.zoom, chh = d.fpaHeight >> c.zoom;
        int left = Math.max(0, Math.min(d.fpaWidth - cw, c.zoomX - cw / 2));
        int top = Math.max(0, Math.min(d.fpaHeight - chh, c.zoomY - chh / 2));
        int[] out = new int[d.fpaWidth * d.fpaHeight];
        for (int y = 0; y < d.fpaHeight; y++) {
            for (int x = 0; x < d.fpaWidth; x++) {
                int p = src[(top + y * chh / d.fpaHeight) * d.fpaWidth + left + x * cw / d.fpaWidth];
                int rgb = 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int v = (((p >> shift) & 0xFF) - 128) * c.contrast / 50 + 128 + (c.brightness - 50) * 255 / 50;
                    rgb |= Math.max(0, Math.min(255, v)) << shift;
                }
                out[turned(c, x, y)] = rgb;
            }
        }
        return out;
    }

    /** Where the video pixel x, y (row 0 at the top) goes once flipped and turned clockwise. */
    private static int turned(Channel c, int x, int y) {
        int w = c.d.fpaWidth, h = c.d.fpaHeight;
        x = (c.flip & 1) == 0 ? x : w - 1 - x;
        y = (c.flip & 2) == 0 ? y : h - 1 - y;
        switch (c.rotate) {
            case 90:
                return x * h + h - 1 - y;
            case 180:
                return (h - 1 - y) * w + w - 1 - x;
            case 270:
                return (w - 1 - x) * h + y;
            default:
                return y * w + x;
        }
    }

    private static int videoWidth(Channel c) {
        return c.rotate % 180 == 0 ? c.d.fpaWidth : c.d.fpaHeight;
    }

    private static int videoHeight(Channel c) {
        return c.rotate % 180 == 0 ? c.d.fpaHeight : c.d.fpaWidth;
    }

    private static Bitmap bitmap(int[] px, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static boolean copy(int[] from, int[] to, String what) {
        if (to.length < from.length) {
            return fail("array too short for the " + what, false);
        }
        System.arraycopy(from, 0, to, 0, from.length);
        return true;
    }

    private static boolean write(String fileName, byte[] bytes) {
        try {
            Files.write(Paths.get(fileName), bytes);
            return true;
        } catch (IOException e) {
            return fail("cannot write " + fileName + ": " + e, false);
        }
    }

    /** A 24-bit BMP of ARGB pixels given top row first. */
    private static boolean writeBmp(String fileName, int[] px, int w, int h) {
        int row = (w * 3 + 3) & ~3;
        ByteBuffer b = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(54 + row * h).putInt(0).putInt(54)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                b.put((byte) p).put((byte) (p >> 8)).put((byte) (p >> 16));
            }
            b.position(b.position() + row - w * 3);
        }
        return write(fileName, b.array());
    }

    // ---- frames ----

    private static boolean startFrames(int channel, MagDevice.IFrameCallBack cb, int barW, int barH,
                                       int streamType, boolean pulse) {
        return set(channel, c -> {
            stopFrames(c);
            c.cb = cb;
            c.barW = barW;
            c.barH = barH;
            c.streamType = streamType;
            c.pulse = pulse;
            c.processing = true;
            c.handler = new Handler(Looper.getMainLooper());
            if (!pulse) {
                c.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CHANNELS.get(channel) == c && c.processing) {
                            c.handler.postDelayed(this, FRAME_MS);
                            deliver(channel, c);
                        }
                    }
                });
            }
        });
    }

    private static void stopFrames(Channel c) {
        c.processing = false;
        c.paused = false;
        if (c.handler != null) {
            c.handler.removeCallbacksAndMessages(null);
        }
    }

    private static void deliver(int channel, Channel c) {
        if (c.paused) {
            return;
        }
        if (c.camera && !c.locked && c.mgsFrames == null) {
            scene(c);
        }
        c.frameIndex++;
        if (c.mgsOut != null && SystemClock.uptimeMillis() - c.mgsLast >= c.mgsInterval) {
            record(c);
        }
        if (c.rois != null && c.roiCb != null) {
            RectROIReport[] reports = new RectROIReport[c.rois.length];
            for (int i = 0; i < reports.length; i++) {
                Stat s = rectStat(c.d, c.rois[i].x0, c.rois[i].y0, c.rois[i].x1, c.rois[i].y1);
                reports[i] = new RectROIReport();
                if (s.n > 0) {
                    reports[i].intMinTemperature = s.min;
                    reports[i].intMaxTemperature = s.max;
                    reports[i].intAveTemperature = s.ave();
                    reports[i].intMinPos = s.minPos;
                    reports[i].intMaxPos = s.maxPos;
                }
            }
            c.roiCb.rectRoiReport(reports, reports.length);
        }
        if (c.cb != null) {
            // frame: the frame's pixel count; userIndex: the stream type asked for
            c.cb.newFrame(channel, c.d.fpaWidth * c.d.fpaHeight, c.frameIndex, c.streamType);
        }
    }

    private static boolean record(Channel c) {
        try {
            c.mgsOut.write(encode(c.d));
            c.mgsLast = SystemClock.uptimeMillis();
            return true;
        } catch (IOException e) {
            closeRecording(c);
            return fail("recording failed: " + e, false);
        }
    }

    private static void closeRecording(Channel c) {
        if (c.mgsOut != null) {
            try {
                c.mgsOut.close();
            } catch (IOException e) {
                lastError = "closing the recording failed: " + e;
            }
            c.mgsOut = null;
        }
    }

    // ---- static natives ----

    @Implementation
    protected static void SetFilter(int filter) {
        ShadowMagDevice.filter = filter;
    }

    @Implementation
    protected static boolean nativeCopyBitmap(Bitmap dst, Bitmap src) {
        return nativeBlendBitmap(dst, src, 255);
    }

    /** dst = (src * alpha + dst * (255 - alpha)) / 255 in each channel; alpha 255 copies. */
    @Implementation
    protected static boolean nativeBlendBitmap(Bitmap dst, Bitmap src, int alpha) {
        if (dst == null || src == null || dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight()) {
            return fail("bitmaps missing or of different sizes", false);
        }
        if (!dst.isMutable()) {
            return fail("destination bitmap is immutable", false);
        }
        int w = src.getWidth(), h = src.getHeight();
        int[] s = new int[w * h];
        int[] d = new int[w * h];
        src.getPixels(s, 0, w, 0, 0, w, h);
        dst.getPixels(d, 0, w, 0, 0, w, h);
        for (int i = 0; i < d.length; i++) {
            int p = 0;
            for (int shift = 0; shift <= 24; shift += 8) {
                p |= ((((s[i] >>> shift) & 0xFF) * alpha + ((d[i] >>> shift) & 0xFF) * (255 - alpha)) / 255) << shift;
            }
            d[i] = p;
        }
        dst.setPixels(d, 0, w, 0, 0, w, h);
        return true;
    }

    @Implementation
    protected static String GetLastError() {
        return lastError;
    }

    @Implementation
    protected static boolean nativeSaveMDT(MDT mdt, String filename) {
        return write(filename, mdt.toBytesWithPadding());
    }

    @Implementation
    protected static boolean nativeLoadMDT(String filename, MDT mdt) {
        try {
            MDT m = new MDT(Files.readAllBytes(Paths.get(filename)));
            // a bare DDT has no tail; it gets a valid one
            mdt.setmTail(m.getmTail() != null ? m.getmTail() : new Tail(0, 0, 0, 0, 0));
            if (m.getmDDT() != null) {
                mdt.setmDDT(m.getmDDT());
            }
            mdt.setmJPG(m.getmJPG());
            mdt.setmVisible(m.getmVisible());
            mdt.setmLabel(m.getmLabel());
            mdt.setmTextNote(m.getmTextNote());
            mdt.setmAudioNote(m.getmAudioNote());
            return true;
        } catch (IOException | RuntimeException e) {
            return fail("cannot load MDT " + filename + ": " + e, false);
        }
    }

    // ---- thermal data ----

    @Implementation
    protected int LoadDDT(String fileName, final int awidth, final int aheight, MagDevice.IFrameCallBack cb, DDTPara para) {
        try {
            return load(Files.readAllBytes(Paths.get(fileName)), awidth, aheight, cb, para);
        } catch (IOException e) {
            return fail("cannot read " + fileName + ": " + e, -1);
        }
    }

    @Implementation
    protected int LoadBufferedDDT(final int awidth, final int aheight, byte[] buffer, MagDevice.IFrameCallBack cb, DDTPara para) {
        return load(buffer, awidth, aheight, cb, para);
    }

    @Implementation
    protected void UnloadDDT(int channel) {
        DislinkCamera(channel);
    }

    @Implementation
    protected int SaveDDT2Buffer(int channel, byte[] buffer) {
        return on(channel, -1, c -> {
            byte[] ddt = encode(c.d);
            if (buffer.length < ddt.length) {
                return fail("buffer of " + buffer.length + " bytes too short for the DDT's " + ddt.length, -1);
            }
            System.arraycopy(ddt, 0, buffer, 0, ddt.length);
            return ddt.length;
        });
    }

    @Implementation
    protected boolean SaveDDT(int channel, String fileName) {
        return on(channel, false, c -> write(fileName, encode(c.d)));
    }

    @Implementation
    protected boolean GetCorrectionPara(int channel, CorrectionPara para) {
        return set(channel, c -> {
            para.fTemp = c.d.airTemp;
            para.fEmissivity = c.d.emissivity;
            para.fTaoFilter = c.d.taoFilter;
        });
    }

    /**
     * Sets the frame's ambient temperature, emissivity and transmission; returns the frame's mean
     * corrected with them, in degrees. The stored temperatures stay as they are.
     */
    @Implementation
    protected float SetCorrectionPara(int channel, CorrectionPara param, boolean bEnableCameraCorrect) {
        return on(channel, 0f, c -> {
            c.d.airTemp = param.fTemp;
            c.d.emissivity = param.fEmissivity;
            c.d.taoFilter = param.fTaoFilter;
            return fix(c.d, frameStat(c.d).ave(), c.d.emissivity) / 1000f;
        });
    }

    @Implementation
    protected Bitmap GetOutputImage(int channel) {
        return on(channel, null, c -> bitmap(render(c.d), c.d.fpaWidth, c.d.fpaHeight));
    }

    @Implementation
    protected boolean GetOutputImageData(int channel, int[] data) {
        return on(channel, false, c -> copy(render(c.d), data, "image"));
    }

    /** R, G, B, A bytes per pixel. */
    @Implementation
    protected boolean GetOutputImageData(int channel, byte[] data) {
        return on(channel, false, c -> {
            int[] px = render(c.d);
            if (data.length < 4 * px.length) {
                return fail("array too short for the image", false);
            }
            for (int i = 0; i < px.length; i++) {
                data[4 * i] = (byte) (px[i] >> 16);
                data[4 * i + 1] = (byte) (px[i] >> 8);
                data[4 * i + 2] = (byte) px[i];
                data[4 * i + 3] = (byte) (px[i] >> 24);
            }
            return true;
        });
    }

    @Implementation
    protected Bitmap GetOutputColorBarImage(int channel) {
        return on(channel, null, c -> c.barW < 1 || c.barH < 1 ? fail("no colour bar size given", null)
                : bitmap(colorBar(c), c.barW, c.barH));
    }

    @Implementation
    protected boolean GetOutputColorBarData(int channel, int[] data) {
        return on(channel, false, c -> copy(colorBar(c), data, "colour bar"));
    }

    @Implementation
    protected Bitmap GetOutputVideoImage(int channel) {
        return on(channel, null, c -> bitmap(video(c), videoWidth(c), videoHeight(c)));
    }

    @Implementation
    protected boolean GetOutputVideoData(int channel, int[] data) {
        return on(channel, false, c -> copy(video(c), data, "video image"));
    }

    @Implementation
    protected boolean GetFrameStatisticalData(int channel, StatisticInfo info) {
        return set(channel, c -> {
            Stat s = frameStat(c.d);
            info.intMaxTemperature = s.max;
            info.intMinTemperature = s.min;
            info.intAveTemperature = s.ave();
            info.intMaxPos = s.maxPos;
            info.intMinPos = s.minPos;
        });
    }

    @Implementation
    protected void SetColorPalette(int channel, int palette) {
        set(channel, c -> {
            if (palette < 0 || palette >= PALETTES.length) {
                fail("no palette " + palette, false);
            } else {
                c.d.paletteIndex = palette;
            }
        });
    }

    /** The position (x, y or pos) plays no part in the grey-body correction. */
    @Implementation
    protected int FixTemperature(int channel, int t, float emissivity, int x, int y) {
        return on(channel, t, c -> fix(c.d, t, emissivity));
    }

    @Implementation
    protected int FixTemperature(int channel, int t, float emissivity, int pos) {
        return on(channel, t, c -> fix(c.d, t, emissivity));
    }

    /** unFused is ignored: the stand-in fuses nothing into the temperatures. */
    @Implementation
    protected boolean GetTemperatureData(int channel, int[] temp, boolean unFused) {
        return on(channel, false, c -> copy(c.d.t, temp, "temperatures"));
    }

    /** Mean of the pixels within r of (x, y). */
    @Implementation
    protected int GetTemperatureProbe(int channel, int x, int y, int r) {
        return on(channel, Integer.MIN_VALUE, c -> {
            Stat s = new Stat();
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (dx * dx + dy * dy <= r * r) {
                        s.add(c.d, x + dx, y + dy);
                    }
                }
            }
            return s.n == 0 ? fail("probe outside the frame", Integer.MIN_VALUE) : s.ave();
        });
    }

    @Implementation
    protected int GetTemperatureProbe(int channel, int pos, int r) {
        return on(channel, Integer.MIN_VALUE, c -> GetTemperatureProbe(channel, pos % c.d.fpaWidth, pos / c.d.fpaWidth, r));
    }

    @Implementation
    protected boolean GetLineTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int info[]) {
        return on(channel, false, c -> {
            Stat s = new Stat();
            int n = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
            for (int i = 0; i <= n; i++) {
                s.add(c.d, x0 + Math.round((float) (x1 - x0) * i / n), y0 + Math.round((float) (y1 - y0) * i / n));
            }
            return s.put(info);
        });
    }

    @Implementation
    protected boolean GetRectTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int info[]) {
        return on(channel, false, c -> rectStat(c.d, x0, y0, x1, y1).put(info));
    }

    /** The ellipse inscribed in the rectangle (x0, y0) - (x1, y1). */
    @Implementation
    protected boolean GetEllipseTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int info[]) {
        return on(channel, false, c -> {
            double cx = (x0 + x1) / 2.0, cy = (y0 + y1) / 2.0;
            double rx = (Math.abs(x1 - x0) + 1) / 2.0, ry = (Math.abs(y1 - y0) + 1) / 2.0;
            Stat s = new Stat();
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    if ((x - cx) * (x - cx) / (rx * rx) + (y - cy) * (y - cy) / (ry * ry) <= 1) {
                        s.add(c.d, x, y);
                    }
                }
            }
            return s.put(info);
        });
    }

    /** pos: the region's pixels as row-major positions. */
    @Implementation
    protected boolean GetRgnTemperatureInfo(int channel, int[] pos, int info[]) {
        return on(channel, false, c -> {
            Stat s = new Stat();
            for (int p : pos) {
                if (p >= 0) {
                    s.add(c.d, p % c.d.fpaWidth, p / c.d.fpaWidth);
                }
            }
            return s.put(info);
        });
    }

    /** options 0: the temperature image, 1: the video image. */
    @Implementation
    protected boolean SaveBMP(int channel, int options, String fileName) {
        return on(channel, false, c -> options == 0 ? writeBmp(fileName, render(c.d), c.d.fpaWidth, c.d.fpaHeight)
                : options == 1 ? writeBmp(fileName, video(c), videoWidth(c), videoHeight(c)) : fail("no image " + options, false));
    }

    // ---- camera link and frames ----

    @Implementation
    protected int LinkCamera(String ipaddr, int timeout) {
        return link(ipaddr);
    }

    /** mode 0: ipaddr is an IPv4 address, lowest byte first (0 is none); mode 1: a USB fd. */
    @Implementation
    protected int LinkCamera(int mode, int ipaddr, int timeout) {
        if (mode == 1) {
            return link(ipaddr < 0 ? null : "usb:" + ipaddr);
        }
        return link(ipaddr == 0 ? null : (ipaddr & 0xFF) + "." + ((ipaddr >> 8) & 0xFF) + "."
                + ((ipaddr >> 16) & 0xFF) + "." + ((ipaddr >> 24) & 0xFF));
    }

    @Implementation
    protected int LinkCamera(String cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd, int serialNo,
                             String camUser, String camPwd, int timeout) {
        return link(cloudIpAddr == null || cloudIpAddr.isEmpty() ? null : cloudIpAddr + ":" + cloudPort + "/" + serialNo);
    }

    @Implementation
    protected int LinkCamera(String ipAddr, int cmdPort, int imgPort, String cloudUser, String cloudPwd,
                             int serialNo, String camUser, String camPwd, int timeout) {
        return link(ipAddr == null || ipAddr.isEmpty() ? null : ipAddr + ":" + cmdPort + "," + imgPort);
    }

    @Implementation
    protected void DislinkCamera(int channel) {
        set(channel, c -> {
            CHANNELS.remove(channel);
            stopFrames(c);
            closeRecording(c);
        });
    }

    @Implementation
    protected boolean StartProcessImage(int channel, MagDevice.IFrameCallBack cb, final int colorbarWidth,
                                        final int colorbarHeight, final int streamType) {
        return startFrames(channel, cb, colorbarWidth, colorbarHeight, streamType, false);
    }

    /** Pulse mode: one frame for each TransferPulseImage. */
    @Implementation
    protected boolean StartProcessPulseImage(int channel, MagDevice.IFrameCallBack cb, final int colorbarWidth,
                                             final int colorbarHeight, final int streamType) {
        return startFrames(channel, cb, colorbarWidth, colorbarHeight, streamType, true);
    }

    @Implementation
    protected boolean TransferPulseImage(int channel) {
        return on(channel, false, c -> !c.processing || !c.pulse ? fail("channel " + channel + " is not in pulse mode", false)
                : c.handler.post(() -> {
                    if (CHANNELS.get(channel) == c && c.processing) {
                        deliver(channel, c);
                    }
                }));
    }

    @Implementation
    protected void StopProcessImage(int channel) {
        set(channel, ShadowMagDevice::stopFrames);
    }

    @Implementation
    protected void Pause(int channel) {
        set(channel, c -> c.paused = c.processing);
    }

    @Implementation
    protected void Resume(int channel) {
        set(channel, c -> c.paused = false);
    }

    @Implementation
    protected boolean IsProcessingImage(int channel) {
        return on(channel, false, c -> c.processing);
    }

    @Implementation
    protected boolean IsPause(int channel) {
        return on(channel, false, c -> c.paused);
    }

    /** While locked the camera's frame stays as it is, so reads between lock and unlock agree. */
    @Implementation
    protected void Lock(int channel) {
        set(channel, c -> c.locked = true);
    }

    @Implementation
    protected void Unlock(int channel) {
        set(channel, c -> c.locked = false);
    }

    // ---- camera control ----

    @Implementation
    protected boolean GetCameraInfo(int channel, CameraInfo cameraInfo) {
        return set(channel, c -> {
            cameraInfo.cameraName = c.d.cameraName;
            cameraInfo.cameraType = c.d.cameraType;
            cameraInfo.serialNumber = c.d.serialNumber;
            cameraInfo.fpaWidth = c.d.fpaWidth;
            cameraInfo.fpaHeight = c.d.fpaHeight;
            cameraInfo.version = c.d.version;
        });
    }

    @Implementation
    protected boolean GetRemoteInfo(int channel, RemoteInfo info) {
        return set(channel, c -> {
            info.name = c.d.cameraName;
            info.ipAddr = c.address;
        });
    }

    @Implementation
    protected boolean SetRemoteInfo(int channel, RemoteInfo info) {
        return set(channel, c -> {
            c.d.cameraName = info.name;
            c.address = info.ipAddr;
        });
    }

    /** Heartbeats come once a second from linking on; returns their count. */
    @Implementation
    protected int GetRecentHeartBeat(int channel) {
        return on(channel, -1, c -> (int) ((SystemClock.uptimeMillis() - c.linkTime) / 1000));
    }

    /** The stand-in's link never drops, so the callback is never called. */
    @Implementation
    protected boolean SetReConnectCallBack(int channel, MagDevice.IReconnectCallBack cb) {
        return has(channel);
    }

    /** Puts zoom, contrast, brightness, PTZ state and presets back to their defaults. */
    @Implementation
    protected boolean ResetCamera(int channel) {
        return set(channel, Channel::defaults);
    }

    @Implementation
    protected boolean SetIoAlarmState(int channel, boolean isAlarm) {
        return has(channel);
    }

    @Implementation
    protected boolean TriggerFFC(int channel) {
        return has(channel);
    }

    @Implementation
    protected boolean AutoFocus(int channel) {
        return set(channel, c -> c.ptz[MagDevice.PTZQueryCmd.PTZQueryFocusState] = MagDevice.PTZCmd.PTZFocusAuto);
    }

    /**
     * Moves act at once: a direction moves pan and tilt by val, zoom and focus in or out by val,
     * Goto sets a position. Zoom and focus state read back as the last zoom or focus command.
     */
    @Implementation
    protected boolean SetPTZCmd(int channel, int cmd, int val) {
        return on(channel, false, c -> {
            int[] p = c.ptz;
            if (cmd >= MagDevice.PTZCmd.PTZRight && cmd <= MagDevice.PTZCmd.PTZDownLeft) {
                p[MagDevice.PTZQueryCmd.PTZQueryPan] += PAN_STEP[cmd] * val;
                p[MagDevice.PTZQueryCmd.PTZQueryTilt] += TILT_STEP[cmd] * val;
            } else if (cmd >= MagDevice.PTZCmd.PTZZoomStop && cmd <= MagDevice.PTZCmd.PTZZoomOut) {
                p[MagDevice.PTZQueryCmd.PTZQueryZoomState] = cmd;
                p[MagDevice.PTZQueryCmd.PTZQueryZoomPosition] += cmd == MagDevice.PTZCmd.PTZZoomIn ? val
                        : cmd == MagDevice.PTZCmd.PTZZoomOut ? -val : 0;
            } else if (cmd >= MagDevice.PTZCmd.PTZFocusStop && cmd <= MagDevice.PTZCmd.PTZFocusNear) {
                p[MagDevice.PTZQueryCmd.PTZQueryFocusState] = cmd;
                p[MagDevice.PTZQueryCmd.PTZQueryFocusPosition] += cmd == MagDevice.PTZCmd.PTZFocusFar ? val
                        : cmd == MagDevice.PTZCmd.PTZFocusNear ? -val : 0;
            } else if (cmd >= MagDevice.PTZCmd.PTZFocusGoto && cmd <= MagDevice.PTZCmd.PTZTiltGoto) {
                p[GOTO_SLOT[cmd - MagDevice.PTZCmd.PTZFocusGoto]] = val;
            } else if (cmd == MagDevice.PTZCmd.PTZPanGotoRelative || cmd == MagDevice.PTZCmd.PTZTiltGotoRelative) {
                p[cmd == MagDevice.PTZCmd.PTZPanGotoRelative ? MagDevice.PTZQueryCmd.PTZQueryPan
                        : MagDevice.PTZQueryCmd.PTZQueryTilt] += val;
            } else if (cmd == MagDevice.PTZCmd.PTZSetPreset) {
                c.presets.put(val, p.clone());
            } else if (cmd == MagDevice.PTZCmd.PTZCallPreset || cmd == MagDevice.PTZCmd.PTZClearPreset) {
                int[] preset = cmd == MagDevice.PTZCmd.PTZCallPreset ? c.presets.get(val) : c.presets.remove(val);
                if (preset == null) {
                    return fail("no preset " + val, false);
                }
                if (cmd == MagDevice.PTZCmd.PTZCallPreset) {
                    c.ptz = preset.clone();
                }
            } else if (cmd != MagDevice.PTZCmd.PTZStop && cmd != MagDevice.PTZCmd.PTZSetAuxiliary
                    && cmd != MagDevice.PTZCmd.PTZClearAuxiliary) {
                return fail("unknown PTZ command " + cmd, false);
            }
            return true;
        });
    }

    @Implementation
    protected int QueryPTZState(int channel, int cmd, int timeout) {
        return on(channel, Integer.MIN_VALUE, c -> cmd < 0 || cmd >= c.ptz.length
                ? fail("unknown PTZ query " + cmd, Integer.MIN_VALUE) : c.ptz[cmd]);
    }

    @Implementation
    protected boolean SetSerialCmd(int channel, byte[] cmd, int size) {
        return has(channel);
    }

    @Implementation
    protected boolean SetRemoteROI(int channel, RectROI[] roi) {
        return set(channel, c -> c.rois = roi);
    }

    /** The callback gets the remote ROIs' measurements with every frame. */
    @Implementation
    protected boolean SetRemoteROICallBack(int channel, MagDevice.IRectROICallBack cb) {
        return set(channel, c -> c.roiCb = cb);
    }

    @Implementation
    protected boolean SetEnhancementMethod(int channel, ImageEnhancement para) {
        return has(channel);
    }

    @Implementation
    protected boolean SetImageTransform(int channel, int flipType, int rotateAngle) {
        return on(channel, false, c -> {
            if (flipType < 0 || flipType > 3) {
                return fail("unknown flip " + flipType, false);
            }
            if (rotateAngle != 0 && rotateAngle != 90 && rotateAngle != 180 && rotateAngle != 270) {
                return fail("unknown rotation " + rotateAngle, false);
            }
            c.flip = flipType;
            c.rotate = rotateAngle;
            return true;
        });
    }

    @Implementation
    protected void SetElectronicZoom(int channel, int zoom, int centerX, int centerY) {
        set(channel, c -> {
            if (zoom < MagDevice.ElectronicZoom.E1X || zoom > MagDevice.ElectronicZoom.E16X) {
                fail("unknown zoom " + zoom, false);
                return;
            }
            c.zoom = zoom;
            c.zoomX = centerX;
            c.zoomY = centerY;
        });
    }

    @Implementation
    protected int GetElectronicZoom(int channel) {
        return on(channel, 0, c -> c.zoom);
    }

    @Implementation
    protected boolean SetVideoContrast(int channel, int contrast) {
        return set(channel, c -> c.contrast = contrast);
    }

    @Implementation
    protected boolean SetVideoBrightness(int channel, int brightness) {
        return set(channel, c -> c.brightness = brightness);
    }

    // ---- storage ----

    @Implementation
    protected boolean SDStorageBMP(int channel) {
        return has(channel);
    }

    @Implementation
    protected boolean SDStorageMGT(int channel) {
        return has(channel);
    }

    @Implementation
    protected boolean SDStorageMGSStart(int channel) {
        return has(channel);
    }

    @Implementation
    protected boolean SDStorageMGSStop(int channel) {
        return has(channel);
    }

    @Implementation
    protected boolean SDStorageAviStart(int channel) {
        return has(channel);
    }

    @Implementation
    protected boolean SDStorageAviStop(int channel) {
        return has(channel);
    }

    /** Writes the current frame now, then a delivered frame each time interval ms have passed. */
    @Implementation
    protected boolean LocalStorageMgsRecord(int channel, String fileName, int interval) {
        return on(channel, false, c -> {
            closeRecording(c);
            try {
                c.mgsOut = new FileOutputStream(fileName);
            } catch (IOException e) {
                return fail("cannot write " + fileName + ": " + e, false);
            }
            c.mgsInterval = interval;
            return record(c);
        });
    }

    /** Shows the recording's first frame on the channel; returns its number of frames. */
    @Implementation
    protected int LocalStorageMgsPlay(int channel, String fileName) {
        return on(channel, -1, c -> {
            List<Ddt> frames = new ArrayList<>();
            try {
                byte[] buf = Files.readAllBytes(Paths.get(fileName));
                for (int off = 0; off < buf.length; off += HEADER + 4 * frames.get(frames.size() - 1).t.length) {
                    Ddt d = decode(buf, off);
                    if (d == null) {
                        return -1;
                    }
                    frames.add(d);
                }
            } catch (IOException e) {
                return fail("cannot read " + fileName + ": " + e, -1);
            }
            if (frames.isEmpty()) {
                return fail("empty recording " + fileName, -1);
            }
            c.mgsFrames = frames;
            c.mgsPos = 0;
            c.d = frames.get(0);
            return frames.size();
        });
    }

    /** Shows the next frame and hands it to the frame callback. */
    @Implementation
    protected boolean LocalStorageMgsPopFrame(int channel) {
        return on(channel, false, c -> {
            if (c.mgsFrames == null || c.mgsPos + 1 >= c.mgsFrames.size()) {
                return fail("no next frame to play", false);
            }
            c.d = c.mgsFrames.get(++c.mgsPos);
            if (c.cb != null) {
                c.cb.newFrame(channel, c.d.fpaWidth * c.d.fpaHeight, c.mgsPos, c.streamType);
            }
            return true;
        });
    }

    @Implementation
    protected boolean LocalStorageMgsSeekFrame(int channel, int frameIdx) {
        return on(channel, false, c -> {
            if (c.mgsFrames == null || frameIdx < 0 || frameIdx >= c.mgsFrames.size()) {
                return fail("no frame " + frameIdx + " to play", false);
            }
            c.mgsPos = frameIdx;
            c.d = c.mgsFrames.get(frameIdx);
            return true;
        });
    }

    /** Ends recording and playing; a played recording's current frame stays on the channel. */
    @Implementation
    protected void LocalStorageMgsStop(int channel) {
        set(channel, c -> {
            closeRecording(c);
            c.mgsFrames = null;
        });
    }

    @Implementation
    protected boolean IsLocalMgsPlaying(int channel) {
        return on(channel, false, c -> c.mgsFrames != null);
    }

    @Implementation
    protected boolean IsLocalMgsRecording(int channel) {
        return on(channel, false, c -> c.mgsOut != null);
    }

    // ---- detection ----

    @Implementation
    protected boolean SetDetectParameter(int channel, FilterPara filterPara) {
        return set(channel, c -> c.detect = filterPara);
    }

    /** Suggests the upper half between the frame's mean and maximum, at least 1/1000 of the frame. */
    @Implementation
    protected boolean GetDetectSuggestedParameter(int channel, FilterPara filterPara) {
        return set(channel, c -> {
            Stat s = frameStat(c.d);
            filterPara.intMinTemperature = s.ave() + (s.max - s.ave()) / 2;
            filterPara.intMaxTemperature = s.max;
            filterPara.minArea = Math.max(1, c.d.t.length / 1000);
        });
    }

    /** maskPoints: x, y pairs (FPA) of a polygon; detection then only looks inside it. */
    @Implementation
    protected boolean SetDetectMaskPoints(int channel, int[] maskPoints) {
        return set(channel, c -> c.mask = maskPoints == null || maskPoints.length < 6 ? null : maskPoints.clone());
    }

    /**
     * Targets: 4-connected pixels within the detection range (and the mask), at least minArea of
     * them; their bounding boxes go to rects in pixels of the fusion image (top row first). Returns
     * the number of rects filled.
     */
    @Implementation
    protected int FindDetectTarget(int channel, byte[] fusionImageData, int fusionImageWidth, int fusionImageHeight,
                                   JRect[] rects) {
        return on(channel, -1, c -> {
            if (c.detect == null) {
                return fail("no detection parameters set", -1);
            }
            Ddt d = c.d;
            boolean[] seen = new boolean[d.t.length];
            int[] stack = new int[d.t.length];
            int found = 0;
            for (int start = 0; start < d.t.length && found < rects.length; start++) {
                if (seen[start] || !target(c, start)) {
                    continue;
                }
                int n = 0, top = 0, minX = d.fpaWidth, minY = d.fpaHeight, maxX = -1, maxY = -1;
                stack[top++] = start;
                seen[start] = true;
                while (top > 0) {
                    int p = stack[--top];
                    int x = p % d.fpaWidth, y = p / d.fpaWidth;
                    n++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    for (int q : new int[]{x > 0 ? p - 1 : -1, x < d.fpaWidth - 1 ? p + 1 : -1, p - d.fpaWidth, p + d.fpaWidth}) {
                        if (q >= 0 && q < d.t.length && !seen[q] && target(c, q)) {
                            seen[q] = true;
                            stack[top++] = q;
                        }
                    }
                }
                if (n >= c.detect.minArea) {
                    JRect r = rects[found] != null ? rects[found] : (rects[found] = new JRect());
                    r.left = minX * fusionImageWidth / d.fpaWidth;
                    r.right = (maxX + 1) * fusionImageWidth / d.fpaWidth;
                    r.top = (d.fpaHeight - 1 - maxY) * fusionImageHeight / d.fpaHeight;
                    r.bottom = (d.fpaHeight - minY) * fusionImageHeight / d.fpaHeight;
                    found++;
                }
            }
            return found;
        });
    }

    private static boolean target(Channel c, int pos) {
        int t = c.d.t[pos];
        if (t < c.detect.intMinTemperature || t > c.detect.intMaxTemperature) {
            return false;
        }
        boolean inside = c.mask == null;
        // even-odd rule on the pixel's centre
        double x = pos % c.d.fpaWidth + 0.5, y = pos / c.d.fpaWidth + 0.5;
        for (int n = inside ? 0 : c.mask.length / 2, i = 0, j = n - 1; i < n; j = i++) {
            int xi = c.mask[2 * i], yi = c.mask[2 * i + 1], xj = c.mask[2 * j], yj = c.mask[2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The forehead rectangle's maximum plus half a degree. */
    @Implementation
    protected int EstimateUnderArmTempFromForeheadRect(int channel, int x0, int y0, int x1, int y1) {
        return on(channel, 0, c -> {
            Stat s = rectStat(c.d, x0, y0, x1, y1);
            return s.n == 0 ? fail("forehead rectangle outside the frame", 0) : s.max + 500;
        });
    }

    /**
     * Between the scale of the two images and the parallax of the visible camera beside the
     * infrared one: a point dis metres away lies PARALLAX / dis infrared pixels further right in the
     * infrared image. y counts from the bottom in both.
     */
    @Implementation
    protected boolean ConvertVisCorr2IrCorr(int channel, int visX, int visY, float visDistance, int[] irCorr) {
        return vis(this, false, v -> set(channel, c -> {
            irCorr[0] = Math.round(visX * c.d.fpaWidth / (float) v.w + PARALLAX / visDistance);
            irCorr[1] = Math.round(visY * c.d.fpaHeight / (float) v.h);
        }));
    }

    @Implementation
    protected boolean ConvertIrCorr2VisCorr(int channel, int irX, int irY, float visDistance, int[] visCorr) {
        return vis(this, false, v -> set(channel, c -> {
            visCorr[0] = Math.round((irX - PARALLAX / visDistance) * v.w / c.d.fpaWidth);
            visCorr[1] = Math.round(irY * v.h / (float) c.d.fpaHeight);
        }));
    }

    // ---- visible light stream ----

    /** f's result on the device's playing visible stream, or none when none plays. */
    private static <T> T vis(ShadowMagDevice device, T none, Function<VisStream, T> f) {
        VisStream v = device.vis;
        return v == null || !v.playing ? fail("no visible stream on this device", none) : f.apply(v);
    }

    /** Runs MagDevice's own vis call with this device as the natives' caller. */
    private <T> T asCaller(Supplier<T> call) {
        ShadowMagDevice before = CALLER.get();
        CALLER.set(this);
        try {
            return call.get();
        } finally {
            CALLER.set(before);
        }
    }

    @ForType(MagDevice.class)
    interface Vis {
        @Direct
        int visPlay(String rtspURL, int pixelFormat, MagDevice.IVisibleFrameCallBack frameCallback, int protocol, int timeout);

        @Direct
        int visGetWidth();

        @Direct
        int visGetHeight();

        @Direct
        void visStop();

        @Direct
        boolean visIsPlaying();

        @Direct
        int visSaveBMP(String fileName);

        @Direct
        void visSetReconnectCallback(MagDevice.IVisibleReconnectCallBack reconnectCallback);

        @Direct
        void visLock();

        @Direct
        void visUnlock();

        @Direct
        int visGetData(int[] data);
    }

    private Vis own() {
        return reflector(Vis.class, real);
    }

    @Implementation
    protected int visPlay(String rtspURL, int pixelFormat, MagDevice.IVisibleFrameCallBack frameCallback, int protocol, int timeout) {
        return asCaller(() -> own().visPlay(rtspURL, pixelFormat, frameCallback, protocol, timeout));
    }

    @Implementation
    protected int visGetWidth() {
        return asCaller(() -> own().visGetWidth());
    }

    @Implementation
    protected int visGetHeight() {
        return asCaller(() -> own().visGetHeight());
    }

    @Implementation
    protected void visStop() {
        asCaller(() -> {
            own().visStop();
            return null;
        });
    }

    @Implementation
    protected boolean visIsPlaying() {
        return asCaller(() -> own().visIsPlaying());
    }

    @Implementation
    protected int visSaveBMP(String fileName) {
        return asCaller(() -> own().visSaveBMP(fileName));
    }

    @Implementation
    protected void visSetReconnectCallback(MagDevice.IVisibleReconnectCallBack reconnectCallback) {
        asCaller(() -> {
            own().visSetReconnectCallback(reconnectCallback);
            return null;
        });
    }

    @Implementation
    protected void visLock() {
        asCaller(() -> {
            own().visLock();
            return null;
        });
    }

    @Implementation
    protected void visUnlock() {
        asCaller(() -> {
            own().visUnlock();
            return null;
        });
    }

    @Implementation
    protected int visGetData(int[] data) {
        return asCaller(() -> own().visGetData(data));
    }

    /** Sky over ground with a bright square moving across. */
    private static void visFrame(VisStream v) {
        int bx = (v.frame++ * 4) % v.w, by = v.h / 2;
        v.px = new int[v.w * v.h];
        for (int y = 0; y < v.h; y++) {
            for (int x = 0; x < v.w; x++) {
                int rgb = y < v.h / 2 ? 0x4080C0 + (y * 0x3F / v.h) * 0x010101 : 0x406020 + (x * 0x3F / v.w) * 0x010000;
                v.px[y * v.w + x] = 0xFF000000 | (Math.abs(x - bx) < 20 && Math.abs(y - by) < 20 ? 0xFFF0C0 : rgb);
            }
        }
    }

    /** pixelFormat: MagDevice.VideoPixFormat ARGB, RGBA, ABGR, BGRA or RGB24. Returns 0, or -1. */
    @Implementation
    protected static int VisPlay(int channel, String rtspURL, int pixelFormat,
                                 MagDevice.IVisibleFrameCallBack frameCallback, int protocol, int timeout) {
        if (rtspURL == null || rtspURL.isEmpty()) {
            return fail("no stream URL", -1);
        }
        if (pixelFormat != MagDevice.VideoPixFormat.pixFmtRGB24 && (pixelFormat < MagDevice.VideoPixFormat.pixFmtARGB
                || pixelFormat > MagDevice.VideoPixFormat.pixFmtBGRA)) {
            return fail("unsupported pixel format " + pixelFormat, -1);
        }
        ShadowMagDevice device = CALLER.get();
        VisStream v = new VisStream();
        v.format = pixelFormat;
        v.cb = frameCallback;
        v.playing = true;
        v.handler = new Handler(Looper.getMainLooper());
        visFrame(v);
        device.vis = v;
        v.handler.post(new Runnable() {
            @Override
            public void run() {
                if (device.vis == v && v.playing) {
                    v.handler.postDelayed(this, FRAME_MS);
                    if (!v.locked) {
                        visFrame(v);
                    }
                    if (v.cb != null) {
                        // the device's channel now, -1 while it is not linked
                        v.cb.newFrame(ReflectionHelpers.getField(device.real, "mChannel"), v.w, v.h);
                    }
                }
            }
        });
        return 0;
    }

    @Implementation
    protected static void VisStop(int channel) {
        vis(CALLER.get(), null, v -> {
            v.playing = false;
            v.handler.removeCallbacksAndMessages(null);
            return null;
        });
    }

    @Implementation
    protected static int VisGetWidth(int channel) {
        return vis(CALLER.get(), 0, v -> v.w);
    }

    @Implementation
    protected static int VisGetHeight(int channel) {
        return vis(CALLER.get(), 0, v -> v.h);
    }

    @Implementation
    protected static boolean VisIsPlaying(int channel) {
        VisStream v = CALLER.get().vis;
        return v != null && v.playing;
    }

    /** The pixels in the stream's pixel format, one int each; returns their number, or -1. */
    @Implementation
    protected static int VisGetData(int channel, int[] data) {
        return vis(CALLER.get(), -1, v -> {
            if (data.length < v.px.length) {
                return fail("array too short for the visible image", -1);
            }
            for (int i = 0; i < v.px.length; i++) {
                int p = v.px[i], a = p >>> 24, r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                data[i] = v.format == MagDevice.VideoPixFormat.pixFmtRGBA ? r << 24 | g << 16 | b << 8 | a
                        : v.format == MagDevice.VideoPixFormat.pixFmtABGR ? a << 24 | b << 16 | g << 8 | r
                        : v.format == MagDevice.VideoPixFormat.pixFmtBGRA ? b << 24 | g << 16 | r << 8 | a
                        : v.format == MagDevice.VideoPixFormat.pixFmtRGB24 ? p & 0xFFFFFF : p;
            }
            return v.px.length;
        });
    }

    @Implementation
    protected Bitmap VisGetImage(int channel) {
        return vis(this, null, v -> bitmap(v.px, v.w, v.h));
    }

    /** Returns 0, or -1 when nothing plays or the file can't be written. */
    @Implementation
    protected static int VisSaveBMP(int channel, String fileName) {
        return vis(CALLER.get(), -1, v -> writeBmp(fileName, v.px, v.w, v.h) ? 0 : -1);
    }

    /** The stand-in's stream never drops, so the callback is never called. */
    @Implementation
    protected static void VisSetReconnectCallback(int channel, MagDevice.IVisibleReconnectCallBack reconnectCallback) {
        vis(CALLER.get(), null, v -> null);
    }

    /** While locked the visible frame stays as it is. */
    @Implementation
    protected static void VisLock(int channel) {
        vis(CALLER.get(), null, v -> v.locked = true);
    }

    @Implementation
    protected static void VisUnlock(int channel) {
        vis(CALLER.get(), null, v -> v.locked = false);
    }
}
