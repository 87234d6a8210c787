/*
 * Keeps a node's local transform as separate parts (translation, rotation, a bind matrix copied
 * from a joint, and scale) and composes them on demand into one row-major 4x4 matrix. Each setter
 * only updates its part and marks the cache dirty, and getMatrix rebuilds and caches the product
 * on its next call. multiply is the matrix product shared with subclasses; it writes into the
 * product field, which each caller copies out before the next multiply.
 */
package unnamed;

public abstract class TransformNode
    extends SceneObject
{
    /**
     * Starts false, which is correct because restMatrix starts as the identity that the default
     * parts compose to.
     */
    private boolean dirty = false;
    private float[] scale = new float[] {1F, 1F, 1F};
    private float[] translation = new float[] {0F, 0F, 0F};
    /**
     * Scratch matrix shared by getMatrix and buildRotation; its contents only matter right after
     * one of them writes it.
     */
    private float rotationMatrix[] = new float[16];
    private float axis[] = new float[3];

    /**
     * Result of the last multiply; neither argument may be this array, since it is written while
     * they are still being read.
     */
    protected float[] product = new float[16];
    private float scaleMatrix[] = new float[16];
    private float rotationState[] = new float[] {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    };
    private float bindMatrix[] = new float[] {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    };
    /**
     * Cached composed matrix, returned as long as no part has changed.
     */
    private float restMatrix[] = new float[] {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    };

    /**
     * Copies the joint's current matrix as the bind part, which is placed between rotation and
     * scale.
     */
    public final void bindJoint(Joint joint)
    {
        joint.getMatrix(bindMatrix);
        dirty = true;
    }

    // rebuilds the cached matrix only when a component has changed
    public void getMatrix(float[] mat)
    {
        if(!dirty)
        {
            System.arraycopy(restMatrix, 0, mat, 0, 16);
            return;
        } else
        {
            // Composes T x R x B x S, so a vertex is scaled first, then bound, rotated and finally
            // translated; with scale 2, no rotation and a stored translation of 1, x = 3 maps to
            // 7.
            Matrix.loadIdentity(rotationMatrix);
            // Translation goes in the last column (elements 3, 7, 11), matching the row-major
            // layout that multiply expects.
            rotationMatrix[3] = translation[0];
            rotationMatrix[7] = translation[1];
            rotationMatrix[11] = translation[2];
            multiply(rotationMatrix, rotationState);
            System.arraycopy(product, 0, rotationMatrix, 0, 16);
            multiply(rotationMatrix, bindMatrix);
            System.arraycopy(product, 0, rotationMatrix, 0, 16);
            Matrix.loadIdentity(scaleMatrix);
            scaleMatrix[0] = scale[0];
            scaleMatrix[5] = scale[1];
            scaleMatrix[10] = scale[2];
            multiply(rotationMatrix, scaleMatrix);
            System.arraycopy(product, 0, restMatrix, 0, 16);
            System.arraycopy(product, 0, mat, 0, 16);
            dirty = false;
            return;
        }
    }

    /**
     * Writes the stored bind matrix back into the joint, the reverse of bindJoint.
     */
    public final void detachJoint(Joint joint)
    {
        joint.setMatrix(bindMatrix);
    }

    public final void setTranslation(float dx, float dy, float dz)
    {
        // Input is scaled by 0.0234 before it is stored, e.g. 100 becomes 2.34; getTranslation
        // divides the factor back out.
        translation[0] = dx * 0.0234F;
        translation[1] = dy * 0.0234F;
        translation[2] = dz * 0.0234F;
        dirty = true;
    }

    public void setScale(float dx, float dy, float dz)
    {
        scale[0] = dx;
        scale[1] = dy;
        scale[2] = dz;
        dirty = true;
    }

    public final void getTranslation(float[] dest)
    {
        System.arraycopy(translation, 0, dest, 0, 3);
        // Returns the value in input units, e.g. a stored 2.34 reads back as about 100, subject to
        // float rounding.
        dest[0] /= 0.0234F;
        dest[1] /= 0.0234F;
        dest[2] /= 0.0234F;
    }

    public final void setRotation(float angle, float ax, float ay, float az)
    {
        // az is ignored and the axis is (ax, ay, 0); when ax and ay are both 0 the rotation resets
        // to identity whatever az is, so setRotation(90, 0, 0, 1) gives identity.
        if(ax == 0.0F && ay == 0.0F)
            Matrix.loadIdentity(rotationState);
        else
        {
            buildRotation(angle, ax, ay, 0.0F);
            // Copied out at once, because rotationMatrix is also scratch for getMatrix.
            System.arraycopy(rotationMatrix, 0, rotationState, 0, 16);
        }
        dirty = true;
    }

    public final void getRotation(float[] dest)
    {
        System.arraycopy(rotationState, 0, dest, 0, 16);
    }

    /**
     * Post-multiplies, so the new turn happens about the node's already rotated axes; an all-zero
     * axis changes nothing and keeps the cache valid.
     */
    public final void rotate(float angle, float ax, float ay, float az)
    {
        if(ax != 0.0F || ay != 0.0F || az != 0.0F)
        {
            buildRotation(angle, ax, ay, az);
            multiply(rotationState, rotationMatrix);
            System.arraycopy(product, 0, rotationState, 0, 16);
            dirty = true;
        }
    }

    public final void translate(float dx, float dy, float dz)
    {
        // Adds the scaled delta, so translate(100, 0, 0) moves the stored x by 2.34.
        translation[0] += dx * 0.0234F;
        translation[1] += dy * 0.0234F;
        translation[2] += dz * 0.0234F;
        dirty = true;
    }

    // axis-angle rotation matrix, angle in degrees
    private void buildRotation(float angle, float ax, float ay, float az)
    {
        // The axis is normalised first so that the angle alone sets the amount of rotation; both
        // callers make sure it is not all zeros.
        axis[0] = ax;
        axis[1] = ay;
        axis[2] = az;
        Matrix.normalize(axis);
        System.arraycopy(Matrix.normal, 0, axis, 0, 3);

        // E.g. 90 degrees about z gives cos 0 and sin 1, so element 4 is 1 and element 1 is -1,
        // which turns the x axis (1,0,0) into (0,1,0).
        float cosA = (float)Math.cos(Math.toRadians(angle));
        float sinA = (float)Math.sin(Math.toRadians(angle));
        float oneMinusCos = 1.0F - cosA;

        rotationMatrix[0] = cosA + axis[0] * axis[0] * oneMinusCos;
        rotationMatrix[5] = cosA + axis[1] * axis[1] * oneMinusCos;
        rotationMatrix[10] = cosA + axis[2] * axis[2] * oneMinusCos;

        float xyTerm = axis[0] * axis[1] * oneMinusCos;
        float zSin = axis[2] * sinA;
        rotationMatrix[4] = xyTerm + zSin;
        rotationMatrix[1] = xyTerm - zSin;

        float xzTerm = axis[0] * axis[2] * oneMinusCos;
        float ySin = axis[1] * sinA;
        rotationMatrix[8] = xzTerm - ySin;
        rotationMatrix[2] = xzTerm + ySin;

        float yzTerm = axis[1] * axis[2] * oneMinusCos;
        float xSin = axis[0] * sinA;
        rotationMatrix[9] = yzTerm + xSin;
        rotationMatrix[6] = yzTerm - xSin;

        // The translation column and bottom row are reset so the result is a pure rotation,
        // whatever the scratch held before.
        rotationMatrix[12] = 0.0F;
        rotationMatrix[13] = 0.0F;
        rotationMatrix[14] = 0.0F;
        rotationMatrix[15] = 1.0F;
        rotationMatrix[3] = 0.0F;
        rotationMatrix[7] = 0.0F;
        rotationMatrix[11] = 0.0F;
    }

    // 4x4 row-major multiply, result goes to product
    protected final void multiply(float[] left, float[] right)
    {
        // Row i of the result is row i of left times each column of right, so in left x right the
        // right matrix acts on a vector first.
        product[0] = left[0] * right[0] + left[1] * right[4] + left[2] * right[8] + left[3] * right[12];
        product[1] = left[0] * right[1] + left[1] * right[5] + left[2] * right[9] + left[3] * right[13];
        product[2] = left[0] * right[2] + left[1] * right[6] + left[2] * right[10] + left[3] * right[14];
        product[3] = left[0] * right[3] + left[1] * right[7] + left[2] * right[11] + left[3] * right[15];

        product[4] = left[4] * right[0] + left[5] * right[4] + left[6] * right[8] + left[7] * right[12];
        product[5] = left[4] * right[1] + left[5] * right[5] + left[6] * right[9] + left[7] * right[13];
        product[6] = left[4] * right[2] + left[5] * right[6] + left[6] * right[10] + left[7] * right[14];
        product[7] = left[4] * right[3] + left[5] * right[7] + left[6] * right[11] + left[7] * right[15];

        product[8] = left[8] * right[0] + left[9] * right[4] + left[10] * right[8] + left[11] * right[12];
        product[9] = left[8] * right[1] + left[9] * right[5] + left[10] * right[9] + left[11] * right[13];
        product[10] = left[8] * right[2] + left[9] * right[6] + left[10] * right[10] + left[11] * right[14];
        product[11] = left[8] * right[3] + left[9] * right[7] + left[10] * right[11] + left[11] * right[15];

        product[12] = left[12] * right[0] + left[13] * right[4] + left[14] * right[8] + left[15] * right[12];
        product[13] = left[12] * right[1] + left[13] * right[5] + left[14] * right[9] + left[15] * right[13];
        product[14] = left[12] * right[2] + left[13] * right[6] + left[14] * right[10] + left[15] * right[14];
        product[15] = left[12] * right[3] + left[13] * right[7] + left[14] * right[11] + left[15] * right[15];
    }
}
