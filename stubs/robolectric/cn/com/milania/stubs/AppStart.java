/*
 * The start: does the host's part of launching the app under Robolectric, the Android host here.
 * It mounts external storage, grants the permissions that the app's user would grant, fills
 * DCIM/Milania with captures (the files of the folder in the "captures" property, or three taken
 * with MagDevice from the stand-in camera at the "camera.address" setting), launches
 * MediaLibraryActivity with the launcher's MAIN intent, prints what the library lists and writes a
 * screenshot of its window to target/start-screenshot.png. Run it as the README says.
 */
package cn.com.milania.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.thermoscope.activities.MediaLibraryActivity;
import cn.com.milania.thermoscope.types.DDT;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.Tail;
import cn.com.milania.thermoscope.types.Visible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File folder = prepareHost();
        String captures = System.getProperty("captures", "");
        if (captures.isEmpty()) {
            takeCaptures(folder, 3);
        } else {
            for (File f : new File(captures).listFiles()) {
                Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MediaLibraryActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(cn.com.milania.thermoscope.R.id.libraryGridView);
        System.out.println("The library lists " + grid.getAdapter().getCount() + " captures:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("  " + grid.getAdapter().getItem(i));
        }
        File shot = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            screenshot(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    /**
     * Mounts external storage and grants the app's permissions; returns DCIM/Milania.
     */
    public static File prepareHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // as on a device, DCIM lies in external storage (the FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        File folder = new File(dcim, "Milania");
        folder.mkdirs();
        return folder;
    }

    /**
     * Takes count captures as the camera takes them: each an MDT holding the frame's DDT, the
     * rendered infrared image as its JPG and the visible stream's image, written by
     * MagDevice.saveMDT as a .jpg named by its time. Returns their paths, oldest first.
     */
    public static List<String> takeCaptures(File folder, int count) throws IOException {
        MagDevice device = new MagDevice();
        if (device.connect(System.getProperty("camera.address", "")) != MagDevice.CONN_SUCC) {
            throw new IOException("no camera: " + MagDevice.getLastError());
        }
        device.play((channel, frame, frameIndex, userIndex) -> { }, 20, 120, MagDevice.StreamType.StreamTemperature);
        device.visPlay("rtsp://" + System.getProperty("camera.address"), MagDevice.VideoPixFormat.pixFmtARGB,
                (channel, width, height) -> { }, 0, 2000);
        List<String> paths = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String last = "";
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            byte[] buffer = new byte[1 << 22];
            byte[] ddt = Arrays.copyOf(buffer, device.saveDDT2Buffer(buffer));
            byte[] jpg = jpeg(device.getOutputTempImage());
            byte[] visible = jpeg(device.visGetImage());
            MDT mdt = new MDT(jpg, new DDT(ddt.length, ddt), new Visible(visible.length, visible), null, null, null,
                    new Tail(0, 0, 0, 0, 0));
            String name = format.format(new Date());
            while (name.equals(last)) {
                name = format.format(new Date());
            }
            last = name;
            String path = new File(folder, "IR_" + name + ".jpg").getAbsolutePath();
            if (!device.saveMDT(mdt, path)) {
                throw new IOException("capture not saved: " + MagDevice.getLastError());
            }
            paths.add(path);
        }
        device.visStop();
        device.stop();
        device.disconnect();
        return paths;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * What the window shows, drawn into a bitmap.
     */
    public static Bitmap screenshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
