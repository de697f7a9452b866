/* Stand-in for the min3d 3D library (modified version): a light of the scene. */
package min3d.vos;

public class Light {
	public Color4 ambient = new Color4();
	public Color4 diffuse = new Color4();
	public Number3d position = new Number3d(0, 0, 1);
	LightType type = LightType.DIRECTIONAL;
	float attenuationConstant = 1f;

	public void type(LightType type) {
		this.type = type;
	}

	public void attenuationConstant(float attenuationConstant) {
		this.attenuationConstant = attenuationConstant;
	}
}
