/*
 * Display stand-in for the tests, not part of the app: under Robolectric a SurfaceView's holder
 * has no Surface, so GameView.draw() could not draw. This shadow, registered in
 * src/test/resources/robolectric.properties, hands out a Surface that is valid once the view is laid
 * out and a Canvas on a bitmap of the view's size, and keeps the last frame posted.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplayStandIn extends ShadowSurfaceView {

    public volatile Bitmap lastFrame;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    class Holder extends FakeSurfaceHolder {
        // as on a phone, the surface stands once the view is laid out
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return realView.getWidth() > 0;
            }
        };
        private Bitmap frame;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // Unlike Android's holder, which gives null while the surface is not ready, this one
            // always makes a canvas.
            int width = realView.getWidth();
            int height = realView.getHeight();
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height)
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = frame;
        }
    }
}
