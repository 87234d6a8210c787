/*
 * Adds a back-link to the parent node and a visibility flag to the transform; render methods test
 * the flag, and CharacterNode uses the parent link to move the camera's parent.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Light;

// ---------------------------------------------------------------------------
// VISUAL NODE (entity with transform and render capability)
// ---------------------------------------------------------------------------

public abstract class VisualNode
    extends TransformNode
{
    private VisualNode parent;
    private boolean visible = true;

    public final VisualNode getParent()
    {
        return parent;
    }

    public final void setParent(VisualNode node)
    {
        parent = node;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean flag)
    {
        visible = flag;
    }

    /**
     * Sets the flag without going through setVisible, so any override of setVisible is bypassed.
     */
    public final void forceVisible(boolean flag)
    {
        visible = flag;
    }

    public abstract void setLight(Light light);
}
