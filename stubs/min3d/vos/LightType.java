/* Stand-in for the min3d 3D library (modified version): kind of a light. */
package min3d.vos;

public enum LightType {
	DIRECTIONAL, POSITIONAL
}
