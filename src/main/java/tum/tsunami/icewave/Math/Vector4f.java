package tum.tsunami.icewave.Math;

/**
 * Four floats x, y, z, w; the base of Quaternion.
 */
public class Vector4f {

    protected float x, y, z, w;

    /**
     * This is all zeros, unlike Quaternion's identity. averageQuaternion's cumulative starts from
     * it.
     */
    public Vector4f() {
    }

    public Vector4f(float x, float y, float z, float w) {
        setXYZW(x, y, z, w);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }

    public void setXYZW(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    // true when all four components are equal
    public boolean compareTo(Vector4f other) {
        // This is exact float equality with no tolerance, and NaN never matches.
        return x == other.x && y == other.y && z == other.z && w == other.w;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
