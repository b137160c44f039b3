/*
 * Drives SingleMediaActivity over three fresh captures with synthetic touch events, then reads the
 * files back as MDT to check what was saved. open() takes the captures and stores them in the
 * captures field, which the other tests index into. page() and surface() reach the current pager
 * fragment and its analysis view, which receives the touches and screenshots. sdkBar() and the
 * label test load thermal data through ParseUtils and call unLoad() after each load. The tests
 * cover the pager and colour bar in both orientations, labels added and removed by touch, and
 * pinch zoom limits with panning. They also check that an unreadable capture is left untouched.
 */
package cn.com.milania.thermoscope.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.stubs.AppStart;
import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.ParseUtils;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.ROI;
import cn.com.milania.thermoscope.types.RoiType;
import cn.com.milania.thermoscope.views.ScopeSurfaceView;
import cn.com.milania.thermoscope.views.ScopeViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A3 to A5: the capture viewer, its labels, zoom, pan and image switch, by touches on the real
 * views of SingleMediaActivity opened on captures taken as the start takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobTest {
    /**
     * Filled by open(), so any test must call open() before using it.
     */
    private List<String> captures;

    /** Opens the viewer on the capture at index (oldest first) and waits for its surfaces. */
    private SingleMediaActivity open(int index) throws Exception {
        // Each call takes three new captures in the host folder, which is why the pager counts 3
        // pages.
        captures = AppStart.takeCaptures(AppStart.prepareHost(), 3);
        Intent intent = new Intent().putExtra("mediaName", captures.get(index));
        SingleMediaActivity activity = Robolectric.buildActivity(SingleMediaActivity.class, intent).setup().get();
        DialogHost.settle();
        return activity;
    }

    /** One touch event; xy holds the pointers' coordinates. */
    static void touch(View view, int action, float... xy) {
        // Coordinates come in x,y pairs, so four values make two pointers with ids 0 and 1. An odd
        // trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are metaState 0, buttonState 0, precisions 1 and 1,
        // then deviceId, edgeFlags, source and flags, all 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, so the view must not keep a reference
        // to it.
        event.recycle();
        // Advances the main looper 10 ms after each event, so posted and time-based gesture work
        // runs between events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Sends a down, five equal moves and an up. For example, 230 to 10 gives x values 186, 142,
     * 98, 54 and 10, so the gesture is seen as movement, not a single jump.
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /** The page the pager shows. */
    static SingleMediaFragment page(SingleMediaActivity activity) {
        ScopeViewPager pager = activity.findViewById(R.id.viewPager);
        // The page's fragment is reached through the adapter's instantiateItem at the current
        // index and is cast straight to SingleMediaFragment.
        return (SingleMediaFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static String shownFile(SingleMediaActivity activity) {
        // The file a page shows is read from its fragment arguments under "fileName".
        return page(activity).getArguments().getString("fileName");
    }

    private static View surface(SingleMediaActivity activity) {
        return page(activity).getView().findViewById(R.id.analysisSurfaceView);
    }

    private static MDT read(String path) throws Exception {
        return new MDT(Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void pagerShowsFolderWithColourBarAndSavesCaptureLeftOnSwipe() throws Exception {
        SingleMediaActivity activity = open(1);
        ScopeViewPager pager = activity.findViewById(R.id.viewPager);
        // One page per capture in the folder.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(captures.get(1), shownFile(activity));
        // in portrait the bar lies across the screen, coldest at the left end, where temp1 stands under it
        ImageView barView = activity.findViewById(R.id.color_bar);
        Bitmap bar = ((BitmapDrawable) barView.getDrawable()).getBitmap();
        Bitmap sdkBar = sdkBar(captures.get(1));
        assertTrue(bar.getWidth() > bar.getHeight() && barView.getWidth() > barView.getHeight());
        // The SDK bar is hottest at the top, so its bottom-left pixel is the coldest colour. That
        // colour must sit at the left end of the shown bar's middle row.
        assertEquals(sdkBar.getPixel(0, sdkBar.getHeight() - 1), bar.getPixel(0, bar.getHeight() / 2));
        View temp1 = activity.findViewById(R.id.temp1);
        // temp1's left edge lines up with the bar's left edge, and temp1 sits wholly below the
        // bar.
        assertEquals(at(barView)[0], at(temp1)[0]);
        assertTrue(at(temp1)[1] >= at(barView)[1] + barView.getHeight());
        int[] ids = {R.id.temp1, R.id.temp2, R.id.temp3, R.id.temp4, R.id.temp5, R.id.temp6};
        // Each reading must end in C and be above the one before, starting above 15, so temp1 to
        // temp6 rise from the cold end. For example, "21.5C" parses to 21.5.
        float last = 15;
        for (int id : ids) {
            String text = ((TextView) activity.findViewById(id)).getText().toString();
            assertTrue(text, text.endsWith("C") && Float.parseFloat(text.replace("C", "")) > last);
            last = Float.parseFloat(text.replace("C", ""));
        }

        // a label on this capture, then a swipe to the older one
        View label = activity.findViewById(R.id.labelSwitch);
        label.performClick();
        touch(surface(activity), MotionEvent.ACTION_DOWN, 100, 180);
        touch(surface(activity), MotionEvent.ACTION_UP, 100, 180);
        // The switch is turned off again before the swipe, and the drag that follows is expected
        // to change the page.
        label.performClick();
        DialogHost.settle();
        // A right-to-left drag moves to the previous index, 0.
        drag(pager, 230, 180, 10, 180);
        DialogHost.settle();
        assertEquals(captures.get(0), shownFile(activity));
        // Leaving page 1 saved Pt1 into that capture's file. trim() strips the padding around the
        // stored name.
        assertEquals("Pt1", new String(read(captures.get(1)).getmLabel().getLabel()[0].getName()).trim());

        activity.onBackPressed();
        DialogHost.settle();
        // The result names the capture shown last, not the one the viewer was opened on.
        assertEquals(captures.get(0), shadowOf(activity).getResultIntent().getStringExtra("mediaName"));
    }

    // a capture that can't be read is neither saved over when it is left nor on back
    @Test
    public void unreadableCaptureIsNotSavedOver() throws Exception {
        SingleMediaActivity activity = open(0);
        // the next capture's page is made; then its file can no longer be read
        byte[] broken = "not a capture".getBytes();
        // Overwritten after the viewer opened, so only the file on disk is broken.
        Files.write(Paths.get(captures.get(1)), broken);
        ScopeViewPager pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        DialogHost.settle();
        // Leaving page 1 is when a capture would be saved, yet its broken bytes must stay as
        // written.
        pager.setCurrentItem(0);
        DialogHost.settle();
        assertArrayEquals(broken, Files.readAllBytes(Paths.get(captures.get(1))));
        pager.setCurrentItem(1);
        // Back while the broken page is current must also leave the file alone, and its name still
        // comes back in the result.
        activity.onBackPressed();
        DialogHost.settle();
        assertArrayEquals(broken, Files.readAllBytes(Paths.get(captures.get(1))));
        assertEquals(captures.get(1), shadowOf(activity).getResultIntent().getStringExtra("mediaName"));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeColourBarStandsBesideImageHottestAtTopByTemp6() throws Exception {
        SingleMediaActivity activity = open(0);
        ImageView barView = activity.findViewById(R.id.color_bar);
        Bitmap bar = ((BitmapDrawable) barView.getDrawable()).getBitmap();
        assertTrue(bar.getHeight() > bar.getWidth() && barView.getHeight() > barView.getWidth());
        // In landscape the bar keeps the SDK orientation, so the top-left pixels, the hottest
        // colour, match.
        assertEquals(sdkBar(captures.get(0)).getPixel(0, 0), bar.getPixel(0, 0));
        View temp6 = activity.findViewById(R.id.temp6);
        // temp6's top lines up with the bar's top and sits above temp1.
        assertEquals(at(barView)[1], at(temp6)[1]);
        assertTrue(at(temp6)[1] < at(activity.findViewById(R.id.temp1))[1]);
    }

    /** The capture's colour bar as the SDK makes it for the viewer, hottest colour at its top. */
    private static Bitmap sdkBar(String path) throws Exception {
        // The callback ignores all four of its arguments. unLoad() afterwards releases the loaded
        // data before anything else loads.
        ParseUtils.loadBufferedDDT(20, 120, read(path).getmDDT().getDdt(), (a, b, c, d) -> { }, new DDTPara());
        Bitmap bar = ParseUtils.getOutputColorBarImage();
        ParseUtils.unLoad();
        return bar;
    }

    private static int[] at(View view) {
        int[] xy = new int[2];
        // Fills in x then y in screen coordinates, so views from different parents can be
        // compared.
        view.getLocationOnScreen(xy);
        return xy;
    }

    @Test
    public void labelsAddedAndRemovedByTouchAreSavedWithTheirTemperatures() throws Exception {
        SingleMediaActivity activity = open(2);
        View view = surface(activity);
        // The baseline proves later that the labels changed what is drawn.
        Bitmap unlabelled = AppStart.screenshot(view);
        activity.findViewById(R.id.labelSwitch).performClick();
        touch(view, MotionEvent.ACTION_DOWN, 60, 150);   // Pt1
        touch(view, MotionEvent.ACTION_UP, 60, 150);
        touch(view, MotionEvent.ACTION_DOWN, 200, 240);  // Pt2
        touch(view, MotionEvent.ACTION_UP, 200, 240);
        drag(view, 130, 100, 230, 180);                  // Rt1
        // A tap 2 px from Pt1 counts as on it and removes it, leaving Pt2 then Rt1.
        touch(view, MotionEvent.ACTION_DOWN, 62, 152);   // on Pt1: removes it
        touch(view, MotionEvent.ACTION_UP, 62, 152);
        DialogHost.settle();
        assertFalse(unlabelled.sameAs(AppStart.screenshot(view)));
        activity.onBackPressed();
        DialogHost.settle();

        MDT saved = read(captures.get(2));
        ROI[] rois = saved.getmLabel().getLabel();
        assertEquals(2, rois.length);
        ROI point = rois[0];
        ROI rect = rois[1];
        assertEquals("Pt2", new String(point.getName()).trim());
        assertEquals(RoiType.RoiPoint, point.getRoiType());
        assertEquals("Rt1", new String(rect.getName()).trim());
        assertEquals(RoiType.RoiRect, rect.getRoiType());
        // where the finger was: the image fills the width, 4:3, in the middle of the view
        float height = view.getWidth() * 3 / 4f;
        assertEquals(160 * 200f / view.getWidth(), point.getX0(), 1);
        assertEquals(120 * (1 - (240 - (view.getHeight() - height) / 2) / height), point.getY0(), 1);
        // The drag from (130, 100) to (230, 180) must span over 30 image pixels each way. Y0 is
        // above Y1 because y grows upward.
        assertTrue(rect.getX1() - rect.getX0() > 30 && rect.getY0() - rect.getY1() > 30);

        DDTPara para = new DDTPara();
        ParseUtils.loadBufferedDDT(20, 120, saved.getmDDT().getDdt(), (a, b, c, d) -> { }, para);
        // The saved maximum must equal a fresh reading at the same point, taken from the saved
        // thermal data.
        int probe = ParseUtils.getTemperatureProbe(point.getX0(), point.getY0(), 1);
        assertEquals(ParseUtils.fixTemperature(probe, para.emissivity, point.getX0(), point.getY0()), point.getMaxTemp());
        int[] info = new int[5];
        // The rectangle is passed as X0, Y1, X1, Y0. The asserts pair info[1] with info[4] for the
        // maximum and info[0] with info[3] for the minimum.
        ParseUtils.getRectTemperatureInfo(rect.getX0(), rect.getY1(), rect.getX1(), rect.getY0(), info);
        assertEquals(ParseUtils.fixTemperature(info[1], para.emissivity, info[4]), rect.getMaxTemp());
        assertEquals(ParseUtils.fixTemperature(info[0], para.emissivity, info[3]), rect.getMinTemp());
        ParseUtils.unLoad();
    }

    // a label added just before the page's bitmaps are freed, as when the page goes: its image
    // is still drawn and kept
    @Test
    public void labelImageIsSavedWhenBitmapsAreFreedRightAfter() throws Exception {
        SingleMediaActivity activity = open(1);
        ScopeSurfaceView view = (ScopeSurfaceView) surface(activity);
        // The JPG bytes before labelling, compared by content afterwards.
        byte[] before = view.getmMdt().getmJPG();
        activity.findViewById(R.id.labelSwitch).performClick();
        touch(view, MotionEvent.ACTION_DOWN, 60, 150);
        touch(view, MotionEvent.ACTION_UP, 60, 150);
        // The bitmaps are freed right after the tap and before settling, yet the labelled image
        // must still reach the MDT.
        view.releaseResources();
        DialogHost.settle();
        assertFalse(Arrays.equals(before, view.getmMdt().getmJPG()));
    }

    @Test
    public void pinchZoomsOneToFourTimesFingerPansAndVerticalSwipeSwitchesImage() throws Exception {
        SingleMediaActivity activity = open(0);
        View view = surface(activity);
        Bitmap infrared = AppStart.screenshot(view);

        // A downward vertical drag shows the visible image. The upward drag back must restore the
        // exact infrared screenshot.
        drag(view, 130, 120, 130, 240);
        assertEquals(activity.getString(R.string.visible_img), ShadowToast.getTextOfLatestToast());
        assertFalse(infrared.sameAs(AppStart.screenshot(view)));
        drag(view, 130, 240, 130, 120);
        assertEquals(activity.getString(R.string.ir_img), ShadowToast.getTextOfLatestToast());
        assertTrue(infrared.sameAs(AppStart.screenshot(view)));

        touch(view, MotionEvent.ACTION_DOWN, 100, 180);
        // The second pointer's down carries pointer index 1 in the action: 5 | 1 << 8 = 261.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 180, 160, 180);
        // The fingers start 60 px apart. Spans of 120, 240, 600 and 6 give scales of 2, 4, 10
        // (held at 4) and 0.1 (held at 1).
        touch(view, MotionEvent.ACTION_MOVE, 70, 180, 190, 180);       // 2x
        Bitmap twice = AppStart.screenshot(view);
        touch(view, MotionEvent.ACTION_MOVE, 10, 180, 250, 180);       // 4x
        Bitmap fourTimes = AppStart.screenshot(view);
        touch(view, MotionEvent.ACTION_MOVE, -170, 180, 430, 180);     // 10x, held at 4x
        assertTrue(fourTimes.sameAs(AppStart.screenshot(view)));
        assertFalse(fourTimes.sameAs(twice));
        assertFalse(infrared.sameAs(twice));
        touch(view, MotionEvent.ACTION_MOVE, 127, 180, 133, 180);      // 0.1x, held at 1x
        assertTrue(infrared.sameAs(AppStart.screenshot(view)));
        touch(view, MotionEvent.ACTION_MOVE, 70, 180, 190, 180);       // 2x again
        assertTrue(twice.sameAs(AppStart.screenshot(view)));
        // Pointer 1 lifts first, then pointer 0, ending the pinch at 2x.
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 70, 180, 190, 180);
        touch(view, MotionEvent.ACTION_UP, 70, 180);

        // A one-finger drag 30 px to the right while zoomed pans the image instead of switching
        // it.
        drag(view, 130, 180, 160, 180);
        Bitmap panned = AppStart.screenshot(view);
        assertFalse(twice.sameAs(panned));
        // the image moved right with the finger: what was at x sits at x + 30
        assertEquals(twice.getPixel(100, 180), panned.getPixel(130, 180));
    }
}
