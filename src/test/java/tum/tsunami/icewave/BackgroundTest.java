/*
 * Checks Background's vertical scroll arithmetic: the band height taken from percentages, the clip
 * that builds up frame by frame, and the wrap that brings the mirrored copy to the front.
 */
package tum.tsunami.icewave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void clipWrapsAtTheHeightAndSwapsTheCopies() {
        // 100 px wide, the band 0..50 % of 200 px, 100 px a second
        Background water = new Background(RuntimeEnvironment.getApplication(), 100, 200, R.drawable.water_seamless, 0, 50, 100, false);
        assertEquals(100, water.height);
        water.update(0); // the first frame: no frame rate yet
        assertEquals(0, water.yClip);
        water.update(3);
        water.update(3);
        // At 3 fps each frame adds 100/3, about 33.33 px, so after two frames clip is about 66.67
        // and yClip truncates that to 66.
        assertEquals(66, water.yClip);
        assertFalse(water.reversedFirst);
        water.update(2);
        // At 2 fps another 50 px takes clip to about 116.67, past the height of 100, so 100 is
        // subtracted, leaving 16, and reversedFirst flips.
        assertEquals(16, water.yClip);
        assertTrue(water.reversedFirst);
        // A vertical scroll never touches xClip.
        assertEquals(0, water.xClip);
    }
}
