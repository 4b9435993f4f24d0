package tum.tsunami.icewave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * A scrolling backdrop: the drawable scaled to the screen's width and to the band from startY to
 * endY, and a copy mirrored along the scroll direction. GameView draws the two one after the other,
 * split at the clip, so the seam between them moves by speed pixels a second.
 */
public class Background {

    Bitmap bitmap;
    Bitmap bitmapReversed;

    int width;
    int height;
    boolean reversedFirst;
    int xClip;
    int yClip;
    private float clip; // xClip or yClip with the fraction that a frame's step leaves
    float speed;
    int startY;
    int endY;
    boolean scrollHorizontal;

    // startY and endY are percent of the screen's height; speed is in pixels a second
    Background(Context context, int screenWidth, int screenHeight, int drawableId,
               int startY, int endY, float speed, boolean scrollHorizontal) {
        // Percent to pixels, multiplying first so the integer division loses little: 50 % of 1080
        // gives 540.
        this.startY = startY * screenHeight / 100;
        this.endY = endY * screenHeight / 100;
        this.speed = speed;
        this.scrollHorizontal = scrollHorizontal;
        width = screenWidth;
        // endY must lie above startY, since a height of 0 or less makes createScaledBitmap throw.
        height = this.endY - this.startY;

        bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        Matrix mirror = new Matrix();
        if (scrollHorizontal)
            mirror.setScale(-1, 1);
        else
            mirror.setScale(1, -1);
        // Mirroring makes each copy's edge match the other's neighbouring edge, so the seam shows
        // no jump.
        bitmapReversed = Bitmap.createBitmap(bitmap, 0, 0, width, height, mirror, true);
    }

    public void update(long fps) {
        if (fps == 0)
            return; // the first frame has no frame rate yet
        int extent = scrollHorizontal ? width : height;
        // A float keeps the fractions: 100 px a second at 3 fps is 33.33 a frame, which
        // whole-pixel steps would cut to 33.
        clip += speed / fps;
        if (clip >= extent) {
            clip -= extent;
            // A whole image has passed, so the copies trade places and the picture stays
            // continuous.
            reversedFirst = !reversedFirst;
        }
        if (scrollHorizontal)
            xClip = (int) clip;
        else
            yClip = (int) clip;
    }
}
