/*
 * Drives MagDevice through its public calls under Robolectric: loading and saving thermal data,
 * every connect form, the USB permission flow, streaming, commands, MDT files, visible video,
 * detection, the licence gate, bitmap helpers and failure rules. Most tests link to the camera at
 * the camera.address system property. The thermal tests instead load a known 4 x 3 frame built by
 * ddt(), so each expected temperature can be traced by hand. Callbacks posted to the main looper
 * run only when a test idles it.
 */
package cn.com.milania.sdk;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.com.milania.sdk.types.CameraInfo;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.FilterPara;
import cn.com.milania.sdk.types.JRect;
import cn.com.milania.sdk.types.ObjectInfo;
import cn.com.milania.sdk.types.RemoteInfo;
import cn.com.milania.sdk.types.StatisticInfo;
import cn.com.milania.thermoscope.types.DDT;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.Tail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK jobs S1 to S9 through MagDevice's public calls, on the native library stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MagDeviceTest {
    /**
     * Comes from a JVM system property, so every test that links or plays video needs it set to
     * the camera's host name or address.
     */
    private static final String ADDR = System.getProperty("camera.address");
    // 4 x 3 frame, row-major from the bottom row: 20.000 to 31.000 degrees
    private static final int[] T = new int[12];

    static {
        // T[0] is 20000 and T[11] is 31000. So the minimum sits at index 0, the maximum at index
        // 11, and the mean is (20000 + 31000) / 2 = 25500.
        for (int i = 0; i < T.length; i++) {
            T[i] = 20000 + 1000 * i;
        }
    }

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so written files don't
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 4 x 3 DDT of T in the stand-in's DDT format: emissivity 1, 25 degrees ambient, grey palette. */
    private static byte[] ddt() {
        // The header fields written from offset 112 end at byte 136, and the 12 temperatures
        // follow: 136 + 48 = 184 bytes.
        ByteBuffer b = ByteBuffer.allocate(136 + 4 * T.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("SDDT".getBytes()).putInt(4).putInt(3).position(112);
        // asIntBuffer starts at the current position, 136, and keeps the little-endian order set
        // above, so T lands right after the header fields.
        b.putFloat(1).putFloat(25).putFloat(1).putInt(0).putInt(0).putInt(60000).asIntBuffer().put(T);
        return b.array();
    }

    /**
     * The assertion stops a test at once when the address can't be linked, before any later call
     * can fail in a confusing way.
     */
    private static MagDevice linked() {
        MagDevice d = new MagDevice();
        assertEquals(MagDevice.CONN_SUCC, d.connect(ADDR));
        return d;
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which is how frame
     * callbacks reach these tests.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void thermalDataLoadMeasureChangeSaveReload() throws Exception {
        File f = tmp.newFile("a.ddt");
        Files.write(f.toPath(), ddt());
        ShadowMagDevice.reset();
        MagDevice d = new MagDevice();
        DDTPara para = new DDTPara();
        // Loading a file needs no link; para then holds the header's values, such as width 4.
        assertTrue(d.loadDDT(f.getPath(), 10, 50, null, para));
        assertEquals(4, para.fpaWidth);
        StatisticInfo s = new StatisticInfo();
        assertTrue(d.getFrameStatisticInfo(s));
        assertEquals(31000, s.intMaxTemperature);
        assertEquals(11, s.intMaxPos);
        assertEquals(25500, s.intAveTemperature);
        // Point (1, 1) is index 1 * 4 + 1 = 5, and T[5] = 25000.
        assertEquals(25000, d.getTemperatureProbe(1, 1, 0));
        int[] info = new int[5];
        // The rect from 0,0 to 1,1 covers indices 0, 1, 4 and 5, which hold 20000, 21000, 24000
        // and 25000. That gives min 20000, max 25000, mean 22500, at positions 0 and 5.
        assertTrue(d.getRectTemperatureInfo(0, 0, 1, 1, info));
        assertArrayEquals(new int[]{20000, 25000, 22500, 0, 5}, info);
        // With emissivity 1 the reading passes through within 1. At 0.9 the correction must raise
        // it.
        assertEquals(30000, d.fixTemperature(30000, 1f, 0, 0), 1);
        assertTrue(d.fixTemperature(30000, 0.9f, 0) > 30100);

        // The same pixel must change colour once the palette moves from the file's grey to
        // iron-bow.
        Bitmap grey = d.getOutputTempImage();
        d.setColorPalette(MagDevice.ColorPalette.PaletteIronBow);
        assertNotEquals(grey.getPixel(1, 1), d.getOutputTempImage().getPixel(1, 1));
        // The colour bar is as tall as the 50 passed to loadDDT.
        assertEquals(50, d.getOutputColorBarImage().getHeight());
        CorrectionPara c = new CorrectionPara();
        assertTrue(d.getCorrectionPara(c));
        assertEquals(25f, c.fTemp, 0);
        c.fEmissivity = 0.9f;
        // Once emissivity drops to 0.9, the returned value must exceed 25.5, the frame mean in
        // degrees.
        assertTrue(d.setCorrectionPara(c, false) > 25.5f);

        // n is the count actually written, and the file saved next must equal exactly those n
        // bytes.
        byte[] buf = new byte[1024];
        int n = d.saveDDT2Buffer(buf);
        assertTrue(d.saveDDT(f.getPath()));
        assertArrayEquals(Arrays.copyOf(buf, n), Files.readAllBytes(f.toPath()));
        d.unloadDDT();
        // A loaded file doesn't count as a link.
        assertFalse(d.isConnected());
        DDTPara again = new DDTPara();
        // Reloading the saved bytes shows the palette and emissivity changes were written into the
        // header. The temperatures come back as the original T, untouched by the correction.
        assertTrue(d.loadBufferedDDT(10, 50, buf, null, again));
        assertEquals(MagDevice.ColorPalette.PaletteIronBow, again.paletteIndex);
        assertEquals(0.9f, again.emissivity, 0);
        int[] t = new int[12];
        assertTrue(d.getTemperatureData(t));
        assertArrayEquals(T, t);
        d.unloadDDT();
    }

    @Test
    public void connectByEveryAddressForm() throws Exception {
        // getByName accepts a host name or an address, so ADDR may be either.
        InetAddress inet = InetAddress.getByName(ADDR);
        byte[] a = inet.getAddress();
        // Packs the octets with the first in the lowest byte: a.b.c.d becomes d << 24 | c << 16 |
        // b << 8 | a.
        int ip = (a[0] & 0xFF) | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16 | (a[3] & 0xFF) << 24;
        // the stand-in's first channel is then 0, a valid one
        ShadowMagDevice.reset();
        MagDevice d = new MagDevice();
        // Each overload appears twice, first with ADDR and then with the packed ip, so even
        // indices take the string form.
        IntSupplier[] forms = {() -> d.connect(ADDR), () -> d.connect(ip),
                () -> d.connect(ADDR, 6000, "u", "p", "cu", "cp", 7), () -> d.connect(ip, 6000, "u", "p", "cu", "cp", 7),
                () -> d.connect(ADDR, 80, 81, "u", "p", "cu", "cp", 7, 2000), () -> d.connect(ip, 80, 81, "u", "p", "cu", "cp", 7, 2000)};
        for (int i = 0; i < forms.length; i++) {
            assertEquals(MagDevice.CONN_SUCC, forms[i].getAsInt());
            assertTrue(d.isConnected());
            RemoteInfo r = new RemoteInfo();
            assertTrue(d.getRemoteInfo(r));
            // The int forms report the address in dotted form, which is why odd indices compare
            // against getHostAddress.
            assertTrue(r.ipAddr, r.ipAddr.startsWith(i % 2 == 0 ? ADDR : inet.getHostAddress()));
            // refused while linked
            assertEquals(MagDevice.CONN_FAIL, forms[i].getAsInt());
            // Every form must link again afterwards, which shows disconnect fully releases the
            // link.
            d.disconnect();
            assertFalse(d.isConnected());
        }
    }

    @Test
    public void connectUsbHeldGrantedDetachedRefused() throws Exception {
        // Robolectric's UsbManager lets the test add devices and grant or revoke permission
        // without hardware.
        Application ctx = RuntimeEnvironment.getApplication();
        UsbManager usb = ctx.getSystemService(UsbManager.class);
        // MagUsb's receiver drops broadcasts whose device isn't equal to the one it asked for, so
        // this same dev is sent in every broadcast below.
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "M", "P", "1",
                new UsbConfiguration[0], "S", false, false, false, false, false).build(new IUsbSerialReader.Default());
        List<Integer> results = new ArrayList<>();
        MagDevice d = new MagDevice();
        // No device is attached yet, so the lookup finds nothing and the call fails at once.
        assertEquals(MagDevice.CONN_FAIL, d.connectUsb(ctx, 0, results::add));
        // Added with permission already held, so the next call opens the device directly and
        // returns CONN_SUCC without using the callback.
        shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        assertEquals(MagDevice.CONN_SUCC, d.connectUsb(ctx, 0, results::add));
        assertTrue(d.isConnected());
        d.disconnect();
        assertFalse(d.isConnected());

        shadowOf(usb).revokePermission(dev, ctx.getPackageName());
        // With permission revoked, the call asks the system and reports CONN_PENDING; a second
        // call while that request is open is refused.
        assertEquals(MagDevice.CONN_PENDING, d.connectUsb(ctx, 0, results::add));
        assertEquals(MagDevice.CONN_FAIL, d.connectUsb(ctx, 0, results::add));
        // Permission is granted first so that opening the device inside the receiver succeeds;
        // answer then delivers the reply.
        usb.grantPermission(dev);
        answer(ctx, dev, true);
        assertTrue(d.isConnected());
        // Detaching the same device drops the link and sends CONN_DETACHED to the callback.
        ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isConnected());

        shadowOf(usb).revokePermission(dev, ctx.getPackageName());
        assertEquals(MagDevice.CONN_PENDING, d.connectUsb(ctx, 0, results::add));
        // A refusal sends CONN_FAIL and leaves the device unlinked.
        answer(ctx, dev, false);
        assertFalse(d.isConnected());
        // Only the three asynchronous answers reach the callback; the values returned directly by
        // connectUsb don't.
        assertEquals(Arrays.asList(MagDevice.CONN_SUCC, MagDevice.CONN_DETACHED, MagDevice.CONN_FAIL), results);
    }

    /** The system's answer to the permission request. */
    private static void answer(Context ctx, UsbDevice dev, boolean granted) throws Exception {
        // Uses the same action, package and request code 0 as MagUsb's request, so FLAG_NO_CREATE
        // finds the PendingIntent MagUsb made instead of making a new one.
        Intent asked = new Intent(MagUsb.ACTION_USB_PERMISSION).setPackage(ctx.getPackageName());
        // The PendingIntent is mutable, so send merges the device and grant extras into it, as the
        // system's answer would.
        PendingIntent.getBroadcast(ctx, 0, asked, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE)
                .send(ctx, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, dev)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Runs the queued broadcast so the receiver has acted before the test checks the link.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeStop() {
        MagDevice d = linked();
        // A one-element array lets the lambda count frames.
        int[] frames = {0};
        assertTrue(d.play((channel, frame, index, user) -> frames[0]++, 10, 50, MagDevice.StreamType.StreamTemperature));
        idle(200);
        assertTrue(d.isPlaying());
        assertTrue(frames[0] > 0);
        d.pause();
        assertTrue(d.isPaused());
        // While paused, no frame may arrive over 200 ms. After resume the count must grow, and
        // after stop it must freeze again.
        int paused = frames[0];
        idle(200);
        assertEquals(paused, frames[0]);
        d.resume();
        assertFalse(d.isPaused());
        idle(200);
        assertTrue(frames[0] > paused);
        d.stop();
        assertFalse(d.isPlaying());
        int stopped = frames[0];
        idle(200);
        assertEquals(stopped, frames[0]);
        d.disconnect();
    }

    @Test
    public void commandAndItsQuery() {
        MagDevice d = linked();
        // The pan query must report the position the goto command set.
        assertTrue(d.setPTZCmd(MagDevice.PTZCmd.PTZPanGoto, 30));
        assertEquals(30, d.queryPTZState(MagDevice.PTZQueryCmd.PTZQueryPan));
        Bitmap video = d.getOutputVideoImage();
        // Mirroring moves column 0 to column 159 of the 160-wide image, so pixel (0, 10) before
        // equals (159, 10) after.
        assertTrue(d.setImageTransform(1, 0));
        assertEquals(video.getPixel(0, 10), d.getOutputVideoImage().getPixel(159, 10));
        // A 90 degree turn swaps the sides, so the 160 x 120 image becomes 120 wide.
        assertTrue(d.setImageTransform(0, 90));
        assertEquals(120, d.getOutputVideoImage().getWidth());
        d.setElectronicZoom(MagDevice.ElectronicZoom.E2X, 80, 60);
        assertEquals(MagDevice.ElectronicZoom.E2X, d.getElectronicZoom());
        CameraInfo info = new CameraInfo();
        assertTrue(d.getCameraInfo(info));
        assertEquals(160, info.fpaWidth);
        d.disconnect();
    }

    @Test
    public void saveBmpSaveAndLoadMdt() throws Exception {
        MagDevice d = linked();
        String bmp = tmp.getRoot() + "/a.bmp";
        assertTrue(d.saveBMP(bmp));
        // The BMP keeps the camera's 160-column width.
        assertEquals(160, BitmapFactory.decodeFile(bmp).getWidth());
        // 1 << 17 is 131072 bytes, room for 160 x 120 four-byte temperatures (76800 bytes) plus a
        // header. The copy keeps only the written length.
        byte[] buf = new byte[1 << 17];
        byte[] ddt = Arrays.copyOf(buf, d.saveDDT2Buffer(buf));
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        d.getOutputTempImage().compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        // The device is unlinked before saving, so saveMDT and loadMDT work from the MDT and the
        // path alone.
        d.disconnect();
        String path = tmp.getRoot() + "/IR_1.jpg";
        MDT mdt = new MDT(jpg.toByteArray(), new DDT(ddt.length, ddt), null, null, null, null, new Tail(0, 0, 0, 0, 0));
        assertTrue(d.saveMDT(mdt, path));
        // An image decoder reads the saved file as an image 160 wide.
        assertEquals(160, BitmapFactory.decodeFile(path).getWidth());
        MDT back = new MDT(null, null, null, null, null, null, null);
        assertTrue(d.loadMDT(path, back));
        // The raw DDT read back may be longer, so only its first ddt.length bytes are compared.
        assertArrayEquals(ddt, Arrays.copyOf(back.toRawDdtBytes(), ddt.length));
    }

    @Test
    public void visibleStream() throws Exception {
        MagDevice d = new MagDevice();
        int[] frames = {0};
        // Here 0 marks success, unlike the boolean infrared calls.
        assertEquals(0, d.visPlay("rtsp://" + ADDR, MagDevice.VideoPixFormat.pixFmtARGB, (ch, w, h) -> frames[0]++, 0, 2000));
        // started before the infrared link, the stream stays the device's once it is linked
        assertEquals(MagDevice.CONN_SUCC, d.connect(ADDR));
        idle(200);
        assertTrue(frames[0] > 0);
        assertTrue(d.visIsPlaying());
        assertEquals(640, d.visGetWidth());
        assertEquals(480, d.visGetHeight());
        // One int for each pixel of the 640 x 480 frame.
        int[] data = new int[640 * 480];
        // visLock freezes the frame: after another 100 ms, a second read must return the same
        // pixels.
        d.visLock();
        assertEquals(data.length, d.visGetData(data));
        idle(100);
        int[] held = new int[data.length];
        d.visGetData(held);
        assertArrayEquals(data, held);
        // Bitmap and array share row-major order: pixel (20, 240) is index 240 * 640 + 20.
        assertEquals(data[240 * 640 + 20], d.visGetImage().getPixel(20, 240));
        d.visUnlock();
        d.visSetReconnectCallback(ch -> { });
        String bmp = tmp.getRoot() + "/v.bmp";
        // 0 again marks success, and the BMP keeps the 640 width.
        assertEquals(0, d.visSaveBMP(bmp));
        assertEquals(640, BitmapFactory.decodeFile(bmp).getWidth());
        d.visStop();
        assertFalse(d.visIsPlaying());
        d.disconnect();
    }

    @Test
    public void detectionOnKnownFrame() {
        MagDevice d = new MagDevice();
        // Detection runs on the known 4 x 3 frame with no camera linked.
        assertTrue(d.loadBufferedDDT(0, 0, ddt(), null, new DDTPara()));
        FilterPara p = new FilterPara();
        assertTrue(d.getDetectSuggestedParameter(p));
        // The suggested upper bound is the frame maximum, T[11].
        assertEquals(31000, p.intMaxTemperature);
        // A lower bound of 29000 keeps only 29000, 30000 and 31000, and minArea 1 lets a single
        // pixel count.
        p.intMinTemperature = 29000;
        p.minArea = 1;
        assertTrue(d.setDetectParameter(p));
        JRect[] rects = new JRect[4];
        // pixels 9, 10 and 11: the top row, x 1 to 3, in a 40 x 30 fusion image
        assertEquals(1, d.findDetectTarget(null, 40, 30, rects));
        // Scaling 4 x 3 up to 40 x 30 makes each pixel 10 x 10, so x 1 to 3 spans 10 to 40 and the
        // top row spans 0 to 10.
        assertArrayEquals(new int[]{10, 0, 40, 10}, new int[]{rects[0].left, rects[0].top, rects[0].right, rects[0].bottom});
        // The mask is four x, y pairs; limited to it, the same target ends at 20 instead of 40.
        assertTrue(d.setDetectMaskPoints(new int[]{0, 0, 2, 0, 2, 3, 0, 3}));
        assertEquals(1, d.findDetectTarget(null, 40, 30, rects));
        assertEquals(20, rects[0].right);
        assertEquals(25500, d.estimateUnderArmTempFromForeheadRect(0, 0, 1, 1));

        // The coordinate conversions below need a visible stream, so one is started.
        d.visPlay("rtsp://" + ADDR, MagDevice.VideoPixFormat.pixFmtARGB, null, 0, 2000);
        int[] ir = new int[2];
        int[] vis = new int[2];
        // a 307 x 307 object is about 1 m away; visible row 319 is infrared row 1 from the bottom
        assertTrue(d.convertVisCorr2IrCorr(320, 319, 307, 307, 480, ir));
        assertArrayEquals(new int[]{5, 1}, ir);
        assertTrue(d.convertIrCorr2VisCorr(ir[0], ir[1], 307, 307, 480, vis));
        // Converting back returns the starting point exactly.
        assertArrayEquals(new int[]{320, 319}, vis);
        // a failed conversion leaves the point as it was
        d.visStop();
        assertFalse(d.convertIrCorr2VisCorr(ir[0], ir[1], 307, 307, 480, vis));
        assertArrayEquals(new int[]{320, 319}, vis);
        d.unloadDDT();
    }

    @Test
    public void faceDetectionStaysOffBehindLicence() {
        Context ctx = RuntimeEnvironment.getApplication();
        MagDevice d = new MagDevice();
        // Without an activated licence every face call returns non-zero, and nothing becomes
        // active or enabled.
        assertNotEquals(0, d.enableFaceDetect());
        assertNotEquals(0, d.faceInit(ctx, 5));
        assertNotEquals(0, d.onlineActivate("any key"));
        assertFalse(d.isActive());
        d.enableFaceDetect();
        assertFalse(d.isFaceDetectEnabled());
        ObjectInfo info = new ObjectInfo();
        assertNotEquals(0, d.faceDetect(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), info));
        // A failed detect leaves the result with no objects.
        assertEquals(0, info.getCount());
        d.faceExit();
    }

    @Test
    public void copyAndBlendBitmapsAndFilterFrames() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        blue.eraseColor(0xFF0000FF);
        Bitmap dst = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A copy between same-size bitmaps succeeds and the pixels match.
        assertTrue(MagDevice.copyBitmap(dst, red));
        assertEquals(0xFFFF0000, dst.getPixel(1, 1));
        // Weight 51 is 51 / 255 = 0.2 of blue: red becomes 255 * 0.8 = 204 (0xCC) and blue 255 *
        // 0.2 = 51 (0x33).
        assertTrue(MagDevice.blendBitmap(dst, blue, 51));
        assertEquals(0xFFCC0033, dst.getPixel(1, 1));
        // A 2 x 2 target can't take a 4 x 4 source, and the failure leaves a message in
        // getLastError.
        assertFalse(MagDevice.copyBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), red));
        assertFalse(MagDevice.getLastError().isEmpty());

        // the same scene from two cameras, the second linked with the filter on
        MagDevice plain = linked();
        // setFilter is static and takes effect for the link made after it, so it is set only
        // around the second connect and then put back to 0.
        MagDevice.setFilter(2);
        MagDevice filtered = linked();
        MagDevice.setFilter(0);
        int[] a = new int[160 * 120];
        int[] b = new int[a.length];
        assertTrue(plain.getTemperatureData(a) && filtered.getTemperatureData(b));
        // The same scene must read differently when filtered.
        assertFalse(Arrays.equals(a, b));
        plain.disconnect();
        filtered.disconnect();
    }

    @Test
    public void callsWithoutChannelFail() {
        MagDevice unlinked = new MagDevice();
        // With no channel, each call returns its failure value: false, null, -1, and
        // Integer.MIN_VALUE for the PTZ query.
        assertFalse(unlinked.play(null, 10, 50, MagDevice.StreamType.StreamTemperature));
        assertNull(unlinked.getOutputTempImage());
        assertEquals(-1, unlinked.saveDDT2Buffer(new byte[1024]));
        assertEquals(Integer.MIN_VALUE, unlinked.queryPTZState(MagDevice.PTZQueryCmd.PTZQueryPan));
        // An empty address fails without spoiling the object, so the next connect still succeeds.
        assertEquals(MagDevice.CONN_FAIL, unlinked.connect(""));
        assertFalse(unlinked.isConnected());
        assertEquals(MagDevice.CONN_SUCC, unlinked.connect(ADDR));
        unlinked.disconnect();
    }

    @Test
    public void ddtSlotAndInvalidDdtRules() throws Exception {
        MagDevice d = linked();
        DDTPara para = new DDTPara();
        // While linked, loading a DDT is refused, para stays untouched and the live image stays
        // 160 wide.
        assertFalse(d.loadBufferedDDT(0, 0, ddt(), null, para));
        assertEquals(0, para.fpaWidth);
        assertEquals(160, d.getOutputTempImage().getWidth());
        d.disconnect();

        byte[] bad = ddt();
        // A wrong first magic byte makes the buffer invalid, and the refusal leaves no link.
        bad[0] = 'X';
        assertFalse(d.loadBufferedDDT(0, 0, bad, null, para));
        assertFalse(d.isConnected());
        // A valid DDT loads once unlinked, and it then blocks connect until unloadDDT frees the
        // slot.
        assertTrue(d.loadBufferedDDT(0, 0, ddt(), null, para));
        assertEquals(MagDevice.CONN_FAIL, d.connect(ADDR));
        d.unloadDDT();
        assertEquals(MagDevice.CONN_SUCC, d.connect(ADDR));
        d.disconnect();
    }
}
