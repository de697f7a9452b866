package com.telbeza.chess.models;

import min3d.core.Object3d;

/**
 * Knight model: a placeholder prism, built anew on each call.
 */
public class KnightBuilder {

	public Object3d getObject3d() {
		return PieceShape.prism(3, 8);
	}
}
