/*
 * Stand-in for the min3d 3D library (modified version): the scene's owner. initScene runs once the
 * GL surface exists, updateScene before each frame; the runnables are then posted to the handlers.
 */
package min3d.interfaces;

import android.os.Handler;

public interface ISceneController {
	void initScene();

	void updateScene();

	Handler getInitSceneHandler();

	Runnable getInitSceneRunnable();

	Handler getUpdateSceneHandler();

	Runnable getUpdateSceneRunnable();
}
