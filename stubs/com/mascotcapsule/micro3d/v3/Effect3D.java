/*
 * Stand-in for the MascotCapsule 3D renderer's effect: it keeps the light and the transparency it
 * is handed.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D
{
    private Light light;
    private boolean transparency;

    public final void setLight(Light light)
    {
        this.light = light;
    }

    public final void setTransparency(boolean transparency)
    {
        this.transparency = transparency;
    }
}
