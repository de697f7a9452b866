package com.telbeza.chess.models;

import min3d.Utils;
import min3d.core.Object3d;
import min3d.vos.Number3d;

/**
 * Placeholder piece models: a square prism standing on its base centre at the origin, y up, with
 * its four sides and its top textured.
 */
class PieceShape {

	static Object3d prism(float halfWidth, float height) {
		Object3d prism = new Object3d(20, 10);
		float w = halfWidth;
		float h = height;
		// Sides, going round the y axis
		float[][] corners = { { -w, w }, { w, w }, { w, -w }, { -w, -w }, { -w, w } };
		for (int i = 0; i < 4; i++) {
			float x1 = corners[i][0], z1 = corners[i][1];
			float x2 = corners[i + 1][0], z2 = corners[i + 1][1];
			Utils.addQuad(prism, new Number3d(x1, h, z1), new Number3d(x2, h, z2),
					new Number3d(x1, 0, z1), new Number3d(x2, 0, z2));
		}
		// Top
		Utils.addQuad(prism, new Number3d(-w, h, -w), new Number3d(w, h, -w),
				new Number3d(-w, h, w), new Number3d(w, h, w));
		return prism;
	}
}
