/*
 * Draws one loaded model with the library's Graphics3D. render folds the parent matrix, the node's
 * own matrix and a fixed Y and Z flip into one matrix, converts it to the library's fixed-point
 * affine form and draws the figure at centerX, centerY. Textures are static and shared by all
 * nodes; loadTextures loads them per level, and selectTexture or swapTextures attaches them. The
 * affine transform and layout are static too, so every render goes through the ones made by the
 * most recently constructed model node.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;

// ---------------------------------------------------------------------------
// FIGURE NODE (3D model renderer)
// ---------------------------------------------------------------------------

public final class FigureNode
extends VisualNode
{
    /**
     * Screen coordinates passed to renderFigure, shared by every node.
     */
    public static int centerX = 120;
    public static int centerY = 170;

    /**
     * loadTextures fills slots 0 to 2; slot 3 is never filled by it.
     */
    private static Texture textures[] = new Texture[4];

    private float baseTransform[] = new float[] {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, -1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, -1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    };
    private float worldMatrix[] = new float[16];
    private Figure figure;
    private static FigureLayout layout;
    private Effect3D effect;
    private static AffineTrans affine;
    private int affineBuffer[] = new int[12];
    private boolean loaded;

    public static void loadTextures(int level)
    {
        try
        {
            textures[0] = new Texture("/et0.bmp", true);
            // The level picks the file, e.g. level 3 loads "/et3.bmp"; a failed load skips the
            // textures after it, because all three share one try.
            textures[1] = new Texture(new StringBuffer().append("/et").append(level).append(".bmp").toString(), true);
            textures[2] = new Texture("/vt.bmp", true);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public FigureNode()
    {
        // With no model, loaded stays false, so render and setLight do nothing.
        loaded = false;
    }

    public FigureNode(String s)
    {
        try
        {
            figure = new Figure(s);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        loaded = true;
        // Each constructed model node replaces the shared affine and layout.
        affine = new AffineTrans();
        layout = new FigureLayout(affine, 4096, 4096, 0, 0);
        layout.setPerspective(1, 20480, 682);
        effect = new Effect3D();
        effect.setTransparency(true);
    }

    public final void setLight(Light light)
    {
        if(loaded)
            effect.setLight(light);
    }

    public final void selectTexture(int i)
    {
        figure.setTexture(textures[i]);
    }

    public final void swapTextures()
    {
        // In the two-texture form, the level texture comes first and textures[0] second.
        figure.setTexture(new Texture[] {
            textures[1], textures[0]
        });
    }

    public final void render(float[] parentMatrix, Graphics3D g3d)
    {
        if(!isVisible() || !loaded)
            return;
        getMatrix(worldMatrix);
        if(parentMatrix != null)
        {
            multiply(parentMatrix, worldMatrix);
            System.arraycopy(product, 0, worldMatrix, 0, 16);
        }
        // baseTransform negates rows 1 and 2, flipping the Y and Z results, e.g. a point ending at
        // y = 5 is drawn at y = -5.
        multiply(baseTransform, worldMatrix);
        System.arraycopy(product, 0, worldMatrix, 0, 16);
        float[] mat = worldMatrix;
        int[] buf = affineBuffer;
        // first three rows as 12-bit fixed point
        for(int i = 0; i < 12; i++)
            buf[i] = (int)(mat[i] * 4096F);

        // The cast truncates toward zero, e.g. 0.5 becomes 2048 and -0.0001 becomes 0; only 12
        // elements are sent because the bottom row of an affine matrix is fixed.
        affine.set(buf);
        g3d.renderFigure(figure, centerX, centerY, layout, effect);
    }
}
