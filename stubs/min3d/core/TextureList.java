/* Stand-in for the min3d 3D library (modified version): the texture ids an object is drawn with. */
package min3d.core;

import java.util.ArrayList;

public class TextureList {
	ArrayList<String> ids = new ArrayList<String>();

	public void addById(String id) {
		ids.add(id);
	}

	/** The object is drawn with this texture alone from now on. */
	public void addReplaceById(String id) {
		ids.clear();
		ids.add(id);
	}
}
