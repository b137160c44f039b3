/*
 * Opens a fresh capture and snapshots the colour bar and the analysis surface. It then picks row 8
 * in the palette dialog and checks that both images change. After the viewer is left, it checks
 * that the saved DDT's palette index becomes 8.
 */
package cn.com.milania.thermoscope.activities;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaletteDialogTest {

    // A6: the dialog lists the 13 palettes, the capture's checked; a choice re-renders image and colour bar and is saved in the DDT
    @Test
    public void choosingAPaletteRendersItAndStoresItInTheDdt() throws Exception {
        String path = DialogHost.capture();
        SingleMediaActivity activity = DialogHost.open(path);
        ImageView bar = activity.findViewById(R.id.color_bar);
        // The bitmaps from before the choice are kept and compared with sameAs, so any redraw of
        // the bar or the image counts as a change.
        Bitmap barBefore = ((BitmapDrawable) bar.getDrawable()).getBitmap();
        Bitmap imageBefore = AppStart.screenshot(activity.findViewById(R.id.analysisSurfaceView));

        activity.findViewById(R.id.colorPalette).performClick();
        DialogHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("colorPaletteDialog");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        assertEquals(13, list.getAdapter().getCount());
        // The checked row's position must equal the iron-bow constant, which links list order to
        // the device's palette numbering.
        assertEquals(MagDevice.ColorPalette.PaletteIronBow, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(8);
        DialogHost.idle();

        assertFalse(barBefore.sameAs(((BitmapDrawable) bar.getDrawable()).getBitmap()));
        assertFalse(imageBefore.sameAs(AppStart.screenshot(activity.findViewById(R.id.analysisSurfaceView))));
        activity.onBackPressed();
        // ddt returns null while the file can't be parsed, so the poll waits for a readable file
        // whose index is 8, giving up after 10 s.
        DialogHost.await(() -> { DDTPara saved = DialogHost.ddt(path); return saved != null && saved.paletteIndex == 8; });
        assertEquals(8, DialogHost.ddt(path).paletteIndex);
    }
}
