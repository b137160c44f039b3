/*
 * Tests the parameter dialog of the single-media viewer. The first test places a label at the
 * centre of the surface and records the colour bar's first label and a screenshot. It then tunes
 * ambient temperature, emissivity and window transmission, and checks the bar and the screen above
 * the label. Once the viewer is left, it checks the saved DDT and label. The second test empties
 * one field and expects its value to stay while the rest apply. The third test checks
 * MathUtils.fixDot truncation.
 */
package cn.com.milania.thermoscope.activities;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.MathUtils;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.ROI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ParaTuneDialogTest {

    // A7: the dialog shows the capture's ambient temperature, emissivity and window transmission;
    // set in its fields and seek bars, they are applied to the capture: a label's temperature and
    // the colour bar's labels and the Max mark follow, the DDT keeps them
    @Test
    public void tunedParametersAreAppliedToLabelsAndColourBarAndStored() throws Exception {
        String path = DialogHost.capture();
        SingleMediaActivity activity = DialogHost.open(path);
        // Label mode makes the down and up events below, both at the surface's centre, place one
        // label there.
        activity.findViewById(R.id.labelSwitch).performClick();
        View surface = activity.findViewById(R.id.analysisSurfaceView);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        // The bar's first label is read before tuning, and it must read differently once the new
        // parameters apply.
        TextView firstBarLabel = activity.findViewById(R.id.temp1);
        String barLabelBefore = firstBarLabel.getText().toString();
        Bitmap before = AppStart.screenshot(surface);

        activity.findViewById(R.id.paraTune).performClick();
        DialogHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paraTuneDialog");
        View view = dialog.getView();
        // These are the values of a fresh capture: ambient 25, emissivity 0.95 and transmission
        // 1.0.
        assertEquals("25", text(view, R.id.environment_temperature_value));
        assertEquals("0.95", text(view, R.id.emissivity_value));
        assertEquals("1.0", text(view, R.id.win_trans_value));
        ((EditText) view.findViewById(R.id.environment_temperature_value)).setText("30");
        ((SeekBar) view.findViewById(R.id.emissivity_seek_bar)).setProgress(50);
        ((SeekBar) view.findViewById(R.id.win_trans_seek_bar)).setProgress(80);
        // Back applies the fields and bars. Progress 50 and 80 come out as 0.5 and 0.8, one
        // hundredth per step, as the DDT checks below require.
        dialog.getDialog().onBackPressed();
        DialogHost.idle();
        assertNotEquals(barLabelBefore, firstBarLabel.getText().toString());
        // the Max mark, above the label in this capture, shows the tuned maximum
        int above = surface.getHeight() / 2 - 8;
        // Only the rows ending 8 px above the centre are compared, so a change there comes from
        // the Max mark and not from the label itself.
        assertFalse(Bitmap.createBitmap(before, 0, 0, surface.getWidth(), above)
                .sameAs(Bitmap.createBitmap(AppStart.screenshot(surface), 0, 0, surface.getWidth(), above)));
        activity.onBackPressed();
        DialogHost.await(() -> { DDTPara saved = DialogHost.ddt(path); return saved != null && saved.emissivity == 0.5f; });

        MDT saved = DialogHost.read(path);
        DDTPara para = new DDTPara();
        MagDevice device = new MagDevice();
        // The same 20 and 120 as in DialogHost.ddt. The device stays loaded for the probe and the
        // correction below, and is unloaded at the end.
        device.loadBufferedDDT(20, 120, saved.getmDDT().getDdt(), (a, b, c, d) -> { }, para);
        assertEquals(30f, para.airTemp, 0);
        assertEquals(0.5f, para.emissivity, 0);
        assertEquals(0.8f, para.taoFilter, 0);
        ROI point = saved.getmLabel().getLabel()[0];
        // The stored maximum must equal fixTemperature of the probe at emissivity 0.5 and must
        // differ from the probe itself. Together these show the label was recomputed with the
        // tuned value.
        int probe = device.getTemperatureProbe(point.getX0(), point.getY0(), 1);
        assertEquals(device.fixTemperature(probe, 0.5f, point.getX0(), point.getY0()), point.getMaxTemp());
        assertNotEquals(probe, point.getMaxTemp());
        device.unloadDDT();
    }

    // a cleared field keeps its value, and the others are still applied
    @Test
    public void clearedFieldKeepsItsValue() throws Exception {
        String path = DialogHost.capture();
        SingleMediaActivity activity = DialogHost.open(path);
        activity.findViewById(R.id.paraTune).performClick();
        DialogHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paraTuneDialog");
        ((EditText) dialog.getView().findViewById(R.id.environment_temperature_value)).setText("");
        ((EditText) dialog.getView().findViewById(R.id.emissivity_value)).setText("0.5");
        dialog.getDialog().onBackPressed();
        DialogHost.idle();
        activity.onBackPressed();
        // The poll waits for the typed emissivity to reach the file, and after that the cleared
        // ambient field must still hold the capture's 25.
        DialogHost.await(() -> { DDTPara saved = DialogHost.ddt(path); return saved != null && saved.emissivity == 0.5f; });
        assertEquals(0.5f, DialogHost.ddt(path).emissivity, 0);
        assertEquals(25f, DialogHost.ddt(path).airTemp, 0);
    }

    // without rounding, a value is cut to its digits
    @Test
    public void valuesAreCutToTheirDigits() {
        // Cutting 3.789 to 2 digits gives 3.78, where rounding would give 3.79. The 1e-6 delta
        // only absorbs float error.
        assertEquals(3.78f, MathUtils.fixDot(3.789f, 2, false), 1e-6f);
    }

    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString();
    }
}
