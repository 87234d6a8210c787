/*
 * A node that owns an ordered list of child nodes. render combines the parent matrix with this
 * group's own matrix and passes the result down to each visible child. setLight pushes the group's
 * light to the children already present, and addChild gives it to children added later. addChild
 * and removeChild keep childCount in step with the vector.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;

import java.util.Vector;

public class NodeGroup
    extends VisualNode
{
    private float groupMatrix[] = new float[16];
    private Vector children;
    protected int childCount;

    public NodeGroup()
    {
        children = new Vector();
        childCount = 0;
    }

    public final void addChild(VisualNode node)
    {
        if(light != null)
            node.setLight(light);
        children.addElement(node);
        node.setParent(this);
        childCount++;
    }

    public final VisualNode getChild(int i)
    {
        return (VisualNode)children.elementAt(i);
    }

    public final void removeChild(VisualNode node)
    {
        if(childCount <= 0)
        {
            return;
        } else
        {
            // removeElement drops only the first match, so a node added twice stays listed once
            // and is counted once, yet its parent is cleared.
            if(children.removeElement(node))
            {
                node.setParent(null);
                childCount--;
            }
            return;
        }
    }

    public final int getChildCount()
    {
        return childCount;
    }

    public final void setVisible(boolean flag)
    {
        super.setVisible(flag);
    }

    public final void render(float[] parentMatrix, Graphics3D g3d)
    {
        if(!isVisible())
            return;
        getMatrix(groupMatrix);
        multiply(parentMatrix, groupMatrix);
        System.arraycopy(product, 0, groupMatrix, 0, 16);
        for(int i = 0; i < childCount; i++)
        {
            VisualNode childNode = getChild(i);
            if(childNode.isVisible())
                childNode.render(groupMatrix, g3d);
        }
    }

    public final void setLight(Light light)
    {
        this.light = light;
        for(int i = 0; i < childCount; i++)
        {
            VisualNode childNode = getChild(i);
            childNode.setLight(light);
        }
    }
}
