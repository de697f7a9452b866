/* Stand-in for the min3d 3D library (modified version): the context and renderer in use. */
package min3d;

import android.content.Context;

import min3d.core.Renderer;

public class Shared {
	static Context context;
	static Renderer renderer;
	static TextureManager textureManager;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context context() {
		return context;
	}

	/** A new renderer has a new GL surface, so its textures start anew. */
	public static void setRenderer(Renderer r) {
		renderer = r;
		textureManager = new TextureManager();
	}

	public static Renderer renderer() {
		return renderer;
	}

	public static TextureManager getTextureManager() {
		return textureManager;
	}
}
