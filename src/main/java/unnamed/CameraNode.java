/*
 * A node that is never drawn and ignores lights and scaling, because those overrides are empty; it
 * only holds the joint and the matrix and position buffers that CharacterNode fills when it reads
 * the camera.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;

// ---------------------------------------------------------------------------
// CAMERA NODE (view/projection)
// ---------------------------------------------------------------------------

public final class CameraNode
    extends VisualNode
{
    Joint joint;
    public float matrix[];
    public float position[];

    public CameraNode()
    {
        joint = new Joint();
        matrix = new float[16];
        position = new float[3];
    }

    public final void setLight(Light light)
    {
    }

    public final void render(float[] parentMatrix, Graphics3D g3d)
    {
    }

    public final void setScale(float dx, float dy, float dz)
    {
    }
}
