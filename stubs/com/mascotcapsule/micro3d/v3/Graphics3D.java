/*
 * Stand-in for the MascotCapsule 3D renderer, which can't be had: it draws nothing. It keeps the
 * Graphics it is bound to and takes a device's frame time in flush().
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private Graphics target;

    public final void bind(Graphics graphics)
    {
        target = graphics;
    }

    public final void release(Graphics graphics)
    {
        target = null;
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect)
    {
    }

    /**
     * A device takes about 40 ms to draw a frame; the race clock relies on that time passing.
     */
    public final void flush()
    {
        try
        {
            Thread.sleep(40L);
        }
        catch (InterruptedException e)
        {
        }
    }
}
