/*
 * Starts the media library from a launcher intent over a folder that holds three captures and one
 * .jpg with no MDT. The grid must list only the three, newest first, each with a thumbnail 160
 * pixels wide. Tapping a cell must start the viewer on that capture. Back must quit only when it
 * is pressed twice close together.
 */
package cn.com.milania.thermoscope.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A1: the media library as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryJobTest {

    @Test
    public void listsCapturesNewestFirstOpensTappedOneAndQuitsOnSecondBack() throws Exception {
        File folder = AppStart.prepareHost();
        List<String> captures = AppStart.takeCaptures(folder, 3);
        // The file has the captures' extension but only 500 zero bytes, so the count of 3 below
        // shows that such a file is left out of the grid.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "IR_29991231235959999.jpg"))) {
            out.write(new byte[500]);   // a .jpg that holds no MDT
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.libraryGridView);
        // Both the adapter and the laid-out children are counted, so every cell is drawn and can
        // be clicked below.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            // The test reads takeCaptures' list as oldest first, so cell i holds capture 2 - i;
            // for example, cell 0 holds captures.get(2).
            assertEquals(captures.get(2 - i), grid.getAdapter().getItem(i));
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.gridImageView);
            Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            assertEquals(160, bitmap.getWidth());
        }

        // Position 1 is the middle cell, which holds captures.get(1) whichever way the list runs,
        // so the extra check below pins the path as well as the class.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleMediaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(captures.get(1), opened.getStringExtra("mediaName"));

        String again = activity.getString(R.string.press_again_to_quit);
        activity.onBackPressed();
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        Thread.sleep(1600);   // the activity reads the wall clock
        // Clearing the toasts means the next assertion can pass only on a toast shown by the late
        // press.
        ShadowToast.reset();
        activity.onBackPressed();   // too late: counts as a first press
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // This press comes right after the one above, inside the window, so it finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
