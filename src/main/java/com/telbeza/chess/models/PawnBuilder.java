package com.telbeza.chess.models;

import min3d.core.Object3d;

/**
 * Pawn model: a placeholder prism, built anew on each call.
 */
public class PawnBuilder {

	public Object3d getObject3d() {
		return PieceShape.prism(2.5f, 6);
	}
}
