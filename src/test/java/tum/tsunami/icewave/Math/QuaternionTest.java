/*
 * Checks Quaternion's inverse, product order with in-place rotation, sign-aware averaging and
 * swing-twist split against hand-built rotations, comparing within small tolerances.
 */
package tum.tsunami.icewave.Math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuaternionTest {

    /**
     * Builds the quaternion for a turn of degrees about (x, y, z): the vector part is the axis
     * times sin(θ/2) and w is cos(θ/2); it is a unit quaternion only if the axis is unit length.
     */
    private static Quaternion rotation(float x, float y, float z, double degrees) {
        float sin = (float) Math.sin(Math.toRadians(degrees) / 2);
        Quaternion q = new Quaternion();
        q.setXYZW(x * sin, y * sin, z * sin, (float) Math.cos(Math.toRadians(degrees) / 2));
        return q;
    }

    /**
     * Passes only if all four components lie within 1e-5; on failure the message prints both
     * values through toString.
     */
    private static void assertClose(Vector4f expected, Vector4f actual) {
        assertTrue(expected + " != " + actual, Math.abs(expected.getX() - actual.getX()) < 1e-5
                && Math.abs(expected.getY() - actual.getY()) < 1e-5
                && Math.abs(expected.getZ() - actual.getZ()) < 1e-5
                && Math.abs(expected.getW() - actual.getW()) < 1e-5);
    }

    @Test
    public void rulesThatCalibrationAndPlayRestOn() {
        // inverse of a quaternion that is not a unit one
        Quaternion q = new Quaternion();
        q.setXYZW(1, 2, 3, 4);
        Quaternion inverse = new Quaternion();
        inverse.set(q);
        inverse.inverse();
        // (1, 2, 3, 4) has squared norm 30, so its inverse is (-1, -2, -3, 4)/30; the product must
        // be the identity, whereas the plain conjugate would give 30 times it.
        q.multiplyByQuat(inverse);
        assertClose(new Quaternion(), q);

        // a.multiplyByQuat(b) is a * b: b turns the vector first; in and out are one vector
        Quaternion aroundX = rotation(1, 0, 0, 90);
        aroundX.multiplyByQuat(rotation(0, 1, 0, 90));
        Vector3f v = new Vector3f(1, 0, 0);
        // aroundX now holds X90·Y90: Y90 takes (1, 0, 0) to (0, 0, -1), then X90 takes that to (0,
        // 1, 0), so x = 0 and y = 1.
        aroundX.rotateVector(v, v);
        assertEquals(0, v.getX(), 1e-5);
        assertEquals(1, v.getY(), 1e-5);

        // a sample of flipped sign counts as the same rotation
        Quaternion first = rotation(0, 0, 1, 20);
        Quaternion flipped = rotation(0, 0, 1, 40);
        flipped.setXYZW(-flipped.getX(), -flipped.getY(), -flipped.getZ(), -flipped.getW());
        Vector4f cumulative = new Vector4f();
        Quaternion average = new Quaternion();
        average.averageQuaternion(cumulative, first, first, 1);
        // flipped is -q(40°), whose dot with first is negative, so it is added negated; cumulative
        // becomes q(20°) + q(40°), and halving and normalising that gives the rotation halfway
        // between them, 30°.
        average.averageQuaternion(cumulative, flipped, first, 2);
        assertClose(rotation(0, 0, 1, 30), average);

        // swing * twist gives back the quaternion, twist turning about the direction
        Quaternion tilted = rotation(0.6f, 0.8f, 0, 50);
        Quaternion swing = new Quaternion();
        Quaternion twist = new Quaternion();
        // With direction y, twist keeps only tilted's y component and w before normalising, a pure
        // turn about y, so its x and z must stay zero.
        tilted.swing_twist_decomposition(new Vector3f(0, 1, 0), swing, twist);
        assertEquals(0, twist.getX(), 1e-6);
        assertEquals(0, twist.getZ(), 1e-6);
        swing.multiplyByQuat(twist);
        // swing was built as tilted·twist⁻¹, so swing·twist must give tilted back.
        assertClose(tilted, swing);
    }
}
