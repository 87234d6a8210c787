/*
 * Stand-in for the MascotCapsule 3D renderer's light, which the scene nodes only hand on.
 */
package com.mascotcapsule.micro3d.v3;

public class Light
{
}
