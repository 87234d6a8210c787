/*
 * Stand-in for the MascotCapsule 3D renderer's model: it reads no model file and keeps the
 * textures it is handed.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure
{
    private final String name;
    private Texture[] textures;

    public Figure(String name) throws IOException
    {
        this.name = name;
    }

    public final void setTexture(Texture texture)
    {
        textures = new Texture[] { texture };
    }

    public final void setTexture(Texture[] textures)
    {
        this.textures = textures;
    }
}
