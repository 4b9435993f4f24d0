/*
 * Turns the phone's rotation-vector orientation into a two-axis tilt signal and streams it to a
 * server through native socket calls, together with a slide direction chosen by touch. The
 * activity reads the server address and port from its intent or saved state, then builds a sensor
 * provider and a full-screen GameView. startCalibrating samples the orientation into an average
 * quaternion, stores it in the view and starts a background connect. When the native connect
 * returns 0, the view becomes the content and resume starts two threads: one updates, sends and
 * draws each frame, and one receives water-force values. The shared result array, the playing flag
 * and onCreation decide when these loops may run.
 */
package tum.tsunami.icewave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import tum.tsunami.icewave.Math.Quaternion;
import tum.tsunami.icewave.Math.Vector3f;
import tum.tsunami.icewave.Math.Vector4f;
import tum.tsunami.icewave.OrientationProvider.OrientationProvider;
import tum.tsunami.icewave.OrientationProvider.RotationVectorProvider;

public class GameLogicActivity extends Activity {

    /**
     * Orientation source shared with GameView; it is started in onResume and stopped in onPause.
     */
    private OrientationProvider motionTechnique = null;
    private SensorManager mSensorManager = null;

    /**
     * Filled in onCreate from the saved state or the launching intent, and passed unchanged to
     * createConnection.
     */
    private String serverIP = null;
    private String clientPort = null;
    /**
     * Background thread of the latest connect call; a new call interrupts it before replacing it.
     */
    public Thread connect;
    /**
     * A one-element array rather than an int, so the anonymous Runnable in connect can write it.
     * The GameView constructor and startCalibrating write -1, and onResume restarts the game loop
     * only while it holds 0.
     */
    final int[] result = new int[1]; // 0: successfully connected
    /**
     * Makes the first onResume after creation only clear this flag, instead of resuming a game
     * that has not connected yet.
     */
    boolean onCreation = true;

    /**
     * Holds the ImageView built by the activity-level draw method.
     */
    ImageView ourView;

