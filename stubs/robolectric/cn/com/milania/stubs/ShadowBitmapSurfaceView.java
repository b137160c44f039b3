/*
 * Stand-in for the display surface behind android.view.SurfaceView, which Robolectric never
 * makes (its holder calls no callback and its lockCanvas returns null). Here the surface is a
 * bitmap of the view's size: once the view is laid out, the holder's callbacks get
 * surfaceCreated, then surfaceChanged with that size; lockCanvas draws on the bitmap, and once
 * unlockCanvasAndPost has posted it the view draws it, so a screenshot of the window holds it.
 */
package cn.com.milania.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();
    private Bitmap surface;
    private Bitmap posted;

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    // SurfaceView.setFrame calls this on every layout of the view
    @Implementation
    protected void updateSurface() {
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (width == 0 || height == 0
                || (surface != null && surface.getWidth() == width && surface.getHeight() == height)) {
            return;
        }
        boolean created = surface != null;
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!created) {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        if (posted != null) {
            canvas.drawBitmap(posted, 0, 0, null);
        }
    }

    private class BitmapSurfaceHolder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            // no surface before the first layout, as on a device
            return surface == null ? null : new Canvas(surface);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = surface;
            realView.postInvalidate();
        }
    }
}
