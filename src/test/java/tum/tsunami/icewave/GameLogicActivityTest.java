/*
 * Drives GameLogicActivity under Robolectric against a GameServer running on its own thread.
 * Rotation-vector events go in through the shadow SensorManager, a click on the content view
 * starts calibration, and the test then polls the server's counters and the view's fields until
 * the expected packets and water force show up. The DisplayStandIn shadow keeps the last posted
 * frame, so single pixels can be checked. Each case gets a fresh server on a free port and closes
 * it afterwards.
 */
package tum.tsunami.icewave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.DisplayStandIn;
import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameLogicActivityTest {

    private GameServer server;
    private Sensor rotationSensor;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, which getPort reads back; run() blocks in accept,
        // so it needs a thread of its own.
        server = new GameServer(0);
        new Thread(server).start();
        // Added to the shadow SensorManager before any activity starts, so a default-sensor lookup
        // for TYPE_ROTATION_VECTOR can find it.
        rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(rotationSensor);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the listening socket makes a waiting accept throw, and the run loop ends once it
        // sees the socket is closed.
        server.close();
    }

    // the phone turned about the rotation vector's axis, its length sin(angle / 2)
    private void tilt(float x, float y, float z) {
        // Only x, y and z are given, so getQuaternionFromVector derives w as sqrt(1 - x² - y² -
        // z²); a vector (s, 0, 0) is a turn of 2·asin(s) about x.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationSensor, new float[]{x, y, z}).build());
    }

    /**
     * Polls every few milliseconds for up to 10 s and fails with the description on timeout;
     * between checks it advances the main looper by 20 ms, so posted UI work such as the view swap
     * gets to run.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets the layout run
        }
    }

    /**
     * The first child of the content frame is the view most recently passed to setContentView, so
     * identity checks on it show which screen is up.
     */
    private static View content(GameLogicActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ActivityController<GameLogicActivity> start(Intent intent) {
        ActivityController<GameLogicActivity> controller = Robolectric.buildActivity(GameLogicActivity.class, intent).setup();
        tilt(0.01f, 0, 0); // level, but not exactly the identity that update() waits on
        return controller;
    }

    // Calibrate, then wait until the game view is shown and sends
    private void calibrateAndPlay(GameLogicActivity activity) throws InterruptedException {
        // Counts only packets from this point on, so packets from an earlier session can't satisfy
        // the wait.
        long sent = server.packets;
        content(activity).performClick();
        waitFor("the game view", () -> content(activity) == activity.gameView);
        // More than ten new packets shows that sending is steady, not a single stray packet.
        waitFor("packets", () -> server.packets > sent + 10);
    }

    @Test
    public void startCalibratePlaySlideAndFeelTheWater() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.serverIP)).setText("127.0.0.1");
        ((EditText) main.findViewById(R.id.clientPort)).setText(String.valueOf(server.getPort()));
        main.findViewById(R.id.connect).performClick();
        // Robolectric records started activities instead of launching them, so the game activity
        // is built from this intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameLogicActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<GameLogicActivity> controller = start(intent);
        GameLogicActivity activity = controller.get();
        calibrateAndPlay(activity);
        // One connection so far; the recreate case below expects a second one.
        assertEquals(1, server.connections);

        tilt(0.183f, 0.183f, 0); // 30 degrees about the diagonal
        // Each component is 0.183, so |v| is about 0.259, which is sin 15°. Both up and right must
        // pass -0.1 for this tilt and +0.1 for the opposite one, which leaves room for rounding.
        waitFor("a tilt one way", () -> server.lastPacket[0] < -0.1 && server.lastPacket[1] < -0.1);
        tilt(-0.183f, -0.183f, 0);
        waitFor("a tilt the other way", () -> server.lastPacket[0] > 0.1 && server.lastPacket[1] > 0.1);

        GameLogicActivity.GameView view = activity.gameView;
        long now = SystemClock.uptimeMillis();
        // A touch near the left edge must report slideDir 1, near the right edge 2, and lifting
        // the finger 0; the events go straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        waitFor("slide left", () -> server.lastPacket[2] == 1);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.screenWidth - 10, 100, 0));
        waitFor("slide right", () -> server.lastPacket[2] == 2);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.screenWidth - 10, 100, 0));
        waitFor("standing", () -> server.lastPacket[2] == 0);

        // the server pushes the tilt back
        waitFor("the water force", () -> view.WFup < -0.1 && view.WFright < -0.1);
        controller.pause(); // the last frame is whole
        // Shadow.extract returns this view's shadow, whose lastFrame holds the bitmap last passed
        // through unlockCanvasAndPost.
        DisplayStandIn display = Shadow.extract(view);
        // The marker's centre is its top-left point plus half its bitmap's size; that pixel must
        // be the marker's red.
        int x = view.pointWaterForce.x + view.bitmapWaterForce.getWidth() / 2;
        int y = view.pointWaterForce.y + view.bitmapWaterForce.getHeight() / 2;
        assertEquals(Color.rgb(224, 32, 32), display.lastFrame.getPixel(x, y)); // the water-force marker
    }

    @Test
    public void pauseStopsSendingResumeRestartsAndRecreationKeepsTheServer() throws Exception {
        // Built by hand with the same extra keys MainActivity uses, skipping the start screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameLogicActivity.class)
                .putExtra("tum.tsunami.icewave.SERVERIP", "127.0.0.1")
                .putExtra("tum.tsunami.icewave.CLIENTPORT", String.valueOf(server.getPort()));
        ActivityController<GameLogicActivity> controller = start(intent);
        calibrateAndPlay(controller.get());

        controller.pause();
        Thread.sleep(100); // packets still on their way
        long paused = server.packets;
        // A further 200 ms with no new packet shows that sending stopped on pause, not just
        // slowed.
        Thread.sleep(200);
        assertEquals(paused, server.packets);
        controller.resume();
        waitFor("packets after resume", () -> server.packets > paused + 10);

        // Recreation yields a new activity instance, which must calibrate and connect again; that
        // gives the server its second connection.
        controller.recreate();
        GameLogicActivity recreated = controller.get();
        // recreate() does not go through start(), so the level tilt is sent here before
        // calibrating the new instance.
        tilt(0.01f, 0, 0);
        calibrateAndPlay(recreated);
        assertEquals(2, server.connections);
        controller.pause();
    }

    @Test
    public void calibrateWithNoServerListeningKeepsTheCalibrationScreen() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connect attempt should be refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameLogicActivity.class)
                .putExtra("tum.tsunami.icewave.SERVERIP", "127.0.0.1")
                .putExtra("tum.tsunami.icewave.CLIENTPORT", String.valueOf(closedPort));
        GameLogicActivity activity = start(intent).get();
        View calibrate = content(activity);
        calibrate.performClick();
        // Joining the connect thread waits for the attempt to end, and idling the main looper then
        // runs whatever it posted back.
        activity.connect.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-zero result[0] comes with the failed attempt, and the calibration view must still
        // be the content.
        assertNotEquals(0, activity.result[0]);
        assertSame(calibrate, content(activity));
    }
}
