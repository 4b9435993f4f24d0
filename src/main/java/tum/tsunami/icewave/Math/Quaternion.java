package tum.tsunami.icewave.Math;

/**
 * A rotation quaternion: x, y, z are the vector part and w the scalar part. A new one is the
 * identity (0, 0, 0, 1).
 */
public class Quaternion extends Vector4f {

    public Quaternion() {
        super(0, 0, 0, 1);
    }

    public void set(Quaternion q) {
        setXYZW(q.x, q.y, q.z, q.w);
    }

    // this = this * q
    public void multiplyByQuat(Quaternion q) {
        multiplyByQuat(q, this);
    }

    // out = this * q (Hamilton product); out may be this or q
    public void multiplyByQuat(Quaternion q, Quaternion out) {
        // setXYZW receives all four results before it writes any, which is what lets out be this
        // or q.
        out.setXYZW(w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w,
                w * q.w - x * q.x - y * q.y - z * q.z);
    }

    // this = conjugate / squared norm
    public void inverse() {
        // Dividing by the squared norm lets non-unit quaternions invert too: (1, 2, 3, 4) has 30
        // and gives (-1, -2, -3, 4) / 30. A zero quaternion gives NaN.
        float norm2 = dot(this);
        setXYZW(-x / norm2, -y / norm2, -z / norm2, w / norm2);
    }

    public void normalise() {
        // A zero quaternion divides 0 by 0 and gives NaN in all four.
        float norm = (float) Math.sqrt(dot(this));
        setXYZW(x / norm, y / norm, z / norm, w / norm);
    }

    // out = this * in * this^-1; in and out may be the same vector
    public void rotateVector(Vector3f in, Vector3f out) {
        Quaternion inverse = new Quaternion();
        inverse.set(this);
        inverse.inverse();
        Quaternion rotated = new Quaternion();
        rotated.setXYZW(in.x, in.y, in.z, 0);
        // This computes this * in into rotated itself, then multiplies by the inverse. Copying in
        // first is why in and out may be one vector.
        multiplyByQuat(rotated, rotated);
        rotated.multiplyByQuat(inverse);
        out.x = rotated.x;
        out.y = rotated.y;
        out.z = rotated.z;
    }

    /**
     * One step of the running average of count rotations: newRotation, its sign flipped when it
     * lies on the other hemisphere than firstRotation, is added into cumulative, and this becomes
     * cumulative / count, normalised.
     */
    public void averageQuaternion(Vector4f cumulative, Quaternion newRotation, Quaternion firstRotation, int count) {
        // q and -q are one rotation. Without the flip, 20° and a negated 40° about z would nearly
        // cancel instead of averaging to 30°.
        float sign = newRotation.dot(firstRotation) < 0 ? -1 : 1;
        cumulative.setXYZW(cumulative.x + sign * newRotation.x, cumulative.y + sign * newRotation.y,
                cumulative.z + sign * newRotation.z, cumulative.w + sign * newRotation.w);
        // count must be at least 1. cumulative must start at zero and carry over between calls.
        setXYZW(cumulative.x / count, cumulative.y / count, cumulative.z / count, cumulative.w / count);
        normalise();
    }

    // splits this into swing * twist, twist being the rotation about direction
    public void swing_twist_decomposition(Vector3f direction, Quaternion swing, Quaternion twist) {
        // Dividing by the squared length means direction need not be a unit vector.
        float projection = (x * direction.x + y * direction.y + z * direction.z) / direction.dotProduct(direction);
        twist.setXYZW(direction.x * projection, direction.y * projection, direction.z * projection, w);
        if (twist.dot(twist) == 0)
            twist.setXYZW(0, 0, 0, 1); // a half turn about an axis normal to direction: no twist
        else
            twist.normalise();
        Quaternion twistInverse = new Quaternion();
        twistInverse.set(twist);
        twistInverse.inverse();
        // swing = this * twist^-1, so swing * twist gives this back.
        multiplyByQuat(twistInverse, swing);
    }

    // the unit axis in x, y, z and the angle in degrees in w
    public void toAxisAngle(Vector4f out) {
        // Rounding can push w a hair past ±1, where acos gives NaN. For example, w = 0.5 gives
        // 120°.
        float cos = Math.max(-1, Math.min(1, w));
        float angle = (float) Math.toDegrees(2 * Math.acos(cos));
        float sin = (float) Math.sqrt(1 - cos * cos);
        if (sin == 0)
            out.setXYZW(1, 0, 0, angle); // no rotation: any axis will do
        else
            out.setXYZW(x / sin, y / sin, z / sin, angle);
    }

    // the rotations about x, y and z in degrees
    public double[] toEulerAngles() {
        // This is clamped for asin in the same way. At ±1 the pitch is ±90° and roll and yaw are
        // no longer separate.
        double sinPitch = Math.max(-1, Math.min(1, 2 * (w * y - z * x)));
        return new double[]{
                Math.toDegrees(Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y))),
                Math.toDegrees(Math.asin(sinPitch)),
                Math.toDegrees(Math.atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z)))};
    }

    private float dot(Quaternion q) {
        return x * q.x + y * q.y + z * q.z + w * q.w;
    }
}
