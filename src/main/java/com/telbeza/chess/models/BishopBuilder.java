package com.telbeza.chess.models;

import min3d.core.Object3d;

/**
 * Bishop model: a placeholder prism, built anew on each call.
 */
public class BishopBuilder {

	public Object3d getObject3d() {
		return PieceShape.prism(3, 9);
	}
}