    /**
     * Runs the blocking native createConnection off the UI thread. Only a return of 0 switches the
     * content to the game view and resumes it, and both steps are posted to the UI thread because
     * views may only be changed there. Any other return leaves the current layout showing and the
     * loops stopped.
     */
    public void connect() {
        Log.v("tum.tsunami.IceWave", "createConnection");
        if (connect != null) {
            Log.v("tum.tsunami.IceWave", "interrupt the previous thread first!");
            connect.interrupt();
        }
        connect = new Thread(new Runnable() {
            public void run() {
                // Written on the worker thread and read by onResume on the UI thread.
                result[0] = createConnection(serverIP, clientPort);
                if (result[0] == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContentView(gameView);
                            gameView.resume();
                        }
                    });
                    Log.v("tum.tsunami.IceWave", "createConnection done");
                }
            }
        });
        connect.start();
    }

    /**
     * Builds the reference orientation. It pauses the game view so its threads stop, then reads
     * the provider 10000 times in a tight loop on the calling thread. Each pass hands
     * averageQuaternion the running Vector4f accumulator, the reading, the first reading and the
     * 1-based sample index. The logged quatAverage goes into the game view's quaternionAverage,
     * and connect runs again, so the loops restart only after a fresh successful connection.
     */
    public void startCalibrating(View v) {
        Log.v("tum.tsunami.IceWave", "startCalibrating");
        gameView.pause();
        int nrSamples = 10000;
        Quaternion quatStart = new Quaternion();
        Quaternion quatCurrent = new Quaternion();
        Quaternion quatAverage = new Quaternion();
        motionTechnique.getQuaternion(quatStart);
        Vector4f average = new Vector4f();
        for (int i = 1; i <= nrSamples; i++) {
            motionTechnique.getQuaternion(quatCurrent);
            quatAverage.averageQuaternion(average, quatCurrent, quatStart, i);
        }
        Log.v("tum.tsunami.IceWave", "got averaged Quaternion " + quatAverage.toString());

        result[0] = -1; // go back to a none-zero value to restart the connection/thread
        gameView.quaternionAverage.set(quatAverage);
        connect();
    }

    GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamelogic);
        Log.v("tum.tsunami.IceWave", "started activity GameLogicActivity");

        // The provider must exist before the GameView is built, because the GameView constructor
        // reads its first quaternion into quaternionStart.
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        motionTechnique = new RotationVectorProvider(mSensorManager);

        // A saved state takes precedence over the intent, so after recreation the address comes
        // from onSaveInstanceState rather than from the launching extras.
        if (savedInstanceState != null) {
            Log.v("tum.tsunami.IceWave", "savedInstanceState exists");
            serverIP = savedInstanceState.getString("tum.tsunami.icewave.SERVERIP");
            clientPort = savedInstanceState.getString("tum.tsunami.icewave.CLIENTPORT");
        } else {
            Log.v("tum.tsunami.IceWave", "no previous savedInstanceState exists");
            Intent intent = getIntent();
            serverIP = intent.getStringExtra("tum.tsunami.icewave.SERVERIP");
            clientPort = intent.getStringExtra("tum.tsunami.icewave.CLIENTPORT");
            Log.v("tum.tsunami.IceWave", "serverIP: " + serverIP + "\tclientPort: " + clientPort);
        }

        // The display size in pixels becomes the game view's width and height, and every marker
        // size and position is derived from it.
        Display disp = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        Log.v("tum.tsunami.IceWave", "create GameView");
        // Only the layout is shown at this point; connect puts the game view in its place after a
        // successful connection.
        gameView = new GameView(this, size.x, size.y, motionTechnique);
        onCreation = true;
    }

    /**
     * Stops the sensor provider and joins the game thread; a pause that comes before any resume is
     * handled inside GameView.pause.
     */
    public void onPause() {
        super.onPause();
        motionTechnique.stop();
        if (gameView != null)
            gameView.pause();
    }

    /**
     * The sensor provider restarts on every resume, whether or not the game loop does.
     */
    public void onResume() {
        super.onResume();
        motionTechnique.start();
        // The game loop is not started before connect succeeds; connect starts it the first time.
        if (gameView != null && !onCreation && result[0] == 0)
            gameView.resume();
        else
            onCreation = false;
    }

    public void onDestroy() {
        super.onDestroy();
        //TODO: how do I disconnect the connection here then?
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onRestart() {
        super.onRestart();
    }

    //keep the connection settings when the activity is recreated
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in onCreate and onRestoreInstanceState, so the address
        // survives recreation of the activity.
        savedInstanceState.putString("tum.tsunami.icewave.SERVERIP", serverIP);
        savedInstanceState.putString("tum.tsunami.icewave.CLIENTPORT", clientPort);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serverIP = savedInstanceState.getString("tum.tsunami.icewave.SERVERIP");
        clientPort = savedInstanceState.getString("tum.tsunami.icewave.CLIENTPORT");
    }

    /**
     * Paints a fixed test scene onto a new 600 by 600 bitmap shown in a fresh ImageView kept in
     * ourView. Coordinates are bitmap pixels, so the bob image placed at x 500 starts 100 pixels
     * from the right edge.
     */
    public void draw() {
        Bitmap blankBitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blankBitmap);
        ourView = new ImageView(this);
        ourView.setImageBitmap(blankBitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.argb(255, 255, 255, 255));
        paint.setColor(Color.argb(255, 26, 128, 182));
        Bitmap bitmapBob = BitmapFactory.decodeResource(getResources(), R.drawable.bob);
        canvas.drawBitmap(bitmapBob, 500, 50, paint);
        canvas.drawLine(50, 50, 250, 250, paint);
        canvas.drawText("Game Code School", 50, 50, paint);
        canvas.drawPoint(40, 50, paint);
        canvas.drawCircle(350, 250, 100, paint);
        paint.setColor(Color.argb(255, 249, 129, 0));
        canvas.drawRect(50, 450, 500, 550, paint);
    }

    static {
        // Loaded in the static initializer, so the native methods below are bound before any
        // instance can call them.
        System.loadLibrary("icewave");
    }

    /**
     * Returns 0 on success, which connect and the result field rely on.
     */
    public native int createConnection(String IP, String mPort);

    public native int sendGiroData(float up, float right);

    public native int sendKeyData(char c);

    /**
     * Called by update once per frame; its return value is only logged.
     */
    public native int sendData(float up, float right, char slideDir);

    public native int cacheClassAndMethod();

    /**
     * Read in a loop by the network thread; the first two elements are taken as the water force
     * unless the first is -2.
     */
    public native float[] recvData();

    /**
     * GameView contains the thread and everything else for updating the screen and scene etc...including all the logic for
     * performing the calculations for determining the angles from the orientation sensor and sending them to the server using JNI-socket
     * connection. runs all the time when gamelogic activity is active
     */

    class GameView extends SurfaceView implements Runnable {

        // This is our thread
        private Thread gameThread = null;
        /**
         * Receives water-force values while playing is true; resume creates it and pause
         * interrupts it.
         */
        private Thread networkThread = null;

        // A boolean which we will set and unset
        // when the game is running- or not.
        private volatile boolean playing;
        // A Canvas and a Paint object
        private Canvas canvas;
        /**
         * Shared by every draw call; draw sets its colour and text size again on each frame.
         */
        private Paint paint;
        // This variable tracks the game frame rate
        long fps;
        // This is used to help calculate the fps
        private long timeThisFrame;

        /**
         * Screen size in pixels from the activity; the marker mapping in update spans exactly this
         * range.
         */
        int screenWidth;
        int screenHeight;

        // surfboard
        Bitmap bitmapSurfboard;
        Point pointSurfboard = new Point();

        // water force
        Bitmap bitmapWaterForce;
        Point pointWaterForce = new Point();

        // center of mass
        Bitmap bitmapCenterOfMass;
        Point pointCenterOfMass = new Point();

        Bitmap bitmapPulsating;
        Point pointPulsating = new Point();

        // difficulty scales the size of the pulsating marker
        float difficulty = 2f;
        /**
         * Counts update calls between bursts of diagnostic logging.
         */
        int updateCounter = 0;
        boolean isMoving = false;
        float walkSpeedPerSecond = 150;
        float bobXPosition = 10;
        /**
         * Written by the touch listener on the UI thread and read by update on the game thread.
         */
        char slideDir = 0; //0:standing still 1:moving left 2:moving right
        private SurfaceHolder ourHolder;

        Context context;
        /**
         * Scrolling layers. draw reads index 0, which the main constructor fills with the sea
         * layer.
         */
        ArrayList<Background> backgrounds;

        // hold on to the motion technique
        OrientationProvider motionTechnique = null;

        /**
         * Calibration reference set by startCalibrating. On the first frame where it differs from
         * identity, update inverts it in place, so from then on it holds the inverse.
         */
        Quaternion quaternionAverage = new Quaternion();
        /**
         * Orientation read once in the main constructor; swingTwistApproach compares against it.
         */
        Quaternion quaternionStart = new Quaternion();
        Quaternion quaternionCurrent = new Quaternion();
        /**
         * Scratch quaternion reused every frame, first for the heading error and then for its
         * correction.
         */
        Quaternion quaternionDiff = new Quaternion();
        Quaternion twist = new Quaternion();
        Quaternion swing = new Quaternion();

        /**
         * Receive forward rotated by the current orientation and by identity in angleDiffX and
         * angleDiffY.
         */
        Quaternion forwardA = new Quaternion();
        Quaternion forwardB = new Quaternion();

        /**
         * Set in the main constructor to (0,0,1,0), the Z axis as a pure quaternion.
         */
        Quaternion forward = new Quaternion();
        Quaternion identity = new Quaternion();

        /**
         * Guards the one-time inversion of quaternionAverage in update.
         */
        boolean gotStart = false;
        double angleA, angleB;

        /**
         * The raw angles keep the unclamped values from the angle helpers. COMup and COMright
         * first hold rotated vector components, then the clamped values that are sent. WFup and
         * WFright arrive from the network thread through setWaterForce.
         */
        float rawAngleAroundX, COMup = 0;
        float rawAngleAroundY, COMright = 0;
        float rawAngleAroundZ, WFup = 0;
        float WFright = 0;

        /**
         * Lighter constructor that only loads the four bitmaps unscaled, leaving the screen size,
         * motion provider, context and backgrounds unset.
         */
        public GameView(Context context) {
            // Initialize the instances of these objects
            super(context);
            ourHolder = getHolder();
            paint = new Paint();

            bitmapSurfboard = BitmapFactory.decodeResource(GameView.this
                    .getResources(), R.drawable.surfboard_shape);
            bitmapWaterForce = BitmapFactory.decodeResource(GameView.this
                    .getResources(), R.drawable.water_force);
            bitmapCenterOfMass = BitmapFactory.decodeResource(GameView.this
                    .getResources(), R.drawable.center_of_mass);
            bitmapPulsating = BitmapFactory.decodeResource(GameView.this
                    .getResources(), R.drawable.center_of_mass_pulsating);

        }

        /**
         * Main constructor. It writes -1 into result so the activity does not resume the loop
         * until a later connect succeeds, then scales and places every marker relative to the
         * screen height y.
         */
        GameView(Context context, int x, int y, OrientationProvider motionTech) {
            // Initialize the instances of these objects
            super(context);
            this.context = context;
            screenWidth = x;
            screenHeight = y;
            this.motionTechnique = motionTech;

            result[0] = -1; // assign a nonzero value to break the previous created thread

            ourHolder = getHolder();
            paint = new Paint();

            bitmapSurfboard = BitmapFactory.decodeResource(GameView.this.getResources(), R.drawable.surfboard_shape);
            bitmapWaterForce = BitmapFactory.decodeResource(GameView.this.getResources(), R.drawable.water_force);
            bitmapCenterOfMass = BitmapFactory.decodeResource(GameView.this.getResources(), R.drawable.center_of_mass);
            bitmapPulsating = BitmapFactory.decodeResource(GameView.this.getResources(), R.drawable.center_of_mass_pulsating);

            // A touch on the left half of the screen sets slideDir to 1 and one on the right half
            // sets it to 2. Returning true consumes the down event, so the view also receives the
            // matching up or cancel.
            setOnTouchListener(new View.OnTouchListener() {
                                   public boolean onTouch(View v, MotionEvent motionEvent) {
                                       switch (motionEvent.getAction()) {
                                           case MotionEvent.ACTION_DOWN:

                                               if (motionEvent.getX() < x / 2) {
                                                   slideDir = 1;
                                               } else {
                                                   slideDir = 2;
                                               }
                                               break;
                                           case MotionEvent.ACTION_CANCEL:
                                           case MotionEvent.ACTION_UP: {
                                               // Lifting the finger or a cancelled gesture stops
                                               // the slide.
                                               slideDir = 0;
                                               break;
                                           }

                                       }
                                       return true;
                                   }
                               }
            );
			
			
            // scale the surfboard to the full screen height
            float scaleFactor = (float) y / bitmapSurfboard.getHeight();
            Log.v("tum.tsunami.IceWave", "scaleFactor = screenHeight / bitmapHeight = " + y + " / " + bitmapSurfboard.getHeight() + " = " + scaleFactor);

            // Scaling keeps the aspect ratio: with a 1920-pixel screen and a 960-pixel-high image,
            // scaleFactor is 2 and both sides double.
            bitmapSurfboard = Bitmap.createScaledBitmap(bitmapSurfboard, (int) (bitmapSurfboard.getWidth() * scaleFactor), (int) (bitmapSurfboard.getHeight() * scaleFactor), true);
            // An integer percent of the height: 1920 gives 19, so the centre-of-mass and
            // water-force markers become 190 pixels square and the pulsating marker 20 × 2 × 19 =
            // 760 pixels.
            int percent = y / 100;

            bitmapCenterOfMass = Bitmap.createScaledBitmap(bitmapCenterOfMass, 10 * percent, 10 * percent, true);
            bitmapPulsating = Bitmap.createScaledBitmap(bitmapPulsating, (int) (20 * difficulty * percent), (int) (20 * difficulty * percent), true);
            bitmapWaterForce = Bitmap.createScaledBitmap(bitmapWaterForce, 10 * percent, 10 * percent, true);

            // Centres the surfboard horizontally at the top. The other start positions hold only
            // until update overwrites them on the first calibrated frame.
            pointSurfboard.set((x - bitmapSurfboard.getWidth()) / 2, 0);
            pointCenterOfMass.set((x - bitmapCenterOfMass.getWidth()) / 4, (y - bitmapCenterOfMass.getHeight()) / 4);
            pointPulsating.set((x - bitmapPulsating.getWidth()) / 4, (y - bitmapPulsating.getHeight()) / 4);
            pointWaterForce.set((x - bitmapWaterForce.getWidth()) / 2, (y - bitmapWaterForce.getHeight()) / 2);
            // Shifts the centred water-force marker right by 5 and down by 10 percent of the
            // height.
            pointWaterForce.offset( 5 * percent, 10 * percent);

            backgrounds = new ArrayList<Background>();
            //sea
            backgrounds.add(new Background(this.context, x, y, R.drawable.water_seamless, 0, 110, y / 2, false));

            // Get the starting quaternion value
            motionTechnique.getQuaternion(quaternionStart);
            forward.setXYZW(0, 0, 1, 0);
        }

        /**
         * Loops until pause clears playing. pause then joins this thread, so the last frame
         * finishes before the thread ends.
         */
        @Override
        public void run() {
            while (playing) {
                // Capture the current time in milliseconds in startFrameTime
                long startFrameTime = System.currentTimeMillis();

                // update calculates the new positions of all components
                update();

                // draw paints everything on a canvas
                draw();

                // Calculate the fps this frame
                // We can then use the result to
                // time animations and more.
                timeThisFrame = System.currentTimeMillis() - startFrameTime;
                // fps is 1000 divided by the elapsed milliseconds in integer arithmetic, so a 16
                // ms frame gives 62. A frame under 1 ms leaves the previous fps in place instead
                // of dividing by zero.
                if (timeThisFrame > 0) {
                    fps = 1000 / timeThisFrame;
                }

            }

        }

        /**
         * Nothing happens until compareTo against the identity field returns false. After that,
         * the current orientation is corrected for heading, and its rotated Z axis gives the tilt.
         * The markers are then placed on screen, and the clamped tilt is sent to the server.
         */
        public void update() {
            int failed;
            // wait until a quaternion average is available before performing calculations
            if (!quaternionAverage.compareTo(identity)) {
                if (!gotStart) {
                    gotStart = true;
                    // Inverted in place, so later frames multiply by the inverse without computing
                    // it again.
                    quaternionAverage.inverse();
                }
				
				/*
				 * c = cb * cd  --->  cb = c * cd^-1 
				 * -cd is the clients quaternion difference for cancel out his movement
				 * -cb is the corrected quaternion for his movement
				 * multiply the X/Y Vector with cb for the angle the client is tilting out
				 */
                motionTechnique.getQuaternion(quaternionCurrent);
                motionTechnique.getQuaternion(quaternionDiff);
                quaternionDiff.multiplyByQuat(quaternionAverage);

                Vector3f up = new Vector3f(0, 1, 0);
                quaternionDiff.rotateVector(up, up);
                up.setZ(0);
                up.normalize();
                // The heading error is measured by rotating the Y axis, dropping its Z part and
                // taking its signed angle from the untouched Y axis; an up vector that lands on the
                // Z axis normalises a zero vector.
                float angle = (float) Math.atan2(up.getX(), up.getY());
                // The correction is the axis-angle quaternion of that angle about (0,0,1).
                quaternionDiff.setXYZW(0, 0, (float) Math.sin(angle / 2), (float) Math.cos(angle / 2));
				
				/*
				 * c = cb * cd
				 * -cb as previously set
				 * 
				 */
                quaternionCurrent.multiplyByQuat(quaternionDiff);

                // The device Z axis after correction supplies the tilt: its Y component drives the
                // horizontal marker position and its X component the vertical one.
                Vector3f vec = new Vector3f(0, 0, 1);
                quaternionCurrent.rotateVector(vec, vec);
                COMright = vec.getY();
                COMup = vec.getX();
                int minimum = 0;
                int max = screenWidth;
                float minScale = -1;
                float maxScale = 1;
                // The range runs from minus half the bitmap to the screen size minus half, so -1
                // puts the bitmap centre on the left edge and 1 on the right. With width 1080 and
                // a 190-pixel bitmap, xmin is -95 and xmax 985, and a tilt of 0 gives 445, which
                // centres the marker at 540.
                int xmin = minimum - bitmapCenterOfMass.getWidth() / 2;
                int xmax = max - bitmapCenterOfMass.getWidth() / 2;
                int xPos = (int) inSystemFrameClamped(COMright, minScale, maxScale, xmin, xmax);
                minimum = 0;
                max = screenHeight;
                minScale = -1;
                maxScale = 1;
                xmin = minimum - bitmapCenterOfMass.getHeight() / 2;
                xmax = max - bitmapCenterOfMass.getHeight() / 2;
                int yPos = (int) inSystemFrameClamped(COMup, minScale, maxScale, xmin, xmax);
                pointCenterOfMass.set(xPos, yPos);

                // minimum, minScale and maxScale still hold 0, -1 and 1, so only the bitmap size
                // changes here; the pulsating marker tracks the same tilt as the centre of mass.
                max = screenWidth;
                xmin = minimum - bitmapPulsating.getWidth() / 2;
                xmax = max - bitmapPulsating.getWidth() / 2;
                xPos = (int) inSystemFrameClamped(COMright, minScale, maxScale, xmin, xmax);
                max = screenHeight;
                xmin = minimum - bitmapPulsating.getHeight() / 2;
                xmax = max - bitmapPulsating.getHeight() / 2;
                yPos = (int) inSystemFrameClamped(COMup, minScale, maxScale, xmin, xmax);
                pointPulsating.set(xPos, yPos);

                // The water-force marker is placed from the values received from the server, not
                // from the device tilt.
                max = screenWidth;
                xmin = minimum - bitmapWaterForce.getWidth() / 2;
                xmax = max - bitmapWaterForce.getWidth() / 2;
                xPos = (int) inSystemFrameClamped(WFright, minScale, maxScale, xmin, xmax);
                max = screenHeight;
                xmin = minimum - bitmapWaterForce.getHeight() / 2;
                xmax = max - bitmapWaterForce.getHeight() / 2;
                yPos = (int) inSystemFrameClamped(WFup, minScale, maxScale, xmin, xmax);
                pointWaterForce.set(xPos, yPos);


                // The vertical value is negated after clamping, and both values are clamped to
                // [-1, 1]. A vertical component of 1.3 is therefore sent as -1, and a horizontal
                // one of 1.3 as 1.
                COMup = -inSystemFrameClamped(COMup, -1, 1, -1, 1);
                COMright = inSystemFrameClamped(COMright, -1, 1, -1, 1);

                // One send per frame, carrying both tilt values and the current slide direction.
                failed = sendData(COMup, COMright, slideDir);
                // The post-increment compares the old value, so logging happens on the 102nd call
                // and then every 102 calls.
                if (updateCounter++ > 100) {
                    Log.v("tum.tsunami.IceWave", "QuaternionCurrent: " + quaternionCurrent.toString());
                    Log.v("tum.tsunami.IceWave", "Rotated Vector: " + vec.toString());
                    Log.v("tum.tsunami.IceWave", "Send Failed: " + failed);
                    Log.v("tum.tsunami.IceWave", "Sent up/right: " + COMup + "/" + COMright);
                    Log.v("tum.tsunami.IceWave", "Received up/right: " + WFup + "/" + WFright);
                    updateCounter = 0;
                }
                // The backgrounds advance using the fps measured on the previous frame.
                for (Background bg : backgrounds)
                    bg.update(fps);

            }
        }

        /**
         * Skips the frame while the surface is not valid. Layers are painted back to front: the
         * fill colour, the sea background, the fps text, the surfboard, then the three markers,
         * which leaves the water-force marker on top.
         */
        public void draw() {

            // Make sure our drawing surface is valid or the game will crash
            if (ourHolder.getSurface().isValid()) {
                // Lock the canvas ready to draw
                canvas = ourHolder.lockCanvas();

                // Draw the background color
                canvas.drawColor(Color.argb(255, 0, 128, 222));

                drawBackground(0);
                // Choose the brush color for drawing
                paint.setColor(Color.argb(255, 249, 129, 0));

                // Set the size of the text
                paint.setTextSize(45);

                // Display the current fps on the screen
                canvas.drawText("FPS:" + fps, 20, 40, paint);

                canvas.drawBitmap(bitmapSurfboard, pointSurfboard.x,
                        pointSurfboard.y, paint);

                canvas.drawBitmap(bitmapCenterOfMass, pointCenterOfMass.x,
                        pointCenterOfMass.y, paint);

                canvas.drawBitmap(bitmapPulsating, pointPulsating.x,
                        pointPulsating.y, paint);

                canvas.drawBitmap(bitmapWaterForce, pointWaterForce.x,
                        pointWaterForce.y, paint);

                // Draw everything to the screen
                ourHolder.unlockCanvasAndPost(canvas);
            }

        }
		
		/*
		 *  Additional methods for drawing every Background
		 *  every element can be assigned to a specific index --> positions
		 */

        private void drawBackground(int position) {
            // Make a copy of the relevant background
            Background bg = backgrounds.get(position);


            // Splits the layer at a clip offset into two pieces so the image wraps around. In
            // horizontal mode, the first width minus xClip columns are drawn shifted right by
            // xClip, and the last xClip columns fill the gap at the left. With width 1000 and
            // xClip 300, source 0–700 goes to 300–1000 and source 700–1000 goes to 0–300. The
            // other mode does the same along the height using yClip.
            Rect fromRect1;
            Rect toRect1;
            Rect fromRect2;
            Rect toRect2;

            // Determine the clipping rectange (depending on scrollHorizontal)
            if (bg.scrollHorizontal) {
                // Define the Rect areas to draw
                fromRect1 = new Rect(0, 0, bg.width - bg.xClip, bg.height);
                toRect1 = new Rect(bg.xClip, bg.startY, bg.width, bg.endY);

                fromRect2 = new Rect(bg.width - bg.xClip, 0, bg.width, bg.height);
                toRect2 = new Rect(0, bg.startY, bg.xClip, bg.endY);
            } else {
                // Define the Rect areas to draw
                fromRect1 = new Rect(0, 0, bg.width, bg.height - bg.yClip);
                toRect1 = new Rect(0, bg.startY + bg.yClip, bg.width, bg.endY);

                fromRect2 = new Rect(0, bg.height - bg.yClip, bg.width, bg.height);
                toRect2 = new Rect(0, 0, bg.width, bg.startY + bg.yClip);
            }
            // Draw the two background bitmaps
            if (!bg.reversedFirst) {
                // reversedFirst decides which of the two bitmaps fills which piece.
                canvas.drawBitmap(bg.bitmap, fromRect1, toRect1, paint);
                canvas.drawBitmap(bg.bitmapReversed, fromRect2, toRect2, paint);
            } else {
                canvas.drawBitmap(bg.bitmap, fromRect2, toRect2, paint);
                canvas.drawBitmap(bg.bitmapReversed, fromRect1, toRect1, paint);
            }
        }

        //translates an coordinate from one coordinate-system to another
        public float inSystemFrame(float value, float minOld, float maxOld,
                                   float minNew, float maxNew) {
            // Linear map from [minOld, maxOld] to [minNew, maxNew]: 22.5 from [-45, 45] onto [-1,
            // 1] gives 0.75 × 2 − 1 = 0.5. Equal minOld and maxOld divide by zero and give an
            // infinite or NaN float.
            return (((value - minOld) / (maxOld - minOld)) * (maxNew - minNew))
                    + minNew;
        }

        public float inSystemFrameClamped(float value, float minOld,
                                          float maxOld, float minNew, float maxNew) {
            // The same map followed by a clamp, so inputs outside the old range land on the ends
            // of the new range.
            float xPos = (((value - minOld) / (maxOld - minOld)) * (maxNew - minNew))
                    + minNew;
            return clampValue(xPos, minNew, maxNew);
        }

        public float clampValue(float value, float min, float max) {
            // Clamps into [min, max]. A NaN input stays NaN, because Math.max and Math.min return
            // NaN when either argument is NaN, and if min exceeds max the result is max.
            return Math.min(max, Math.max(min, value));
        }

        // use Effective Combined Swing-Twist Approach (Finding Serial Composition of Different Handed Euler Angles)
        public float[] swingTwistApproach() {
            // Builds the relative rotation in quaternionDiff by copying current, inverting it,
            // multiplying by start and normalising. It then splits that rotation into a twist
            // about X and a twist about Y. The W of each twist's axis-angle is kept as the raw
            // angle and mapped from [-90, 90] to [-1, 1].
            quaternionDiff.set(quaternionCurrent);
            quaternionDiff.inverse();
            quaternionDiff.multiplyByQuat(quaternionStart);
            quaternionDiff.normalise();
            quaternionDiff.swing_twist_decomposition(new Vector3f(1, 0, 0), swing, twist);
            Vector4f rotation = new Vector4f();
            twist.toAxisAngle(rotation);
            rawAngleAroundX = rotation.getW();
            float angleX = inSystemFrameClamped(rawAngleAroundX, -90, 90, -1, 1);
            quaternionDiff.swing_twist_decomposition(new Vector3f(0, 1, 0), swing, twist);
            twist.toAxisAngle(rotation);
            rawAngleAroundY = rotation.getW();
            float angleY = inSystemFrameClamped(rawAngleAroundY, -90, 90, -1, 1);

            return new float[]{angleX, angleY};
        }

        public float angleDiffX() {
            // Rotates forward by the current orientation and by identity, and takes each result's
            // angle in the Y–Z plane as atan2 of Y over Z in degrees. Their difference is wrapped,
            // so 200 becomes (380 % 360) − 180 = −160. That value is stored in rawAngleAroundX,
            // then clamped to ±45 degrees and mapped to [-1, 1].
            forward.multiplyByQuat(quaternionCurrent, forwardA);
            forward.multiplyByQuat(identity, forwardB);

            angleA = Math.toDegrees(Math.atan2(forwardA.getY(), forwardA.getZ()));
            angleB = Math.toDegrees(Math.atan2(forwardB.getY(), forwardB.getZ()));

            float angle = (float) (angleB - angleA);

            // map to [-180, 180]
            angle = ((angle + 180) % (360)) - 180;
            rawAngleAroundX = angle;

            angle = clampValue(angle, -45, 45);
            return inSystemFrame(angle, -45, 45, -1, 1);
        }

        public float angleDiffZ() {
            // Uses the third Euler angle: below 180 it is negated, otherwise it becomes its
            // distance from 360, so 30 gives -30 and 330 gives 30. The result is clamped to ±45
            // and mapped to [-1, 1].
            double[] euler = quaternionCurrent.toEulerAngles();
            angleA = euler[2];
            if (angleA < 180)
                angleA = -euler[2];
            else
                angleA = Math.abs(euler[2] - 360);

            float angle = (float) angleA;
            rawAngleAroundZ = angle;

            angle = clampValue(angle, -45, 45);
            return inSystemFrame(angle, -45, 45, -1, 1);
        }

        public float angleDiffY() {
            // Same as angleDiffX but in the X–Z plane, with the wrapped difference stored in
            // rawAngleAroundY.
            forward.multiplyByQuat(quaternionCurrent, forwardA);
            forward.multiplyByQuat(identity, forwardB);

            angleA = Math.toDegrees(Math.atan2(forwardA.getX(), forwardA.getZ()));
            angleB = Math.toDegrees(Math.atan2(forwardB.getX(), forwardB.getZ()));

            float angle = (float) (angleB - angleA);

            // map to [-180, 180]
            angle = ((angle + 180) % (360)) - 180;
            rawAngleAroundY = angle;

            angle = clampValue(angle, -45, 45);
            return inSystemFrame(angle, -45, 45, -1, 1);
        }

        /**
         * Called from the network thread; update reads the two fields on the game thread during
         * its next frame.
         */
        public void setWaterForce(float up, float right) {
            WFup = up;
            WFright = right;
        }

        // If the activity is paused/stopped
        // shutdown our thread.
        public void pause() {
            // Clearing playing ends both loops at their next check, and join waits for the game
            // thread's current frame before the network thread is interrupted. When pause runs
            // before any resume, gameThread is null, and the NullPointerException is caught and
            // logged by the second handler.
            playing = false;
            try {
                gameThread.join();
                networkThread.interrupt();
            } catch (InterruptedException e) {
                Log.e("Error:", "joining thread");
            } catch (Exception e) {
                Log.e("Error:", "another exception\t" + e.getMessage());
            }

        }

        // If the activity is resumed then
        // start our thread.
        public void resume() {
            // playing is set before the threads start, so both loops enter their first pass.
            playing = true;
            gameThread = new Thread(this);
            gameThread.start();

            networkThread = new Thread(new Runnable() {
                public void run() {
                    while (playing) {
                        // recvData is called back to back with no delay; a result whose first
                        // element is -2 is skipped, and the previous water force stays.
                        float[] res = recvData();
                        if (res[0] != -2)
                            setWaterForce(res[0], res[1]);
                    }
                }
            });
            networkThread.start();

        }

    }

}
