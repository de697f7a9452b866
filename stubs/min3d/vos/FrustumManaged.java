/*
 * Stand-in for the min3d 3D library (modified version): the camera's view volume. At the distance
 * zNear the shorter side of the view spans shortSideLength units.
 */
package min3d.vos;

public class FrustumManaged {
	float shortSideLength = 1f;
	float zNear = 1f;
	float zFar = 100f;

	public float shortSideLength() {
		return shortSideLength;
	}

	public float zNear() {
		return zNear;
	}

	public float zFar() {
		return zFar;
	}

	public void zFar(float zFar) {
		this.zFar = zFar;
	}

	/** Half the width of the view at the distance zNear, for a view of viewW x viewH pixels. */
	public float halfWidth(int viewW, int viewH) {
		return viewW >= viewH ? shortSideLength / 2 * viewW / viewH : shortSideLength / 2;
	}

	/** Half the height of the view at the distance zNear. */
	public float halfHeight(int viewW, int viewH) {
		return viewW >= viewH ? shortSideLength / 2 : shortSideLength / 2 * viewH / viewW;
	}
}
