/*
 * Stand-in for the min3d 3D library (modified version): textures by id. The bitmap is uploaded at
 * once (callers recycle it right after), when the GL surface exists.
 */
package min3d;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {
	HashMap<String, Integer> glIds = new HashMap<String, Integer>();

	public String addTextureId(Bitmap bitmap, String id, boolean generateMipMap) {
		int glId = 0;
		GL10 gl = Shared.renderer().gl();
		if (gl != null) {
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			glId = ids[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, glId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		glIds.put(id, glId);
		return id;
	}

	/** The GL texture of an id, 0 (none) for an unknown id. */
	public int glTextureId(String id) {
		Integer glId = glIds.get(id);
		return glId == null ? 0 : glId;
	}
}
