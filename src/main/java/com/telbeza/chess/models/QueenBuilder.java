package com.telbeza.chess.models;

import min3d.core.Object3d;

/**
 * Queen model: a placeholder prism, built anew on each call.
 */
public class QueenBuilder {

	public Object3d getObject3d() {
		return PieceShape.prism(3.5f, 11);
	}
}
