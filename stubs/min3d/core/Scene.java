/* Stand-in for the min3d 3D library (modified version): camera, lights and objects of a 3D view. */
package min3d.core;

import min3d.interfaces.ISceneController;
import min3d.vos.CameraVo;
import min3d.vos.Light;

import java.util.ArrayList;

public class Scene {
	ISceneController controller;
	CameraVo camera = new CameraVo();
	ArrayList<Light> lights = new ArrayList<Light>();
	ArrayList<Object3d> children = new ArrayList<Object3d>();
	boolean lightingEnabled = false;

	public Scene(ISceneController controller) {
		this.controller = controller;
	}

	public CameraVo getCamera() {
		return camera;
	}

	/**
	 * This stub only stores the flag and nothing reads it, unlike min3d, which switches GL
	 * lighting with it.
	 */
	public void setLightingEnabled(boolean lightingEnabled) {
		this.lightingEnabled = lightingEnabled;
	}

	public ArrayList<Light> getLights() {
		return lights;
	}

	public void addChild(Object3d child) {
		children.add(child);
	}

	void init() {
		controller.initScene();
		controller.getInitSceneHandler().post(controller.getInitSceneRunnable());
	}

	void update() {
		controller.updateScene();
		controller.getUpdateSceneHandler().post(controller.getUpdateSceneRunnable());
	}
}
