/* Stand-in for the min3d 3D library (modified version): mesh, texture and picking helpers. */
package min3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import min3d.core.Object3d;
import min3d.vos.CameraVo;
import min3d.vos.Number3d;

public class Utils {

	/** A texture coordinate in a 512 pixel wide image. */
	public static float p512(int n) {
		return n / 512f;
	}

	public static Bitmap makeBitmapFromResourceId(int id) {
		return BitmapFactory.decodeResource(Shared.context().getResources(), id);
	}

	/** Two triangles over the corners (upper left, upper right, lower left, lower right). */
	public static void addQuad(Object3d o, Number3d ul, Number3d ur, Number3d ll, Number3d lr) {
		addQuadUv(o, ul, ur, ll, lr, 0, 0, 1, 1);
	}

	/** As addQuad, with the texture part from (u1,v1) at the upper left to (u2,v2) at the lower right. */
	public static void addQuadUv(Object3d o, Number3d ul, Number3d ur, Number3d ll, Number3d lr,
			float u1, float v1, float u2, float v2) {
		int a = o.addVertex(ul.x, ul.y, ul.z, u1, v1);
		int b = o.addVertex(ur.x, ur.y, ur.z, u2, v1);
		int c = o.addVertex(ll.x, ll.y, ll.z, u1, v2);
		int d = o.addVertex(lr.x, lr.y, lr.z, u2, v2);
		o.addFace(a, c, b);
		o.addFace(b, c, d);
	}

	/**
	 * The direction from the camera through the screen point (x,y) of a viewW x viewH view: the
	 * inverse of the camera's perspective projection.
	 */
	public static void getRay(CameraVo cam, int viewW, int viewH, int x, int y, Number3d ray) {
		Number3d forward = normalize(new Number3d(cam.target.x - cam.position.x,
				cam.target.y - cam.position.y, cam.target.z - cam.position.z));
		Number3d right = normalize(cross(forward, cam.upAxis));
		Number3d up = cross(right, forward);
		// Screen point in -1..1, y upwards
		float sx = (2f * x / viewW - 1) * cam.frustum.halfWidth(viewW, viewH);
		float sy = (1 - 2f * y / viewH) * cam.frustum.halfHeight(viewW, viewH);
		float near = cam.frustum.zNear();
		ray.setAll(forward.x * near + right.x * sx + up.x * sy,
				forward.y * near + right.y * sx + up.y * sy,
				forward.z * near + right.z * sx + up.z * sy);
	}

	private static Number3d cross(Number3d a, Number3d b) {
		return new Number3d(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	private static Number3d normalize(Number3d a) {
		float l = (float) Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z);
		return new Number3d(a.x / l, a.y / l, a.z / l);
	}
}
