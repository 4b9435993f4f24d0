/*
 * A mutable three-float vector; Quaternion reads its package-private fields directly when rotating
 * vectors and splitting twist from swing.
 */
package tum.tsunami.icewave.Math;

/**
 * Three floats x, y, z.
 */
public class Vector3f {

    float x, y, z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    /**
     * Works in place; a zero vector has length 0, so each component becomes 0/0, which is NaN.
     */
    public void normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
    }

    public float dotProduct(Vector3f other) {
        return x * other.x + y * other.y + z * other.z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
