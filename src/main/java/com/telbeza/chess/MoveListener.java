/*
 * Receives played moves and requests to step, or jump fully, forward or back.
 */
package com.telbeza.chess;

public interface MoveListener {
	public void doMove(int move);
	public void backButton();
	public void forwardMove();
	public void backMove();
	public void fastForwardMoves();
	public void rewindMoves();
}
