package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;

/**
 * A 4x4 row-major matrix carried by scene nodes. It draws nothing and takes no light.
 */
public final class Joint
    extends VisualNode
{
    /**
     * Row-major, so pairs 1/4, 2/8 and 6/9 are the off-diagonal entries of the upper-left 3x3.
     */
    private float matrix[] = new float[16];

    public Joint()
    {
        Matrix.loadIdentity(matrix);
    }

    public final void setMatrix(float[] mat)
    {
        // Copies exactly 16 floats; a shorter array throws.
        System.arraycopy(mat, 0, matrix, 0, 16);
    }

    public final void getMatrix(float[] mat)
    {
        System.arraycopy(matrix, 0, mat, 0, 16);
    }

    public final void reset()
    {
        Matrix.loadIdentity(matrix);
    }

    /**
     * Turns the stored rotation into its inverse, the transpose of the 3x3 part.
     */
    public final void update()
    {
        // Only the three off-diagonal pairs swap, so the translation and bottom row stay; a second
        // call restores the matrix.
        float t = matrix[1];
        matrix[1] = matrix[4];
        matrix[4] = t;
        t = matrix[2];
        matrix[2] = matrix[8];
        matrix[8] = t;
        t = matrix[6];
        matrix[6] = matrix[9];
        matrix[9] = t;
    }

    public final void setLight(Light light)
    {
    }

    public final void render(float[] parentMatrix, Graphics3D g3d)
    {
    }
}
