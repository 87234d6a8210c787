/*
 * Stand-in for the MascotCapsule 3D renderer's texture: it reads no image file.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture
{
    private final String name;

    public Texture(String name, boolean forModel) throws IOException
    {
        this.name = name;
    }
}
