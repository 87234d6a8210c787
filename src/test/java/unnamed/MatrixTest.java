package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The matrices that TransformNode composes and that a Joint carries. */
public class MatrixTest
{
    static final float[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    static float[] matrix(TransformNode node)
    {
        float[] m = new float[16];
        node.getMatrix(m);
        return m;
    }

    @Test
    public void nodeComposesTranslationRotationAndScale()
    {
        NodeGroup node = new NodeGroup();
        assertArrayEquals(IDENTITY, matrix(node), 0);
        node.setTranslation(100, 0, -50);
        float[] at = new float[3];
        node.getTranslation(at);
        assertArrayEquals(new float[] { 100, 0, -50 }, at, 0.001F);
        node.rotate(90, 0, 1, 0);
        node.setScale(2, 1, 1);
        float[] m = matrix(node);
        // The matrix is row-major, so translation sits in m[3] and m[11], not 1:1: 100 gives 2.34
        // and -50 gives -1.17.
        assertEquals(2.34F, m[3], 0.0001);
        assertEquals(-1.17F, m[11], 0.0001);
        // Scale multiplies the first column after the 90° turn about y, so m[8] is -2 while m[2]
        // stays 1.
        assertEquals(0, m[0], 0.0001);
        assertEquals(1, m[2], 0.0001);
        assertEquals(-2, m[8], 0.0001);
        // translate adds to the stored translation without the rotation: z -50 + 50 brings m[11]
        // back to 0.
        node.translate(0, 0, 50);
        assertEquals(0, matrix(node)[11], 0.0001);
        // a zero rotation, as Car.reset sets it, takes the rotation back out
        node.setRotation(0, 0, 0, 0);
        node.setScale(1, 1, 1);
        node.setTranslation(0, 0, 0);
        assertArrayEquals(IDENTITY, matrix(node), 0.0001F);
    }

    @Test
    public void jointIsBoundIntoTheNodeAndUpdateInvertsItsRotation()
    {
        float c = (float) Math.cos(Math.toRadians(30)), s = (float) Math.sin(Math.toRadians(30));
        float[] rotation = { c, 0, -s, 0, 0, 1, 0, 0, s, 0, c, 0, 0, 0, 0, 1 };
        Joint joint = new Joint();
        assertArrayEquals(IDENTITY, matrix(joint), 0);
        joint.setMatrix(rotation);
        NodeGroup node = new NodeGroup();
        node.addChild(joint);
        // Binding makes the node's matrix the joint's.
        node.bindJoint(joint);
        assertArrayEquals(rotation, matrix(node), 0.0001F);

        // update replaces the joint's matrix with its inverse, which for this pure rotation is its
        // transpose. multiply leaves the product in node.product.
        joint.update();
        float[] inverse = matrix(joint);
        assertArrayEquals(new float[] { c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1 }, inverse, 0.0001F);
        node.multiply(rotation, inverse);
        assertArrayEquals(IDENTITY, node.product, 0.0001F);
        joint.reset();
        assertArrayEquals(IDENTITY, matrix(joint), 0);
    }
}
