/*
 * Checks the camera-info dialog of the single-media viewer against one capture. The test writes a
 * place into the capture's DDT bytes, then reads the header back with DialogHost.ddt to get the
 * values it can't fix in advance. It then opens the viewer, taps the info button and compares each
 * of the dialog's nine text views.
 */
package cn.com.milania.thermoscope.activities;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoDialogTest {

    // A9: the dialog shows the nine values of the capture's DDT
    @Test
    public void dialogShowsTheCapturesCameraInfo() throws Exception {
        String path = DialogHost.capture();
        // the place where the picture was taken, in the DDT's altitude, longitude and latitude fields
        DialogHost.rewrite(path, mdt -> ByteBuffer.wrap(mdt.getmDDT().getDdt()).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(92, 43.5f).putDouble(96, 116.25).putDouble(104, 39.75));
        // Read after the rewrite and before the viewer opens, because the serial number and file
        // time differ from capture to capture.
        DDTPara ddt = DialogHost.ddt(path);
        SingleMediaActivity activity = DialogHost.open(path);

        activity.findViewById(R.id.cameraInfo).performClick();
        DialogHost.idle();
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraInfoDialog")).getView();
        assertEquals("Stand-in camera", text(view, R.id.name_text_view));
        assertEquals("SI160", text(view, R.id.type_text_view));
        assertEquals(String.valueOf(ddt.serialNumber), text(view, R.id.serial_text_view));
        assertEquals("160 X 120", text(view, R.id.resolution_text_view));
        assertEquals("1.2.3", text(view, R.id.version_text_view));
        // fileTime counts seconds, so it is scaled by 1000 for Date; the pattern and the default
        // time zone must match what the dialog prints.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(ddt.fileTime * 1000)),
                text(view, R.id.time_text_view));
        // 43.5, 116.25 and 39.75 are exact in binary, so the float and doubles written at offsets
        // 92, 96 and 104 come back as this exact text.
        assertEquals("43.5", text(view, R.id.altitude_text_view));
        assertEquals("116.25", text(view, R.id.longitude_text_view));
        assertEquals("39.75", text(view, R.id.latitude_text_view));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
