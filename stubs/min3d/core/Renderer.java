/*
 * Stand-in for the min3d 3D library (modified version): draws a Scene on a GLSurfaceView with
 * textured triangles, no lighting. The projection is the one min3d.Utils.getRay inverts.
 */
package min3d.core;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import min3d.Shared;
import min3d.vos.CameraVo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
	Scene scene;
	GLSurfaceView view;
	GL10 gl;
	int width = 1;
	int height = 1;

	public Renderer(Scene scene) {
		this.scene = scene;
	}

	public void trackMatrix(GLSurfaceView view) {
		this.view = view;
	}

	/** The GL of the surface, null until the surface exists. */
	public GL10 gl() {
		return gl;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		scene.init();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		scene.update();

		CameraVo cam = scene.getCamera();
		// The screen is always cleared to opaque black here, while min3d clears it to the scene's
		// background colour.
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float hw = cam.frustum.halfWidth(width, height);
		float hh = cam.frustum.halfHeight(width, height);
		gl.glFrustumf(-hw, hw, -hh, hh, cam.frustum.zNear(), cam.frustum.zFar());
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		GLU.gluLookAt(gl, cam.position.x, cam.position.y, cam.position.z, cam.target.x,
				cam.target.y, cam.target.z, cam.upAxis.x, cam.upAxis.y, cam.upAxis.z);

		for (Object3d o : scene.children) {
			if (!o.visible || o.faceCount == 0) {
				continue;
			}
			o.buildBuffers();
			// Only the first texture id is bound, so any later ids in the list are ignored, unlike
			// min3d, which can combine several textures on one object.
			int texture = o.textures.ids.isEmpty() ? 0
					: Shared.getTextureManager().glTextureId(o.textures.ids.get(0));
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			gl.glPushMatrix();
			gl.glTranslatef(o.position.x, o.position.y, o.position.z);
			float[] r = o.rotation;
			gl.glMultMatrixf(new float[] { r[0], r[1], r[2], 0, r[3], r[4], r[5], 0, r[6], r[7],
					r[8], 0, 0, 0, 0, 1 }, 0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, o.pointBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, o.uvBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, o.faceCount * 3, GL10.GL_UNSIGNED_SHORT, o.faceBuffer);
			gl.glPopMatrix();
		}
	}
}
