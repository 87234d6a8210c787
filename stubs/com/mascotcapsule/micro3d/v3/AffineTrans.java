/*
 * Stand-in for the MascotCapsule 3D renderer's affine matrix: it keeps the twelve fixed-point
 * values it is handed.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans
{
    private final int[] values = new int[12];

    public final void set(int[] matrix)
    {
        System.arraycopy(matrix, 0, values, 0, 12);
    }
}
