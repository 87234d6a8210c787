/*
 * Root of the scene nodes: a stored light plus abstract light setting and rendering under a parent
 * matrix.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;

public abstract class SceneObject
{
    protected Light light;

    public abstract void setLight(Light light);

    public abstract void render(float[] parentMatrix, Graphics3D g3d);
}
