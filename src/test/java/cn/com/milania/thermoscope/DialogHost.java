package cn.com.milania.thermoscope;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.activities.SingleMediaActivity;
import cn.com.milania.thermoscope.types.MDT;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a capture as the start takes it, the viewer opened on it, the saved file
 * read back.
 */
public class DialogHost {

    public static String capture() throws Exception {
        return AppStart.takeCaptures(AppStart.prepareHost(), 1).get(0);
    }

    public static SingleMediaActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleMediaActivity.class)
                .putExtra("mediaName", path);
        SingleMediaActivity activity = Robolectric.buildActivity(SingleMediaActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the threads that render and save MDTs, then runs what they posted. */
    public static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-")) {
                t.join(10000);
            }
        }
        idle();
    }

    /** Idles the main looper until done holds, for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static MDT read(String path) {
        try {
            return new MDT(Files.readAllBytes(new File(path).toPath()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Page index of the PDF file, rendered as PdfPreviewActivity renders it. */
    public static Bitmap page(File pdf, int index) throws Exception {
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
        PdfRenderer.Page page = renderer.openPage(index);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        return bitmap;
    }

    /** How many pixels of the bitmap are neither white nor transparent. */
    public static int inked(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) {
            if (Color.alpha(p) != 0 && (p | 0xFF000000) != Color.WHITE) {
                n++;
            }
        }
        return n;
    }

    /** Changes the capture at path as edit says and writes it back. */
    public static void rewrite(String path, Consumer<MDT> edit) throws Exception {
        MDT mdt = read(path);
        edit.accept(mdt);
        Files.write(new File(path).toPath(), mdt.toBytesWithPadding());
    }

    /** The DDT header of the capture saved at path, or null while it can't be read. */
    public static DDTPara ddt(String path) {
        MDT mdt = read(path);
        DDTPara para = new DDTPara();
        MagDevice device = new MagDevice();
        if (mdt == null || !device.loadBufferedDDT(20, 120, mdt.getmDDT().getDdt(), (a, b, c, d) -> { }, para)) {
            return null;
        }
        device.unloadDDT();
        return para;
    }
}
