/*
 * Renders its children through a target camera. renderTarget moves this node by the negated camera
 * position, turns the camera's rotation into a matrix through the camera's joint, and passes the
 * combined view matrix to each child's render. setTarget has to be called before renderTarget.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

// ---------------------------------------------------------------------------
// CHARACTER NODE (renders its children through a camera)
// ---------------------------------------------------------------------------

public final class CharacterNode
extends NodeGroup
{
    private CameraNode target;
    private float modelMatrix[] = new float[16];
    private float tempMatrix[] = new float[16];

    public final void renderTarget(Graphics3D g3d)
    {
        CameraNode camera = target;
        float[] worldMatrix = modelMatrix;
        camera.getTranslation(camera.position);
        camera.getRotation(camera.matrix);
        camera.getParent().setTranslation(-camera.position[0], -camera.position[1], -camera.position[2]);
        camera.joint.setMatrix(camera.matrix);
        camera.joint.update();
        camera.joint.getMatrix(tempMatrix);
        getMatrix(worldMatrix);
        multiply(tempMatrix, worldMatrix);
        // The camera rotation is the left factor, so vertices are first moved by the negated
        // camera position and then rotated.
        System.arraycopy(product, 0, worldMatrix, 0, 16);
        int childCount = this.childCount;
        for(int i = 0; i < childCount; i++)
        {
            VisualNode childNode = getChild(i);
            childNode.render(worldMatrix, g3d);
        }
    }

    public final void setTarget(CameraNode cam)
    {
        target = cam;
        target.setParent(this);
    }
}
