/*
 * Static helpers for 4x4 matrices and 3-vectors stored as flat float arrays.
 */
package unnamed;

// Utility for 4x4 matrix lib

public final class Matrix
{
	public static float normal[] = new float[3];

	private static float identity[] = new float[] {
		1.0F, 0.0F, 0.0F, 0.0F,
		0.0F, 1.0F, 0.0F, 0.0F,
		0.0F, 0.0F, 1.0F, 0.0F,
		0.0F, 0.0F, 0.0F, 1.0F
	};

	/**
	 * Writes the unit vector into the shared normal array, not into vec, so callers copy it out
	 * before the next call; a zero vector gives NaN components.
	 */
	public static void normalize(float vec[])
	{
		float length = (float)Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
		Matrix.normal[0] = vec[0] / length;
		Matrix.normal[1] = vec[1] / length;
		Matrix.normal[2] = vec[2] / length;
	}

	public static void loadIdentity(float mat[])
	{
		System.arraycopy(identity, 0, mat, 0, 16);
	}
}
